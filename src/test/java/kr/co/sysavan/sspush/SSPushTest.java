/*
 * Tests the GCM push client against a PushServer on port 80 that records each registration under
 * its device uid. The app registers on its own, so registration only waits. Sending happens off
 * the test thread, so await alternates sleeping with advancing the main looper until the server
 * holds a registration and the dirty flag in SSPushPref is cleared. The tests cover the first
 * registration, re-sending every fifth call and on token refresh, turning push off, and showing a
 * received GCM message.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import example.pushserver.PushServer;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import kr.co.sysavan.herostrike.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSPushTest {
	Application app = RuntimeEnvironment.getApplication();
	PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer(80);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Up to 100 rounds of a 50 ms sleep plus 200 ms of looper time. When time runs out it returns
	 * quietly and leaves the failure to the assertions.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	// The registration sent, once the server has it and the app its answer.
	Map<String, String> registration() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// dirty defaults to true, so an unset flag counts as not yet answered.
				return !server.registrations.isEmpty() && !SSPushPref.getPrefBool(app, "dirty", true);
			}
		});
		assertEquals(1, server.registrations.size());
		// The server keys registrations by the device_uid the app stored.
		return server.registrations.get(SSPushPref.getPref(app, "device_uid"));
	}

	String token() {
		return InstanceID.getInstance(app).getToken(SSPush_GCM.DEFAULT_SENDER_ID_SYSAVAN_GCM, "GCM", null);
	}

	@Test
	public void startRegistersTheGcmToken() throws Exception {
		Map<String, String> r = registration();
		assertEquals("register", r.get("task"));
		assertEquals("gcm", r.get("method"));
		assertEquals(token(), r.get("devicetoken"));
		assertEquals(Constants.CMSID, r.get("appname"));
		assertEquals("active", r.get("status"));
		// Badge, alert and sound are all expected to be sent as enabled.
		assertEquals("enabled enabled enabled", r.get("pushbadge") + " " + r.get("pushalert") + " " + r.get("pushsound"));
		assertEquals("1.0", r.get("appversion"));
	}

	@Test
	public void resendsEveryFifthCallAndOnTokenRefresh() throws Exception {
		registration();
		server.registrations.clear();
		SSPush_GCM client = new SSPush_GCM();
		// Four calls send nothing and leave the flag clear; the fifth is expected to send again.
		for (int i = 1; i < 5; i++) {
			client.registerToSSPushServer(app);
		}
		assertFalse(SSPushPref.getPrefBool(app, "dirty", true));
		client.registerToSSPushServer(app);
		registration();

		server.registrations.clear();
		// Deleting the token makes the next getToken give a new one. Starting the InstanceID
		// service acts as a refresh and must send that new token.
		InstanceID.getInstance(app).deleteToken(SSPush_GCM.DEFAULT_SENDER_ID_SYSAVAN_GCM, "GCM");
		Robolectric.buildService(SSPushService_GCM.InstanceIDService.class).create().startCommand(0, 1);
		String sent = registration().get("devicetoken");
		assertEquals(token(), sent);
	}

	@Test
	public void pushOffDeletesTheTokenAndTellsTheServer() throws Exception {
		final String old = registration().get("devicetoken");
		// With push off, the app's onCreate runs again and is expected to unregister.
		SSPushPref.setPrefBool(app, "push_noti", false);
		app.onCreate();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The stored device_token becomes empty once the token has been deleted.
				return "".equals(SSPushPref.getPref(app, "device_token"));
			}
		});
		Map<String, String> r = registration();
		assertEquals("uninstalled", r.get("status"));
		// The server gets status uninstalled with the old token, and the instance now hands out a
		// different one.
		assertEquals(old, r.get("devicetoken"));
		assertNotEquals(old, token());
	}

	@Test
	public void gcmMessageShowsANotification() {
		// An intent with from and msg extras, started as the GCM service, is expected to post
		// notification 0 with msg as its text.
		Intent msg = new Intent().putExtra("from", "1056106082753").putExtra("msg", "hi");
		Robolectric.buildService(SSPushService_GCM.class, msg).create().startCommand(0, 1);
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
