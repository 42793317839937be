// Stand-in for Google Play services' older availability helper (same answer as
// GoogleApiAvailability; there is no resolution screen to offer).
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		return null;
	}
}
