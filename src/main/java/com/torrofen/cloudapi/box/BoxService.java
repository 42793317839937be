package com.torrofen.cloudapi.box;

import android.content.Context;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudApiService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

/**
 * The CloudService form of BoxCloud.
 */
public class BoxService extends CloudApiService {

    /**
     * The default provider is also a ConnectionFactory, so the BoxCloud's requests go through it
     * too.
     */
    public BoxService(AppCredentials credentials, Context context) {
        this(credentials, context, new DefaultHttpTransportProvider());
    }

    public BoxService(AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider) {
        super(new BoxCloud(credentials, context), credentials, context, httpTransportProvider, BOX);
    }
}
