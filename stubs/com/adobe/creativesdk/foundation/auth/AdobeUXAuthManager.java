// Stand-in for the Adobe Creative SDK sign-in manager. login opens the stand-in Adobe ID sign-in
// screen (AdobeAuthSignInActivity), which signs in at the Adobe IMS address that ServiceHost points at
// this machine; the access token it gets is kept in the SDK's private preferences, and a user is
// signed in while one is kept.
package com.adobe.creativesdk.foundation.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class AdobeUXAuthManager {
	private static final AdobeUXAuthManager shared = new AdobeUXAuthManager();
	static final String PREFERENCES = "adobe_csdk_auth";
	static final String ACCESS_TOKEN = "access_token";

	public static AdobeUXAuthManager getSharedAuthManager() {
		return shared;
	}

	private static SharedPreferences preferences() {
		Context context = AdobeCSDKFoundation.getApplicationContext();
		return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public synchronized boolean isAuthenticated() {
		return getAccessToken() != null;
	}

	/** The bearer token of the signed-in user, or null. */
	public synchronized String getAccessToken() {
		SharedPreferences preferences = preferences();
		return preferences == null ? null : preferences.getString(ACCESS_TOKEN, null);
	}

	synchronized void signedIn(String accessToken) {
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			preferences.edit().putString(ACCESS_TOKEN, accessToken).commit();
		}
	}

	public synchronized void logout() {
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			preferences.edit().remove(ACCESS_TOKEN).commit();
		}
	}

	/** Opens the sign-in screen; its result (RESULT_OK when signed in) goes to the launcher's caller. */
	public void login(AdobeAuthSessionLauncher launcher) {
		if (launcher.fragment != null) {
			Intent intent = new Intent(launcher.fragment.getActivity(), AdobeAuthSignInActivity.class);
			launcher.fragment.startActivityForResult(intent, launcher.requestCode);
		} else if (launcher.activity != null) {
			Intent intent = new Intent(launcher.activity, AdobeAuthSignInActivity.class);
			launcher.activity.startActivityForResult(intent, launcher.requestCode);
		}
	}
}
