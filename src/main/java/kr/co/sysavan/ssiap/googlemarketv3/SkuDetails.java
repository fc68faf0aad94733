/*
 * Reads Play's SKU details JSON into a value object, which queryInventory keys by SKU in the
 * Inventory; a missing field reads as "".
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them (its SKU details JSON).
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	String mPriceAmountMicros;
	String mPriceCurrencyCode;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		// Kept as the string that was read; the amount is the price times 1,000,000, so 1990000
		// means 1.99 in the currency below.
		mPriceAmountMicros = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
