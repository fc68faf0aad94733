package kr.co.sysavan.ssiap.googlemarketv3;

/**
 * Values shared by the Google Play store code.
 */
public class Consts {
	/**
	 * The state an order is stored with.
	 */
	public enum PurchaseState {
		PURCHASED,
	}
}
