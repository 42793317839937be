package com.torrofen.cloudapi.dropbox;

import android.content.Context;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudApiService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

/**
 * The CloudService form of DropboxCloud.
 */
public class DropboxService extends CloudApiService {

    /**
     * The default provider is also a ConnectionFactory, so the DropboxCloud's requests go through
     * it too.
     */
    public DropboxService(AppCredentials credentials, Context context) {
        this(credentials, context, new DefaultHttpTransportProvider());
    }

    public DropboxService(AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider) {
        super(new DropboxCloud(credentials, context), credentials, context, httpTransportProvider, DROPBOX);
    }
}
