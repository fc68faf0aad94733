/*
 * A lazily made singleton that setUnityCBHandler registers with SSGameCoupon; that call also keeps
 * the handler both callbacks send through. onCouponRegister packs its two arguments into one JSON
 * object, so true and "ok" give {"schedule":true,"text":"ok"}. onClosed sends an empty string.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameCoupon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity side of SSGameCoupon: results reach the Unity object SSUnityGameCoupon.
 */
public class SSUnityGameCoupon implements SSGameCoupon.SSGameCouponUnityHandler {
	private static SSUnityGameCoupon sInst = null;

	SSUnityCBHandler mHandler = null;

	public static synchronized SSUnityGameCoupon sharedInstance() {
		if (sInst == null) {
			sInst = new SSUnityGameCoupon();
		}
		return sInst;
	}

	public void setUnityCBHandler(SSUnityCBHandler h) {
		mHandler = h;
		SSGameCoupon.setUnityHandler(this);
	}

	@Override
	public void onCouponRegister(boolean schedule, String text) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("schedule", schedule);
			jo.put("text", text);
			mHandler.CallFunc("SSUnityGameCoupon", "OnCouponRegister", jo.toString());
		} catch (JSONException e) {
		}
	}

	@Override
	public void onClosed() {
		mHandler.CallFunc("SSUnityGameCoupon", "OnClosed", "");
	}
}
