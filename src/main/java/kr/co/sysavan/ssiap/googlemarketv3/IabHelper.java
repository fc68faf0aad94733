/*
 * startSetup must finish with an OK response before any other call can work. Only then is mService
 * set, and service() turns a null mService into a RemoteException that each operation reports as
 * IABHELPER_REMOTE_EXCEPTION. queryInventoryAsync and consumeAsync make their service calls on a
 * new thread and post the listener to mHandler on the main looper. launchPurchaseFlow calls the
 * service on the caller's thread and hands off to handleActivityResult; mRequestCode and
 * mPurchaseListener tie the two together. dispose unbinds and clears the connection, the service
 * and the purchase listener.
 */
package kr.co.sysavan.ssiap.googlemarketv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONException;

/**
 * Google Play in-app billing (API version 3, type "inapp") through Play's billing service:
 * set-up, inventory, the purchase flow and consumption. Each purchase's signature is checked
 * (SHA1withRSA over the purchase JSON) with the app's public key; a purchase that fails the
 * check is a failure. The async operations run on a thread of their own and call their
 * listener on the main thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * These are codes from the billing service, and 0 is the only success, as IabResult.isSuccess
	 * checks.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// The helper's own results.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String STATE_REQUEST_CODE = "IabHelper.mRequestCode";

	final Context mContext;
	final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listener calls from the worker threads reach the main thread
	 * whichever thread built the helper.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog = false;

	/**
	 * volatile because the connection callback sets it and the async workers read it; null means
	 * not set up or disconnected.
	 */
	volatile IInAppBillingService mService = null;
	/**
	 * Kept so that dispose can unbind; null while no bind is in place.
	 */
	ServiceConnection mServiceConn = null;

	/**
	 * The request code of the purchase flow that waits for its result; -1 when none. It is kept
	 * in the saved state, so a recreated activity still takes the result.
	 */
	int mRequestCode = -1;
	OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey, Bundle savedState) {
		// Uses the application context, so the helper keeps no reference to the activity passed
		// in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		if (savedState != null) {
			mRequestCode = savedState.getInt(STATE_REQUEST_CODE, -1);
		}
	}

	public void saveState(Bundle outState) {
		outState.putInt(STATE_REQUEST_CODE, mRequestCode);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void setOnIabPurchaseFinishedListener(OnIabPurchaseFinishedListener listener) {
		mPurchaseListener = listener;
	}

	void logDebug(String msg) {
		if (mDebugLog) SSLog.i(TAG, msg);
	}

	/**
	 * Binds to the billing service and asks whether it bills "inapp" items at API version 3.
	 * On a failure the helper stays unset, and each later operation fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// A RemoteException here becomes -1001, which is not OK, so mService stays
					// null.
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only an OK answer makes the service usable; any other code leaves mService null,
				// so service() keeps failing.
				if (response == BILLING_RESPONSE_RESULT_OK) mService = service;
				logDebug("Billing service connected, response " + response);
				// The listener gets the raw response code, for example 3 when billing is
				// unavailable.
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, each operation fails until setup runs again, and no listener
				// is told.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the bind to the Play Store package.
		intent.setPackage("com.android.vending");
		// When bindService returns false, no connection callback will come, so the failure is
		// reported here at once with code 3. mServiceConn is cleared so that dispose does not
		// unbind.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void dispose() {
		// Unbinds only if a bind was made; a second dispose finds the fields already null.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the volatile field once, so the null check and the returned value agree even if a
	 * disconnect clears mService in between.
	 */
	IInAppBillingService service() throws RemoteException {
		IInAppBillingService service = mService;
		if (service == null) throw new RemoteException("billing is not set up");
		return service;
	}

	/**
	 * Queries the owned purchases (each one's signature checked) and, with querySkuDetails, the
	 * details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Created before the query so the listener always gets an Inventory, partly filled
				// if the query stops early.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inv, querySkuDetails, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(fResult, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
		String pkg = mContext.getPackageName();
		// One call with a null continuation token is made, so only the owned items in that single
		// answer are read.
		Bundle owned = service().getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		// A non-OK code ends the query with that code and leaves the inventory empty.
		if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: signatures.get(i) signs data.get(i).
		for (int i = 0; i < data.size(); i++) {
			// One bad signature fails the whole query with -1003; purchases already put into inv
			// stay there.
			if (!verifyPurchase(data.get(i), signatures.get(i))) {
				return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item");
			}
			Purchase purchase = new Purchase(data.get(i));
			// Purchases are keyed by SKU, so a later purchase of the same SKU replaces an earlier
			// one.
			inv.mPurchases.put(purchase.getSku(), purchase);
		}
		if (querySkuDetails) {
			Bundle query = new Bundle();
			// moreSkus must not be null when querySkuDetails is true, because it is copied into
			// the ArrayList the bundle needs.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
			Bundle details = service().getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
			response = details.getInt(RESPONSE_CODE);
			// If this step fails, the owned purchases found above stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying item details");
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails d = new SkuDetails(json);
				inv.mSkuDetails.put(d.getSku(), d);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
	}

	/**
	 * Starts Play's buy screen for sku; its answer comes to handleActivityResult, which calls
	 * listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Set first so that handleActivityResult can reach the listener; the immediate failures
		// below call listener directly.
		mPurchaseListener = listener;
		IabResult result;
		try {
			// extraData goes to Play as the developer payload, which comes back in the purchase
			// JSON.
			Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// Recorded before the screen starts, because handleActivityResult only accepts a
				// result whose code matches mRequestCode.
				mRequestCode = requestCode;
				// Play's screen answers through act's onActivityResult, which must pass the answer
				// on to handleActivityResult.
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
		} catch (IntentSender.SendIntentException e) {
			// Cleared because no screen was started, so no result is awaited for this code.
			mRequestCode = -1;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString());
		}
		// Reached only on failure; the listener runs on the caller's thread with a null purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the buy screen's answer. Returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the caller.
		if (requestCode != mRequestCode) return false;
		// Cleared at once, so a second result with the same code is not handled twice.
		mRequestCode = -1;

		IabResult result;
		Purchase purchase = null;
		// The checks run in order: cancel first, then a missing intent or a non-OK result code,
		// then Play's response code, then the signature.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
		} else if (data == null || resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad answer from the buy screen");
		} else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Purchase failed");
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			// A null JSON or signature makes verifyPurchase return false, so that case also ends
			// here as -1003.
			if (!verifyPurchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			} else {
				try {
					purchase = new Purchase(json);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
				}
			}
		}
		logDebug("Purchase result: " + result);
		// After dispose the listener is null, and the result is only logged.
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Consumes by the purchase token, and the service's response code, such as 0
					// for success, is passed on unchanged.
					int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume of " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Called on the main thread with the same purchase the caller passed in.
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	/**
	 * True only when signature is the SHA1withRSA signature of json by the app's public key. A
	 * key, signature or JSON that is missing or malformed fails.
	 */
	boolean verifyPurchase(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The Base64 key is read as an X.509-encoded RSA public key and is rebuilt on every
			// call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The bytes checked are the JSON string exactly as received, in UTF-8, so the string
			// must not be rebuilt from parsed JSON before this check.
			sig.update(json.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			SSLog.e(TAG, "Purchase signature check failed: " + e);
			return false;
		}
	}
}
