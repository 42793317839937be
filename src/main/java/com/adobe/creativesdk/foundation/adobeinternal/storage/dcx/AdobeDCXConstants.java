package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

/**
 * An utility class which encompasses the asset state constants of DCX.
 *
 */
public abstract class AdobeDCXConstants {
    
    /**
     * A constant to mark that the asset is in unmodified state
     */
    public static final String AdobeDCXAssetStateUnmodified = "unmodified";
    
    /**
     * A constant to mark that the asset is in modified state
     */
    public static final String AdobeDCXAssetStateModified = "modified";
    
    /**
     * A constant to mark that the asset is in pendingDelete state
     */
    
    public static final String AdobeDCXAssetStatePendingDelete = "pendingDelete";
    
    /**
     * A constant to mark that the asset is in committedDelete state
     */
    public static final String AdobeDCXAssetStateCommittedDelete = "committedDelete";

}
