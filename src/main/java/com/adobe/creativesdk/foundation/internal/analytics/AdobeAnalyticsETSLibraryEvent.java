/*
 * Builds a headless asset analytics event for a caller-given type, stamped with the SDK version
 * and carrying no content type.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class AdobeAnalyticsETSLibraryEvent extends AdobeAnalyticsETSAssetsBaseEvent{

    public AdobeAnalyticsETSLibraryEvent(String libraryType) {
        super(libraryType);
        this._data.put("env.com.name","asset_headless");
        this._data.put("env.com.version", AdobeCSDKFoundation.getVersion());
    }

}
