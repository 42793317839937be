/*
 * Wraps one layer comp entry, reading its "name" and "id" once in the constructor and exposing
 * them read-only through getters.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobePSDPreviewLayerComp {

    private String name;
    private int layerCompId;

    public AdobePSDPreviewLayerComp(JSONObject dict) {
        try {
            name = dict.getString("name");
            layerCompId = dict.getInt("id");
        }
        catch (JSONException exp) {
            AdobeLogger.log(Level.DEBUG, "AdobePSDPreviewLayerComp.Constructor", exp.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public int getLayerCompId() {
        return layerCompId;
    }
}
