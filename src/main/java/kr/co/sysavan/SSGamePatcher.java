package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSPatcher;

/**
 * Game-facing bridge of the patcher: keeps the activity, application and queue it runs with.
 */
public class SSGamePatcher {
	public static interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {}

	static Activity mAct = null;
	static Application mApp = null;
	static CommonGLQueueMessage mQueueMessage = null;

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setApplication(Application app) {
		mApp = app;
		SSPatcher.inst().setContext(app);
	}

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}

	/**
	 * The URL's path from its leading "/", without the query: "http://h/a/b.bin?v=1" gives
	 * "/a/b.bin".
	 */
	public static String convertUrlToLocalPath(String url) {
		return Uri.parse(url).getPath();
	}
}
