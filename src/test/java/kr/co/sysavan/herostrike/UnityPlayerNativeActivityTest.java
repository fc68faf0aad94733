/*
 * Tests UnityPlayerActivity and the static helpers of UnityPlayerNativeActivity through log lines
 * under the tags Unity and SSWebLog, gathered by logs. One test walks the lifecycle and input into
 * the engine, and one checks which sessions the time log drops. Two follow the Twitter share path:
 * a missing file, a copy and media scan followed by a chooser or the Twitter composer, and a scan
 * that registers nothing. Each share outcome reaches the listener as OnTwitterCompleted True or
 * False.
 */
package kr.co.sysavan.herostrike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import kr.co.sysavan.SSGameBoard;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeActivity.class, ShadowMediaScannerConnection.class})
public class UnityPlayerNativeActivityTest {
	// Keeps only the message text of each entry for the tag, in logging order.
	static List<String> logs(String tag) {
		List<String> ret = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			ret.add(item.msg);
		}
		return ret;
	}

	@Test
	public void lifecycleDrivesTheEngineAndEventsReachIt() {
		ActivityController<UnityPlayerActivity> c = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity act = c.get();
		FrameLayout content = act.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// One key event and one touch event, so exactly two injectEvent lines are expected.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		act.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The bridges reach the game through the joined Unity handlers.
		SSGameBoard.showBoardPage("set1", "b1", "Notice", null, false, "", "", null);
		shadowOf(act.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(act.getMainLooper()).idle();
		// Moving the start 1500 ms into the past makes the session long enough to be logged; the
		// expected tts line reports stime 1.
		UnityPlayerNativeActivity.elapsedTime = System.currentTimeMillis() - 1500;
		c.pause().resume().pause().destroy();
		List<String> unity = logs("Unity");
		// created must come first, and the other lines only need to be present somewhere.
		assertEquals("created", unity.get(0));
		assertTrue(unity.containsAll(List.of("resumed", "paused", "quit", "UnitySendMessage SSUnityGameBoard OnClosed ")));
		assertEquals(2, unity.stream().filter(s -> s.startsWith("injectEvent")).count());
		assertTrue(logs("SSWebLog").get(0).matches("\\{\"event\":\"tts\",\"time\":\".+\",\"stime\":1\\}"));
	}

	@Test
	public void timeLogDropsShortAndUnstartedSessions() {
		// With no start time, the first call has no session to log, and the on-then-off pair makes
		// a session too short to log, so nothing reaches SSWebLog.
		UnityPlayerNativeActivity.elapsedTime = 0;
		UnityPlayerNativeActivity.useTimeLog(false);
		UnityPlayerNativeActivity.useTimeLog(true);
		UnityPlayerNativeActivity.useTimeLog(false);
		assertTrue(logs("SSWebLog").isEmpty());
	}

	@Test
	public void shareTwitterCopiesScansAndShares() throws Exception {
		UnityPlayerActivity act = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		// Creates an empty file at the path; no image data is written to it.
		new FileOutputStream(png).close();

		// A path with no file shows the "File not found." toast and reports False.
		UnityPlayerNativeActivity.shareTwitter("ShareListener", "/no/such.png", "hello");
		assertEquals("File not found.", ShadowToast.getTextOfLatestToast());

		// Before any Twitter activity resolves, the share is expected to open a chooser.
		UnityPlayerNativeActivity.shareTwitter("ShareListener", png.getPath(), "hello");
		shadowOf(act.getMainLooper()).idle();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.composer.ComposerActivity";
		// Once the Twitter composer resolves for image sends, the share targets it directly, with
		// the text and image stream as extras.
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
		UnityPlayerNativeActivity.shareTwitter("ShareListener", png.getPath(), "hello");
		shadowOf(act.getMainLooper()).idle();
		Intent tweet = shadowOf(act).getNextStartedActivity();
		assertEquals("com.twitter.android.composer.ComposerActivity", tweet.getComponent().getClassName());
		assertEquals("hello", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(tweet.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shared file is expected as a copy under the writable path, keeping its name.
		assertTrue(new File(UnityPlayerNativeActivity.getWritablePath(), "shot.png").exists());

		// Three reports in call order: False for the missing file, then True for the chooser share
		// and True for the Twitter share.
		List<String> unity = logs("Unity");
		assertEquals(List.of("UnitySendMessage ShareListener OnTwitterCompleted False",
				"UnitySendMessage ShareListener OnTwitterCompleted True",
				"UnitySendMessage ShareListener OnTwitterCompleted True"),
				unity.stream().filter(s -> s.contains("OnTwitterCompleted")).toList());
	}

	/** The device's scanner: it answers on its own thread, here with no Uri (the file isn't registered). */
	@Implements(MediaScannerConnection.class)
	public static class ShadowUnregisteringScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) throws InterruptedException {
			// The callback runs on another thread with a null Uri, and scanFile returns only once
			// it has finished; the test then idles the main looper.
			Thread scanner = new Thread(() -> callback.onScanCompleted(paths[0], null));
			scanner.start();
			scanner.join();
		}
	}

	@Test
	@Config(shadows = ShadowUnregisteringScanner.class)
	public void shareTwitterReportsAScanThatRegistersNothing() throws Exception {
		UnityPlayerActivity act = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		new FileOutputStream(png).close();
		UnityPlayerNativeActivity.shareTwitter("ShareListener", png.getPath(), "hello");
		shadowOf(act.getMainLooper()).idle();
		// A scan that gives no Uri is handled like a missing file, with the same toast and a False
		// report.
		assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("Unity").contains("UnitySendMessage ShareListener OnTwitterCompleted False"));
	}
}
