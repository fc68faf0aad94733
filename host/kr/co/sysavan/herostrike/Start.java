// The start: runs the app under Robolectric, its host here, as a device would run it. The Unity
// engine is the stand-in com.unity3d.player.UnityPlayer, and the push server the stand-in
// example.pushserver.PushServer. It builds HeroStrikeApplication from the manifest, starts the push
// server, then creates UnityPlayerActivity and drives it through resume, a pause more than a second
// later, resume again and destroy, and prints what it reached.
package kr.co.sysavan.herostrike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import example.pushserver.PushServer;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = ShadowNativeActivity.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
			PushServer pushServer = new PushServer(80);
			try {
				ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
				Thread.sleep(1100);
				controller.pause().resume().pause().stop().destroy();
				// The registration that the application started is sent from the push thread.
				for (int i = 0; i < 50 && pushServer.registrations.isEmpty(); i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(100);
				}
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
					if (item.tag.equals("Unity") || item.tag.equals("SSWebLog")) {
						System.out.println(item.tag + ": " + item.msg);
					}
				}
				for (Map<String, String> registration : pushServer.registrations.values()) {
					System.out.println("push registration: " + registration);
				}
			} finally {
				pushServer.stop();
			}
		}
	}
}
