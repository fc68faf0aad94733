/*
 * A singleton holding the context that isNetworkAvailable uses to reach the connectivity service.
 * setContext must run before isNetworkAvailable, or mContext is null.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The patcher's network state, on the application context that SSGamePatcher.setApplication gives.
 */
public class SSPatcher {
	private static SSPatcher sInst = null;

	private Context mContext = null;

	public static synchronized SSPatcher inst() {
		if (sInst == null) {
			sInst = new SSPatcher();
		}
		return sInst;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the answer is null, which counts as offline.
		return info != null && info.isConnected();
	}
}
