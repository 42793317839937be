package com.torrofen.cloudapi.callback;

/**
 * Final outcome passed to ICloudServiceCallback.end. CANCEL marks an interrupted operation.
 */
public enum Result {
    /**
     * Names must match CloudListResult's; CloudApiService maps them with valueOf.
     */
    OK, ERROR, CANCEL
}
