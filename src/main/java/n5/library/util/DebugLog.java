package n5.library.util;

import android.util.Log;

/**
 * Debug output of the N5 client, tagged with the reporting object's class.
 */
public class DebugLog {
    public static void log(Object source, String message) {
        // A null source logs under the tag "N5" instead of throwing.
        Log.d(source == null ? "N5" : source.getClass().getSimpleName(), message);
    }
}
