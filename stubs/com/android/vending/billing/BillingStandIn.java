// Stand-in for Google Play's billing service and its buy screen (billing is not rebuilt here).
// It sells the products that a run or test adds and owns nothing at first. Its buy screen
// answers unpaid (the user cancelled), unless a test calls payWith with the private key of a
// key pair it made: then the purchase is signed with it (SHA1withRSA over the purchase JSON)
// and owned until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	// The service whose buy screen is shown: the last one made.
	static BillingStandIn sInst = null;

	final Context mContext;
	// sku -> SKU details JSON
	final Map<String, String> mProducts = new LinkedHashMap<String, String>();
	// sku -> {purchase JSON, signature, token}
	public final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	PrivateKey mPayKey = null;

	public BillingStandIn(Context context) {
		mContext = context;
		sInst = this;
	}

	public void addProduct(String sku, String title, String price, long priceMicros, String currency) throws Exception {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("price", price).put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
	}

	/**
	 * For a test only: the buy screen then answers paid, signed with key.
	 */
	public void payWith(PrivateKey key) {
		mPayKey = key;
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
		Intent buy = new Intent(mContext, BuyScreen.class).putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(e.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	synchronized Intent answer(String sku, String payload) throws Exception {
		if (mPayKey == null) return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(mPayKey);
		s.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		mOwned.put(sku, new String[] {json, signature, token});
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/**
	 * The buy screen: gives its answer as its result and finishes.
	 */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				Intent data = sInst.answer(getIntent().getStringExtra("sku"), getIntent().getStringExtra("payload"));
				setResult(data.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK ? RESULT_OK : RESULT_CANCELED, data);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			finish();
		}
	}
}
