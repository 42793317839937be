package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

/**
 * Controller mode
 */
public enum AdobeDCXControllerMode {
    /**
     * The numeric values from getValue are stable codes, so they must not be renumbered if the
     * constants are reordered.
     */
    AdobeDCXControllerSyncing(0), /** < The controller is syncing. */
    AdobeDCXControllerPaused(1), /** < The controller has been paused. */
    AdobeDCXControllerStopped(2); /**< The controller has been stopped. */

    private int _val;

    AdobeDCXControllerMode(int val) {
        _val = val;
    }

    public int getValue() {
        return _val;
    }
}
