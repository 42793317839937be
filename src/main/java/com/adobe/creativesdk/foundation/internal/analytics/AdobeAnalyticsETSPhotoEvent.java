/*
 * Builds a headless asset analytics event for a caller-given type, stamped with the SDK version
 * and a fixed photo content type.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class AdobeAnalyticsETSPhotoEvent extends AdobeAnalyticsETSAssetsBaseEvent {

    public AdobeAnalyticsETSPhotoEvent (String libraryType) {
        super(libraryType);

        this._data.put("env.com.name","asset_headless");
        this._data.put("env.com.version", AdobeCSDKFoundation.getVersion());
        this._data.put("content.type", "photo");
    }
}
