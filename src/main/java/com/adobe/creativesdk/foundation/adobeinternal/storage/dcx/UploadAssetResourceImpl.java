/*
 * Uploads one component file as part of a composite push and reports the result. perform either
 * reports a cancellation or starts an upload through the storage session, adding its handle and a
 * unit count to a shared composite request. If the upload fails with HTTP 404, 409 or 412, it
 * retries once with the opposite "is new" flag. The final result always goes to the push tracker,
 * and also to the component manager wrapper for unmanaged components.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkCompositeHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.services.AdobeStorageSession;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

class UploadAssetResourceImpl implements AdobeDCXCompositeXfer.UploadAssetResource {
    final AdobeDCXComponent component;
    final AdobeDCXComposite composite;
    final AdobeNetworkCompositeHttpTaskHandle compRequest;
    /**
     * Only when true is the component manager wrapper told about the upload result.
     */
    final boolean isUnmanagedComponent;
    final ComponentManagerWrapper componentManagerWrapper;
    final PushComponentTracker tracker;
    final AdobeStorageSession session;
    /**
     * Chooses the first upload's mode; the retry uses the opposite value.
     */
    final boolean componentIsNew;
    final String ucid;

    UploadAssetResourceImpl(AdobeDCXComponent component_, AdobeDCXComposite composite_,
                                   AdobeNetworkCompositeHttpTaskHandle compRequest_,
                                   boolean isUnmanagedComponent_,
                                   ComponentManagerWrapper componentManagerWrapper_,
                                   PushComponentTracker tracker_,
                                   AdobeStorageSession session_,
                                   boolean componentIsNew_,
                                   String ucid_)
    {
        this.component = component_;
        this.composite = composite_;
        this.compRequest = compRequest_;
        this.isUnmanagedComponent = isUnmanagedComponent_;
        this.componentManagerWrapper = componentManagerWrapper_;
        this.tracker = tracker_;
        this.session = session_;
        this.componentIsNew = componentIsNew_;
        this.ucid = ucid_;
    }

    @Override
    public void perform(final String filePath) {
        // Computed before the cancellation check and captured as final so the retry can reuse it
        // for its unit count.
        final long localResourceContentLength = AdobeDCXCompositeXfer.getContentLength(filePath, this.component, composite);
        // A cancelled request starts no upload; both listeners get a cancellation error, and the
        // tracker gets a null file path.
        if (this.compRequest.isCancelled()) {
            AdobeNetworkException cancelError = new AdobeNetworkException(AdobeNetworkException.AdobeNetworkErrorCode.AdobeNetworkErrorCancelled);
            if (this.isUnmanagedComponent) {
                this.componentManagerWrapper.didUploadComponent(this.component, this.composite, filePath, null, cancelError);
            }
            this.tracker.componentWasAdded(this.component, null, this.composite, cancelError);
        } else {
            // Adds 10 units on top of the byte length, so even an empty file counts 10 units; a
            // 1000-byte file counts 1010.
            long unitCount = localResourceContentLength + 10;

            // A negative total means no upload has been counted yet, so it is set and the
            // completed count reset to 0; otherwise the units are added, e.g. 1010 then a 500-byte
            // file gives 1520.
            if (this.compRequest.getTotalUnitCount() < 0) {
                this.compRequest.setTotalUnitCount(unitCount);
                this.compRequest.setCompletedUnitCount(0);
            } else {
                this.compRequest.setTotalUnitCount(this.compRequest.getTotalUnitCount() + unitCount);
            }

            // The retry uploads this original component rather than the one handed to the
            // completion callback.
            final AdobeDCXComponent savedComponent = component;
            AdobeLogger.log(Level.DEBUG, "AdobeDCXCompositeXfer", "Calling  session.uploadComponent inside pushComponentsInManifest");
            AdobeNetworkHttpTaskHandle handle = this.session.uploadComponent(component, composite, filePath, this.componentIsNew, new IAdobeDCXComponentRequestCompletionHandler() {
                @Override
                public void onCompletion(AdobeDCXComponent adobeDCXComponent, AdobeCSDKException error) {
                    AdobeLogger.log(Level.DEBUG, "AdobeDCXCompositeXfer", "session.uploadComponent completed inside pushComponentsInManifest");
                    // Starts at 200 so that a success, or an error with no status in its data,
                    // takes the non-retry branch.
                    Integer httpStatus = 200; // Initialize the HTTP status code to 200

                    if (error != null && error.getData() != null && error.getData().containsKey("AdobeNetworkHTTPStatus")) {
                        httpStatus =  (Integer) error.getData().get("AdobeNetworkHTTPStatus");
                    }
                    //Check if the error code is 404, 409 or 412
                    if( httpStatus == 404 || httpStatus == 409 || httpStatus == 412) {
                        //For 404, 409 and 412, try the upload again with the opposite "is new" flag
                        long unitCount = localResourceContentLength + 10;
                        // The retry adds its units again, so a retried 1000-byte file adds 2020
                        // units to the total.
                        if (UploadAssetResourceImpl.this.compRequest.getTotalUnitCount() < 0) {
                            UploadAssetResourceImpl.this.compRequest.setTotalUnitCount(unitCount);
                            UploadAssetResourceImpl.this.compRequest.setCompletedUnitCount(0);
                        } else {
                            UploadAssetResourceImpl.this.compRequest.setTotalUnitCount(UploadAssetResourceImpl.this.compRequest.getTotalUnitCount() + unitCount);
                        }
                        // The retry's completion handler never checks the status again, so an
                        // upload is retried at most once.
                        AdobeNetworkHttpTaskHandle handle = UploadAssetResourceImpl.this.session.uploadComponent(savedComponent, composite, filePath, componentIsNew ==  true ? false : true, new IAdobeDCXComponentRequestCompletionHandler() {
                            @Override
                            public void onCompletion(AdobeDCXComponent adobeDCXComponent, AdobeCSDKException error) {
                                if (isUnmanagedComponent) {
                                    componentManagerWrapper.didUploadComponent(adobeDCXComponent, composite,ucid, filePath, error);
                                }
                                // Called whether or not the retry succeeded, passing along its
                                // error.
                                tracker.componentWasAdded(adobeDCXComponent, filePath, composite, error);
                            }
                        }, null);
                        // A null handle is not added to the composite request, so that upload is
                        // not counted in its progress.
                        if (handle != null) {
                            UploadAssetResourceImpl.this.compRequest.addComponentRequest(handle, unitCount);
                        }
                    } else {
                        // Success or any other failure is reported straight away with no retry.
                        if (isUnmanagedComponent) {
                            componentManagerWrapper.didUploadComponent(adobeDCXComponent, composite,ucid, filePath, error);
                        }
                        tracker.componentWasAdded(adobeDCXComponent, filePath, composite, error);
                    }
                }

            }, null);
            if (handle != null) {
                this.compRequest.addComponentRequest(handle, unitCount);
            }
        }
    }
}
