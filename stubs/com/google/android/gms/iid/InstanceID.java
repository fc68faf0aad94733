// Stand-in for Google Play services' InstanceID (not served here): a token for each sender and
// scope, made once and kept in SharedPreferences until deleteToken.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
	private final SharedPreferences mPref;

	private InstanceID(Context context) {
		mPref = context.getSharedPreferences("instanceid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) {
		String key = authorizedEntity + "/" + scope;
		String token = mPref.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			mPref.edit().putString(key, token).commit();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) {
		mPref.edit().remove(authorizedEntity + "/" + scope).commit();
	}
}
