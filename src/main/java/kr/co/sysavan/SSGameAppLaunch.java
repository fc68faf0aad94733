package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/**
 * Game-facing bridge of the app-launch check; it keeps what the activity sets it up with.
 */
public class SSGameAppLaunch {
	public static interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {}

	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}

	static CommonGLQueueMessage mQueueMessage = null;

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
}
