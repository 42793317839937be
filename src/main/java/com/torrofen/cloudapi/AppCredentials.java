package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The key holder under the name the CloudService generation uses; it is a CloudManager.
 */
public class AppCredentials extends CloudManager {

    public AppCredentials(String key, String secret) {
        super(key, secret);
    }

    public AppCredentials(String key, String secret, String redirectUri) {
        super(key, secret, redirectUri);
    }

    /**
     * Protected, so only CREATOR and subclasses build an instance from a parcel.
     */
    protected AppCredentials(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR, so unparceling gives an AppCredentials rather than a plain CloudManager.
     */
    public static final Parcelable.Creator<AppCredentials> CREATOR = new Parcelable.Creator<AppCredentials>() {
        @Override
        public AppCredentials createFromParcel(Parcel source) {
            return new AppCredentials(source);
        }

        @Override
        public AppCredentials[] newArray(int size) {
            return new AppCredentials[size];
        }
    };
}
