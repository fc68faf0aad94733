/*
 * Opens a coupon-registration web dialog and sends its results back to the game. Both page methods
 * build an SSCouponRequestConfig that identifies the user by player key or device id. They pack
 * trailing key/value arguments into a JSON "condition" string and post the dialog start through a
 * static Handler. Registration results and close events arrive on one shared listener, which
 * queues them through mQueueMessage to the Unity handler or the native callback. setQueueMessage
 * must be called before any result arrives, because the listener calls mQueueMessage.run without a
 * null check.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRegisterResultListener;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSGameCoupon {
	/**
	 * Built with no Looper, this Handler binds to the looper of the thread that first loads the
	 * class. handleMessage only defers to super, so the handler is used just to post Runnables.
	 */
	final private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	private static Activity 			mAct = null;
	static CommonGLQueueMessage mQueueMessage = null;
	static SSGameCouponUnityHandler mUnityHandler = null;
	
	static public void setActivity(Activity act) {
		mAct = act;
	}
	
	static public void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}
	
	public static void setUnityHandler(SSGameCouponUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	public static void showRegisterPage(String receivedUrl, String... args) {
		final String url = "https://api.sysavan.co.kr/coupon/webview/v1/";

		String playerKey = SSApi.inst().getPrivateKey();

		final SSCouponRequestConfig config = new SSCouponRequestConfig();
		config.setUrl(url).setPublisher("sysavan");
		// A null private key falls back to the device identifier, so the request always carries
		// one of the two ids.
		if(playerKey == null) {
			config.setDeviceId(SSWebLog.getUDID(mAct));
		}
		else {
			config.setPlayerKey(playerKey);
		}
		config.put("auto", "auto");
		config.put("overview", "true");
		config.put("overwriteuseragent", "false");
		config.setRegisterResultListener(mCouponListener);
		JSONObject cond_map = new JSONObject();
		try {
			// Reads args as key, value pairs. For example, ("level","10","vip") yields
			// {"level":"10"}, and the odd trailing key is dropped by the i+1 check. A repeated key
			// overwrites the earlier value.
			for(int i=0; i < args.length; i+=2) {
				if(i+1 < args.length) {
					cond_map.put(args[i], args[i+1]);
				}
			}
		} catch(JSONException e) {
		}
		config.put("condition", cond_map.toString());
		
		// The config is built on the calling thread; only the dialog start runs on mHandler's
		// looper.
		mHandler.post(new Runnable() {
			public void run() {
				SSCouponManager.startSSCouponDialog(
						mAct,
						config
						);					
			}
		});
	}
	
	public static void showRegisterPageWithTimeZone(String receivedUrl, String timezoneOffset, String... args) {
		final String url = "https://api.sysavan.co.kr/coupon/webview/v1/";

		String playerKey = SSApi.inst().getPrivateKey();

		final SSCouponRequestConfig config = new SSCouponRequestConfig();
		config.setUrl(url).setPublisher("sysavan");
		if(playerKey == null) {
			config.setDeviceId(SSWebLog.getUDID(mAct));
		}
		else {
			config.setPlayerKey(playerKey);
		}
		config.put("auto", "auto");
		config.put("overview", "true");
		config.put("overwriteuseragent", "false");
		config.setRegisterResultListener(mCouponListener);
		JSONObject cond_map = new JSONObject();
		try {
			for(int i=0; i < args.length; i+=2) {
				if(i+1 < args.length) {
					cond_map.put(args[i], args[i+1]);
				}
			}
		} catch(JSONException e) {
		}
		config.put("condition", cond_map.toString());
		// Apart from this tz_offset entry, passed through unchanged, the request matches
		// showRegisterPage.
		config.put("tz_offset", timezoneOffset);
		
		mHandler.post(new Runnable() {
			public void run() {
				SSCouponManager.startSSCouponDialog(
						mAct,
						config
						);					
			}
		});
	}
	
    /**
     * Both page methods install this listener, so results from either page take the same path.
     */
    private static SSCouponRegisterResultListener mCouponListener = new SSCouponRegisterResultListener() {
        @Override
        public boolean onRegisterResultSuccess(SSCouponWebView webView, final SSCouponManager.SSCoupon cpn, String next_url) {
        	// The item id is read before queuing, so the Runnable captures only the string.
        	final String itemID = cpn.itemID;
        	mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					if(mUnityHandler != null) {
						mUnityHandler.onCouponRegister(true, itemID);
					} else {
						// With no Unity handler, the result goes to the native method; failures
						// pass an empty item id.
						onSSGameCouponRegister(true, itemID);
					}
				}
			});
            return false;
        }
        
        @Override
        public boolean onRegisterResultFailed(SSCouponWebView webView, String result, String next_url) {
	        mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					if(mUnityHandler != null) {
						mUnityHandler.onCouponRegister(false, "");
					} else {
						onSSGameCouponRegister(false, "");
					}
				}
			});
            return false;
        }
        
        // Close events have no native fallback and reach only a Unity handler.
        public void onClose() {
        	mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					if(mUnityHandler != null) {
						mUnityHandler.onClosed();
					}
				}
			});
        }
    };
	
	public static native void onSSGameCouponRegister(boolean register, String itemId);
	
	public interface SSGameCouponQueueMessage extends CommonGLQueueMessage {
	}
	
	/**
	 * The Unity side supplies this to receive results instead of the native callback.
	 */
	public static interface SSGameCouponUnityHandler {
		public void onCouponRegister(final boolean schedule, final String text);
		public void onClosed();
	}
	
}
