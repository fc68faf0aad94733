package kr.co.sysavan.sscoupon;

import java.util.LinkedHashMap;

/**
 * What the coupon dialog opens: the coupon URL and the fields sent in its query string.
 */
public class SSCouponRequestConfig {
	String mUrl = null;
	final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
	SSCouponRegisterResultListener mListener = null;

	public SSCouponRequestConfig setUrl(String url) {
		mUrl = url;
		return this;
	}
	public void setPublisher(String publisher) {
		put("publisher", publisher);
	}
	public void setDeviceId(String deviceId) {
		put("deviceid", deviceId);
	}
	public void setPlayerKey(String playerKey) {
		put("playerkey", playerKey);
	}
	public void put(String key, String value) {
		mParams.put(key, value);
	}
	public void setRegisterResultListener(SSCouponRegisterResultListener listener) {
		mListener = listener;
	}
}
