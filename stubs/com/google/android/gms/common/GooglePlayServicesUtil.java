// Stand-in for Google Play services' availability check (not served here): the services stand in
// stubs/, so they are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
