/*
 * Callback pair for a PSD resource request: onCompletion receives the resulting storage resource
 * item, and onError receives the asset exception.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResourceItem;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;

public interface IAdobeDCXPSDResourceRequestCompletionHandler {
    public void onCompletion(AdobeStorageResourceItem item);
    public void onError(AdobeAssetException exception);
}
