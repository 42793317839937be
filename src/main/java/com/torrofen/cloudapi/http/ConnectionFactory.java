/*
 * Supplies a Connection for each request. It is Parcelable, so the factory itself can be written
 * to a Parcel.
 */
package com.torrofen.cloudapi.http;

import android.os.Parcelable;

public interface ConnectionFactory extends Parcelable {
    Connection createConnection();
}
