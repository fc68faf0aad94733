/*
 * A lazily made singleton that setUnityCBHandler registers with SSGameIAP. Each result callback
 * hands its arguments to call, which builds one JSON object and sends it under the callback's own
 * func name.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameIAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity side of SSGameIAP: results reach the Unity object SSUnityGameIAP.
 */
public class SSUnityGameIAP implements SSGameIAP.SSGameIAPUnityHandler {
	private static SSUnityGameIAP sInst = null;

	SSUnityCBHandler mHandler = null;

	public static synchronized SSUnityGameIAP sharedInstance() {
		if (sInst == null) {
			sInst = new SSUnityGameIAP();
		}
		return sInst;
	}

	public void setUnityCBHandler(SSUnityCBHandler h) {
		mHandler = h;
		SSGameIAP.setUnityHandler(this);
	}

	/**
	 * Sends func with the arguments given as name, value pairs.
	 */
	void call(String func, Object... namesAndValues) {
		try {
			JSONObject jo = new JSONObject();
			// Reads the arguments in pairs: an even index is the name, the next one its value. A
			// lone trailing name fails the i + 1 check and is dropped. For example, ("productId",
			// "p1", "purchaseType", 2) gives {"productId":"p1","purchaseType":2}.
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				jo.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			// Reached only if every put succeeded; a JSONException skips the send, so Unity gets
			// nothing for that callback.
			mHandler.CallFunc("SSUnityGameIAP", func, jo.toString());
		} catch (JSONException e) {
		}
	}

	@Override
	public void onProductInfoResult(String productId, String productTitle, String price, String valudPrice, String CurrencyCode, String CountryCode) {
		// The JSON keys are the parameter names exactly as written, capitals included, because
		// those are the names the Unity side reads.
		call("OnProductInfoResult", "productId", productId, "productTitle", productTitle, "price", price,
				"valudPrice", valudPrice, "CurrencyCode", CurrencyCode, "CountryCode", CountryCode);
	}

	@Override
	public void onPurchaseProductResult(String productId, int purchaseType) {
		call("OnPurchaseProductResult", "productId", productId, "purchaseType", purchaseType);
	}

	@Override
	public void onRestoreProductResult(String productIds, int purchaseType) {
		call("OnRestoreProductResult", "productIds", productIds, "purchaseType", purchaseType);
	}
}
