/*
 * Builds an analytics event of type app.app_store for the 360 workflow, recording the target app's
 * store id passed by the caller.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

/*
    APP NOT FOUND EVENT INFORMATION
 */
public class AdobeAnalyticsETSAppNotFound360WorkflowEvent extends AdobeAnalyticsETSAssetsBaseEvent {

    public AdobeAnalyticsETSAppNotFound360WorkflowEvent (String targetAppId) {
        super("app.app_store");
        this._data.put("env.com.name","360_workflow");
        this._data.put("consumer.app_store_id",targetAppId );
    }
}
