/*
 * Logs one-off analytics events for how the app is invoked from outside: its own action prefix,
 * implicit or explicit VIEW/SEND intents, and the printing SDK. Each event has its own boolean
 * preference flag, so it is logged only the first time until the preferences are cleared.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.analytics.events.Analytics;

public class IntentTracker {

    public static void trackIntent(Intent intent, Context context) {
        String action = intent.getAction();
        String aPackage = intent.getPackage();
        // VIEW or SEND with no target package counts as an implicit share; with a package set, it
        // counts as explicit. Any other action logs nothing.
        if (action != null && action.startsWith("com.torrofen.printhand")) {
            IntentTracker.trackIntentApi(context);
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            if (aPackage == null) {
                trackImplicitShare(context);
            } else {
                trackExplicitShare(context);
            }
        }
    }

    private static void trackImplicitShare(Context context) {
        if (markFirstUse("implicit_intent_logged", context)) {
            Analytics.logEvent("SDK usage: SHARE implicit");
        }
    }

    public static void trackIntentApi(Context context) {
        if (markFirstUse("intent_api_logged", context)) {
            Analytics.logEvent("SDK usage: IntentAPI");
        }
    }

    public static void trackPrintingSdk(Context context) {
        if (markFirstUse("printing_sdk_logged", context)) {
            Analytics.logEvent("SDK usage: PrintingSDK");
        }
    }

    private static void trackExplicitShare(Context context) {
        if (markFirstUse("explicit_intent_logged", context)) {
            Analytics.logEvent("SDK usage: SHARE explicit");
        }
    }

    /**
     * Returns true only on the first call for a key, and sets the flag at the same time. apply()
     * writes to disk asynchronously but updates memory at once, so an immediate second call
     * returns false.
     */
    private static boolean markFirstUse(String pref, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean trackedPreviously = sharedPreferences.getBoolean(pref, false);
        if (!trackedPreviously) {
            sharedPreferences.edit().putBoolean(pref, true).apply();
            return true;
        }
        return false;
    }
}
