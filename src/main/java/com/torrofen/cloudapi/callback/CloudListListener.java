/*
 * Listing callback: onItem for each entry found, plus the error and finish methods from Callback.
 */
package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.CloudFile;

public interface CloudListListener extends Callback {
    void onItem(CloudFile item);
}
