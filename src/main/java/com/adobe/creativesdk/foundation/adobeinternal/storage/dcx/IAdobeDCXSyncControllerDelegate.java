package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.Map;

/**
 * Delegate protocol for AdobeDCXSyncController
 */
public interface IAdobeDCXSyncControllerDelegate {

    /**
     *  Called when push task has been started.
     *
     * @param controller AdobeDCXSyncController
     * @param composite AdobeDCXComposite
     * @param taskHandle AdobeNetworkHttpTaskHandle for pushing operation
     */
    void controllerHasStartedPush(AdobeDCXSyncController controller, AdobeDCXComposite composite, AdobeNetworkHttpTaskHandle taskHandle);

    /**
     *  Called after push task finishes.
     *
     * @param controller AdobeDCXSyncController
     * @param composite AdobeDCXComposite
     * @param success boolean indicates whether the push operation has completed successfully
     * @param error AdobeCSDKException contains error information
     */
    void controllerHasFinishedPush(AdobeDCXSyncController controller, AdobeDCXComposite composite, boolean success, AdobeCSDKException error);

    /**
     *  Called when a composite update request (pull task) has been started.
     *
     * @param controller AdobeDCXSyncController
     * @param composite AdobeDCXComposite
     * @param headers Extra http headers
     * @param taskHandle AdobeNetworkHttpTaskHandle for pulling operation
     */
    void controllerHasStartedPull(AdobeDCXSyncController controller, AdobeDCXComposite composite, Map<String, Object> headers, AdobeNetworkHttpTaskHandle taskHandle);

    /**
     *  Called after a composite update request (pull task) finishes.
     *
     * @param controller AdobeDCXSyncController
     * @param composite AdobeDCXComposite
     * @param error not null if an error occurred
     */
    void controllerHasFinishedPull(AdobeDCXSyncController controller, AdobeDCXComposite composite, AdobeDCXCompositeBranch branch, Map<String, Object> userInfo, AdobeCSDKException error);

    /**
     * Called when sync controller starts
     */
    void controllerHasStartedSync(AdobeDCXSyncController controller);

    /**
     * Called when sync controller finishes
     */
    void controllerHasFinishedSync(AdobeDCXSyncController controller);

    /**
     *  Called when composite eviction from the cache is pending.
     *
     * @param controller AdobeDCXSyncController
     * @param composite AdobeDCXComposite
     */
    boolean controllerWillEvictComposite(AdobeDCXSyncController controller, AdobeDCXComposite composite);

    /**
     *  Called when a composite has been evicted from the cache.
     *
     * @param controller AdobeDCXSyncController instance
     * @param composite AdobeDCXComposite that was evicted
     */
    void controllerHasEvictedComposite(AdobeDCXSyncController controller, AdobeDCXComposite composite);

    /**
     *  Called when tracking of a composite is pending.
     */
    boolean controllerWillTrackLocalComposite(AdobeDCXSyncController controller, AdobeDCXComposite composite);

    /**
     *  Called when an unresolved composite has been skipped.
     */
    void controllerSkippedUnresolvedComposite(AdobeDCXSyncController controller, AdobeDCXComposite composite);

    /**
     *  Called when the sync controller is transitioning from offline to online mode.
     *
     * @param controller AdobeDCXSyncController
     * @param oldStatuscode AdobeNetworkStatusCode old network connection status before connecting to internet
     */
    void controllerHasEnabledSync(AdobeDCXSyncController controller, AdobeNetworkReachability.AdobeNetworkStatusCode oldStatuscode);

    /**
     *  Called when the sync controller is transitioning from online to offline mode.
     *
     * @param controller AdobeDCXSyncController
     * @param oldStatusCode The old network connection status before losing internet
     */
    void controllerHasDisabledSync(AdobeDCXSyncController controller, AdobeNetworkReachability.AdobeNetworkStatusCode oldStatusCode);

    /**
     *  Requests to provide a new composite with particular ID
     *
     * @return AdobeDCXComposite composite
     */
    AdobeDCXComposite newCompositeWithID(String compositeID, String appID);

    /**
     *  Requests to provide a composite with particular ID
     *
     * @return AdobeDCXComposite composite
     */
    AdobeDCXComposite compositeForCompositeID(String compositeID);

    /**
     * Callback for when composite with given id was deleted
     */
    void compositeWasDeletedWithID(String compositeID);

}
