package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A custom AsyncTask to post the registration information to the push server.
 * The task is started from a Runnable posted to the main handler with a 100ms delay.
 * 
 *
 */
class SSPushRegisterTask extends SSAsyncTask<Long, Long, Long> {

	// URL of Push Api Server.
	private static final String PUSHAPI_BASE_URL = "http://push-server.example/c2dm.php";

	// TAG Name.
	static final String TAG = SSPush.TAG;

	// Pending Runnable that starts the register task.
	private static Runnable sPendingRunnable = null;

	// Parameter that will be posted to SSPush Server.
	private HashMap<String, String> mData = null;

	// Url that will be connected to SSPush Server by POST method.
	private String mUrl = "";

	// A callback interface.
	private ResponseHandler<Boolean> mRes = null;

	/**
	 * Sets push server API connection parameters.
	 * 
	 * @param url
	 *            Push API Server url.
	 * @param data
	 *            Push API Server parameters.
	 * @param res
	 *            A callback interface.
	 */
	public void setParam(String url, HashMap<String, String> data, ResponseHandler<Boolean> res) {
		mData = data;
		mUrl = url;
		mRes = res;
	}

	@Override
	protected Long doInBackground(Long... params) {
		if (mData == null) {
			return null;
		}

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (String s : mData.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(s, mData.get(s)));
			}

			HttpPost httpPost = new HttpPost(mUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.execute(httpPost, mRes);
		} catch (Exception e) {
			try {
				mRes.handleResponse(null);
			} catch (Exception e2) {
			}
		}
		return null;
	}

	/**
	 *  
	 * @param {Context} context Application Context.
	 * @param {String} methodParameter Method Parameter.
	 * @param {String} deviceToken Device Token.
	 */
	static HashMap<String, String> fillBaseParametersForRegisterToSSPushServer(Context context, String methodParameter, String deviceToken) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("task", "register");
		data.put("method", methodParameter);
		data.put("deviceuid", SSPushPref.getPref(context, "device_uid"));
		String cmsid = SSPushPref.getPref(context, "appid_old_cmsid");
		if (TextUtils.isEmpty(cmsid)) {
			cmsid = SSPushPref.getPref(context, "app_name");
		}
		data.put("appname", cmsid);
		data.put("devicetoken", deviceToken);
		data.put("appversion", SSPushPref.getPref(context, "app_version"));
		data.put("devicename", SSPushPref.getPref(context, "device_name"));
		data.put("devicemodel", SSPushPref.getPref(context, "device_model"));

		data.put("deviceversion", SSPushPref.getPref(context, "device_version"));
		data.put("language", SSPushPref.getPref(context, "langugage"));

		data.put("timezone", SSPushPref.getPref(context, "timezone"));
		data.put("country", SSPushPref.getPref(context, "country"));

		data.put("pushbadge", "enabled");
		data.put("pushalert", "enabled");
		data.put("pushsound", "enabled");
		
		String playerPublicKey = SSPushPref.getPref(context, "ssapi_playerkey");
		if (!TextUtils.isEmpty(playerPublicKey)) {
			data.put("playerkey", playerPublicKey);
		}
		boolean active = SSPush.getPushNoti(context);
		if (active) {
			data.put("status", "active");
		} else {
			data.put("status", "uninstalled");
		}
		// Added Topics
		Set<String> topics = SSPush.getTopicsAll(context);
		if (!topics.isEmpty()) {
			data.put("topics", TextUtils.join(",", topics));
		}
		return data;
	}

	public static synchronized void sendToSSPushServer(final Context context, String methodParameter, final String deviceTokenPrefName) {
		String deviceToken = SSPushPref.getPref(context, deviceTokenPrefName);
		String appid = SSPushPref.getPref(context, "appid_old_cmsid");

		if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(appid)) {
			SSLog.e(TAG,"sendToSSPushServer : deviceToken or appid is empty");
			return;
		}

		// Fill Parameter to POST to Push Server.
		HashMap<String, String> data = fillBaseParametersForRegisterToSSPushServer(context, methodParameter, deviceToken);

		final SSPushRegisterTask up = new SSPushRegisterTask();
		up.setParam(PUSHAPI_BASE_URL, data, new ResponseHandler<Boolean>() {
			@Override
			public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int errorCode = HttpStatus.SC_NOT_FOUND;
				if (response != null) {
					errorCode = response.getStatusLine().getStatusCode();
				}
				if (errorCode >= HttpStatus.SC_OK && errorCode < HttpStatus.SC_BAD_REQUEST) {
					SSLog.e(TAG, "sendToSSPushServer request success");
					SSPushPref.setPrefBool(context, "dirty", false);
					if (!SSPush.getPushNoti(context)) {
						SSPushPref.setPref(context, deviceTokenPrefName, "");
					}
				} else {
					SSLog.e(TAG, "sendToSSPushServer request error: errorCode = " + errorCode);
				}
				return null;
			}
		});

		SSPush.gMainHandler.removeCallbacks(sPendingRunnable);
		sPendingRunnable = new Runnable() {

			@Override
			public void run() {
				up.execute(SSPush.sPushThreadExecutor);
			}
		};
		SSPush.gMainHandler.postDelayed(sPendingRunnable, 100);
	}
}
