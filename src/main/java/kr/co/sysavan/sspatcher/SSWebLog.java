package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's event log and the device id it is keyed by. No log server exists, so each line is
 * written to the device log under tag "SSWebLog".
 */
public class SSWebLog {
	static final String TAG = "SSWebLog";
	static final String PrefName = "sswebLog";

	private static SSWebLog sInst = null;

	public static synchronized SSWebLog inst() {
		if (sInst == null) {
			sInst = new SSWebLog();
		}
		return sInst;
	}

	/**
	 * Made on the first call and kept in SharedPreferences, so the device keeps one id.
	 */
	public static synchronized String getUDID(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		String udid = pref.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			pref.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public static String getStringTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public void addLog(String line) {
		Log.i(TAG, line);
	}
}
