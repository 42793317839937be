package com.torrofen.cloudapi.http;

import android.os.Parcel;

/**
 * The default transports: plain HttpURLConnection requests. It is also the ConnectionFactory of
 * the same requests, so a CloudService passes it on to its CloudApi.
 */
public class DefaultHttpTransportProvider extends DefaultConnectionFactory implements IHttpTransportProvider {

    public DefaultHttpTransportProvider() {
    }

    protected DefaultHttpTransportProvider(Parcel in) {
        super(in);
    }

    @Override
    public IHttpTransport getTransport() {
        // Each transport wraps a fresh connection, so transports never share one.
        return new ConnectionTransport(createConnection());
    }

    /**
     * Its own CREATOR, so unparcelling yields this subclass rather than the parent type.
     */
    public static final Creator<DefaultHttpTransportProvider> CREATOR = new Creator<DefaultHttpTransportProvider>() {
        @Override
        public DefaultHttpTransportProvider createFromParcel(Parcel source) {
            return new DefaultHttpTransportProvider(source);
        }

        @Override
        public DefaultHttpTransportProvider[] newArray(int size) {
            return new DefaultHttpTransportProvider[size];
        }
    };
}
