/*
 * Drives SSGameIAP against a BillingStandIn service bound for the InAppBillingService intent, and
 * records each Unity callback as function name plus JSON. A purchase goes from purchaseItem to a
 * started GoogleStore activity, which starts the buy screen. The test builds that screen and hands
 * its result back to the store, which then reports to Unity. Restores ask a RestoreServer for what
 * it holds under this device's UDID. Results arrive on other threads and on the UI thread, so
 * await alternates main-looper idling with short sleeps.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;

import example.restore.RestoreServer;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP;
import kr.co.sysavan.ssiap.GoogleStore;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPTest {
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> calls = new ArrayList<String>();
	BillingStandIn billing;
	Activity act;

	@Before
	public void setUp() throws Exception {
		billing = new BillingStandIn(app);
		// Prices are in micros: 1990000 is 1.99 and 8900000 is 8.90, the valudPrice values
		// expected below. The formatted price text passes through unchanged.
		billing.addProduct("gem10", "Gem 10", "₩1,990", 1990000, "KRW");
		billing.addProduct("gem50", "Gem 50", "₩8,900", 8900000, "KRW");
		// Binding the billing intent for the Play Store package now reaches this service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), billing);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// As UnityPlayerNativeActivity.initGameLibs does, with the app's own key.
		SSGameIAP.setApplication(app);
		SSGameIAP.setActivity(act);
		SSGameIAP.initIAP("YOUR_BASE64_ENCODED_PUBLIC_KEY");
		SSGameIAP.setQueueMessage(act::runOnUiThread);
		SSUnityGameIAP.sharedInstance().setUnityCBHandler((listener, func, data) -> calls.add(func + data));
	}

	/**
	 * Gives up quietly after 500 rounds of about 10 ms, roughly five seconds, and leaves the
	 * failure to the assertions that follow.
	 */
	void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	GoogleStore purchase(String id, int itemType) throws Exception {
		SSGameIAP.purchaseItem(id, "Gem 10", "₩1,990", itemType);
		await(() -> shadowOf(act).peekNextStartedActivity() != null);
		// Robolectric does not launch started activities, so the intent the code tried to start is
		// used to build the GoogleStore activity.
		return Robolectric.buildActivity(GoogleStore.class, shadowOf(act).getNextStartedActivity()).setup().get();
	}

	void answerBuyScreen(GoogleStore store) throws Exception {
		await(() -> shadowOf(store).peekNextStartedActivity() != null);
		Intent buy = shadowOf(store).getNextStartedActivity();
		// Only create runs on the buy screen. The result code and data it sets there are passed
		// back as the store's activity result.
		Activity screen = Robolectric.buildActivity(BillingStandIn.BuyScreen.class, buy).create().get();
		shadowOf(store).receiveResult(buy, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		await(() -> !calls.isEmpty());
	}

	/**
	 * In these expected results purchaseType is an outcome: 0 for the unpaid, cancelled answer and
	 * 3 for each failure tested.
	 */
	static String purchased(String id, int type) {
		return "OnPurchaseProductResult{\"productId\":\"" + id + "\",\"purchaseType\":" + type + "}";
	}

	/**
	 * productIds is a JSON array held as a string, so its quotes are escaped again inside the
	 * outer JSON. Type 2 is expected when the server answers and 3 when it cannot be reached.
	 */
	static String restored(String ids, int type) {
		return "OnRestoreProductResult{\"productIds\":\"" + ids + "\",\"purchaseType\":" + type + "}";
	}

	@Test
	public void productsGiveTheStoresTitlePriceAndCurrencyWithTheDevicesCountry() throws Exception {
		// The unknown "nope" gets no callback, so exactly two results are awaited.
		SSGameIAP.requestProducts("[\"gem10\",\"gem50\",\"nope\"]");
		await(() -> calls.size() >= 2);
		// CountryCode comes from the device locale, not from the store's currency.
		String end = "\",\"CurrencyCode\":\"KRW\",\"CountryCode\":\"" + Locale.getDefault().getCountry() + "\"}";
		assertEquals(Arrays.asList(
				"OnProductInfoResult{\"productId\":\"gem10\",\"productTitle\":\"Gem 10\",\"price\":\"₩1,990\",\"valudPrice\":\"1.99" + end,
				"OnProductInfoResult{\"productId\":\"gem50\",\"productTitle\":\"Gem 50\",\"price\":\"₩8,900\",\"valudPrice\":\"8.90" + end),
				calls);
	}

	@Test
	public void purchaseGoesThroughTheBuyScreenAndItsUnpaidAnswerCancels() throws Exception {
		GoogleStore store = purchase("gem10", 1);
		answerBuyScreen(store);
		assertEquals(Arrays.asList(purchased("gem10", 0)), calls);
		// After reporting, the store activity finishes, and an unpaid answer leaves no validation
		// JSON.
		assertTrue(store.isFinishing());
		assertEquals("", SSGameIAP.getPurchaseValidationJson());
	}

	@Test
	public void restoreSendsWhatTheServerHoldsForThisDevice() throws Exception {
		RestoreServer server = new RestoreServer();
		try {
			// Items are held under the UDID SSWebLog gives for this app, which is the id the
			// restore must send.
			server.hold(SSWebLog.getUDID(app), "pack1", "pack2");
			SSGameIAP.restoreNonConsumableItems();
			await(() -> !calls.isEmpty());
		} finally {
			server.stop();
		}
		assertEquals(Arrays.asList(restored("[\\\"pack1\\\",\\\"pack2\\\"]", 2)), calls);
	}

	@Test
	public void nonConsumableFailsInTheStoreAndUnknownTypeSendsNothing() throws Exception {
		GoogleStore store = purchase("gem50", 2);
		await(() -> !calls.isEmpty());
		// The non-consumable purchase is expected to fail before any buy screen, reported as type
		// 3.
		assertEquals(Arrays.asList(purchased("gem50", 3)), calls);
		assertTrue(store.isFinishing());

		calls.clear();
		// Item type 7 is not handled: no callback arrives and no activity starts.
		SSGameIAP.purchaseItem("gem10", "Gem 10", "₩1,990", 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, calls.size());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void paidAnswerSignedWithAnotherKeyFailsTheAppsSignatureCheck() throws Exception {
		// The buy screen signs its answer with a freshly generated RSA key that does not match the
		// key given to initIAP. The purchase therefore fails the signature check, and nothing is
		// recorded as bought.
		billing.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		answerBuyScreen(purchase("gem10", 1));
		assertEquals(Arrays.asList(purchased("gem10", 3)), calls);
		assertTrue(PurchaseManager.inst().getPurchasedStoreItemIds().isEmpty());
	}

	@Test
	public void restoreWithNothingHeldOrNoServer() throws Exception {
		RestoreServer server = new RestoreServer();
		try {
			SSGameIAP.restoreNonConsumableItems();
			await(() -> !calls.isEmpty());
		} finally {
			server.stop();
		}
		// The server is stopped now, so this restore reaches no one and reports type 3.
		SSGameIAP.restoreNonConsumableItems();
		await(() -> calls.size() == 2);
		assertEquals(Arrays.asList(restored("[]", 2), restored("[]", 3)), calls);
	}
}
