// Stand-in for the Adobe Creative SDK foundation entry point. It only keeps the application context;
// no Creative Cloud service is reached from this machine.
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
}
