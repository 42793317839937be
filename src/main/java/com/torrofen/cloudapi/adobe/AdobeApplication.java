/*
 * Adapts a caller's context and a CloudManager into the Application object that the Creative SDK
 * is initialized with. The client ID, redirect URI and secret come from CloudManager on each call
 * and are not cached. The context methods overridden here forward to the stored application
 * context. getApplicationContext hands back this wrapper, so the credential methods can be reached
 * from whatever the SDK obtains through it.
 */
package com.torrofen.cloudapi.adobe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.torrofen.cloudapi.CloudManager;

import java.io.File;

public class AdobeApplication extends Application implements IAdobeAuthClientCredentials {

    /**
     * Holds the application context of the given context rather than the context itself, so the
     * wrapper keeps no reference to a shorter-lived context such as an activity.
     */
    private Context appContext;
    private CloudManager cloudApi;

    public AdobeApplication(Context context, CloudManager cloudApi) {
        super();
        appContext = context.getApplicationContext();
        this.cloudApi = cloudApi;
    }

    @Override
    public String getClientID() {
        return cloudApi.getClientId();
    }

    @Override
    public String getRedirectURI() {
        return cloudApi.getRedirectUri();
    }

    /**
     * A fixed list returned for every login, asked for beyond the scopes the SDK requests itself.
     */
    @Override
    public String[] getAdditionalScopesList() {
        return new String[]{
                "email",
                "profile",
                "address"
        };
    }

    @Override
    public String getClientSecret() {
        return cloudApi.getClientSecret();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return appContext.getApplicationInfo();
    }

    @Override
    public File getCacheDir() {
        return appContext.getCacheDir();
    }

    @Override
    public PackageManager getPackageManager() {
        return appContext.getPackageManager();
    }

    @Override
    public String getPackageName() {
        return appContext.getPackageName();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return appContext.getSharedPreferences(name, mode);
    }

    @Override
    public Object getSystemService(String name) {
        return appContext.getSystemService(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return appContext.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    /**
     * Returns this wrapper instead of appContext, so code that takes the application context still
     * gets an object that implements IAdobeAuthClientCredentials and the forwarding methods here.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return appContext.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        appContext.unregisterReceiver(receiver);
    }
}
