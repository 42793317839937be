/*
 * Download callback that adds progress reports to the Callback methods.
 */
package com.torrofen.cloudapi.callback;

public interface ProgressCallback extends Callback {
    void onProgress(int progress);
}
