package com.torrofen.cloudapi.callback;

import com.torrofen.cloudapi.CloudFile;

import java.util.List;

/**
 * Callback to receive events during listing files
 */
public interface IListFilesCallback extends ICloudServiceCallback {

    /**
     * Called for each CloudFile during listing
     * @param cloudFile
     * @see CloudFile
     */
    void fileFound(CloudFile cloudFile);

    /**
     * Called when listing is finished and hand over all CloudFiles
     * @param result
     */
    void filesFound(List<CloudFile> result);

}
