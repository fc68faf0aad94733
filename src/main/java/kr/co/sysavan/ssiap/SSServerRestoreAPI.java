/*
 * Fetches a list of item ids from a restore web service, either blocking the caller or on a
 * network executor with a listener callback. The async method wraps the blocking one in an
 * SSAsyncTask and passes its result to the listener in onPostExecute. The blocking method builds a
 * GET URL from the app id and a comma-joined id list, checks the status, and reads the reply's
 * "items" JSON array into a list.
 */
package kr.co.sysavan.ssiap;

import java.util.ArrayList;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SSServerRestoreAPI {

	static final String TAG = "SSServerRestoreAPI";

	/**
	 * The listener receives null when the request fails, the status is not 200 or 206, there is no
	 * entity, or the reply has no "items" array.
	 */
	public static void restoreFromSSServerAsync(final RestoreFromSSServerListener listener, final boolean testUrl, final String appid, final String... ids) {
		SSAsyncTask<Void, Void, ArrayList<String>> task = new SSAsyncTask<Void, Void, ArrayList<String>>() {

			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				return restoreFromSSServer(testUrl, appid, ids);
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				listener.onRestoreFromSSServerResult(result);
			}
		};
		task.execute(SSNetworkThreadExecutor.inst());
	}

	//동기 방식으로 SS server에 이전 결제내역 조회함.
	public static ArrayList<String> restoreFromSSServer(boolean testUrl, String appid, String... ids) {
		ArrayList<String> ret = null;
		String baseUrl;

		if(testUrl) {
			baseUrl = "https://api.test.restore.example";
		}
		else {
			baseUrl = "https://api.restore.example";
		}

		String url = String.format("%s/adhoc/restore/?appid=%s&ids=", baseUrl, appid);
		StringBuilder sb = new StringBuilder();
		for(String id : ids) {
			// Null and empty ids are skipped, so ("a", null, "", "b") becomes "a,b,", which is
			// then trimmed to "a,b".
			if(id == null || id.isEmpty()) continue;

			sb.append(id).append(",");
		}
		String tmp = sb.toString();
		if(tmp.endsWith(",")) {
			tmp = tmp.substring(0, tmp.length()-1);
		}
		url += tmp;

		SSLog.d(TAG, "url : " + url);

		try {
			HttpGet get = new HttpGet(url);
			AbstractHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			// The 404 default makes a null response fall through to returning null.
			int code = 404;

			if(response != null) {
				code = response.getStatusLine().getStatusCode();
			}

			SSLog.d(TAG, "response code : " + code);

			if(code == 200 || code == 206) {
				HttpEntity entity = response.getEntity();

				if(entity != null) {
					String entityTxt = EntityUtils.toString(entity, "UTF-8");
					SSLog.d(TAG, "entity : " + entityTxt);

					try {
						JSONObject json = new JSONObject(entityTxt);
						// A missing or non-array "items" leaves ret null, while an empty array
						// returns an empty list.
						JSONArray items = json.optJSONArray("items");
						if(items != null) {
							ret = new ArrayList<String>();

							for(int i=0; i<items.length(); i++) {
								String item = items.getString(i);
								ret.add(item);
							}
						}
					}
					catch(JSONException e) {
						// A parse error before the list exists returns null; a failure inside the
						// loop returns the items read so far.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			ret = null;
			SSLog.d("ssiap", String.format("httpRequest exception : %s", e.getMessage()));
		}

		return ret;
	}

	public interface RestoreFromSSServerListener {
		public void onRestoreFromSSServerResult(ArrayList<String> ssiap_notbackup_ids);
	}
}
