package kr.co.sysavan;

import android.app.Activity;

/**
 * Game-facing bridge of KakaoLink sharing; it keeps what the activity sets it up with.
 */
public class SSGameKakaoLink {
	static Activity mAct = null;

	public static void setActivity(Activity act) {
		mAct = act;
	}
}
