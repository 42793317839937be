// Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves. Analytics
// are not sent anywhere: events are dropped.
package com.flurry.android;

import java.util.Map;

public final class FlurryAgent {

	public static void logEvent(String eventName) {
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
	}
}
