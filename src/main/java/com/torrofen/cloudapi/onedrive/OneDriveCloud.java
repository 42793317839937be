/*
 * Cloud backend for OneDrive built on CloudApi: it keeps the access and refresh tokens in the
 * shared preferences, lists folders and downloads files on background threads, and posts the
 * callbacks it raises itself through the handler. Tokens arrive through onActivityResult and are
 * renewed by refreshAccessToken with a OneDriveAuth instance; logout drops them and clears the
 * login cookies. list and download add each worker thread to threads before starting it.
 */
package com.torrofen.cloudapi.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveCloud extends CloudApi {

    public OneDriveCloud(CloudManager cloudManager, Context context) {
        super(cloudManager, context, "onedrive");
    }
    
    /**
     * The refresh token is the value that marks the account as signed in (see isAuthorized) and
     * the one sent to renew the access token.
     */
    private String getStoredRefreshToken() {
        return preferences.getString("microsoft_refresh_token", null);
    }

    @Override
    protected String getAccessToken() {
        return preferences.getString("microsoft_access_token", null);
    }

    @Override
    protected boolean refreshAccessToken() {
        // A new OneDriveAuth is built per call; when the exchange fails it returns null, nothing
        // is stored and false is returned, leaving the old tokens in place.
        Pair<String, String> tokens = new OneDriveAuth(context, httpFactory, cloudManager).refreshToken(getStoredRefreshToken());
        if (tokens != null) {
            preferences.edit()
            .putString("microsoft_access_token", tokens.first)
            .putString("microsoft_refresh_token", tokens.second)
            .apply();
            return true;
        }
        return false;
    }

    @Override
    public CloudFile getRoot() {
        // The root has path "/" and no item id; listChildren checks for that path to use the root
        // children endpoint instead of an id-based one.
        return new OneDriveItem("", "/", CloudFile.ItemType.FOLDER, null); 
    }

    @Override
    public String getName() {
        return context.getString(CloudResources.cloudapi_onedrive);
    }

    @Override
    public boolean isAuthorized() {
        // Only the refresh token is checked, so an account with a refresh token but no access
        // token still counts as authorized.
        return preferences.getString("microsoft_refresh_token", null) != null;
    }

    @Override
    public void logout() {
        preferences.edit()
        .remove("microsoft_refresh_token")
        .remove("microsoft_access_token")
        .apply();
        new OneDriveAuth(context, httpFactory, cloudManager).clearCookies();
    }

    /**
     * Runs on a worker thread and does the blocking request itself; results reach the listener
     * only through handler posts, items first and then onFinished(OK), or onError followed by
     * onFinished(ERROR) when the item is not a folder or the JSON cannot be parsed.
     */
    private void listChildren(final CloudFile file, final CloudListListener listener) {
        if (!file.isFolder()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    listener.onFinished(CloudListResult.ERROR);
                }
            });
            return;
        }
        String response = null;
        try {
            OneDriveItem item = (OneDriveItem) file;
            if ("/".equals(item.getPath())) {
                // select=id,name,folder limits each entry to the fields read below, and "folder"
                // is present only on folders.
                response = request("https://api.onedrive.com/v1.0/drive/root:/:/children?select=id,name,folder", listener, 0);
            } else {
                // The item id is URL-encoded before it goes into the path.
                response = request(String.format("https://api.onedrive.com/v1.0/drive/items/%1$s/children?select=id,name,folder", URLEncoder.encode(item.getItemId(), "UTF-8")), listener, 0);
            }
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
        }
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray list = json.getJSONArray("value");
                if (list != null) {
                    for (int i = 0, n = list.length(); i < n; i++) {
                        JSONObject entry = list.getJSONObject(i);
                        final String caption = entry.getString("name");
                        String itemId = entry.getString("id");
                        // entries without a "folder" object are files
                        boolean isFolder = true;
                        // getJSONObject throws JSONException for a missing key, and that exception
                        // is the only signal used to tell a file from a folder.
                        try {
                            entry.getJSONObject("folder");
                        } catch (JSONException jsonException) {
                            isFolder = false;
                        }
                        if (isFolder) {
                            // Folder paths end in "/" so children can append their caption
                            // directly: under "/Docs/" a folder "Work" becomes "/Docs/Work/" and a
                            // file "a.pdf" becomes "/Docs/a.pdf".
                            final CloudFile child = new OneDriveItem(caption, file.getPath() + caption + "/", CloudFile.ItemType.FOLDER, itemId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItem(child);
                                }
                            });
                        } else {
                            final CloudFile child = new OneDriveItem(caption, file.getPath() + caption, CloudFile.ItemType.FILE, itemId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItem(child);
                                }
                            });
                        }
                    }
                }
                // Posted after all item posts, so on the handler's thread the listener sees every
                // item before onFinished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(CloudListResult.OK);
                    }
                });
            } catch (JSONException jsonException) {
                final JSONException e = jsonException;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(CloudErrorType.ERROR, new CloudException(e));
                        listener.onFinished(CloudListResult.ERROR);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 13 with RESULT_OK stores tokens; both extras are written as received.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            preferences.edit()
            .putString("microsoft_access_token", data.getStringExtra("access_token"))
            .putString("microsoft_refresh_token", data.getStringExtra("refresh_token"))
            .apply();
        }
    }

    @Override
    public void list(final CloudFile file, final CloudListListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listChildren(file, listener);
                // The thread removes itself from threads once listing returns.
                threads.remove(Thread.currentThread());
            }
        });
        threads.add(thread);
        thread.start();
    }

    @Override
    public void download(final CloudFile file, final File destination, final ProgressCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-file reports an error and ends before any request is made.
                if (!file.isFile()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                            callback.onFinished(CloudListResult.ERROR);
                        }
                    });
                    threads.remove(Thread.currentThread());
                    return;
                }
                // Thread.interrupted also clears the flag; an interrupt before the request starts
                // ends with CANCEL.
                if (Thread.interrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(CloudListResult.CANCEL);
                        }
                    });
                    threads.remove(Thread.currentThread());
                    return;
                }
                try {
                    OneDriveItem item = (OneDriveItem) file;
                    // The item id is encoded into the content URL, and the inherited download
                    // method writes to destination and reports through callback.
                    download(String.format("https://api.onedrive.com/v1.0/drive/items/%1$s/content", URLEncoder.encode(item.getItemId(), "UTF-8")), destination, callback, 0, true);
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    unsupportedEncodingException.printStackTrace();
                }
            }
        });
        threads.add(thread);
        thread.start();
    }

}
