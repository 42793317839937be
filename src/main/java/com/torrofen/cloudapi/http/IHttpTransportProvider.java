/*
 * Declares a Parcelable object that hands out an IHttpTransport on request.
 */
package com.torrofen.cloudapi.http;

import android.os.Parcelable;

public interface IHttpTransportProvider extends Parcelable {

    IHttpTransport getTransport();

}
