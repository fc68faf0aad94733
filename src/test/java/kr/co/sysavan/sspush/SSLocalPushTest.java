/*
 * Tests SSLocalPush through the shadow alarm and notification managers. Registering schedules one
 * alarm per request code and lists the item, and unregistering removes both. A fired alarm turns
 * the item into a notification and drops it from the list. The second test checks that an unknown
 * action posts nothing and that a picture path gives a big-picture notification.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SSLocalPushTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

	@Test
	public void registerListUnregisterAndFire() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR, 1);
		SSLocalPush.registerLocalPush(app, 1, at, "one", "d1");
		SSLocalPush.registerLocalPush(app, 2, at, "two", "d2");
		// Each request code gets its own alarm, so codes 1 and 2 at the same time give two.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(2, SSLocalPush.getRegisteredLocalPushes(app).size());

		SSLocalPush.unregisterLocalPush(app, 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Only code 2 is left, so its data d2 is first in the list.
		assertEquals("d2", SSLocalPush.getRegisteredLocalPushes(app).get(0).data);

		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		// Idling runs the receiver work posted to the main thread by the fired alarm.
		shadowOf(Looper.getMainLooper()).idle();
		// The title is expected to be the app name and the message the big text.
		Notification n = notes.getNotification(0);
		assertEquals("HeroStrike", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("two", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Tapping opens UnityPlayerActivity with the item as JSON under INTENT_EXTRA_DATA_KEY, its
		// data field holding "d2".
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("kr.co.sysavan.herostrike.UnityPlayerActivity", open.getComponent().getClassName());
		assertEquals("d2", new JSONObject(open.getStringExtra(SSLocalPush.INTENT_EXTRA_DATA_KEY)).getString("data"));
		// A fired item is removed from the registered list.
		assertEquals(0, SSLocalPush.getRegisteredLocalPushes(app).size());
	}

	@Test
	public void pictureGivesBigPictureAndUnknownActionNothing() throws Exception {
		// An action naming no registered push posts nothing.
		new SSLocalPush().onReceive(app, new Intent("unknown"));
		assertEquals(0, notes.size());

		File png = new File(app.getCacheDir(), "p.png");
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		SSLocalPush.registerLocalPush(app, 3, Calendar.getInstance(), "pic", "", png.getPath());
		// Calls the receiver by hand with the request code as the action, with no alarm involved.
		new SSLocalPush().onReceive(app, new Intent("3"));
		Notification n = notes.getNotification(0);
		// With a picture, the message goes to the summary text and the decoded bitmap to the
		// picture extra.
		assertEquals("pic", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
	}
}
