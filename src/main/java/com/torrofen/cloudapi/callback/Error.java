package com.torrofen.cloudapi.callback;

/**
 * Error category passed to ICloudServiceCallback.error along with the exception.
 */
public enum Error {
    /**
     * Names must match CloudErrorType's; CloudApiService maps them with valueOf.
     */
    ERROR, AUTH, MANY_REQUESTS, SERVER
}
