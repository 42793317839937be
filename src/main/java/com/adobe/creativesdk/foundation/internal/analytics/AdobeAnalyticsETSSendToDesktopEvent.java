/*
 * Builds a send_to_desktop analytics event whose constructor sets only the type; callers then call
 * trackEnvironment to add the component name, SDK version and service API details.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;

public class AdobeAnalyticsETSSendToDesktopEvent extends AdobeAnalyticsETSAssetsBaseEvent {

    /*
        Analytics for SDK send to desktop function.
     */
    public AdobeAnalyticsETSSendToDesktopEvent() {

        super("send_to_desktop");
    }

    /*
         Tracks environment details
     */
    public void trackEnvironment(String libraryType,String libraryVersion, String sdkType , String sdkVersion) {

        this._data.put("env.com.name", "send_to_desktop");
        this._data.put("env.com.version", AdobeCSDKFoundation.getVersion());

        // The four library and SDK values are passed on to the inherited trackServiceAPIDetails.
        trackServiceAPIDetails(libraryType, libraryVersion, sdkType , sdkVersion);
    }
}
