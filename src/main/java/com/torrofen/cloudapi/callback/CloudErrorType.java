/*
 * Categories of failure reported through Callback.onError.
 */
package com.torrofen.cloudapi.callback;

public enum CloudErrorType {
    ERROR, AUTH, MANY_REQUESTS, SERVER
}
