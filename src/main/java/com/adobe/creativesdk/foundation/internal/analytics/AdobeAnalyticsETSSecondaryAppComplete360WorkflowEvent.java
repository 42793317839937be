/*
 * Builds the secondary app's complete event in the 360 workflow, with a caller-chosen type, the
 * shared context guid and the source app as consumer.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

/*
    MICRO APP COMPLETE EVENT INFORMATION
 */

public class AdobeAnalyticsETSSecondaryAppComplete360WorkflowEvent extends AdobeAnalyticsETSAssetsBaseEvent{

    public AdobeAnalyticsETSSecondaryAppComplete360WorkflowEvent (String eventGuid, String eventType,
                                                                  String sourceApp) {
        super(eventType);

        this._data.put("env.com.name","360_workflow");
        this._data.put("event.context_guid", eventGuid);

        // Sequence 5 places this after the secondary start (4) and before the primary complete
        // (6).
        Integer analyticsSeqIncrement = 5;
        this._data.put("event.context_sequence", analyticsSeqIncrement.toString());

        this._data.put("consumer.name", sourceApp);
    }
}
