/*
 * Pairs a caller-supplied JSON object with a fixed content-type string. The object is stored as
 * given, so later changes to it show through getData.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.agc;

import org.json.JSONObject;

public class AdobeAGCManifest {
    private JSONObject _data;
    private String _contentType;

    public AdobeAGCManifest(JSONObject data) {
        this._data = data;
        this._contentType = "application/vnd.adobe.graphicsComposite.master+json";
    }

    public JSONObject getData() {
        return _data;
    }

    public String getContentType() {
        return _contentType;
    }
}
