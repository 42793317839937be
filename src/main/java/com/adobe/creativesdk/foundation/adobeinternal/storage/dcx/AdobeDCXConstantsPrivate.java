/*
 * Shared string keys and values for reading and writing DCX manifest entries, collaboration types
 * and the manifest's name and media type. Most fields are package-private, so only code in this
 * package can use them; the pending-server-copy key, the save-id key, the manifest name and the
 * manifest type are public. The three collaboration type strings are values stored under the
 * collaboration key, while the rest are key names.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

/**
 * An utility class which encompasses the manifest constants of this package.
 */
public class AdobeDCXConstantsPrivate {
    /**
     * Key whose value is one of the three collaboration type strings declared below.
     */
    static final String AdobeDCXCollaborationManifestKey = "collaboration";
    static final String AdobeDCXCollaborationTypeSharedByUser = "sharedByUser";
    static final String AdobeDCXCollaborationTypeSharedWithUser = "sharedWithUser";
    static final String AdobeDCXCollaborationTypePrivate = "private";
    static final String AdobeDCXTypeManifestKey = "type";
    static final String AdobeDCXEtagManifestKey = "etag";

    
    // composite internal manifest element keys
    static final String AdobeDCXManifestEtagManifestKey = "manifestEtag";
    static final String AdobeDCXVersionManifestKey = "version";
    /**
     * Holds the same string as the version key, so either constant addresses the same manifest
     * entry.
     */
    static final String AdobeDCXLocalVersionManifestKey = "version";
    static final String AdobeDCXLinksManifestKey = "_links";
    static final String AdobeDCXHrefManifestKey = "href";
    static final String AdobeDCXIdManifestKey = "id";
    static final String AdobeDCXPathManifestKey = "path";
    static final String AdobeDCXNameManifestKey = "name";
    static final String AdobeDCXRelationshipManifestKey = "rel";
    static final String AdobeDCXChildrenManifestKey = "children";
    static final String AdobeDCXWidthManifestKey = "width";
    static final String AdobeDCXHeightManifestKey = "height";
    static final String AdobeDCXLengthManifestKey = "length";
    static final String AdobeDCXMD5ManifestKey = "md5";
    static final String AdobeDCXCreatedManifestKey = "created";
    static final String AdobeDCXComponentsManifestKey = "components";
    static final String AdobeDCXLocalDataManifestKey = "local";
    static final String AdobeDCXCompositeHrefManifestKey = "compositeHref";
    static final String AdobeDCXModifiedManifestKey = "modified";
    static final String AdobeDCXStateManifestKey = "state";
    /**
     * Public unlike most keys here, so it can be used from outside this package.
     */
    public static final String AdobeDCXComponentsPendingServerCopyManifestKey = "componentS2SCopy#srcHref";
    static final String AdobeDCXLocalStorageAssetIdMapManifestKey = "copyOnWrite#storageIds";
    static final String AdobeDCXLocalStorageUnmanagedComponentsManifestKey = "unmanagedComponents";

    public static final String AdobeDCXManifestSaveIdManifestKey = "manifestSaveId";

    
    /**
     * A constant for manifest name
     */
    public static final String AdobeDCXManifestName = "manifest";
    
    /**
     * Media type string used when the manifest is handled as a typed resource.
     */
    public static final String AdobeDCXManifestType = "application/vnd.adobe.dcx-manifest+json";

}
