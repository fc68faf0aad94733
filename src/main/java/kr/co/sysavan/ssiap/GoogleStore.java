/*
 * Runs the Google Play in-app billing flow for countable items inside its own activity and reports
 * each outcome to the PurchaseManager singleton. onCreate builds the IabHelper, onResume starts
 * its setup, and purchase first queries for an unconsumed purchase of the same item, consuming it
 * before launching the purchase flow. mPurchaseFinishedListener maps failures to ResultType
 * values; on success it records the order in the database, logs a web event, consumes the purchase
 * and then reports completion. A ten-minute timer, armed when the activity starts again after a
 * stop, forces a timeout result unless the activity finishes first. The stop flag, setup state,
 * progress bar and helper state are saved to the Bundle and restored in onCreate.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemType;
import kr.co.sysavan.ssiap.PurchaseManager.StringTable;
import kr.co.sysavan.ssiap.db.DBForGoogle;
import kr.co.sysavan.ssiap.googlemarketv3.Consts;
import kr.co.sysavan.ssiap.googlemarketv3.IabHelper;
import kr.co.sysavan.ssiap.googlemarketv3.IabResult;
import kr.co.sysavan.ssiap.googlemarketv3.Inventory;
import kr.co.sysavan.ssiap.googlemarketv3.Purchase;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PurchaseManager drives this activity through IStoreActivity; restoreAll, consume and
 * queryStoreItemInfo all throw, so only purchase, close and the progress bar calls work.
 */
public class GoogleStore extends Activity implements PurchaseManager.IStoreActivity {
    private static final String TAG = "GoogleStoreCompat";

    /**
     * Set in onStop and carried across recreation; once true it stays true here, so each later
     * onStart arms the timeout runnable.
     */
    boolean mFlagOnStop = false;

    ProgressBarHelper mProgressBar = new ProgressBarHelper();

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;
    DBForGoogle mDB;

    /**
     * Ready means setup has not begun, StartSetup means startSetup is pending, and Done means its
     * callback has run, whether setup succeeded or failed.
     */
    enum SetupState {Ready, StartSetup, Done};
    SetupState mSetupState = SetupState.Ready;

    //
    // MainMenuActivity 화면으로 복귀후, 10분이내에(600000msec) 구매 관련 처리가 완료 되지 않거나, 구글마켓 제어용 화면을 제어할 수 없다면.. 강제로 종료시켜야 함.
    //
    public static final long TIMEOUT_RETURN_ACTIVITY_FROM_MARKET = 1000 * 60 * 10;

    /**
     * Static and bound to the main looper, so runnables posted from billing callbacks run on the
     * UI thread and are shared by every instance of this activity.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires only if the timeout elapses first: it hides the progress bar and reports ERROR_TIMEOUT
     * with no data; callOnStoreActivityDestory removes it.
     */
    Runnable mHide_ProgressBar_WhenTimeOut = new Runnable() {
        @Override
        public void run() {
            // 복귀후 10분이 넘어가도, 마켓 관련 처리가 종료되지 않았으므로 강제 종료~
            PurchaseManager.inst().hideProgressBar();
            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_TIMEOUT, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SSLog.i(TAG, "onCreate " + savedInstanceState);

        // requestWindowFeature must come before any content is set, which is why it runs ahead of
        // super.onCreate.
        Window window = getWindow();
        if ( window != null ) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(null);
        }

        super.onCreate(savedInstanceState);

        // Registers this instance with PurchaseManager before the helper and database are set up.
        PurchaseManager.inst().setCurrentIStoreActivity(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, PurchaseManager.StoreConfig.GoogleVendorPublicKey, savedInstanceState);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.setOnIabPurchaseFinishedListener(mPurchaseFinishedListener);
        // The purchase listener is registered on the helper here and is also passed to every
        // launchPurchaseFlow call in purchase.
        mHelper.enableDebugLogging(SSLog.DEBUG);

        // The cast requires PurchaseManager's database to be a DBForGoogle; any other type throws
        // ClassCastException.
        mDB = (DBForGoogle) PurchaseManager.inst().getDatabase();

        mProgressBar.handleOnCreate(this, savedInstanceState);

        if ( savedInstanceState != null ) {
            mFlagOnStop = savedInstanceState.getBoolean("mFlagOnStop", false);
            // The state is restored by ordinal, so the enum must keep its order Ready, StartSetup,
            // Done; reordering it would restore the wrong state.
            mSetupState = SetupState.values()[savedInstanceState.getInt("mSetupState", SetupState.Ready.ordinal())];
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first start after creation skips this; only a start after an onStop, such as coming
        // back from the Play purchase screen, arms the 600000 ms timer.
        if ( mFlagOnStop ) {
            SSLog.i(TAG, "onStart");
            mHandler.postDelayed(mHide_ProgressBar_WhenTimeOut, TIMEOUT_RETURN_ACTIVITY_FROM_MARKET);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup starts at most once per instance; a restored StartSetup or Done state skips it.
        if ( mSetupState == SetupState.Ready ) {
            mSetupState = SetupState.StartSetup;

            // IAB Helper Listener
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    SSLog.d(TAG, "Setup finished.");

                    // Done is set and initialization is reported before the result is checked, so
                    // PurchaseManager is told setup completed even on failure, which is only
                    // logged.
                    mSetupState = SetupState.Done;
                    PurchaseManager.inst().onStoreActivityInitializeComplete();

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        SSLog.e(TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SSLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFlagOnStop = true;
    }

    private boolean mCalledOnStoreActivityDestory = false;
    private void callOnStoreActivityDestory() {
        // Notifies the PurchaseManager only once, whether reached from onPause() or onDestroy()
        if ( mCalledOnStoreActivityDestory == false ) {
            mCalledOnStoreActivityDestory = true;
            // Removing the timeout here stops a late ERROR_TIMEOUT after PurchaseManager has
            // already been told the activity is gone.
            mHandler.removeCallbacks(mHide_ProgressBar_WhenTimeOut);
            PurchaseManager.inst().onStoreActivityDestory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SSLog.i(TAG, "onPause " + isFinishing());
        // A finishing activity notifies PurchaseManager from onPause, earlier than onDestroy; the
        // once-only guard keeps onDestroy from repeating it.
        if ( isFinishing() ) {
            callOnStoreActivityDestory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SSLog.i(TAG, "onDestory");
        // The helper is disposed and dropped before PurchaseManager is notified.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        callOnStoreActivityDestory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        SSLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // A true return means the helper took this result and delivers the purchase outcome
        // through its listener; any other result is reported below as ERROR_ETC.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            SSLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
        else {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);

            // 뭔가 에러가 발생한 상황임~
            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC, null);
        }
    }

    //------------------------------------------------------------------------------
    // IStoreActivity Implements
    //------------------------------------------------------------------------------

    @Override
    public void purchase(final PurchaseManager.ProcessingStoreItem iteminfo, JSONObject etcData) {

        // Any other item type throws before a payload is built or the progress bar is shown.
        if ( iteminfo.item_type != StoreItemType.COUNTABLE_ITEM ) {
            throw new IllegalStateException("Only support countable item");
        }

        //스토어/계정별 발급 아이템 구분을 위해~ 스토어명과 아이템 UID를 스트링으로 만들어서 보내야 함
        JSONObject payload = new JSONObject();
        // The payload holds the item uid, the fixed store name and the extra data; org.json drops
        // the etcdata key when etcData is null, and any put failure is ignored, so the payload may
        // be partial.
        try {
            payload.put("uid",iteminfo.item_uid);
            payload.put("store","googlemarket");
            payload.put("etcdata",etcData);
        }
        catch(Exception e) {

        }
        // Stored on the item so both launch paths below send the same payload.
        iteminfo.developer_payload = payload.toString();

        PurchaseManager.inst().showProgressBar(StringTable.MSG_processing_purchase);

        //
        // 1. 소비되지 않은 구매 내역을 service조회하고,
        // 2. 만약 구글마켓에 소비되지 않은 세션이 남아 있다면~ 소비하고 다시 구매~
        // 3. 세션이 남아 있지 않다면 즉시 구매~
        //
        ArrayList<String> checkList = new ArrayList<String>();
        checkList.add(iteminfo.store_item_id);
        // Queries only this one SKU, with false so no SKU details are fetched.
        mHelper.queryInventoryAsync(false, checkList, new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                SSLog.d(TAG, "QueryInventory for consume finished.  result: " + result );
                // The inventory result is handled on the main thread, where the purchase flow is
                // launched or the consume is started.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(result.isSuccess()) {
                            Purchase purchase = inv.getPurchase(iteminfo.store_item_id);
                            // No unconsumed purchase of this SKU remains, so the purchase flow
                            // launches at once.
                            if(purchase == null) {
                                mHelper.launchPurchaseFlow(GoogleStore.this, iteminfo.store_item_id, RC_REQUEST, mPurchaseFinishedListener, iteminfo.developer_payload);
                            } else {
                                // A leftover purchase of the same SKU would make Play report the
                                // item as already owned, so it is consumed first and the purchase
                                // is launched afterwards.
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        // The follow-up runs 200 ms later on the main handler; a
                                        // failed consume reports ERROR_ETC and no purchase is
                                        // launched.
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                if(result.isSuccess()) {
                                                    mHelper.launchPurchaseFlow(GoogleStore.this, iteminfo.store_item_id, RC_REQUEST, mPurchaseFinishedListener, iteminfo.developer_payload);
                                                } else {
                                                    PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC,null);
                                                }
                                            }
                                        }, 200);
                                    }
                                });
                            }
                        } else {
                            // A failed inventory query reports ERROR_ETC; the progress bar is not
                            // hidden here.
                            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.ERROR_ETC,null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void restoreAll() {
        // These interface methods are not supported for this store and always throw.
        throw new IllegalStateException("Not support restoreAll()");
    }

    @Override
    public void consume(Collection<PurchaseManager.UnconsumedPurchasedItem> uncomsumedItems) {
        throw new IllegalStateException("Not support consume()");
    }

    @Override
    public void close() {
        // Finishing leads to onPause with isFinishing true, which notifies PurchaseManager.
        finish();
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }

    @Override
    public void showProgressBar(String message) {
        mProgressBar.handleShowProgressBar(this, message);
    }

    @Override
    public boolean isShownProgressBar() {
        return mProgressBar.handleIsShownProgressBar();
    }

    @Override
    public void hideProgressBar() {
        mProgressBar.handleHideProgressBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SSLog.i(TAG, "onSaveInstanceState");

        mProgressBar.handleOnSaveInstanceState(outState);
        outState.putBoolean("mFlagOnStop", mFlagOnStop);
        outState.putInt("mSetupState", mSetupState.ordinal());
        // Helper state is saved with the rest so the IabHelper constructor can restore it from
        // savedInstanceState.
        mHelper.saveState(outState);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Stays ERROR_ETC for every failure response other than a user cancel or an
            // already-owned item.
            ResultType ret = ResultType.ERROR_ETC;

            SSLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                SSLog.e(TAG, "Error purchasing: " + result);

                // -----------------------------------------------------------------------
                // 아래코드같이 response가 BILLING_RESPONSE_RESULT_USER_CANCELED면
                // 사용자 취소
                // -----------------------------------------------------------------------
                switch(result.getResponse()) {
                    case IabHelper.IABHELPER_USER_CANCELLED:
                    // Both the helper's own cancel code and Play's cancel response count as a user
                    // cancel, which logs an "lb_btn" event with the processing item's uid.
                    case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: {
                        ret = ResultType.ERROR_PURCHASE_CANCEL;

                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("event", "lb_btn");
                            jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
                            jo.put("time", SSWebLog.getStringTime());
                            SSWebLog.inst().addLog(jo.toString());
                        } catch (JSONException e) {
                            SSLog.e(TAG, "", e);
                        }

                        break;
                    }

                    // An already-owned item maps to ERROR_PURCHASED_ALREADY.
                    case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
                        ret = ResultType.ERROR_PURCHASED_ALREADY;
                        SSLog.e(TAG, "Developer bug!!!!");
                        // 이미 구매한 아이템~
                        break;
                    }
                }

                PurchaseManager.inst().onStoreActivityProcessingComplete(ret, null);
                // After reporting, the purchased list is reloaded only for cancel and
                // already-owned; other failures skip the reload.
                if ( ret != ResultType.ERROR_ETC ) {
                    PurchaseManager.inst().loadPurchasedItemList();
                }
                return;
            }

            ret = ResultType.SUCCESS;
            // The order is stored as PURCHASED with its id, SKU, time and payload before it is
            // consumed.
            mDB.insertOrder(purchase.getOrderId(),
                    purchase.getSku(),
                    Consts.PurchaseState.PURCHASED,
                    purchase.getPurchaseTime(),
                    purchase.getDeveloperPayload()
                    );

            final PurchaseManager.ProcessingStoreItem item = PurchaseManager.inst().getProcessingStoreItem();
            // The Play order id becomes the processing item's transaction id and is logged below
            // as "tid" in the "rb_btn" event.
            item.transaction_id = purchase.getOrderId();

            try
            {
                JSONObject jo = new JSONObject();
                jo.put("event","rb_btn");
                jo.put("uid",item.item_uid);
                jo.put("tid",purchase.getOrderId());
                jo.put("sid",item.store_item_id);
                jo.put("time", SSWebLog.getStringTime());
                SSWebLog.inst().addLog(jo.toString());
            }
            catch(JSONException e)
            {
                SSLog.e(TAG,"",e);
            }
            // The purchase is consumed right away; SUCCESS is reported on the main thread whatever
            // the consume result, which is only logged.
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    SSLog.i(TAG, "consume after purchase : " + result.isSuccess());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseManager.inst().onStoreActivityProcessingComplete(ResultType.SUCCESS, null);
                            PurchaseManager.inst().loadPurchasedItemList();
                        }
                    });

                }
            });
        }
    };

    @Override
    public void queryStoreItemInfo(Context context, Collection<String> storeItemIds, PurchaseManager.OnCompleteQueryStoreItemInfoListener onQueryInfoListener) {
        throw new IllegalStateException("Not supported");
    }
}
