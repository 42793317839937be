/*
 * Callback reporting whether writing a snapshot succeeded, or failed with an exception describing
 * why.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public interface IAdobeDCXWriteSnapshotCompletionHandler {

    void onSuccess();

    void onFailure(AdobeCSDKException error);
}
