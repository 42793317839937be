/*
 * Defines the common contract for cloud storage backends and a factory that picks one by service
 * key. Each instance holds the app credentials, a Handler on the main looper, an HTTP transport
 * provider and a private preferences file, while subclasses implement listing, downloading,
 * cancelling and logout. Authorization starts AuthActivity with the key, credentials and transport
 * as extras and a per-service request code, and the outcome returns through onActivityResult.
 */
package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.fragment.app.Fragment;

import com.torrofen.cloudapi.adobe.AdobeService;
import com.torrofen.cloudapi.box.BoxService;
import com.torrofen.cloudapi.callback.IDownloadFileCallback;
import com.torrofen.cloudapi.callback.IListFilesCallback;
import com.torrofen.cloudapi.dropbox.DropboxService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;
import com.torrofen.cloudapi.onedrive.OneDriveService;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class for work with cloud storage services
 */
public abstract class CloudService {

    /**
     * These keys are the only values ServiceType allows, and getServiceCode, getInstance and
     * isAvailable all switch on them, so adding a service means adding a case to each.
     */
    public static final String DROPBOX = "dropbox";
    public static final String BOX = "box";
    public static final String ADOBE = "adobe";
    public static final String ONEDRIVE = "onedrive";

    /**
     * Checked only by lint: ServiceType has SOURCE retention, so any string can still reach the
     * constructor at run time.
     */
    @ServiceType
    protected String serviceKey;
    public AppCredentials credentials;
    public Context context;
    public Handler handler;
    public IHttpTransportProvider httpTransportProvider;
    public SharedPreferences prefs;

    public CloudService(AppCredentials credentials, Context context, String serviceKey) {
        // Uses a new DefaultHttpTransportProvider when the caller supplies no transport.
        this(credentials, context, new DefaultHttpTransportProvider(), serviceKey);
    }

    public CloudService(AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider, String serviceKey) {
        this.context = context;
        this.httpTransportProvider = httpTransportProvider;
        // Bound to the context's main looper, so anything posted through this handler runs on the
        // UI thread.
        handler = new Handler(context.getMainLooper());
        // Every instance opens the same private file named CLOUD, so keys written by one service
        // are visible to the others.
        prefs = context.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        this.credentials = credentials;
        this.serviceKey = serviceKey;
    }

    /**
     * Maps the key to the request code that authorize passes to startActivityForResult: dropbox
     * 11, adobe 12, onedrive 13, box 14. Any other key leaves code at 0, and a null key throws
     * NullPointerException from the string switch.
     */
    private int getServiceCode() {
        int code = 0;
        switch (serviceKey) {
            case DROPBOX:
                code = 11;
                break;
            case ADOBE:
                code = 12;
                break;
            case ONEDRIVE:
                code = 13;
                break;
            case BOX:
                code = 14;
                break;
        }

        return code;
    }

    public abstract boolean isAuthorized();
    public abstract void logout();
    public abstract String getServiceName();
    public abstract CloudFile getRoot();
    public abstract void listFiles(@NonNull CloudFile dir, @NonNull IListFilesCallback callback);
    public abstract void downloadFile(@NonNull CloudFile file, @NonNull File dir, @NonNull IDownloadFileCallback callback);
    public abstract void cancelLoading();
    /**
     * Receives the request code that getServiceCode chose in authorize, letting an implementation
     * tell its own sign-in result from other activity results.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Builds the subclass for the key with the default HTTP transport. An unknown key matches no
     * case, so null is returned.
     */
    public static CloudService getInstance(@ServiceType String serviceKey, AppCredentials credentials, Context context) {
        CloudService cloud = null;
        switch (serviceKey) {
            case DROPBOX:
                cloud = new DropboxService(credentials, context);
                break;
            case ONEDRIVE:
                cloud = new OneDriveService(credentials, context);
                break;
            case ADOBE:
                cloud = new AdobeService(credentials, context);
                break;
            case BOX:
                cloud = new BoxService(credentials, context);
                break;
        }
        return cloud;
    }

    /**
     * Same mapping as the three-argument overload, but the given transport provider is passed to
     * the subclass constructor.
     */
    public static CloudService getInstance(@ServiceType String serviceKey, AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider) {
        CloudService cloud = null;
        switch (serviceKey) {
            case DROPBOX:
                cloud = new DropboxService(credentials, context, httpTransportProvider);
                break;
            case ONEDRIVE:
                cloud = new OneDriveService(credentials, context, httpTransportProvider);
                break;
            case ADOBE:
                cloud = new AdobeService(credentials, context, httpTransportProvider);
                break;
            case BOX:
                cloud = new BoxService(credentials, context, httpTransportProvider);
                break;
        }
        return cloud;
    }

    /**
     * Dropbox, Box and OneDrive are always available. Adobe needs API level 16 (JELLY_BEAN) or
     * higher, and any other key gives false.
     */
    public static boolean isAvailable(@ServiceType String serviceKey) {
        switch (serviceKey) {
            case DROPBOX:
                return true;
            case BOX:
                return true;
            case ONEDRIVE:
                return true;
            case ADOBE:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            default:
                return false;
        }
    }

    /**
     * Puts the key, credentials and transport provider in the extras named service, credentials
     * and transport_provider, so the result arrives in the activity's onActivityResult under this
     * service's request code.
     */
    public void authorize(Activity activity) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("service", serviceKey);
        intent.putExtra("credentials", credentials);
        intent.putExtra("transport_provider", httpTransportProvider);
        activity.startActivityForResult(intent, getServiceCode());
    }

    /**
     * Same extras as the Activity variant, but the fragment's host activity supplies the Intent's
     * context and the result is delivered to the fragment's onActivityResult.
     */
    public void authorize(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), AuthActivity.class);
        intent.putExtra("service", serviceKey);
        intent.putExtra("credentials", credentials);
        intent.putExtra("transport_provider", httpTransportProvider);
        fragment.startActivityForResult(intent, getServiceCode());
    }

    /**
     * Limits String parameters annotated with it to the four keys at compile time. With SOURCE
     * retention, nothing remains to check once compiled.
     */
    @StringDef({DROPBOX, ADOBE, ONEDRIVE, BOX})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceType {}

}
