/*
 * Connects the in-app purchase manager to the game for fetching store prices, buying items and
 * restoring non-consumables. Each listener result is passed through mQueueMessage, then to the
 * Unity handler if one is set, or else to the matching native method. setApplication and
 * setActivity must come before initIAP, which hands those objects to PurchaseManager. Purchases go
 * through doAfterConsumeAll on the main looper, so leftover unconsumed purchases on Google or
 * Amazon stores are consumed before a new purchase starts and before its success is reported. Item
 * kinds and result kinds travel as enum ordinals.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.OnCompleteStoreProcessListener;
import kr.co.sysavan.ssiap.PurchaseManager.PublishingStore;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfoFromStore;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.ssiap.PurchaseManager.UnconsumedPurchasedItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIAP {
	
	static CommonGLQueueMessage mQueueMessage = null;
	static SSGameIAPUnityHandler mUnityHandler = null;
	
	static Application 	mApp = null;
	static Activity 	mAct = null;
	
	/**
	 * Used when the one-argument initIAP is not called. doAfterConsumeAll reads this to decide
	 * whether consumption applies.
	 */
	static PublishingStore mPublishingStore = PublishingStore.GoogleStoreV3;
	
	// Passed to purchaseItem and returned by getPurchaseValidationJson.
	static JSONObject mExtraData = new JSONObject();
	
	/**
	 * Bound to the main looper, so doAfterConsumeAll work runs on the UI thread whichever thread
	 * calls it.
	 */
	static final Handler mHandler = new Handler(Looper.getMainLooper());
	
	static public void setApplication(Application app) {
		mApp = app;
	}
	
	static public void setActivity(Activity act) {
		mAct = act;
	}
	
	static public void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	
	public static void setUnityHandler(SSGameIAPUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	public static void initIAP(String googlePublicKey) {
		initIAP(googlePublicKey, PublishingStore.GoogleStoreV3); // 요기는 구글스토어로 디폴트로
	}
	
	public static void initIAP(String googlePublicKey, PublishingStore storeType) {
		// Static store settings are written before PurchaseManager.initialize, and inst() is used
		// only after it. Clearing registered items drops any left from an earlier init.
		PurchaseManager.StoreConfig.ConfirmBeforePurchase = false;
		PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = false;
		PurchaseManager.StoreConfig.GoogleVendorPublicKey = googlePublicKey;
		
		mPublishingStore = storeType;
		PurchaseManager.initialize(mApp, mPublishingStore);
		
		PurchaseManager.inst().setCurrentActivity(mAct);
		PurchaseManager.inst().clearRegisteredStoreItems();
	}
	
	/**
	 * itemsJson must be a JSON array of product id strings, such as ["gem_100","gem_500"]. A parse
	 * error is caught and logged, and no callback fires.
	 */
	public static void requestProducts(String itemsJson) {
		try {
			JSONArray jsonArray = new JSONArray(itemsJson);
			ArrayList<String> storeItemIds = new ArrayList<String>();
			for(int i =0; i< jsonArray.length(); i++) {
				storeItemIds.add(jsonArray.getString(i));
			}
			PurchaseManager.inst().queryStoreItemProductInfo(
					storeItemIds,
					new OnCompleteQueryStoreItemInfoListener() {

						@Override
						public void OnCompleteQueryStoreItemInfo(
								final boolean success,
								final Map<String, StoreItemInfoFromStore> storeItemId2Info) {
							Runnable runnable = new Runnable() {
								public void run() {
									// On failure nothing is reported, so the game gets no reply
									// for that request.
									if(success == false) {
										// fail.
									} else if(storeItemId2Info != null) {
										Set<String> keySet = storeItemId2Info.keySet();
										for(String productId : keySet) {
											StoreItemInfoFromStore info = storeItemId2Info.get(productId);
											String tempValuePrice = "";
											
											// Converts micros to units: "1990000" / 1,000,000 =
											// 1.99, giving "1.99", with a point in every locale.
											if(TextUtils.isEmpty(info.itemPriceAmountMicros) == false ) {
												try {
													double valuePrice = Double.parseDouble(info.itemPriceAmountMicros) / 1000000;
													tempValuePrice = String.format(Locale.US, "%.2f", valuePrice);									
												} catch(NumberFormatException e) {
													// A non-numeric micros value leaves the value price
													// as "", while the other fields are still reported.
													Log.e("SSGameIAP", "", e);
												}
											}

											String tempCurrencyCode = "";
											if(TextUtils.isEmpty(info.itemPriceCurrencyCode) == false){
												tempCurrencyCode = info.itemPriceCurrencyCode;
											}

											// The country comes from the device default locale,
											// not from the store.
											String tempCountryCode = Locale.getDefault().getCountry();

											if(mUnityHandler != null) {
												mUnityHandler.onProductInfoResult(productId, info.itemName, info.itemPrice, tempValuePrice, tempCurrencyCode, tempCountryCode);
											}else {
												SSGameIAP_ProductInfoResult(productId, info.itemName, info.itemPrice, tempValuePrice, tempCurrencyCode, tempCountryCode);
											}
										}
										
									}
								}
							};
							mQueueMessage.run(runnable);
						}
					}
					);
		} catch (Exception e) {
			Log.e("SSGameIAP", "", e);
		}
	}
	
	/**
	 * Ordinals are None 0, Consumable 1 and NonConsumable 2. The game passes these ints as
	 * itemType, so reordering them changes what callers mean.
	 */
	enum SSGameIAPItemType {
		SSGameIAPItemTypeNone,
		SSGameIAPItemTypeConsumable,
		SSGameIAPItemTypeNonConsumable,
	}
	
	/**
	 * These ordinals (0 to 4) are what the purchase and restore callbacks receive as purchaseType.
	 */
	enum SSGameIAPPurchaseType {
		PurchaseTypeNone,
		PurchaseTypePurchased,
		PurchaseTypeRestored,
		PurchaseTypeFailed,
		PurchaseTypeFailedByHack,
	}
	
	public static void consumePrevItems(String productId, String title, String price, int itemType) {
	}
	
	public static boolean purchaseItemInternal(final String productId, final String title, final String price, final int pItemType) {
		// Maps the caller's int to a store type: 1 gives COUNTABLE_ITEM and 2 gives
		// SINGLE_PERMANENCY_ITEM. For 0 or any other value, st is null, and the method returns
		// false without any callback.
		Hashtable<Integer, StoreItemType> itemTable = new Hashtable<Integer, StoreItemType>();
		itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal() , 	StoreItemType.COUNTABLE_ITEM);
		itemTable.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), StoreItemType.SINGLE_PERMANENCY_ITEM);
		
		StoreItemType st = itemTable.get(pItemType);
		if(st == null) return false;
		
		final StoreItem si = new StoreItem(productId, productId, title, price, st);
		PurchaseManager.inst().registerStoreItem(si);
		
		PurchaseManager.inst().purchaseItem(productId,
				new OnCompleteStoreProcessListener() {

					@Override
					public boolean OnCompleteStoreProcess(final ResultType result) {
						
						// The store activity is closed on the listener's thread before the result
						// is queued.
						PurchaseManager.inst().closeStoreActivity();
						Runnable runnable = new Runnable() {
							public void run() {
								// success
								if(result == ResultType.SUCCESS || (pItemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == ResultType.ERROR_PURCHASED_ALREADY)) {
									doAfterConsumeAll(new Runnable() {
										
										@Override
										public void run() {
											if(mUnityHandler != null) {
												mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
											} else {
												SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
											}											
										}
									});
									
								} else if(result == ResultType.ERROR_PURCHASE_CANCEL){
									// cancel
									if(mUnityHandler != null) {
										mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
									} else {
										SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
									}
								} else {
									// failed
									if(mUnityHandler != null) {
										mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
									} else {
										SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
									}
								}
							}
						};
						mQueueMessage.run(runnable);
						return false;
					}
				}
				, null
				, mExtraData
				);
		// true means only that the purchase was started; the outcome arrives through the callback.
		return true;
	}
	
	/**
	 * Returns mExtraData as text, or "" when it is null or empty, so the caller never receives
	 * null.
	 */
	public static String getPurchaseValidationJson() {
		String ret = "";
		if (mExtraData != null) {
			if (mExtraData.length() == 0) {
				ret = "";
			} else {
				ret = mExtraData.toString();
			}
		}
		return ret; // 값 없을 시 NULL 말고 ""로 보내기.
	}
	
	static void doAfterConsumeAll(final Runnable afterRun) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Stores other than Google V3 and Amazon skip consumption and run afterRun
				// directly.
				if(mPublishingStore != PublishingStore.GoogleStoreV3 && mPublishingStore != PublishingStore.AmazonStore) {
					afterRun.run();
				} else {
					ArrayList<UnconsumedPurchasedItem> l = PurchaseManager.inst().getUnconsumedPurchaseItem();
					if(l.isEmpty()) {
						afterRun.run();
					} else {
						PurchaseManager.inst().consumeItems(l, new PurchaseManager.OnCompleteConsumeItemListener() {
							
							@Override
							public boolean OnCompleteConsumeItem(final boolean success, Collection<UnconsumedPurchasedItem> consumedItems, Collection<UnconsumedPurchasedItem> input) {
								// afterRun runs whether or not consumption succeeded, so a failed
								// consume never blocks the purchase or its report.
								afterRun.run();
								return true;
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Returns true at once. An unsupported itemType is rejected later inside purchaseItemInternal,
	 * and that false is discarded, so the caller gets no callback.
	 */
	public static boolean purchaseItem(final String productId, final String title, final String price, final int itemType) {
		doAfterConsumeAll(new Runnable() {
			@Override
			public void run() {
				purchaseItemInternal(productId, title, price, itemType);
			}
		});
		return true;
	}

	public static void restoreNonConsumableItems() {
		PurchaseManager.inst().restoreAllItems(
				new OnCompleteStoreProcessListener() {
					
					@Override
					public boolean OnCompleteStoreProcess(final ResultType result) {
						PurchaseManager.inst().closeStoreActivity();
						final JSONArray json = new JSONArray();
						// The id list is read on the listener thread before queuing; two owned
						// items give ["a","b"]. Other results send "[]" with Failed (3).
						if(result == ResultType.SUCCESS || result == ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
							for(String sid : PurchaseManager.inst().getPurchasedStoreItemIds()) {
								json.put(sid); 
							}
						}
						Runnable runnable = new Runnable() {
							public void run() {
								if(result == ResultType.SUCCESS || result == ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
									// success
									if(mUnityHandler != null) {
										mUnityHandler.onRestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
									} else {
										SSGameIAP_RestoreProductResult(json.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
									}
								} else {
									if(mUnityHandler != null) {
										mUnityHandler.onRestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
									} else {
										SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
									}
								}

							}
						};
						mQueueMessage.run(runnable);
						return false;
					}
				}
				);
	}
	
	/**
	 * These native callbacks are used only when no Unity handler is set.
	 */
	public static native void SSGameIAP_ProductInfoResult(String productId, String productTitle, String price, String valudPrice, String CurrencyCode, String CountryCode);
	public static native void SSGameIAP_PurchaseProductResult(String productId, int purchaseType);
	public static native void SSGameIAP_RestoreProductResult(String productIds, int purchaseType);
	
	/**
	 * The Unity side supplies this to receive the three results instead of the native methods.
	 */
	public interface SSGameIAPUnityHandler {
	    public void onProductInfoResult(String productId, String productTitle, String price, String valudPrice, String CurrencyCode, String CountryCode);
	    public void onPurchaseProductResult(String productId, int purchaseType);
	    public void onRestoreProductResult(String productIds, int purchaseType);
	}
	
}
