package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Shows the coupon web page in a dialog. The page tells its outcome by going to
 * sscoupon://success?itemid=..&next_url=.., sscoupon://failed?result=..&next_url=.. or
 * sscoupon://close; each reaches the config's listener.
 */
public class SSCouponManager {
	/** The item that a registered coupon gives. */
	public static class SSCoupon {
		public final String itemID;

		SSCoupon(String itemID) {
			this.itemID = itemID;
		}
	}

	private static String sCmsId = null;
	private static String sGameName = null;

	public static void initialize(Activity act, String cmsid, String gameName) {
		sCmsId = cmsid;
		sGameName = gameName;
	}

	public static void startSSCouponDialog(Activity act, SSCouponRequestConfig config) {
		Uri.Builder url = Uri.parse(config.mUrl).buildUpon();
		for (Map.Entry<String, String> e : config.mParams.entrySet()) {
			// Unset fields (null) are left out.
			if (e.getValue() != null) {
				url.appendQueryParameter(e.getKey(), e.getValue());
			}
		}
		url.appendQueryParameter("cmsid", sCmsId).appendQueryParameter("game", sGameName);

		final SSCouponRegisterResultListener listener = config.mListener;
		final SSCouponWebView web = new SSCouponWebView(act);
		final Dialog dialog = new Dialog(act, android.R.style.Theme_NoTitleBar_Fullscreen);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (!"sscoupon".equals(uri.getScheme())) {
					return false;
				}
				String host = uri.getHost();
				String nextUrl = uri.getQueryParameter("next_url");
				boolean handled = true;
				if ("success".equals(host)) {
					handled = listener.onRegisterResultSuccess(web, new SSCoupon(uri.getQueryParameter("itemid")), nextUrl);
				} else if ("failed".equals(host)) {
					handled = listener.onRegisterResultFailed(web, uri.getQueryParameter("result"), nextUrl);
				} else if ("close".equals(host)) {
					dialog.dismiss();
				}
				if (!handled && nextUrl != null) {
					web.loadUrl(nextUrl);
				}
				return true;
			}
		});
		web.loadUrl(url.build().toString());

		dialog.setContentView(web);
		// Closing by the page or by the back key both reach onClose.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onClose();
			}
		});
		dialog.show();
	}
}
