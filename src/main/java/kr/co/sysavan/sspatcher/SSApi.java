package kr.co.sysavan.sspatcher;

/**
 * The player's session with the game's API server. The private key is the player key that a
 * log-in gives; this app has no log-in, so it stays null.
 */
public class SSApi {
	private static SSApi sInst = null;

	private String mPrivateKey = null;

	public static synchronized SSApi inst() {
		if (sInst == null) {
			sInst = new SSApi();
		}
		return sInst;
	}

	public String getPrivateKey() {
		return mPrivateKey;
	}
}
