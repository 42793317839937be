package com.torrofen.cloudapi.onedrive;

import android.content.Context;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudApiService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

/**
 * The CloudService form of OneDriveCloud.
 */
public class OneDriveService extends CloudApiService {

    /**
     * The default provider is also a ConnectionFactory, so the OneDriveCloud's requests go through
     * it too.
     */
    public OneDriveService(AppCredentials credentials, Context context) {
        this(credentials, context, new DefaultHttpTransportProvider());
    }

    public OneDriveService(AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider) {
        super(new OneDriveCloud(credentials, context), credentials, context, httpTransportProvider, ONEDRIVE);
    }
}
