package kr.co.sysavan.sscoupon;

/**
 * Told the coupon page's outcome. A result callback returns false to have the dialog go on to
 * the page's next_url.
 */
public interface SSCouponRegisterResultListener {
	boolean onRegisterResultSuccess(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String nextUrl);
	boolean onRegisterResultFailed(SSCouponWebView webView, String result, String nextUrl);
	void onClose();
}
