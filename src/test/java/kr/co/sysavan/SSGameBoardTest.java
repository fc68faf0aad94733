/*
 * Opens a board page through SSGameBoard and checks two things: the URL the dialog's WebView
 * loads, and the callback Unity gets when the dialog closes. SSBoardManager is initialized with
 * cmsid "cms". The queue posts work to the activity's UI thread, and a handler records each call
 * as "listener func data". The main looper is idled after showing and after dismissing because
 * both the queued work and the close callback run there.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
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

import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SSGameBoardTest {
	@Test
	public void showBoardPageOpensTheBoardAndItsCloseReachesUnity() {
		final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		SSBoardManager.initialize(act, "cms");
		SSGameBoard.setActivity(act);
		// Posting to the UI thread means no dialog exists until the main looper is idled below.
		SSGameBoard.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) { act.runOnUiThread(r); }
		});
		SSUnityGameBoard.sharedInstance().setUnityCBHandler(new SSUnityCBHandler() {
			public void CallFunc(String listener, String func, String data) { calls.add(listener + " " + func + " " + data); }
		});

		SSGameBoard.showBoardPage("set1", "b1", "Notice", null, true, "kim", "", null);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The WebView is taken as the first child of the dialog's content frame.
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("board.service.test.example", url.getHost());
		for (String[] kv : new String[][] { { "boardsetuid", "set1" }, { "boarduid", "b1" }, { "boardtitle", "Notice" },
				{ "forwriting", "true" }, { "username", "kim" }, { "cmsid", "cms" } }) {
			assertEquals(kv[1], url.getQueryParameter(kv[0]));
		}
		// The null and empty arguments above are expected to leave these parameters out entirely
		// rather than send them blank.
		assertNull(url.getQueryParameter("usertitle"));
		assertNull(url.getQueryParameter("boardimageurl"));

		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// OnClosed carries empty data, so the recorded string ends in a space.
		assertEquals(Arrays.asList("SSUnityGameBoard OnClosed "), calls);
	}
}
