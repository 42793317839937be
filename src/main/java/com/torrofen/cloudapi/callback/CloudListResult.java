/*
 * Final outcome passed to onFinished, for listings and downloads alike.
 */
package com.torrofen.cloudapi.callback;

public enum CloudListResult {
    OK, ERROR, CANCEL
}
