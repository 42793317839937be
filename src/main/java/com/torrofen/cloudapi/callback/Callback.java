/*
 * Completion contract shared by listing and download callbacks: one error report and one final
 * result.
 */
package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.exception.CloudException;

public interface Callback {
    void onError(CloudErrorType type, CloudException exception);
    void onFinished(CloudListResult result);
}
