package kr.co.sysavan.ssgamelib.unity;

/**
 * Unity side of SSGamePatcher. The bridge has no callbacks yet; the handler is kept for them.
 */
public class SSUnityGamePatcher {
	private static SSUnityGamePatcher sInst = null;

	SSUnityCBHandler mHandler = null;

	public static synchronized SSUnityGamePatcher sharedInstance() {
		if (sInst == null) {
			sInst = new SSUnityGamePatcher();
		}
		return sInst;
	}

	public void setUnityCBHandler(SSUnityCBHandler h) {
		mHandler = h;
	}
}
