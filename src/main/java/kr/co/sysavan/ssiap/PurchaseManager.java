package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.ssiap.db.DBForGoogle;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;
import kr.co.sysavan.ssiap.googlemarketv3.IabResult;
import kr.co.sysavan.ssiap.googlemarketv3.Inventory;
import kr.co.sysavan.ssiap.googlemarketv3.SkuDetails;
import kr.co.sysavan.ssiap.stores.R;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONObject;

/**
 * The game's in-app purchases: the registered store items, the store activity that runs a
 * purchase (GoogleStore, for Google Play), product info from the billing service, the order
 * database, and the restore through the SS restore server.
 */
public class PurchaseManager {
	static final String TAG = "PurchaseManager";

	public enum PublishingStore {
		GoogleStoreV3,
		AmazonStore,
	}

	public enum ResultType {
		SUCCESS,
		SUCCESS_BUT_NO_PURCHASED_ITEM,
		ERROR_PURCHASE_CANCEL,
		ERROR_PURCHASED_ALREADY,
		ERROR_TIMEOUT,
		ERROR_ETC,
	}

	public enum StoreItemType {
		COUNTABLE_ITEM,
		SINGLE_PERMANENCY_ITEM,
	}

	public static class StoreConfig {
		public static boolean ConfirmBeforePurchase = false;
		public static boolean TryRestoreWhenFirstPurchase = false;
		public static String GoogleVendorPublicKey = null;
	}

	/**
	 * Texts the store shows, read from the resources at initialize.
	 */
	public static class StringTable {
		public static String MSG_processing_purchase = null;
	}

	public static class StoreItem {
		public String storeItemId;
		public String vendorId;
		public String title;
		public String price;
		public StoreItemType type;

		public StoreItem(String storeItemId, String vendorId, String title, String price, StoreItemType type) {
			this.storeItemId = storeItemId;
			this.vendorId = vendorId;
			this.title = title;
			this.price = price;
			this.type = type;
		}
	}

	/**
	 * The item that the store activity is buying: item_uid is the store item id, store_item_id
	 * the vendor's id.
	 */
	public static class ProcessingStoreItem {
		public String item_uid;
		public String store_item_id;
		public StoreItemType item_type;
		public String developer_payload = null;
		public String transaction_id = null;

		ProcessingStoreItem(StoreItem si) {
			item_uid = si.storeItemId;
			store_item_id = si.vendorId;
			item_type = si.type;
		}
	}

	public static class StoreItemInfoFromStore {
		public String itemName;
		public String itemPrice;
		public String itemPriceAmountMicros;
		public String itemPriceCurrencyCode;

		StoreItemInfoFromStore(String itemName, String itemPrice, String itemPriceAmountMicros, String itemPriceCurrencyCode) {
			this.itemName = itemName;
			this.itemPrice = itemPrice;
			this.itemPriceAmountMicros = itemPriceAmountMicros;
			this.itemPriceCurrencyCode = itemPriceCurrencyCode;
		}
	}

	/**
	 * A purchase that the store reported as bought and not consumed.
	 */
	public static class UnconsumedPurchasedItem {
	}

	/**
	 * The activity that runs the store's operations. An operation it does not support throws
	 * IllegalStateException.
	 */
	public interface IStoreActivity {
		public void purchase(ProcessingStoreItem iteminfo, JSONObject etcData);
		public void restoreAll();
		public void consume(Collection<UnconsumedPurchasedItem> uncomsumedItems);
		public void close();
		public Activity getOwnActivity();
		public void showProgressBar(String message);
		public boolean isShownProgressBar();
		public void hideProgressBar();
		public void queryStoreItemInfo(Context context, Collection<String> storeItemIds, OnCompleteQueryStoreItemInfoListener onQueryInfoListener);
	}

	public interface OnCompleteStoreProcessListener {
		public boolean OnCompleteStoreProcess(ResultType result);
	}

	public interface OnCompleteQueryStoreItemInfoListener {
		public void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfoFromStore> storeItemId2Info);
	}

	public interface OnCompleteConsumeItemListener {
		public boolean OnCompleteConsumeItem(boolean success, Collection<UnconsumedPurchasedItem> consumedItems, Collection<UnconsumedPurchasedItem> input);
	}

	private static PurchaseManager sInst = null;

	final Context mContext;
	final PublishingStore mStore;
	final DBForGoogle mDB;
	final Hashtable<String, StoreItem> mStoreItems = new Hashtable<String, StoreItem>();
	Activity mCurrentActivity = null;
	IStoreActivity mStoreActivity = null;
	ProcessingStoreItem mProcessingItem = null;
	OnCompleteStoreProcessListener mListener = null;
	// What the store activity is to do once it is set up.
	Runnable mOnStoreReady = null;
	ArrayList<UnconsumedPurchasedItem> mUnconsumed = new ArrayList<UnconsumedPurchasedItem>();
	ArrayList<String> mPurchasedIds = new ArrayList<String>();

	PurchaseManager(Context context, PublishingStore store) {
		mContext = context;
		mStore = store;
		mDB = new DBForGoogle(context);
	}

	public static void initialize(Context context, PublishingStore store) {
		StringTable.MSG_processing_purchase = context.getString(R.string.ssiap_processing_purchase);
		sInst = new PurchaseManager(context.getApplicationContext(), store);
	}

	public static PurchaseManager inst() {
		return sInst;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public void setCurrentIStoreActivity(IStoreActivity storeActivity) {
		mStoreActivity = storeActivity;
	}

	public void registerStoreItem(StoreItem item) {
		mStoreItems.put(item.storeItemId, item);
	}

	public void clearRegisteredStoreItems() {
		mStoreItems.clear();
	}

	public ProcessingStoreItem getProcessingStoreItem() {
		return mProcessingItem;
	}

	public SQLiteOpenHelper getDatabase() {
		return mDB;
	}

	public void purchaseItem(String storeItemId, OnCompleteStoreProcessListener listener, Activity activity, final JSONObject etcData) {
		mProcessingItem = new ProcessingStoreItem(mStoreItems.get(storeItemId));
		mListener = listener;
		mOnStoreReady = new Runnable() {
			@Override
			public void run() {
				mStoreActivity.purchase(mProcessingItem, etcData);
			}
		};
		startStoreActivity(activity);
	}

	public void consumeItems(final Collection<UnconsumedPurchasedItem> items, final OnCompleteConsumeItemListener listener) {
		mListener = new OnCompleteStoreProcessListener() {
			@Override
			public boolean OnCompleteStoreProcess(ResultType result) {
				closeStoreActivity();
				boolean success = result == ResultType.SUCCESS;
				return listener.OnCompleteConsumeItem(success, success ? items : new ArrayList<UnconsumedPurchasedItem>(), items);
			}
		};
		mOnStoreReady = new Runnable() {
			@Override
			public void run() {
				mStoreActivity.consume(items);
			}
		};
		startStoreActivity(null);
	}

	/**
	 * Only Google Play has a store activity here; another store ends the operation as ERROR_ETC.
	 */
	void startStoreActivity(Activity activity) {
		if (mStore != PublishingStore.GoogleStoreV3) {
			onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
			return;
		}
		Activity from = activity != null ? activity : mCurrentActivity;
		from.startActivity(new Intent(from, GoogleStore.class));
	}

	public void onStoreActivityInitializeComplete() {
		Runnable run = mOnStoreReady;
		mOnStoreReady = null;
		if (run == null) return;
		try {
			run.run();
		} catch (IllegalStateException e) {
			SSLog.e(TAG, "Not supported by the store", e);
			onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
		}
	}

	/**
	 * Ends the running operation: unconsumed is what the store reported as bought and not
	 * consumed (null for none). The operation's listener is called once.
	 */
	public void onStoreActivityProcessingComplete(ResultType result, Collection<UnconsumedPurchasedItem> unconsumed) {
		mUnconsumed = new ArrayList<UnconsumedPurchasedItem>();
		if (unconsumed != null) mUnconsumed.addAll(unconsumed);
		hideProgressBar();
		OnCompleteStoreProcessListener listener = mListener;
		mListener = null;
		if (listener != null) listener.OnCompleteStoreProcess(result);
	}

	public void onStoreActivityDestory() {
		mStoreActivity = null;
	}

	public void closeStoreActivity() {
		if (mStoreActivity != null) mStoreActivity.close();
	}

	public void showProgressBar(String message) {
		if (mStoreActivity != null) mStoreActivity.showProgressBar(message);
	}

	public void hideProgressBar() {
		if (mStoreActivity != null) mStoreActivity.hideProgressBar();
	}

	public ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
		return mUnconsumed;
	}

	/**
	 * Asks the billing service for the items' details (the store activity does not). The listener
	 * gets true and the details by id of the items that the store knows, or false and null.
	 */
	public void queryStoreItemProductInfo(final List<String> storeItemIds, final OnCompleteQueryStoreItemInfoListener listener) {
		final IabHelper helper = new IabHelper(mContext, StoreConfig.GoogleVendorPublicKey, null);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult setupResult) {
				// A failed set-up leaves the helper unset, so the query fails.
				helper.queryInventoryAsync(true, storeItemIds, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						helper.dispose();
						Map<String, StoreItemInfoFromStore> infos = null;
						if (result.isSuccess()) {
							infos = new LinkedHashMap<String, StoreItemInfoFromStore>();
							for (String id : storeItemIds) {
								SkuDetails d = inv.getSkuDetails(id);
								if (d != null) {
									infos.put(id, new StoreItemInfoFromStore(d.getTitle(), d.getPrice(), d.getPriceAmountMicros(), d.getPriceCurrencyCode()));
								}
							}
						}
						listener.OnCompleteQueryStoreItemInfo(infos != null, infos);
					}
				});
			}
		});
	}

	/**
	 * Asks the SS restore server what this device and player bought. The listener gets, on the
	 * main thread, SUCCESS (the ids in getPurchasedStoreItemIds), SUCCESS_BUT_NO_PURCHASED_ITEM
	 * or ERROR_ETC.
	 */
	public void restoreAllItems(final OnCompleteStoreProcessListener listener) {
		SSServerRestoreAPI.restoreFromSSServerAsync(new SSServerRestoreAPI.RestoreFromSSServerListener() {
			@Override
			public void onRestoreFromSSServerResult(ArrayList<String> ids) {
				ResultType result = ResultType.ERROR_ETC;
				if (ids != null) {
					mPurchasedIds = ids;
					result = ids.isEmpty() ? ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM : ResultType.SUCCESS;
				}
				listener.OnCompleteStoreProcess(result);
			}
		}, false, mContext.getPackageName(), SSWebLog.getUDID(mContext), SSApi.inst().getPrivateKey());
	}

	public void loadPurchasedItemList() {
		mPurchasedIds = mDB.loadPurchasedSkus();
	}

	public ArrayList<String> getPurchasedStoreItemIds() {
		return mPurchasedIds;
	}
}
