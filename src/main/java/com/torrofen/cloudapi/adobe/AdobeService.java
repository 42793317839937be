package com.torrofen.cloudapi.adobe;

import android.content.Context;

import com.torrofen.cloudapi.AppCredentials;
import com.torrofen.cloudapi.CloudApiService;
import com.torrofen.cloudapi.http.DefaultHttpTransportProvider;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

/**
 * The CloudService form of AdobeCloud.
 */
public class AdobeService extends CloudApiService {

    /**
     * The default provider is also a ConnectionFactory, so the AdobeCloud's requests go through it
     * too.
     */
    public AdobeService(AppCredentials credentials, Context context) {
        this(credentials, context, new DefaultHttpTransportProvider());
    }

    public AdobeService(AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider) {
        super(new AdobeCloud(credentials, context), credentials, context, httpTransportProvider, ADOBE);
    }
}
