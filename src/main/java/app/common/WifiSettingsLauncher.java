/*
 * Opens the system Wi-Fi settings screen, in a way that depends on the stored campaign tag.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

public class WifiSettingsLauncher {

    public static void openWifiSettings(Activity activity, int requestCode) {
        String campaign_id = PreferenceManager.getDefaultSharedPreferences(activity).getString("campaign_id", null);
        // For one campaign tag the screen shows its button bar with an empty next label, and it is
        // started for result with code 0 whatever requestCode is.
        if ("examplepartner".equals(campaign_id)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("extra_prefs_set_next_text", "");
            activity.startActivityForResult(intent, 0);
        } else {
            // Otherwise a non-zero requestCode starts the screen without a result, and zero starts
            // it for result with code 0.
            if (requestCode != 0) {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            } else {
                activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), requestCode);
            }
        }
    }
}
