/*
 * Answers the system's request for this app's restriction entries. goAsync() keeps the broadcast
 * open while a background thread builds the answer, and that thread calls finish() on the
 * PendingResult on both paths. From API 18, it returns one hidden marker entry plus three boolean
 * switches for cloud printing, Gmail and Google Drive, each starting from the value in the
 * incoming restrictions bundle. Below API 18, it returns no extras.
 */
package com.torrofen.printhand.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Build;
import android.os.Bundle;

import com.torrofen.printhand.premium.R;

import java.util.ArrayList;

public class GetRestrictionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PendingResult result = goAsync();
        Thread thread = new Thread() {
            @Override
            public void run() {
                Bundle oldRestrictions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    oldRestrictions = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
                    ArrayList<RestrictionEntry> restrictions = ListUtils.newArrayList();
                    RestrictionEntry r0 = new RestrictionEntry("is_restricted", "true");
                    // TYPE_NULL keeps this entry out of the settings screen; it only carries the
                    // "is_restricted" key.
                    r0.setType(RestrictionEntry.TYPE_NULL);
                    // Missing keys default to false, so a first request shows all three switches
                    // off.
                    RestrictionEntry r1 = new RestrictionEntry("cloud", oldRestrictions.getBoolean("cloud", false));
                    setEntryLabels(context, r1, R.string.prnt_cloud, R.string.restriction_desc_cloud_print);
                    RestrictionEntry r2 = new RestrictionEntry("gmail", oldRestrictions.getBoolean("gmail", false));
                    setEntryLabels(context, r2, R.string.btn_gmail, R.string.restriction_desc_gmail);
                    RestrictionEntry r3 = new RestrictionEntry("google_docs", oldRestrictions.getBoolean("google_docs", false));
                    setEntryLabels(context, r3, R.string.btn_google_drive, R.string.restriction_desc_gdrive);
                    restrictions.add(r0);
                    restrictions.add(r1);
                    restrictions.add(r2);
                    restrictions.add(r3);
                    // The list goes into the incoming bundle itself, which is then returned as the
                    // result extras.
                    oldRestrictions.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, restrictions);
                    result.setResult(Activity.RESULT_OK, null, oldRestrictions);
                } else {
                    result.setResult(Activity.RESULT_OK, null, null);
                }
                result.finish();
            }
        };
        thread.start();
    }


    /**
     * Called only inside the API 18 branch, where the RestrictionEntry title and description
     * setters exist.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setEntryLabels(Context context, RestrictionEntry entry, int titleId, int descId) {
        entry.setTitle(context.getString(titleId));
        entry.setDescription(context.getString(descId));
    }
}
