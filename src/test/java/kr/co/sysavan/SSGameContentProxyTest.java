/*
 * Tests SSGameContentProxy downloads against a local HTTP server, with the game's native progress
 * callback replaced by a shadow that records each call. The server sends the same 102400 random
 * bytes for any path. Paths starting /404 get a 404, and paths starting /slow pause between 1 KB
 * chunks so a transfer lasts long enough to cancel. Each test starts a download, then polls the
 * recorded calls with await for the state it expects: 1 for progress, 2 finished, 3 already
 * present, 4 cancelled, and 0, 5 and 6 for the failures tested.
 */
package kr.co.sysavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameContentProxyTest.ShadowGame.class)
public class SSGameContentProxyTest {
	/** The game's native callback: records "url state size total". */
	@Implements(SSGameContentProxy.class)
	public static class ShadowGame {
		/**
		 * A CopyOnWriteArrayList, because download threads append while the test thread iterates
		 * in await. It is static and never cleared, so each check matches on its own URL, which
		 * carries the current server's port.
		 */
		static final List<String> CALLS = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static void onSSGameContentProxyDownloadState(String url, long size, long total, int state) {
			CALLS.add(url + " " + state + " " + size + " " + total);
		}
	}

	static final byte[] DATA = new byte[102400];
	HttpServer mServer;
	String mBase;
	String mMd5;

	@Before
	public void setUp() throws Exception {
		// The fixed seed gives the same bytes on every run, and the MD5 below is taken from them,
		// so the checksum always matches what the server sends.
		new Random(7).nextBytes(DATA);
		// Signum 1 makes BigInteger read the 16-byte digest as positive, and %032x keeps leading
		// zeros, giving exactly 32 lowercase hex digits.
		mMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(DATA)));
		// Port 0 lets the system choose a free port, read back below into mBase.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) {
				String path = x.getRequestURI().getPath();
				try (OutputStream out = x.getResponseBody()) {
					if (path.startsWith("/404")) {
						// A length of -1 sends the 404 with no body.
						x.sendResponseHeaders(404, -1);
						return;
					}
					// The body goes out as 100 chunks of 1024 bytes, each flushed so the client
					// sees several progress steps.
					x.sendResponseHeaders(200, DATA.length);
					for (int i = 0; i < DATA.length; i += 1024) {
						out.write(DATA, i, 1024);
						out.flush();
						if (path.startsWith("/slow")) {
							Thread.sleep(5);
						}
					}
				} catch (Exception e) {
					// the client went away
				}
			}
		});
		// A cached pool serves several requests at once, as the two slow downloads in the cancel
		// test need.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		Application app = RuntimeEnvironment.getApplication();
		SSGameContentProxy.setApplication(app);
		SSGamePatcher.setApplication(app);
		// Callbacks run at once on the calling thread, so they reach CALLS without the main looper
		// being idled; await only sleeps.
		SSGameContentProxy.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) {
				r.run();
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Polls up to 1000 times with 5 ms pauses, about five seconds, and returns the first call the
	 * whole regex matches; otherwise it fails, listing every call seen.
	 */
	static String await(String regex) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			for (String c : ShadowGame.CALLS) {
				if (c.matches(regex)) {
					return c;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no call " + regex + " in " + ShadowGame.CALLS);
	}

	@Test
	public void downloadReportsProgressThenFinishedThenAlreadyFinished() throws Exception {
		String url = mBase + "/c/a.bin";
		// The checksum is passed in uppercase and still succeeds, so the comparison ignores case.
		assertTrue(SSGameContentProxy.download(url, mMd5.toUpperCase(), true));
		assertEquals(url + " 2 102400 102400", await(url + " 2 .*"));
		// Progress sizes for this URL must never decrease, and the last one must be the full
		// 102400 bytes.
		long last = -1;
		for (String c : ShadowGame.CALLS) {
			if (c.startsWith(url + " 1 ")) {
				long size = Long.parseLong(c.split(" ")[2]);
				assertTrue(c, size >= last);
				last = size;
			}
		}
		assertEquals(102400, last);
		assertEquals(102400, SSGameContentProxy.getContentSize(url));
		assertEquals(102400, SSGameContentProxy.getDonwloadedSize(url));
		// Asking again for a file already downloaded gives state 3, with size and total both 1
		// rather than byte counts.
		SSGameContentProxy.download(url, mMd5, true);
		assertEquals(url + " 3 1 1", await(url + " 3 .*"));
		// deleteFile gives true only when a file was removed, so the second call returns false.
		assertTrue(SSGameContentProxy.deleteFile(url));
		assertFalse(SSGameContentProxy.deleteFile(url));
	}

	@Test
	public void failuresReachTheGameAndLeaveNoFile() throws Exception {
		String bad = mBase + "/bad.bin";
		// "00" cannot match the data's MD5, so state 6 is expected and no file is kept, as the
		// content size of 0 shows.
		SSGameContentProxy.download(bad, "00", true);
		await(bad + " 6 .*");
		assertEquals(0, SSGameContentProxy.getContentSize(bad));
		String missing = mBase + "/404.bin";
		// The 404 answer is expected to end as state 0.
		SSGameContentProxy.download(missing, mMd5, true);
		await(missing + " 0 .*");
		assertEquals(0, SSGameContentProxy.getContentSize(missing));
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network, the download is expected to end with state 5 and size and total
		// of 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		String off = mBase + "/off.bin";
		SSGameContentProxy.download(off, mMd5, true);
		assertEquals(off + " 5 1 1", await(off + " 5 .*"));
	}

	@Test
	public void cancelStopsRunningDownloads() throws Exception {
		String one = mBase + "/slow/one.bin";
		SSGameContentProxy.download(one, mMd5, true);
		// Asked again while it runs: the running transfer is the only one, so the cancel stops it.
		SSGameContentProxy.download(one, mMd5, true);
		// "[1-9]" requires a nonzero size, so the transfer is under way before the cancel.
		await(one + " 1 [1-9].*");
		SSGameContentProxy.cancelDownload(one);
		// The cancel must report state 4 before all 102400 bytes arrive.
		assertNotEquals(one + " 4 102400 102400", await(one + " 4 .*"));
		// Exactly one 0-of-0 progress report means one transfer began for this URL.
		assertEquals(1, ShadowGame.CALLS.stream().filter(c -> c.equals(one + " 1 0 0")).count());
		assertEquals(0, SSGameContentProxy.getContentSize(one));
		String a = mBase + "/slow/a.bin";
		String b = mBase + "/slow/b.bin";
		SSGameContentProxy.download(a, mMd5, true);
		SSGameContentProxy.download(b, mMd5, true);
		await(a + " 1 [1-9].*");
		await(b + " 1 [1-9].*");
		// Both slow transfers are running, and cancelAllDownloads must stop each one with state 4.
		SSGameContentProxy.cancelAllDownloads();
		await(a + " 4 .*");
		await(b + " 4 .*");
	}
}
