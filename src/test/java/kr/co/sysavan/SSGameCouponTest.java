package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SSGameCouponTest {
	final List<String> calls = new ArrayList<String>();
	Dialog dialog;
	WebView web;

	@Before
	public void setUp() {
		final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		SSCouponManager.initialize(act, "cms", "herostrike");
		SSGameCoupon.setActivity(act);
		SSGameCoupon.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) { act.runOnUiThread(r); }
		});
		SSUnityGameCoupon.sharedInstance().setUnityCBHandler(new SSUnityCBHandler() {
			public void CallFunc(String listener, String func, String data) { calls.add(func + " " + data); }
		});
	}

	Uri open() {
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return Uri.parse(shadowOf(web).getLastLoadedUrl());
	}

	boolean page(String url) {
		// The client is called directly, and idling afterwards runs any callback it posted to the
		// main thread.
		boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	@Test
	public void showRegisterPageOpensTheCouponAndItsOutcomesReachUnity() {
		// The key and value "lv" and "3" are expected to arrive as one JSON object in the
		// condition parameter.
		SSGameCoupon.showRegisterPage("", "lv", "3", "x");
		Uri url = open();
		assertEquals("/coupon/webview/v1/", url.getPath());
		assertEquals("{\"lv\":\"3\"}", url.getQueryParameter("condition"));
		assertNotNull(url.getQueryParameter("deviceid"));
		assertNull(url.getQueryParameter("playerkey"));
		for (String[] kv : new String[][] { { "publisher", "sysavan" }, { "auto", "auto" }, { "cmsid", "cms" },
				{ "game", "herostrike" } }) {
			assertEquals(kv[1], url.getQueryParameter(kv[0]));
		}

		// The success link's itemid is reported as schedule true with the id as text. The failed
		// link is reported as schedule false with empty text. close sends OnClosed with empty data
		// and dismisses the dialog.
		page("sscoupon://success?itemid=gem10");
		page("sscoupon://failed?result=used");
		page("sscoupon://close");
		assertEquals(Arrays.asList("OnCouponRegister {\"schedule\":true,\"text\":\"gem10\"}",
				"OnCouponRegister {\"schedule\":false,\"text\":\"\"}", "OnClosed "), calls);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void timeZoneIsSentAndTheResultGoesOnToNextUrlWhileOtherLinksLoadInThePage() {
		SSGameCoupon.showRegisterPageWithTimeZone("", "+09:00");
		assertEquals("+09:00", open().getQueryParameter("tz_offset"));
		// Uri.encode keeps the next_url's own ? and = from being read as parameters of the
		// sscoupon link. The client is then expected to load the decoded address in the same
		// WebView.
		page("sscoupon://failed?result=used&next_url=" + Uri.encode("https://coupon.example/next?a=1"));
		assertEquals("https://coupon.example/next?a=1", shadowOf(web).getLastLoadedUrl());
		// An ordinary https link is not taken by the client, so the WebView loads it in the page
		// itself.
		assertFalse(page("https://coupon.example/help"));
	}
}
