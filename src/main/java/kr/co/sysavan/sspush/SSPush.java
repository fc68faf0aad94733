/*
 * initializeSSPush writes the device and app fields into SSPushPref under fixed keys. It then
 * creates the client named in the config by reflection and passes it the config. The static
 * getters read the same keys back, with -1, true or an empty set as defaults, so they return those
 * defaults until the keys are written. gMainHandler and sPushThreadExecutor are shared static
 * fields that this class itself does not use.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSWebLog;

/**
 * Sets push up: keeps the device's and the app's fields for the push server, then starts the
 * configured push client.
 */
public class SSPush {
	public static final String TAG = "SSPush";

	public static final Handler gMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * This is the same instance that SSNetworkThreadExecutor.inst() returns, so push work shares
	 * that thread pool.
	 */
	public static final Executor sPushThreadExecutor = SSNetworkThreadExecutor.inst();

	public static void initializeSSPush(SSPushConfig config) {
		Context ctx = config.mContext.getApplicationContext();
		String appVersion = "";
		try {
			// If the lookup fails, the version is stored as an empty string and setup goes on.
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			SSLog.e(TAG, "no package info", e);
		}
		Locale locale = Locale.getDefault();
		// The id comes from SSWebLog, which creates it once and keeps it, so the push server keeps
		// seeing one device.
		SSPushPref.setPref(ctx, "device_uid", SSWebLog.getUDID(ctx));
		SSPushPref.setPref(ctx, "appid_old_cmsid", config.mCmsid);
		SSPushPref.setPref(ctx, "app_name", config.appName);
		SSPushPref.setPref(ctx, "app_version", appVersion);
		SSPushPref.setPref(ctx, "device_name", Build.DEVICE);
		SSPushPref.setPref(ctx, "device_model", Build.MODEL);
		SSPushPref.setPref(ctx, "device_version", Build.VERSION.RELEASE);
		SSPushPref.setPref(ctx, "langugage", locale.getLanguage());
		SSPushPref.setPref(ctx, "timezone", TimeZone.getDefault().getID());
		SSPushPref.setPref(ctx, "country", locale.getCountry());
		SSPushPref.setPrefInt(ctx, "icon_res", config.iconResVal);
		SSPushPref.setPrefInt(ctx, "small_icon_res", config.smallIconResVal);
		SSPushPref.setPrefInt(ctx, "icon_circle_color", config.iconCircleColorVal);

		// A bad class name only logs and skips the client; the prefs above are already written.
		ISSPushClient client = createSSPushClient(config.mClientClassName);
		if (client != null) {
			client.initialize_sspush(ctx, config);
		}
	}

	public static String getAppName(Context context) {
		return SSPushPref.getPref(context, "app_name");
	}

	public static int getIconResVal(Context context) {
		return SSPushPref.getPrefInt(context, "icon_res", -1);
	}

	public static int getSmallIconResVal(Context context) {
		return SSPushPref.getPrefInt(context, "small_icon_res", -1);
	}

	public static int getIconCircleColorVal(Context context) {
		return SSPushPref.getPrefInt(context, "icon_circle_color", -1);
	}

	/**
	 * @return whether push is on; on unless set off.
	 */
	public static boolean getPushNoti(Context context) {
		return SSPushPref.getPrefBool(context, "push_noti", true);
	}

	public static Set<String> getTopicsAll(Context context) {
		// Returns an empty set when no topics have been stored.
		return SSPushPref.getPrefs(context).getStringSet("topics", Collections.<String>emptySet());
	}

	/**
	 * @return a new client of the class, null when it can't be made.
	 */
	public static ISSPushClient createSSPushClient(String className) {
		try {
			// The class needs a public no-argument constructor. Any failure, including a class
			// that is not an ISSPushClient, gives null.
			return (ISSPushClient) Class.forName(className).newInstance();
		} catch (Exception e) {
			SSLog.e(TAG, "cannot create push client " + className, e);
			return null;
		}
	}

	public static String getPushClientClassName(Context context) {
		return SSPushPref.getPref(context, "push_client_class");
	}

	public static void setPushClientClassName(Context context, String className) {
		SSPushPref.setPref(context, "push_client_class", className);
	}
}
