/*
 * Reads and writes string, boolean and int settings in one private SharedPreferences file named
 * PrefName, opened afresh by getPrefs on each call. Every write uses commit, so the value is on
 * disk before the setter returns. setPref first compares with the stored string and skips the
 * write when they match.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The push settings, kept in one SharedPreferences file.
 */
public class SSPushPref {
	static final String PrefName = "sspush";

	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored value, null when unset.
	 */
	public static String getPref(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}

	/**
	 * @return true when the stored value changed.
	 */
	public static boolean setPref(Context context, String key, String value) {
		// TextUtils.equals treats two nulls as equal. For example, stored "a" with new value "a"
		// returns false and writes nothing, and an unset key with a null value also returns false.
		if (TextUtils.equals(getPref(context, key), value)) {
			return false;
		}
		getPrefs(context).edit().putString(key, value).commit();
		return true;
	}

	public static boolean getPrefBool(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setPrefBool(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getPrefInt(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setPrefInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}
}
