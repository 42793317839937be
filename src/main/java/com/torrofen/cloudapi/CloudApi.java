package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.torrofen.cloudapi.adobe.AdobeCloud;
import com.torrofen.cloudapi.box.BoxCloud;
import com.torrofen.cloudapi.callback.Callback;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.dropbox.DropboxCloud;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.http.Connection;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.http.DefaultConnectionFactory;
import com.torrofen.cloudapi.onedrive.OneDriveCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.net.ServiceHost;

/**
 * One cloud storage account. Listing and downloading run on worker threads kept in threads, so that
 * cancel can interrupt them; every listener call is posted to the main looper. The REST services
 * send their requests through request and download, which add the bearer token, renew it once on a
 * 401, and send the request to the address set by ServiceHost.
 */
public abstract class CloudApi {

    public static final String DROPBOX = "dropbox";
    public static final String BOX = "box";
    public static final String ADOBE = "adobe";
    public static final String ONEDRIVE = "onedrive";

    protected final String key;
    protected CloudManager cloudManager;
    protected Context context;
    protected Handler handler;
    protected SharedPreferences preferences;
    protected ConnectionFactory httpFactory;
    /**
     * The synchronized list still needs its lock held for iteration or copying, as in cancel.
     */
    protected final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

    public CloudApi(CloudManager cloudManager, Context context, String key) {
        this(cloudManager, context, new DefaultConnectionFactory(), key);
    }

    public CloudApi(CloudManager cloudManager, Context context, ConnectionFactory httpFactory, String key) {
        this.cloudManager = cloudManager;
        this.context = context;
        this.httpFactory = httpFactory;
        this.key = key;
        // Listener calls are posted to the main looper, whichever thread makes them.
        handler = new Handler(context.getMainLooper());
        // All services share the private "CLOUD" preferences file.
        preferences = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for an unknown key.
     */
    public static CloudApi create(String key, CloudManager cloudManager, Context context) {
        // A switch on a null String throws NullPointerException, so null is checked first.
        if (key == null) {
            return null;
        }
        switch (key) {
            case BOX:
                return new BoxCloud(cloudManager, context);
            case ONEDRIVE:
                return new OneDriveCloud(cloudManager, context);
            case ADOBE:
                return new AdobeCloud(cloudManager, context);
            case DROPBOX:
                return new DropboxCloud(cloudManager, context);
            default:
                return null;
        }
    }

    public String getKey() {
        return key;
    }

    public abstract boolean isAuthorized();

    public abstract void logout();

    public abstract String getName();

    public abstract CloudFile getRoot();

    public abstract void list(CloudFile folder, CloudListListener listener);

    public abstract void download(CloudFile file, File localFile, ProgressCallback callback);

    /**
     * Reads the result of the request started by authorize.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Request code of the sign-in screen, from 11 for Dropbox to 14 for Box.
     */
    public int getRequestCode() {
        // 0 for a key not listed here. The codes must stay distinct so one activity can tell which
        // service's sign-in returned.
        switch (key) {
            case DROPBOX:
                return 11;
            case ADOBE:
                return 12;
            case ONEDRIVE:
                return 13;
            case BOX:
                return 14;
            default:
                return 0;
        }
    }

    protected Intent getAuthIntent(Context from) {
        Intent intent = new Intent(from, AuthActivity.class);
        // These extra names must match the ones AuthActivity reads.
        intent.putExtra("service", key);
        intent.putExtra("credentials", cloudManager);
        intent.putExtra("transport_provider", httpFactory);
        return intent;
    }

    public void authorize(Activity activity) {
        activity.startActivityForResult(getAuthIntent(activity), getRequestCode());
    }

    public void authorize(Fragment fragment) {
        // The fragment must be attached, since its activity builds the intent.
        fragment.startActivityForResult(getAuthIntent(fragment.getActivity()), getRequestCode());
    }

    /**
     * Interrupts every running listing and download; each reports CANCEL when it sees it.
     */
    public void cancel() {
        Thread[] running;
        // Copied under the list's lock, so workers adding or removing themselves cannot disturb
        // the iteration.
        synchronized (threads) {
            running = threads.toArray(new Thread[0]);
        }
        for (Thread thread : running) {
            // Does not wait. Each job reports its own CANCEL later, when it sees the interrupt.
            thread.interrupt();
        }
    }

    protected String getAccessToken() {
        // Default: no token, so openConnection adds no Authorization header.
        return null;
    }

    /**
     * Renews the stored access token; true when a new one was stored.
     */
    protected boolean refreshAccessToken() {
        // Default false, so a 401 is reported without a retry.
        return false;
    }

    protected void postError(final Callback callback, final CloudErrorType type, final CloudException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both calls run in one posted runnable, so onError always comes directly before
                // onFinished(ERROR).
                callback.onError(type, e);
                callback.onFinished(CloudListResult.ERROR);
            }
        });
    }

    protected void postFinished(final Callback callback, final CloudListResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(result);
            }
        });
    }

    private static CloudErrorType errorType(int code) {
        // 401 maps to AUTH, 429 to MANY_REQUESTS and any 5xx to SERVER. Everything else (403, 404,
        // 3xx) maps to ERROR.
        if (code == 401) {
            return CloudErrorType.AUTH;
        } else if (code == 429) {
            return CloudErrorType.MANY_REQUESTS;
        } else if (code >= 500) {
            return CloudErrorType.SERVER;
        }
        return CloudErrorType.ERROR;
    }

    private void postHttpError(Callback callback, int code, String message) {
        CloudErrorType type = errorType(code);
        // For example "HTTP 404 Not Found", or just "HTTP 404" when there is no message.
        String text = "HTTP " + code + (message != null ? " " + message : "");
        // Only AUTH gets a CloudAuthException, so callers can catch sign-in problems by type.
        postError(callback, type, type == CloudErrorType.AUTH ? new CloudAuthException(text) : new CloudException(text));
    }

    /**
     * headers holds name, value pairs added to the request.
     */
    protected Connection openConnection(String... headers) {
        Connection connection = httpFactory.createConnection();
        // Reads the headers two at a time. A last name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.addHeader(headers[i], headers[i + 1]);
        }
        connection.setTimeout(30000);
        // Read each time a connection opens, so the retry after refreshAccessToken sends the new
        // token.
        String token = getAccessToken();
        if (token != null) {
            connection.addHeader("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * GETs url and returns the body of a 200 answer. Otherwise the error has been posted to the
     * callback (ERROR after onError, or CANCEL when the thread was interrupted) and null is
     * returned. A 401 renews the token and tries once more.
     */
    protected String request(String url, Callback callback, int retry) {
        // Pass retry 0 for a first attempt. Any other value turns off the renewal on 401.
        return send(url, null, callback, retry);
    }

    /**
     * Same as request, with a POST of the given body; a null body makes a GET.
     */
    protected String send(String url, byte[] body, Callback callback, int retry, String... headers) {
        Connection connection = openConnection(headers);
        try {
            if (body != null) {
                connection.setBody(body);
                // Only the scheme, host and port of url are replaced. Its path and query are kept.
                connection.post(ServiceHost.resolve(url));
            } else {
                connection.get(ServiceHost.resolve(url));
            }
            connection.execute();
            int code = connection.getResponseCode();
            if (code == 200) {
                return connection.getResponseBody();
            }
            // At most one renewal: the recursive call passes retry 1, so a second 401 is reported
            // as AUTH.
            if (code == 401 && retry == 0 && refreshAccessToken()) {
                // Freed before the recursive call opens a second connection.
                connection.release();
                return send(url, body, callback, retry + 1, headers);
            }
            postHttpError(callback, code, connection.getResponseMessage());
        } catch (InterruptedIOException e) {
            // Caught before IOException, which it extends. Otherwise a cancel would be reported as
            // an error.
            postFinished(callback, CloudListResult.CANCEL);
        } catch (IOException e) {
            postError(callback, CloudErrorType.ERROR, new CloudException(e));
        } finally {
            connection.release();
        }
        // Null after every failure. The callback has already been given the outcome.
        return null;
    }

    protected void download(String url, File localFile, ProgressCallback callback, int retry, boolean removeThread) {
        // An empty array rather than null, because openConnection reads headers.length.
        download(url, null, new String[0], localFile, callback, retry, removeThread);
    }

    /**
     * Saves the answer of url (a POST of body when one is given) into localFile, reporting whole
     * percents while the length is known, then OK. An interrupt deletes the partial file and
     * reports CANCEL. With removeThread, the calling worker removes itself from threads at the end.
     */
    protected void download(String url, byte[] body, String[] headers, File localFile, final ProgressCallback callback, int retry, boolean removeThread) {
        Connection connection = openConnection(headers);
        boolean retried = false;
        try {
            if (body != null) {
                connection.setBody(body);
                connection.post(ServiceHost.resolve(url));
            } else {
                connection.get(ServiceHost.resolve(url));
            }
            connection.execute();
            int code = connection.getResponseCode();
            if (code == 401 && retry == 0 && refreshAccessToken()) {
                // The retry runs after the finally, so this connection is released first.
                retried = true;
            } else if (code != 200 || connection.getInputStream() == null) {
                // A 200 without a body stream is reported like an HTTP error. HTTP error answers
                // leave an existing localFile as it was.
                postHttpError(callback, code, connection.getResponseMessage());
            } else {
                // A length of 0 or less turns progress off, and only the final result is posted.
                int total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(localFile);
                boolean cancelled = false;
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read returns, so a cancel is seen at most one buffer
                        // (8192 bytes) later.
                        if (Thread.currentThread().isInterrupted()) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            // long arithmetic avoids overflow: 30,000,000 bytes times 100 exceeds
                            // Integer.MAX_VALUE. Example: 4096 of 8192 bytes gives 50.
                            final int percent = (int) (done * 100 / total);
                            // At most one post per whole percent.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    // Both streams close before any result is posted, so the file is complete when
                    // OK arrives.
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    // The partial file is deleted before CANCEL is posted.
                    localFile.delete();
                    postFinished(callback, CloudListResult.CANCEL);
                } else {
                    postFinished(callback, CloudListResult.OK);
                }
            }
        } catch (InterruptedIOException e) {
            // An interrupt during connect or read lands here. It is caught before IOException,
            // which it extends.
            localFile.delete();
            postFinished(callback, CloudListResult.CANCEL);
        } catch (IOException e) {
            // Any I/O error deletes localFile, including a file that existed before the call.
            localFile.delete();
            postError(callback, CloudErrorType.ERROR, new CloudException(e));
        } finally {
            connection.release();
        }
        if (retried) {
            // The retry runs on the same thread with retry 1 and does the thread removal itself.
            download(url, body, headers, localFile, callback, retry + 1, removeThread);
        } else if (removeThread) {
            // Skipped when retried, so the removal happens only once.
            threads.remove(Thread.currentThread());
        }
    }

    /**
     * Runs the job on a worker thread registered in threads, which removes itself at the end.
     */
    protected void runInThread(final Runnable job) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    // Removed even when the job throws.
                    threads.remove(Thread.currentThread());
                }
            }
        });
        // Added before start, so cancel can reach the thread at once and its finally cannot remove
        // it before it was added.
        threads.add(thread);
        thread.start();
    }
}
