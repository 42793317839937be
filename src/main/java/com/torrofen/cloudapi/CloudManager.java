package com.torrofen.cloudapi;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * The app's keys for one cloud service. For the OAuth services the key is the client id and the
 * secret the client secret; the redirect URI is where the sign-in page sends the code.
 */
public class CloudManager implements Parcelable {

    private final String key;
    private final String secret;
    private final String redirectUri;

    /**
     * No redirect URI; getRedirectUri then returns null.
     */
    public CloudManager(String key, String secret) {
        this(key, secret, null);
    }

    public CloudManager(String key, String secret, String redirectUri) {
        this.key = key;
        this.secret = secret;
        this.redirectUri = redirectUri;
    }

    protected CloudManager(Parcel in) {
        // Arguments are evaluated left to right, so the reads follow the write order: key, secret,
        // redirectUri.
        this(in.readString(), in.readString(), in.readString());
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Same value as getKey, under its OAuth name.
     */
    public String getClientId() {
        return key;
    }

    public String getClientSecret() {
        return secret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(secret);
        dest.writeString(redirectUri);
    }

    public static final Parcelable.Creator<CloudManager> CREATOR = new Parcelable.Creator<CloudManager>() {
        @Override
        public CloudManager createFromParcel(Parcel source) {
            return new CloudManager(source);
        }

        @Override
        public CloudManager[] newArray(int size) {
            return new CloudManager[size];
        }
    };
}
