/*
 * Builds the 360 workflow's start event with a caller-chosen type, linked by context guid and
 * naming the target app and its store id.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

/*
    Primary App INFORMATION
 */
public class AdobeAnalyticsETSPrimaryAppStart360WorkflowEvent extends AdobeAnalyticsETSAssetsBaseEvent {

    public AdobeAnalyticsETSPrimaryAppStart360WorkflowEvent (String eventGuid,
                                                             String eventType,
                                                             String eventName,
                                                             String targetApp,
                                                             String targetAppId) {
        super(eventType);

        this._data.put("env.com.name", "360_workflow");
        this._data.put("event.context_guid",eventGuid);

        // Sequence 3 is the lowest of the workflow's sequence values, ahead of the secondary start
        // at 4.
        Integer analyticsSeqIncrement = 3;
        this._data.put("event.context_sequence", analyticsSeqIncrement.toString());

        // With no event name, the subtype key is left out entirely instead of being stored as
        // null.
        if (eventName != null) {
            this._data.put("event.subtype", eventName);
        }

        this._data.put("consumer.name", targetApp);
        this._data.put("consumer.app_store_id", targetAppId);
    }

}
