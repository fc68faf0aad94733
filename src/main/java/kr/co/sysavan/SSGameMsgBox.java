package kr.co.sysavan;

import android.app.Activity;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/**
 * Game-facing bridge of the message box; it keeps what the activity sets it up with.
 */
public class SSGameMsgBox {
	public static interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage {}

	static Activity mAct = null;

	public static void setActivity(Activity act) {
		mAct = act;
	}

	static CommonGLQueueMessage mQueueMessage = null;

	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
}
