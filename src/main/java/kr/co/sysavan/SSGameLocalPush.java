package kr.co.sysavan;

import android.app.Application;

/**
 * Game-facing bridge of local pushes; it keeps what the activity sets it up with.
 */
public class SSGameLocalPush {
	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}
}
