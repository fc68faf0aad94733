/*
 * Schedules one-shot local notifications per request code and shows them when the alarm broadcast
 * arrives. Each item is kept as JSON in a private SharedPreferences file keyed by its request
 * code. registerLocalPush writes that entry and sets an RTC_WAKEUP alarm whose broadcast comes
 * back to onReceive. onReceive rebuilds the item from the store, or else from the intent extra,
 * deletes the entry and posts a notification that opens the app with the item's JSON attached.
 * unregisterLocalPush cancels the alarm and deletes the entry, and getRegisteredLocalPushes lists
 * what is still stored; these three share the gSync lock, which onReceive does not take.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationCompat.Style;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

/**
 * Schedules local push notifications with AlarmManager and shows them when the alarm fires.
 *
 */
public class SSLocalPush extends BroadcastReceiver {
	public static final String TAG = "SSLocalPush";

	/**
	 * Extra key used both on the alarm broadcast intent and on the app launch intent, each time
	 * holding the item's JSON text.
	 */
	public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";

	/**
	 * Preference file name; each key is the request code as a decimal string and each value is the
	 * item's JSON.
	 */
	public static final String PrefName = "localpushdb";

	public static class LocalPushItem {
		static public final String DateFormatPattern = "yyyyMMddHHmmss";
		static public final SimpleDateFormat DateFormat = new SimpleDateFormat(DateFormatPattern);

		/**
		 * The request code serves as the alarm PendingIntent request code, the broadcast action
		 * string and the preference key, so two items with equal codes replace each other.
		 */
		public int reqcode = 0;
		public Calendar firetime = null;
		public String msg = "";
		public String data = "";
		public String picturePath = "";
		public boolean silentMode = false;

		public LocalPushItem(int reqcode, Calendar fireTime, String msg, String data, String picturePath, boolean silentMode) {
			this(reqcode, fireTime, msg, data, silentMode);
			this.picturePath = picturePath;
		}

		/**
		 * The constructors switch the shared formatter to GMT, so every fire time formatted by
		 * toJsonObject and parsed by the JSON constructor is a 14-digit GMT timestamp.
		 */
		public LocalPushItem(int reqcode, Calendar fireTime, String msg, String data, boolean silentMode) {
			DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			this.reqcode = reqcode;
			this.firetime = fireTime;
			this.msg = msg;
			this.data = data;
			this.silentMode = silentMode;
		}

		/**
		 * reqcode, firetime, msg and data must be present; picturepath and silentmode fall back to
		 * an empty string and false.
		 */
		public LocalPushItem(JSONObject jobj) {
			try {
				DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

				this.reqcode = jobj.getInt("reqcode");
				this.firetime = Calendar.getInstance();
				this.firetime.setTime(DateFormat.parse(jobj.getString("firetime")));
				this.msg = jobj.getString("msg");
				this.data = jobj.getString("data");
				this.picturePath = jobj.optString("picturepath", "");
				this.silentMode = jobj.optBoolean("silentmode", false);
			} catch (Exception e) {
				// A missing field or bad fire time makes no item; the callers' error handling runs.
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Any exception from put is swallowed, so the object holds whatever fields were added
		 * before it.
		 */
		public JSONObject toJsonObject() {
			JSONObject ret = new JSONObject();
			try {
				ret.put("reqcode", this.reqcode);
				ret.put("firetime", DateFormat.format(this.firetime.getTime()));
				ret.put("msg", this.msg);
				ret.put("data", this.data);
				ret.put("picturepath", this.picturePath);
				ret.put("silentmode", silentMode);
			} catch (Exception e) {
			}
			return ret;
		}
	};

	/**
	 * Lock shared by the register, unregister and listing methods so store edits and alarm changes
	 * for one call are not interleaved with another.
	 */
	static final Object gSync = new Object();

	/**
	 * A null item is ignored; an existing entry with the same code is overwritten, for example
	 * code 7 always lands under key "7".
	 */
	static void addToDb(Context context, LocalPushItem item) {
		if (item == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			Editor e = pref.edit();
			e.putString("" + item.reqcode, item.toJsonObject().toString());
			// commit writes to disk synchronously before returning.
			e.commit();
		} catch (Exception e) {
			SSLog.e(TAG, "addToDb error", e);
		}
	}

	static void removeFromDb(Context context, int reqcode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			Editor e = pref.edit();
			e.remove("" + reqcode);
			e.commit();
		} catch (Exception e) {
			SSLog.e(TAG, "removeFromDb error", e);
		}
	}

	/**
	 * Returns null when no entry exists; an entry that fails to parse is deleted, so later lookups
	 * return null instead of failing again.
	 */
	static LocalPushItem getFromDb(Context context, int reqcode) {
		LocalPushItem ret = null;
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		String data = pref.getString("" + reqcode, null);
		if (data != null) {
			try {
				ret = new LocalPushItem(new JSONObject(data));
			} catch (Exception e) {
				SSLog.e(TAG, "getFromDb parsing error");
				removeFromDb(context, reqcode);
			}
		}
		return ret;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// registerLocalPush set the action to the request code string; a missing or non-numeric
		// action leaves -1, which matches no stored key.
		String inputAction = intent.getAction();
		int reqCode = -1;
		try {
			reqCode = Integer.parseInt(inputAction);
		} catch (Exception e) {
		}
		// 1. First Try to get From DB
		LocalPushItem item = getFromDb(context, reqCode);
		// 2. In case We cannot get From Db, We try to parse Intent Param
		if (item == null) {
			// Fallback for when the stored entry is gone; reqCode is taken from the parsed item so
			// the removal below targets the right key.
			String localpushinfo = intent.getStringExtra(INTENT_EXTRA_DATA_KEY);
			if (localpushinfo != null) {
				try {
					item = new LocalPushItem(new JSONObject(localpushinfo));
					reqCode = item.reqcode;
				} catch (Exception e) {
					SSLog.e(TAG, "parse error ", e);
				}
			}
		}

		if (item != null) {
			Log.i(TAG, "onReceive " + item.toJsonObject().toString());
		} else {
			Log.i(TAG, "onReceive item = null");
		}

		try {
			PackageManager lPackageManager = context.getPackageManager();
			String appName = SSPush.getAppName(context);
			// An empty configured name falls back to the application label.
			appName = TextUtils.isEmpty(appName) ? lPackageManager.getApplicationLabel(context.getApplicationInfo()).toString() : appName;
			int icon_res_id = SSPush.getIconResVal(context);
			// -1 or 0 means no icon is configured, so the application icon is used.
			icon_res_id = (icon_res_id == -1 || icon_res_id == 0) ? context.getApplicationInfo().icon : icon_res_id;
			int small_icon_res_id = SSPush.getSmallIconResVal(context);
			int default_icon_circle_color = SSPush.getIconCircleColorVal(context);
			// -1 means no tint is configured; 0xFF9E9E9E is an opaque grey in ARGB.
			default_icon_circle_color = (default_icon_circle_color == -1) ? 0xFF9E9E9E : default_icon_circle_color;
			
			// The entry is removed before the notification is built, so a fired push no longer
			// shows in getRegisteredLocalPushes. If no item was found, reading item.msg throws and
			// the outer catch only logs it, so nothing is shown.
			removeFromDb(context, reqCode);
			String message = item.msg;

			PowerManager.WakeLock wake_lock = null;

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			if (pm != null) {
				// Turns the screen on for the new notification; the lock is released five seconds
				// later by the runnable posted at the end.
				wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sslocalpush");

				if (wake_lock != null) {
					wake_lock.acquire();
				}
			}

			PackageManager pkgManager = context.getPackageManager();
			// Launch intent for this package; the extra lets the started activity read which local
			// push opened it.
			Intent newIntent = pkgManager.getLaunchIntentForPackage(context.getPackageName());
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setAction(Intent.ACTION_MAIN);
			if (item != null) {
				newIntent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			}
			// NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP with
			// CLEAR_TOP brings an existing activity forward instead of stacking a new one.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// 액티비티 펜딩인텐트 생성
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

			// An empty picture path selects the big text layout; any other path is decoded as a
			// file into the big picture layout.
			Style style = null;
			// TextStyle(긴 텍스트 표시) 일 경우
			if (item.picturePath.equals("")) {
				// BigText 설정
				style = new NotificationCompat.BigTextStyle().setBigContentTitle(appName).bigText(message);
			}
			// ImageStyle(큰 이미지 표시) 일 경우
			else {
				// BigPicture 설정
				Bitmap bmImg = BitmapFactory.decodeFile(item.picturePath);
				style = new NotificationCompat.BigPictureStyle().setBigContentTitle(appName).setSummaryText(message).bigPicture(bmImg);
			}
			Builder builder = new NotificationCompat.Builder(context);
			// Silent items get only the default lights; others get the default sound, vibration
			// and lights.
			builder.setSmallIcon(icon_res_id).setAutoCancel(true).setContentTitle(appName).setContentText(message).setTicker(message)
					.setDefaults(item.silentMode ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_ALL)
					.setContentIntent(contentIntent)
					.setStyle(style);
			// On API 21 and later, with no small icon configured, the main icon is used as both
			// the large bitmap and the small icon; a configured small icon is used with the tint
			// color instead.
			if (Build.VERSION.SDK_INT >= 21) {
				if (small_icon_res_id == 0 || small_icon_res_id == -1) {
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), icon_res_id);
					if (bmp != null) {
						builder.setLargeIcon(bmp);
					}
					builder.setSmallIcon(icon_res_id);
				} else {
					builder.setSmallIcon(small_icon_res_id);
					builder.setColor(default_icon_circle_color);
				}
			} else {
				builder.setSmallIcon(icon_res_id);
			}
			
			// Notification 객체 생성
			Notification notification = builder.build();

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is always 0, so each new local push replaces the one already shown.
			nm.notify(0, notification);

			final PowerManager.WakeLock fWakeLock = wake_lock;
			// 5 * 1000 ms, so the wake lock is held for five seconds after the notification is
			// posted.
			SSPush.gMainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (fWakeLock != null) {
						fWakeLock.release();
					}
				}
			}, 5 * 1000);
		} catch (Exception e) {
			// Any failure in building or posting is only logged, and no notification appears.
			SSLog.e(TAG, "", e);
		}
	}

	/**
	 * Parses every stored entry; unlike getFromDb, entries that fail to parse are skipped and
	 * logged but left in the store.
	 */
	public static ArrayList<LocalPushItem> getRegisteredLocalPushes(Context context) {
		ArrayList<LocalPushItem> ret = new ArrayList<LocalPushItem>();
		synchronized (gSync) {
			SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			Map<String, ?> arrData = pref.getAll();
			for (Map.Entry<?, ?> item : arrData.entrySet()) {
				try {
					ret.add(new LocalPushItem(new JSONObject((String) item.getValue())));
				} catch (Exception e) {
					SSLog.e(TAG, "Parsing error", e);
				}
			}
		}
		return ret;
	}

	/**
	 * FLAG_UPDATE_CURRENT with the request code and action keeps one PendingIntent per code with
	 * the newest extras, so registering the same code again replaces its earlier alarm.
	 */
	public static void registerLocalPush(Context context, LocalPushItem localPushItem) {
		synchronized (gSync) {
			Intent intent = new Intent(context, SSLocalPush.class);
			intent.putExtra(INTENT_EXTRA_DATA_KEY, localPushItem.toJsonObject().toString());
			intent.setAction("" + localPushItem.reqcode);
			PendingIntent sender = PendingIntent.getBroadcast(context, localPushItem.reqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The entry is stored before the alarm is set, so onReceive can find it when the alarm
			// fires.
			addToDb(context, localPushItem);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at the wall-clock instant of firetime and wakes the device if it is
			// asleep.
			am.set(AlarmManager.RTC_WAKEUP, localPushItem.firetime.getTimeInMillis(), sender);
		}
	}

	public static void registerLocalPush(Context context, int reqcode, Calendar fireTime, String msg, String data, boolean silentMode) {
		registerLocalPush(context, new LocalPushItem(reqcode, fireTime, msg, data, silentMode));
	}

	/**
	 * Defaults silentMode to false.
	 */
	public static void registerLocalPush(Context context, int reqcode, Calendar fireTime, String msg, String data) {
		registerLocalPush(context, reqcode, fireTime, msg, data, false);
	}

	public static void registerLocalPush(Context context, int reqcode, Calendar fireTime, String msg, String data, String picturePath, boolean silentMode) {
		registerLocalPush(context, new LocalPushItem(reqcode, fireTime, msg, data, picturePath, silentMode));
	}

	/**
	 * Defaults silentMode to false while keeping the picture path.
	 */
	public static void registerLocalPush(Context context, int reqcode, Calendar fireTime, String msg, String data, String picturePath) {
		registerLocalPush(context, reqcode, fireTime, msg, data, picturePath, false);
	}

	/**
	 * Does nothing when no stored entry exists. Otherwise it rebuilds a PendingIntent with the
	 * same component, action and request code, which matches the registered one even without the
	 * extra, so cancel stops that alarm.
	 */
	public static void unregisterLocalPush(Context context, int reqcode) {
		synchronized (gSync) {
			LocalPushItem item = getFromDb(context, reqcode);
			if (item != null) {
				Intent intent = new Intent(context, SSLocalPush.class);
				intent.setAction("" + reqcode);
				PendingIntent sender = PendingIntent.getBroadcast(context, reqcode, intent, 0);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
				removeFromDb(context, reqcode);
			}
		}
	}
}
