/*
 * Public-field holder for an asset's title, image MD5 hash, dates, guid, content type, original
 * object and optional JSON metadata.
 */
package com.adobe.creativesdk.foundation.internal.storage;

import java.util.Date;

import org.json.JSONObject;

public class AdobeAssetData {
    public String title;
    public String imageMD5Hash;
    public Date creationDate;
    public Date modificationDate;
    public String guid;
    public String contentType;
    public Object originalAsset;
    public JSONObject optionalMetadata;
}
