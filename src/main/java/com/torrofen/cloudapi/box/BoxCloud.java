/*
 * Box storage backend built on CloudApi. Tokens live in preferences under box_access_token and
 * box_refresh_token. onActivityResult writes them after sign-in, and refreshAccessToken writes
 * them through BoxAuthorizer. list and download each run on a new thread registered in threads,
 * and results reach the listener or callback only through Runnables posted to handler. Folders are
 * addressed by Box item id, with the root as id "0".
 */
package com.torrofen.cloudapi.box;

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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxCloud extends CloudApi {

     public BoxCloud(CloudManager cloudManager, Context context) {
        super(cloudManager, context,"box");
    }

    @Override
    protected String getAccessToken() {
       return preferences.getString("box_access_token", null);
    }

    /**
     * Trades the stored refresh token for a new pair and saves both. Returns false when
     * BoxAuthorizer yields null, and preferences then stay unchanged.
     */
    @Override
    protected boolean refreshAccessToken() {
        BoxAuthorizer authorizer = new BoxAuthorizer(context, httpFactory, cloudManager);
        Pair<String, String> token = authorizer.parseCookieNames(getRefreshToken());
        if (token != null) {
            preferences.edit().putString("box_access_token", token.first).putString("box_refresh_token", token.second).apply();
            return true;
        } else {
            return false;
        }
    }

    protected String getRefreshToken() {
        return preferences.getString("box_refresh_token", null);    
    }

    @Override
    public CloudFile getRoot() {
        return new BoxItem("", "/", CloudFile.ItemType.FOLDER, "0");
    }

    @Override
    public String getName() {
        return context.getString(CloudResources.cloudapi_box);
    }

    @Override
    public boolean isAuthorized() {
        // Only the refresh token counts here; an access token stored without one does not make the
        // account authorized.
        return preferences.getString("box_refresh_token", null) != null;
    }

    @Override
    public void logout() {
        preferences.edit().remove("box_refresh_token").remove("box_access_token").apply();
    }

    /**
     * Pages through a folder's items 100 at a time, posting each entry as a BoxItem and then OK
     * once offset reaches total_count. For example, a total_count of 250 gives requests at offsets
     * 0, 100 and 200, and offset 250 ends the loop. An interrupt, checked before each page, posts
     * CANCEL. A JSON error posts onError and then ERROR. A parent that is not a BoxItem folder
     * posts the same pair with an IllegalArgumentException.
     */
    private void listFolder(final CloudFile parent, final CloudListListener listener) {
        if (parent.isFolder() && parent instanceof BoxItem) {
            boolean finished = false;
            int offset = 0;
            while (!finished) {
                if (Thread.interrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinished(CloudListResult.CANCEL);
                        }
                    });
                    return;
                }
                // Offset advances by the number of entries actually returned, not by the limit. A
                // null response ends the loop.
                String response = request(String.format(Locale.US, "https://api.box.com/2.0/folders/%1$s/items?limit=100&offset=%2$d", ((BoxItem) parent).getItemId(), offset), listener, 0);
                finished = response == null;
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int totalCount = json.getInt("total_count");
                        JSONArray entries = json.getJSONArray("entries");
                        int length = entries.length();
                        offset += length;
                        for (int i = 0; i < length; i++) {
                            JSONObject item = entries.getJSONObject(i);
                            String type = item.getString("type");
                            String name = item.getString("name");
                            String itemID = item.getString("id");
                            if (type.equals("folder")) {
                                // Folder paths end in "/" so children can be appended: "Docs"
                                // under the root gives "/Docs/", and "a.txt" inside it gives
                                // "/Docs/a.txt". Any type other than folder is treated as a file.
                                final BoxItem folderItem = new BoxItem(name, parent.getPath() + name + "/", CloudFile.ItemType.FOLDER, itemID);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onItem(folderItem);
                                    }
                                });
                            } else {
                                final BoxItem fileItem = new BoxItem(name, parent.getPath() + name, CloudFile.ItemType.FILE, itemID);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onItem(fileItem);
                                    }
                                });
                            }
                        }
                        if (offset >= totalCount) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinished(CloudListResult.OK);
                                }
                            });
                            finished = true;
                        }
                    } catch (final JSONException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(CloudErrorType.ERROR, new CloudException(e));
                                listener.onFinished(CloudListResult.ERROR);
                            }
                        });
                        finished = true;
                    }
                }
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    listener.onFinished(CloudListResult.ERROR);
                }
            });
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores both tokens from the Intent only for request code 14 with RESULT_OK; other
        // results leave preferences as they were.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            preferences
                    .edit()
                    .putString("box_access_token", data.getStringExtra("access_token"))
                    .putString("box_refresh_token", data.getStringExtra("refresh_token"))
                    .apply();
        }
    }



    @Override
    public void list(final CloudFile folder, final CloudListListener listener) {
        // Listing runs off the caller's thread, and the thread removes itself from threads once
        // listFolder returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listFolder(folder, listener);
                threads.remove(Thread.currentThread());
            }
        });
        threads.add(thread);
        thread.start();
    }

    /**
     * Starts a thread that checks the item and then passes the Box content URL for its id to the
     * inherited download, along with localFile and the callback. A folder or non-BoxItem input
     * posts onError and then ERROR. An interrupt before the download starts posts CANCEL. In both
     * of those cases the thread removes itself from threads.
     */
    @Override
    public void download(final CloudFile file, final File localFile, final ProgressCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (file.isFile() && file instanceof BoxItem) {
                    if (!Thread.interrupted()) {
                        try {
                            // The item id is URL-encoded before it is placed in the path segment.
                            download(String.format("https://api.box.com/2.0/files/%1$s/content", URLEncoder.encode(((BoxItem) file).getItemId(), "UTF-8")),
                                    localFile, callback, 0, true);
                        } catch (UnsupportedEncodingException e) {
                            // not possible
                            e.printStackTrace();
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(CloudListResult.CANCEL);
                            }
                        });
                        threads.remove(Thread.currentThread());
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                            callback.onFinished(CloudListResult.ERROR);
                        }
                    });
                    threads.remove(Thread.currentThread());
                }
            }
        });
        threads.add(thread);
        thread.start();
    }
}
