/*
 * Builds the app.start_sec_app event of the 360 workflow, carrying the shared context guid and the
 * source app as consumer.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

/*
    MICRO APP LAUNCH INFORMATION
 */
public class AdobeAnalyticsETSSecondaryAppStart360WorkflowEvent extends AdobeAnalyticsETSAssetsBaseEvent{

    public AdobeAnalyticsETSSecondaryAppStart360WorkflowEvent (String eventGuid,String sourceApp) {
        super("app.start_sec_app");

        this._data.put("env.com.name","360_workflow");
        this._data.put("event.context_guid", eventGuid);

        // Sequence 4 sits between the primary start (3) and the secondary complete (5).
        Integer analyticsSeqIncrement = 4;
        this._data.put("event.context_sequence", analyticsSeqIncrement.toString());

        this._data.put("consumer.name",sourceApp);
    }

}
