package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.exception.CloudException;

/**
 * Base interface for callback event
 */
public interface ICloudServiceCallback {

    /**
     * Called after end operation
     * @param result Result object
     */
    void end(Result result);

    /**
     * Called if operation completed with error
     * @param error Error object
     * @param exception Exception object
     * @see com.torrofen.cloudapi.exception.CloudException
     */
    void error(Error error, CloudException exception);

}
