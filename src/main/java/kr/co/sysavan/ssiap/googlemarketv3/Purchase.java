/*
 * Reads the fields of Play's purchase JSON into a value object. IabHelper builds it once the
 * signature has passed, and Inventory keys it by SKU.
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it (its purchase JSON).
 */
public class Purchase {
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	String mDeveloperPayload;
	String mToken;

	/**
	 * Only malformed JSON throws. A missing field gives "" or 0 through optString and optLong, so
	 * getSku can return an empty string.
	 */
	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase " + mOrderId + " of " + mSku;
	}
}
