/*
 * Builds the app.complete event of the 360 workflow, linked to the other workflow events by the
 * caller's context guid.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

/*
    Primary App COMPLETE EVENT INFORMATION
 */
public class AdobeAnalyticsETSPrimaryAppComplete360WorkflowEvent extends AdobeAnalyticsETSAssetsBaseEvent{

    public AdobeAnalyticsETSPrimaryAppComplete360WorkflowEvent (String eventGuid) {
        super("app.complete");

        this._data.put("env.com.name","360_workflow");
        this._data.put("event.context_guid", eventGuid);

        // Sequence 6 puts this after the secondary app's complete event at 5, and it is stored as
        // the string "6".
        Integer analyticsSeqIncrement = 6;
        this._data.put("event.context_sequence", analyticsSeqIncrement.toString());
    }
}
