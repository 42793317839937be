package com.torrofen.cloudapi.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropbox backend over its HTTP API. Tokens are kept in preferences as "dropbox_access_token" and
 * "dropbox_refresh_token"; the refresh token alone decides whether the user is authorized. Paths are
 * the Dropbox paths: "" is the root, folders are listed page by page with the returned cursor.
 */
public class DropboxCloud extends CloudApi {

    /**
     * The third argument names this backend to CloudApi; every key here carries the "dropbox_"
     * prefix.
     */
    public DropboxCloud(CloudManager cloudManager, Context context) {
        super(cloudManager, context, DROPBOX);
    }

    @Override
    protected String getAccessToken() {
        return preferences.getString("dropbox_access_token", null);
    }

    @Override
    protected boolean refreshAccessToken() {
        // The stored refresh token is passed even when it is null. On a null answer nothing is
        // stored and false is returned.
        Pair<String, String> tokens = new DropboxAuth(context, httpFactory, cloudManager).refreshToken(preferences.getString("dropbox_refresh_token", null));
        if (tokens != null) {
            // Both tokens are replaced together, since the answer may carry a new refresh token as
            // well.
            preferences.edit().putString("dropbox_access_token", tokens.first).putString("dropbox_refresh_token", tokens.second).apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAuthorized() {
        // Only the refresh token counts: an access token alone is not taken as a login.
        return preferences.getString("dropbox_refresh_token", null) != null;
    }

    @Override
    public void logout() {
        preferences.edit().remove("dropbox_refresh_token").remove("dropbox_access_token").apply();
    }

    @Override
    public String getName() {
        return context.getString(CloudResources.cloudapi_dropbox);
    }

    @Override
    public CloudFile getRoot() {
        // The root's path is "/" so child paths can be built by appending; apiPath turns it into
        // the "" Dropbox expects.
        return new CloudFile("", "/", CloudFile.ItemType.FOLDER);
    }

    /**
     * The Dropbox path of a folder or file: the root is "", other folders lose their trailing "/".
     */
    static String apiPath(CloudFile file) {
        String path = file.getPath();
        // Example: "/Docs/" gives "/Docs", and the root "/" gives "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Escapes every character outside printable ASCII as a JSON \\u escape, so the JSON fits in an HTTP header.
     */
    private static String asciiJson(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c > 0x7e) {
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tokens are stored only for request 11 with RESULT_OK, and both stored ones are then
        // replaced.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            preferences.edit()
                    .putString("dropbox_access_token", data.getStringExtra("access_token"))
                    .putString("dropbox_refresh_token", data.getStringExtra("refresh_token"))
                    .apply();
        }
    }

    private void listFolder(final CloudFile folder, final CloudListListener listener) {
        if (!folder.isFolder()) {
            postError(listener, CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
            return;
        }
        try {
            String url = "https://api.dropboxapi.com/2/files/list_folder";
            JSONObject arg = new JSONObject().put("path", apiPath(folder));
            // One request per page: the first uses the folder path, each later one uses only the
            // previous page's cursor.
            while (true) {
                // Checked before every request, so a cancel takes effect between pages.
                // interrupted() also clears the flag.
                if (Thread.interrupted()) {
                    postFinished(listener, CloudListResult.CANCEL);
                    return;
                }
                String response = send(url, arg.toString().getBytes(StandardCharsets.UTF_8), listener, 0, "Content-Type", "application/json");
                // A null response ends the listing with nothing posted from here.
                if (response == null) {
                    return;
                }
                JSONObject json = new JSONObject(response);
                JSONArray entries = json.getJSONArray("entries");
                for (int i = 0, n = entries.length(); i < n; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String tag = entry.getString(".tag");
                    String name = entry.getString("name");
                    final CloudFile item;
                    if ("folder".equals(tag)) {
                        // A folder's path keeps a trailing "/" so its own children can be built
                        // the same way. Example: "/Docs/" plus "a" gives "/Docs/a/".
                        item = new CloudFile(name, folder.getPath() + name + "/", CloudFile.ItemType.FOLDER);
                    } else if ("file".equals(tag)) {
                        item = new CloudFile(name, folder.getPath() + name, CloudFile.ItemType.FILE);
                    } else {
                        // deleted entries
                        continue;
                    }
                    // Items go to the listener's handler one by one as each page arrives, before
                    // the listing finishes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItem(item);
                        }
                    });
                }
                // A missing "has_more" counts as the last page.
                if (!json.optBoolean("has_more", false)) {
                    postFinished(listener, CloudListResult.OK);
                    return;
                }
                url = "https://api.dropboxapi.com/2/files/list_folder/continue";
                // A missing cursor throws JSONException and ends in the error below; items already
                // posted stay delivered.
                arg = new JSONObject().put("cursor", json.getString("cursor"));
            }
        } catch (JSONException e) {
            postError(listener, CloudErrorType.ERROR, new CloudException(e));
        }
    }

    @Override
    public void list(final CloudFile folder, final CloudListListener listener) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                listFolder(folder, listener);
            }
        });
    }

    /**
     * The file is named in the Dropbox-API-Arg header of an empty POST.
     */
    @Override
    public void download(final CloudFile file, final File localFile, final ProgressCallback callback) {
        runInThread(new Runnable() {
            @Override
            public void run() {
                if (!file.isFile()) {
                    postError(callback, CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    return;
                }
                if (Thread.interrupted()) {
                    postFinished(callback, CloudListResult.CANCEL);
                    return;
                }
                String arg;
                try {
                    // The path travels in an HTTP header, so characters outside ASCII must be
                    // escaped.
                    arg = asciiJson(new JSONObject().put("path", apiPath(file)).toString());
                } catch (JSONException e) {
                    postError(callback, CloudErrorType.ERROR, new CloudException(e));
                    return;
                }
                // The body is empty: the Dropbox-API-Arg header alone names the file.
                download("https://content.dropboxapi.com/2/files/download", new byte[0], new String[]{"Dropbox-API-Arg", arg}, localFile, callback, 0, false);
            }
        });
    }
}
