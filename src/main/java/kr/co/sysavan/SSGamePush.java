package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.SSPushPref;

/**
 * Game-facing bridge of push; it keeps what the activity sets it up with.
 */
public class SSGamePush {
	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}

	/**
	 * Stores the badge count in the push settings.
	 */
	public static void setBadgeCnt(int cnt) {
		SSPushPref.setPrefInt(mApp, "badge_cnt", cnt);
	}
}
