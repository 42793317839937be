// Stand-in for the analytics SDK (session start/end and named events with attributes). No service is
// reached: events are written to the log and counted in this process.
package app.analytics.events;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
	private static final String TAG = "Analytics";
	private static final Map<String, Integer> counts = new HashMap<String, Integer>();
	private static int sessions = 0;

	public static synchronized void startSession(Context context) {
		sessions++;
		Log.d(TAG, "session start (" + sessions + " open)");
	}

	public static synchronized void endSession(Context context) {
		if (sessions > 0) {
			sessions--;
		}
		Log.d(TAG, "session end (" + sessions + " open)");
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static synchronized void logEvent(String event, Map<String, String> parameters) {
		Integer n = counts.get(event);
		counts.put(event, n == null ? 1 : n + 1);
		Log.d(TAG, event + (parameters == null ? "" : " " + parameters));
	}

	/** How many times the event was logged in this process. */
	public static synchronized int getEventCount(String event) {
		Integer n = counts.get(event);
		return n == null ? 0 : n;
	}
}
