// Stand-in for Google Play services' account token helper. Without Play services no token can be
// had: getToken fails with GoogleAuthException, and clearing a token has nothing to clear.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("GooglePlayServicesNotAvailable");
	}

	public static void clearToken(Context context, String token) {
	}

	public static void invalidateToken(Context context, String token) {
	}
}
