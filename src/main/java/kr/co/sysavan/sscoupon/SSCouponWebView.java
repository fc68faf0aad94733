package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows the coupon page.
 */
public class SSCouponWebView extends WebView {
	public SSCouponWebView(Context context) {
		super(context);
	}
}
