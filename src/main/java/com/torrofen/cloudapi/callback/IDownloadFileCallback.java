package com.torrofen.cloudapi.callback;

/**
 * Callback to receive events during file downloading
 */
public interface IDownloadFileCallback extends ICloudServiceCallback {

    /**
     * Called when the download percentage has changed
     * @param percentage current download percentage
     */
    void progress(int percentage);

}
