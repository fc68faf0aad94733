package kr.co.sysavan;

import android.app.Application;

/**
 * Game-facing bridge of the game's stored properties; it keeps what the activity sets it up with.
 */
public class SSGameProperty {
	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}

	static boolean mEncryptMode = false;

	public static void setEncryptMode(boolean encrypt) {
		mEncryptMode = encrypt;
	}
}
