package kr.co.sysavan.ssgamelib.unity;

/**
 * Unity side of SSGameIServiceAPI. The bridge has no callbacks yet; the handler is kept for them.
 */
public class SSUnityGameIServiceAPI {
	private static SSUnityGameIServiceAPI sInst = null;

	SSUnityCBHandler mHandler = null;

	public static synchronized SSUnityGameIServiceAPI sharedInstance() {
		if (sInst == null) {
			sInst = new SSUnityGameIServiceAPI();
		}
		return sInst;
	}

	public void setUnityCBHandler(SSUnityCBHandler h) {
		mHandler = h;
	}
}
