// Stand-in for the Adobe Creative SDK foundation entry point. It keeps the application context that
// the app hands over (an IAdobeAuthClientCredentials with the app's client id and secret), which the
// stand-in sign-in and storage model use.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public class AdobeCSDKFoundation {
	private static Context applicationContext;

	public static synchronized void initializeCSDKFoundation(Context context) {
		applicationContext = context;
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}

	public static synchronized Context getApplicationContext() {
		return applicationContext;
	}
}
