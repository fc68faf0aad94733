package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * What push is set up with: the app's cmsid, the push client's class and its settings.
 */
public class SSPushConfig {
	Context mContext = null;
	String mCmsid = "";
	String mClientClassName = "";

	public String gcmSenderID = "";
	public boolean badgeEnable = false;

	// An empty name and -1 make the notifications use the app's own label, icon and colour.
	public String appName = "";
	public int iconResVal = -1;
	public int smallIconResVal = -1;
	public int iconCircleColorVal = -1;

	public static SSPushConfig createDefaultConfig_GCM(Context context, String cmsid) {
		SSPushConfig cnf = new SSPushConfig();
		cnf.mContext = context;
		cnf.mCmsid = cmsid;
		cnf.mClientClassName = SSPush_GCM.class.getName();
		cnf.gcmSenderID = SSPush_GCM.DEFAULT_SENDER_ID_SYSAVAN_GCM;
		return cnf;
	}
}
