/*
 * Builds a headless asset analytics event whose type comes from the caller, tagged with the SDK
 * version and the given content type.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class AdobeAnalyticsETSAssetFileEvent extends AdobeAnalyticsETSAssetsBaseEvent {

    public AdobeAnalyticsETSAssetFileEvent(String assetType, String contentType) {
        super(assetType);
        this._data.put("env.com.name", "asset_headless");
        this._data.put("env.com.version", AdobeCSDKFoundation.getVersion());
        this._data.put("content.type", contentType);
    }
}
