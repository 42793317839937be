/*
 * Opens a Box file in the app once the cloud SDK reports it opened or completed. Both handlers
 * build a back stack with ActivityMain at the bottom and, when there is a file, a preview activity
 * chosen by MIME type on top. They then start the whole stack, so Back from the preview returns to
 * the main screen. Start and failure events are ignored.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import app.cloud.sdk.box.CloudFile;
import app.cloud.sdk.box.CloudFileReceiver;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDFProxy;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.phone.ActivityDetails;

public class BoxReceiver extends CloudFileReceiver {

    @Override
    public void onStarted(Context context, CloudFile cloudData) {

    }

    @Override
    public void onCompleted(Context context, CloudFile cloudData) {
        TaskStackBuilder stack = TaskStackBuilder.create(context);
        stack.addNextIntent(new Intent(context, ActivityMain.class));
        
        Intent resultIntent = new Intent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setAction(Intent.ACTION_VIEW);

        // With no file, only ActivityMain is started.
        if (cloudData != null) {
            // The checks run in order and the first match wins. A type starting with "image/" gets
            // the image preview, and one starting with "text/html", such as "text/html;
            // charset=utf-8", gets ActivityDetails. An exact "application/pdf" in any letter case
            // gets the class the PDF proxy returns, and anything else, such as "text/plain", gets
            // the generic file preview.
            String fileType = cloudData.getMimeType();
            if (fileType.startsWith("image/")) {
                resultIntent.setClass(context, ActivityPreviewImages.class);
            } else if (fileType.startsWith("text/html")) {
                resultIntent.setClass(context, ActivityDetails.class);
            } else if (fileType.equalsIgnoreCase("application/pdf")) {
                resultIntent.setClass(context, ActivityPreviewFilesPDFProxy.getActivityClass());
            } else {
                resultIntent.setClass(context, ActivityPreviewFiles.class);
            }
            // The preview gets the source type "box", an empty document type, the title and the
            // file object itself through these extras.
            resultIntent.putExtra("type", "box");
            resultIntent.putExtra("doc_type", "");
            resultIntent.putExtra("doc_title", cloudData.getTitle());
            resultIntent.putExtra("one_cloud_data", cloudData);

            stack.addNextIntent(resultIntent);
        }

        stack.startActivities();
    }

    @Override
    public void onFailed(Context context, CloudFile cloudData) {
    }

    @Override
    public void onOpened(Context context, CloudFile cloudData) {
        // Same steps as onCompleted, so any change to the routing or the extras has to be made in
        // both.
        TaskStackBuilder stack = TaskStackBuilder.create(context);
        stack.addNextIntent(new Intent(context, ActivityMain.class));
        
        Intent resultIntent = new Intent();
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setAction(Intent.ACTION_VIEW);

        if (cloudData != null) {
            String fileType = cloudData.getMimeType();
            if (fileType.startsWith("image/")) {
                resultIntent.setClass(context, ActivityPreviewImages.class);
            } else if (fileType.startsWith("text/html")) {
                resultIntent.setClass(context, ActivityDetails.class);
            } else if (fileType.equalsIgnoreCase("application/pdf")) {
                resultIntent.setClass(context, ActivityPreviewFilesPDFProxy.getActivityClass());
            } else {
                resultIntent.setClass(context, ActivityPreviewFiles.class);
            }
            resultIntent.putExtra("type", "box");
            resultIntent.putExtra("doc_type", "");
            resultIntent.putExtra("doc_title", cloudData.getTitle());
            resultIntent.putExtra("one_cloud_data", cloudData);

            stack.addNextIntent(resultIntent);
        }

        stack.startActivities();
    }

}
