package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

/**
 * Game-facing bridge of the device utilities; it keeps what the activity sets it up with.
 */
public class SSGameUtils {
	static Activity mAct = null;

	public static void setActivity(Activity act) {
		mAct = act;
	}

	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}
}
