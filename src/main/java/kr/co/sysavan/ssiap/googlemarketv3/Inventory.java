package kr.co.sysavan.ssiap.googlemarketv3;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the products' details, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}
}
