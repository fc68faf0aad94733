/*
 * Hosts the Unity player inside a native activity and wires the game's service libraries to it.
 * onCreate runs a check that can end the process, calls fff_, builds the full-screen UnityPlayer
 * view, then hands the activity, application and a UI-thread queue to each library. It also
 * registers one callback that forwards library results to Unity scripts through UnitySendMessage.
 * Lifecycle, focus, configuration and input events are passed on to the player, while pause and
 * resume also time the session for the web log. A static weak activity reference and a main-looper
 * Handler serve the static share-to-Twitter path, which copies an image, media-scans it and
 * launches a send intent.
 */
package kr.co.sysavan.herostrike;

import android.app.Activity;
import android.app.Application;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.seworks.Appzerver.MedusahBasic;
import com.unity3d.player.UnityPlayer;

import fff_.f.LoadLibfff_;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameKakaoLink;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIServiceAPI;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivity extends NativeActivity {
	/**
	 * Created in onCreate and used by every lifecycle and input callback, so those callbacks rely
	 * on onCreate having run.
	 */
	protected UnityPlayer mUnityPlayer;
	
	private long mLastPressBackBtnTime = 0;

	
	
	/**
	 * Static file helpers. shareTwitter uses copyFile to place the image in the writable folder.
	 */
	static class FileUtils {

		/**
		 * Copies source to dest in 1024-byte chunks, overwriting dest because append is false.
		 * Returns false if opening, reading or writing throws, and the return in finally replaces
		 * an earlier true when closing fails.
		 */
		public static boolean copyFile(File source, File dest) {
		  BufferedInputStream bis = null;
			BufferedOutputStream bos = null;

			byte[] buf = new byte[1024];

			try {
				bis = new BufferedInputStream(new FileInputStream(source));
		    bos = new BufferedOutputStream(new FileOutputStream(dest, false));

				int len;
				// read returns -1 at end of stream, and only len bytes of each chunk are written.
				// For example, a 2500-byte file is written as 1024 + 1024 + 452 bytes.
				while ((len = bis.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}

				return true;
			}
		  catch (IOException e) {
				return false;
			}
			finally {
				try {
					// The nested finally blocks still flush and close bos when closing bis throws.
					try {
						if(bis != null) bis.close();
					} finally {
						if(bos != null){
							try {
								bos.flush();
							} finally {
								bos.close();
							}
						}
					}
				} catch (IOException e) {
					return false;
				}
			}
		}

		/**
		 * Deletes the source only after a successful copy. If only the delete fails, it returns
		 * false and leaves dest in place.
		 */
		public static boolean moveFile(File source, File dest) {
			if (copyFile(source, dest)) {
				return source.delete();
			}
			return false;
		}

		/**
		 * True only when the state is exactly MEDIA_MOUNTED, so read-only mounts count as not
		 * mounted.
		 */
		public static boolean isSDMounted() {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return true;
			}
			return false;
		}
	}
	
	
	/**
	 * Set in initGameLibs. The reference is weak so this static field does not keep a destroyed
	 * activity alive, and the static share code reads it with get().
	 */
	static WeakReference<Activity> sActivity = null;

	/**
	 * Creates the herostrike folder under external storage if needed and returns its absolute
	 * path; the mkdirs result is not checked.
	 */
	public static String getWritablePath() {
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sysavan/herostrike");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}	
	

	/**
	 * Start time in ms of the current resumed span; 0 means no span is open.
	 */
	public static long elapsedTime = 0;
	/**
	 * Called with true on resume to start timing and with false on pause to stop. A stop with no
	 * open span does nothing, and spans under one second are dropped. For example, 125400 ms
	 * elapsed logs stime 125, because whole seconds are truncated.
	 */
	public static void useTimeLog(boolean b) {
		if (b) {
			elapsedTime = System.currentTimeMillis();
		} else if (elapsedTime > 0) {
			long elapsed = System.currentTimeMillis() - elapsedTime;
			elapsedTime = 0;
			
			if (elapsed / 1000L > 0L) {
				try {
					JSONObject jo = new JSONObject();
					jo.put("event", "tts");
					jo.put("time", SSWebLog.getStringTime());
					jo.put("stime", elapsed / 1000L);

					// XXX APP LOG - activity가 돌아갈때
					SSWebLog.inst().addLog(jo.toString());
				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * requestWindowFeature has to come before super.onCreate and setContentView. The check at the
	 * top runs before any window or library setup.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		CallBasic();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		fff_();

		// takeSurface(null) keeps NativeActivity from claiming the window surface, so the
		// UnityPlayer view can draw into it.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		// Unity's player settings decide full screen, and the status bar is hidden when the key is
		// absent.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		// Turns off the patcher library's debug logging.
		SSLog.DEBUG = false;

		// initGameLibs stores the activity reference that shareTwitter later reads.
		initGameLibs();
		initUnityGameLibs();
	}

	/**
	 * One static callback shared by all Unity wrappers. Each result is delivered as a string
	 * message to the named Unity object and method.
	 */
	static SSUnityCBHandler mUnityHandler = new SSUnityCBHandler() {
		@Override
		public void CallFunc(String listener, String func, String data) {
			UnityPlayer.UnitySendMessage(listener, func, data);
		}
	};

	/**
	 * Registers the same handler with the five Unity wrappers so their results reach scripts.
	 */
	void initUnityGameLibs() {
		SSUnityGamePatcher.sharedInstance().setUnityCBHandler(mUnityHandler);
		SSUnityGameBoard.sharedInstance().setUnityCBHandler(mUnityHandler);
		SSUnityGameIAP.sharedInstance().setUnityCBHandler(mUnityHandler);
		SSUnityGameCoupon.sharedInstance().setUnityCBHandler(mUnityHandler);
		SSUnityGameIServiceAPI.sharedInstance().setUnityCBHandler(mUnityHandler);
	}
	
	/**
	 * Bound to the main looper so posted runnables run on the UI thread. handleMessage adds
	 * nothing, and the handler is used only for post.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Copies the image at oriPath into the writable folder under its own file name, media-scans
	 * the copy to get a content Uri, then sends it with msg. It reports OnTwitterCompleted to the
	 * Unity object name: "True" once an activity starts, "False" when the copy fails, the scan
	 * gives no Uri, or no activity matches.
	 */
	public static void shareTwitter(final String name, final String oriPath, final String msg) {
		// file copy
		final String dest = getWritablePath() + "/" +
				oriPath.substring(oriPath.lastIndexOf("/") + 1);
		// For example, oriPath /data/x/shot.png becomes <writable>/shot.png. A path without '/'
		// keeps the whole string, since lastIndexOf returns -1.
		final boolean result = FileUtils.copyFile(new File(oriPath), new File(dest));

		if (!result) {
			Toast.makeText(sActivity.get(), "File not found.", Toast.LENGTH_SHORT).show();
			mUnityHandler.CallFunc(name, "OnTwitterCompleted", "False");
			return;
		}
		
		// The scan is started from the main thread through mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MediaScannerConnection.scanFile(sActivity.get(), new String[] {
						dest }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(final String path, final Uri uri) {
						boolean doIt = false;
						try {
							// A null uri means the scan produced no content entry, so the share is
							// abandoned.
							if (uri != null) {
								doIt = true;
							}
							
							if (!doIt) {
								// The scanner answers on its own thread, which can't show a toast.
								mHandler.post(new Runnable() { public void run() {
									Toast.makeText(sActivity.get(), "File not found.", Toast.LENGTH_SHORT).show();
								}});
								mUnityHandler.CallFunc(name, "OnTwitterCompleted", "False");
								return;
							}
							
							Intent tweetIntent = new Intent(Intent.ACTION_SEND);
							File imageFileToShare = new File(path);
							
							tweetIntent.putExtra(Intent.EXTRA_TEXT, msg);
							tweetIntent.putExtra(Intent.EXTRA_SUBJECT, "HeroStrike");
							tweetIntent.putExtra(Intent.EXTRA_STREAM, uri);
							tweetIntent.setType("image/*");
							
							PackageManager packManager = sActivity.get().getPackageManager();
							List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);
							
							boolean resolved = false;
							// Targets the first resolved activity whose class name contains the
							// Twitter package name. If none matches, the code falls back to a
							// chooser over all image senders.
							for(ResolveInfo resolveInfo: resolvedInfoList){
							    if(resolveInfo.activityInfo.name.contains("com.twitter.android")){
							        tweetIntent.setClassName(
							            resolveInfo.activityInfo.packageName, 
							            resolveInfo.activityInfo.name );
							        tweetIntent.setPackage(resolveInfo.activityInfo.packageName);
							        resolved = true;
							        break;
							    }
							}
							
							Activity ac = sActivity.get();
							
							Intent toLaunch = resolved ? tweetIntent : Intent.createChooser(tweetIntent, "Choose one");
							ac.startActivity(toLaunch);
							// True means the activity was launched, not that the user actually
							// posted.
							mUnityHandler.CallFunc(name, "OnTwitterCompleted", "True");
						} catch (ActivityNotFoundException e) {
							// startActivity throws this when nothing handles the intent; the user
							// gets a toast and Unity gets False.
							Toast.makeText(sActivity.get(), "You don't seem to have twitter installed on this device", Toast.LENGTH_SHORT).show();
							mUnityHandler.CallFunc(name, "OnTwitterCompleted", "False");
							return;
						}
					}
				});
			}
		});
	}
	
	/**
	 * Hands the activity, the application and a runOnUiThread queue to each static library
	 * wrapper, so queued library work runs on the UI thread. It runs on every onCreate, so a
	 * recreated activity replaces the earlier references.
	 */
	void initGameLibs() {
		sActivity = new WeakReference<Activity>(this);

		Application app = getApplication();
		
		// patcher
		SSGamePatcher.setActivity(this);
		SSGamePatcher.setApplication(app);
		SSGamePatcher.setQueueMessage(new SSGamePatcher.SSGamePatcherQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});

		// content-proxy
		SSGameContentProxy.setApplication(app);
		SSGameContentProxy.setQueueMessage(new SSGameContentProxy.SSGameContentProxyQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});

		// property
		SSGameProperty.setApplication(app);
		SSGameProperty.setEncryptMode(true);
		
		// CheckLaunch
		SSGameAppLaunch.setApplication(app);
		SSGameAppLaunch.setQueueMessage(new SSGameAppLaunch.SSGameAppLaunchQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});

		// Device info
		SSGameUtils.setApplication(app);
		SSGameUtils.setActivity(this);
		
		// Local Push
		SSGameLocalPush.setApplication(app);

		// Push
		SSGamePush.setApplication(app);
		// Resets the push badge count to zero each time the activity is created.
		SSGamePush.setBadgeCnt(0);

		// IAP
		SSGameIAP.setApplication(app);
		SSGameIAP.setActivity(this);
		SSGameIAP.initIAP("YOUR_BASE64_ENCODED_PUBLIC_KEY");
		SSGameIAP.setQueueMessage(new CommonGLQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});
		
		// IServiceAPI
		SSGameIServiceAPI.setActivity(this);
		SSGameIServiceAPI.setQueueMessage(new CommonGLQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});
		
		// KakaoLink
		SSGameKakaoLink.setActivity(this);
		
		// MsgBox
		SSGameMsgBox.setActivity(this);
		SSGameMsgBox.setQueueMessage(new SSGameMsgBox.SSGameMsgBoxQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});

		// Coupon
		SSCouponManager.initialize(this, Constants.CMSID, "herostrike");
		SSGameCoupon.setActivity(this);
		SSGameCoupon.setQueueMessage(new CommonGLQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});

		// The board manager is initialized with the same identifier used for push and coupons.
		SSBoardManager.initialize(this, Constants.CMSID);
		SSGameBoard.setActivity(this);
		SSGameBoard.setQueueMessage(new CommonGLQueueMessage() {
			@Override
			public void run(Runnable run) {
				runOnUiThread(run);
			}
		});
	}

	protected void onDestroy ()
	{
		// Stops the player before the activity is torn down.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// onPause()/onResume() must be sent to UnityPlayer to enable pause and resource recreation on resume.
	protected void onPause()
	{
		super.onPause();
		// Closes the timed span before the player pauses.
		useTimeLog(false);
		mUnityPlayer.pause();
	}

	protected void onResume()
	{
		super.onResume();
		// The check runs again on each resume and can end the process there too.
		CallBasic();
		useTimeLog(true);
		mUnityPlayer.resume();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// In addition to standard Activity lifecycle methods, we must tell Unity to add key/motion events to the event queue:
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to Unity. Other events take the normal dispatch path,
		// which reaches onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Every key event goes to Unity, whose return value decides whether it counts as handled.
		// The activity's own key handling is never called.
		return mUnityPlayer.injectEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch and generic motion events likewise go only to Unity.
		return mUnityPlayer.injectEvent(event);
	}

	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	/**
	 * Finishes the activity and exits the process whenever Check returns a non-null string; null
	 * lets execution continue.
	 */
	private void CallBasic()
	{
		String log = null;
		MedusahBasic basic = new MedusahBasic(this);
		log = basic.Check();
		
		if(log != null){
			this.finish();
			System.exit(0);
		}
	}
	
	private void fff_() {
		// Any effect comes from the constructor, and the reference is dropped right away.
		LoadLibfff_ loader = new LoadLibfff_(); 
	}
}
