/*
 * Factory that returns a new HttpConnection on each call. It has no fields, so writing it to a
 * Parcel stores nothing, and reading one back gives an equivalent instance.
 */
package com.torrofen.cloudapi.http;

import android.os.Parcel;

public class DefaultConnectionFactory implements ConnectionFactory {

    public DefaultConnectionFactory() {
    }

    @Override
    public Connection createConnection() {
        return new HttpConnection();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write, since the factory holds no state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected DefaultConnectionFactory(Parcel in) {

    }

    public static final Creator<DefaultConnectionFactory> CREATOR = new Creator<DefaultConnectionFactory>() {
        @Override
        public DefaultConnectionFactory createFromParcel(Parcel source) {
            return new DefaultConnectionFactory(source);
        }

        @Override
        public DefaultConnectionFactory[] newArray(int size) {
            return new DefaultConnectionFactory[size];
        }
    };
}
