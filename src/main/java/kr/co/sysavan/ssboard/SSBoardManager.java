/*
 * initialize keeps the cmsid in a static field that each later startSSBoardDialog call appends, so
 * it is to be called first. The page's URL is the config's URL with its set fields added in the
 * order they were first put, then cmsid. The page loads into a JavaScript-enabled web view that
 * fills a full-screen dialog.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Shows the board web page in a dialog and tells the config's listener when it closes.
 */
public class SSBoardManager {
	private static String sCmsId = null;

	public static void initialize(Activity act, String cmsid) {
		sCmsId = cmsid;
	}

	public static void startSSBoardDialog(Activity act, final SSBoardRequestConfig config) {
		Uri.Builder url = Uri.parse(config.mUrl).buildUpon();
		for (Map.Entry<String, String> e : config.mParams.entrySet()) {
			// Unset fields (null) are left out.
			if (e.getValue() != null) {
				url.appendQueryParameter(e.getKey(), e.getValue());
			}
		}
		url.appendQueryParameter("cmsid", sCmsId);

		WebView web = new WebView(act);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links the page follows load inside this view instead of
		// being handed to another app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url.build().toString());

		Dialog dialog = new Dialog(act, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(web);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				config.mListener.onClosed();
			}
		});
		dialog.show();
	}
}
