/*
 * Builds AdobeSendToDesktopException values in two forms: one for an item-level failure keyed by
 * item id, and one for an HTTP failure carrying the request URL, status, response body and headers
 * in a detail map.
 */
package com.adobe.creativesdk.foundation.internal.sendtodesktop;

import com.adobe.creativesdk.foundation.sendtodesktop.AdobeSendToDesktopErrorCode;
import com.adobe.creativesdk.foundation.sendtodesktop.AdobeSendToDesktopException;

import java.net.URL;
import java.util.HashMap;

public class AdobeSendToDesktopErrorUtils {
    //
    //Function to generate Send to desktop Error.
    //

    public static  AdobeSendToDesktopException createSendToDesktopError (AdobeSendToDesktopErrorCode error, String itemId, String errorDescription){

        AdobeSendToDesktopException assetError;

        // With an item id, the id goes in the detail map and the description is dropped; without
        // one, the exception gets the description and no map.
        if (itemId != null) {

            HashMap<String, Object> userDict = new HashMap<>();
            userDict.put("ADOBE_ASSET_DETAILS_STRING_KEY", itemId);

            assetError = new AdobeSendToDesktopException(error, userDict, null);
        }
        else {
            assetError = new AdobeSendToDesktopException(error, null, errorDescription);
        }


        return assetError;
    }

    /**
     * Every call yields a map holding at least the HTTP status and the response data, so readers
     * can rely on those two keys.
     */
    public static  AdobeSendToDesktopException createSendToDesktopError (AdobeSendToDesktopErrorCode code,
                                                                         URL requestURL,
                                                                         Object responseData,
                                                                         int httpStatus,
                                                                         Object headers,
                                                                         String errorDescription) {

        HashMap<String, Object> userDict;
        AdobeSendToDesktopException assetError;

        // A null body is replaced by the "[no data]" placeholder, so the response data entry is
        // never null.
        if (responseData == null){
            responseData = "[no data]";
        }

        userDict = new HashMap<>();
        if (requestURL != null){
            userDict.put("AdobeAssetRequestURLString",requestURL);
        }

        userDict.put("AdobeNetworkHTTPStatus", httpStatus);

        userDict.put("AdobeAssetResponseData",responseData);

        if (headers != null)
            userDict.put("AdobeAssetResponseHeaders",headers);

        assetError = new AdobeSendToDesktopException(code, userDict, errorDescription);

        return assetError;
    }


}
