/*
 * Downloads one file entry into the app cache on a background thread and opens a preview screen
 * for it. run fetches entry.path plus "/data" with the stored access token and copies the body,
 * posting DownloadProgressRunnable updates through the activity. Failures are written into the
 * browser's hasError, errorResId and errorMessage fields, which the DownloadDoneRunnable posted at
 * the end shows and clears. The activity's scanCanceled flag is read between chunks to stop early.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;

import app.common.StorageUtils;
import app.crash.CrashReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

class DownloadThread extends Thread {
    final ActivityBase activity;
    final FileEntry entry;
    final FileBrowserFragment3 browser;

    DownloadThread(FileBrowserFragment3 browser, ActivityBase activity, FileEntry entry) {
        this.browser = browser;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void run() {
        // A cancel raised before any work only dismisses the progress display; the flag is not
        // cleared here.
        if (activity.scanCanceled) {
            activity.runOnUiThread(new DownloadDoneRunnable(this));
            return;
        }
        HttpURLConnection con = null;
        try {
            File cacheDir = StorageUtils.getCacheDir(PrintHand.getContext(), true);
            File file = new File(cacheDir, entry.name);
            // Rejects a name whose canonical path leaves the cache directory, such as one with
            // "../"; the outer catch reports it and no error text reaches the browser.
            if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + entry.name);
            }
            // The cache file is opened, and so created or emptied, before any request is sent; the
            // non-2xx branch deletes it.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));

            URL u = new URL(app.common.net.ServiceHost.resolve(entry.path + "/data"));
            con = (HttpURLConnection) u.openConnection();

            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);

            con.setDoInput(true);
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);

            con.setRequestMethod("GET");

            // A token error is moved onto the browser and cleared on the token object, yet the
            // request still goes ahead with whatever token was returned.
            SugarSyncAuthDialog.SugarSyncTokens sst = new SugarSyncAuthDialog.SugarSyncTokens(browser.activity);
            con.setRequestProperty("Authorization", sst.getAccessToken());
            if (sst.hasError) {
                browser.hasError = sst.hasError;
                browser.errorResId = sst.errorRes;
                browser.errorMessage = sst.errorMessage;
                sst.hasError = false;
                sst.errorRes = 0;
                sst.errorMessage = null;
            }
            try {

                int status = con.getResponseCode();

                if (status >= HttpURLConnection.HTTP_OK && status <= 299) {
                    InputStream is = new BufferedInputStream(con.getInputStream());
                    int total = con.getContentLength();
                    int len;
                    int prevProgress = 0;
                    int progress;
                    int read = 0;
                    byte[] data = new byte[4096];
                    while ((len = is.read(data)) != -1 && !activity.scanCanceled) {
                        os.write(data, 0, len);
                        read += len;
                        // getContentLength gives -1 when the length is unknown, and then no
                        // progress is posted.
                        if (total > 0) {
                            // Widened to long so read * 100 cannot overflow int past about 21 MB;
                            // e.g. 2048 of 8192 bytes gives 25. Posting only on an increase keeps
                            // it to about 100 UI updates.
                            progress = (int) (((long) read * 100) / total);
                            if (progress > prevProgress) {
                                activity.runOnUiThread(new DownloadProgressRunnable(this, progress));
                                prevProgress = progress;
                            }
                        }
                    }
                    // A cancelled copy clears the flag and opens nothing.
                    if (activity.scanCanceled) {
                        activity.scanCanceled = false;
                    } else {
                        Intent i = new Intent();
                        // Type 3 goes to the PDF preview only when the custom render library is
                        // on; both non-image paths show a processing message first.
                        if (entry.fileType == 2) {
                            i.setClass(activity, ActivityPreviewImages.class);
                        } else if (PrintPrefs.usesCustomRenderLib() && entry.fileType == 3) {
                            i.setClass(activity, ActivityPreviewFilesPDF.class);
                            activity.showProgressMessage(browser.getResources().getString(R.string.label_processing));
                        } else {
                            i.setClass(activity, ActivityPreviewFiles.class);
                            activity.showProgressMessage(browser.getResources().getString(R.string.label_processing));

                        }
                        i.putExtra("doc_type", "");
                        i.putExtra("doc_title", entry.name);
                        i.putExtra("path", file.getAbsolutePath());
                        i.putExtra("type", "sugarsync");

                        browser.startActivity(i);
                    }
                } else {
                    // Reported as the listing in FileBrowserFragment3 reports them; the empty
                    // cache file is removed.
                    browser.hasError = true;
                    // A 5xx status maps to error_sugarsync and any other non-2xx status, e.g. 404
                    // or 302, to error_http.
                    browser.errorResId = status >= HttpURLConnection.HTTP_INTERNAL_ERROR ? R.string.error_sugarsync : R.string.error_http;
                    browser.errorMessage = con.getResponseMessage();
                    try { os.close(); } catch (IOException ignored) {}
                    file.delete();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                browser.hasError = true;
                browser.errorResId = R.string.error_authorization_network;
                browser.errorMessage = null;
            } finally {
                try { os.close(); } catch (IOException ignored) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.reportException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Posted on every path that reaches the end, success or failure, so the progress display
        // is dismissed.
        activity.runOnUiThread(new DownloadDoneRunnable(this));
    }
}
