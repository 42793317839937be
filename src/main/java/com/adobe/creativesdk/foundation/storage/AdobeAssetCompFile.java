package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXComponent;
import com.adobe.creativesdk.foundation.internal.storage.asset.AdobeAssetCompPage;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResourceCollection;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.ArrayList;

/**
 * This class represents file of type composition in the cloud.
 */
public class AdobeAssetCompFile extends AdobeAssetPackagePages {

    /**
     * Loads the metadata for the current Asset and collects its rendition page.
     *
     * @param successHandler A IAdobeRequestCompletionCallback block that takes no parameters and is invoked once the operation has completed successfully.
     * @param errorHandler A IAdobeGenericErrorCallback block that takes an AdobeCSDKException that is invoked if there is an error.
     */
    @Deprecated
    @Override
    public void loadMetadata(final IAdobeRequestCompletionCallback successHandler, final IAdobeGenericErrorCallback<AdobeCSDKException> errorHandler) {

        final AdobeAssetCompFile file = this;

        // Wraps the caller's success handler so the pages list is built from the manifest before
        // the caller is told loading finished.
        IAdobeRequestCompletionCallback inSuccessCallback = new IAdobeRequestCompletionCallback(){

            @Override
            public void onCompletion() {
                ArrayList<AdobeDCXComponent> components = null;
                // A missing manifest leaves components null, which skips page building but still
                // reports success.
                if(file.getManifest() != null)
                    components = file.getManifest().getComponents();

                ArrayList<AdobeAssetFile> pages = new ArrayList<AdobeAssetFile>();

                if(components != null && components.size() > 0) {
                    // Counts position among all components, not only renditions, so the page index
                    // is the component's place in the manifest list.
                    int i = 0;
                    for(AdobeDCXComponent component : components) {

                        /* use rendition [mix pages]*/
                        if(component.getRelationship()!= null && component.getRelationship().equals("rendition")) {
                            AdobeDCXComponent renditionComponent = component;
                            AdobeAssetCompPage mixPage = new AdobeAssetCompPage(component.getName(),i,renditionComponent,file);
                            pages.add(mixPage);
                            // Only the first rendition component becomes a page; a composition has
                            // at most one page.
                            break;
                        }
                        i++;
                    }


                }

                // With no rendition found, any pages already held are kept rather than replaced by
                // an empty list.
                if(pages.size() > 0) {
                    file.pages = pages;
                }

                if(successHandler != null) {
                    successHandler.onCompletion();
                }
            }
        };

        super.loadMetadata(inSuccessCallback, errorHandler);
    }

    /**
     * Check if this Asset file is equal to the given Asset
     *
     * @param other The Asset to compare to
     * @return true if the files represent the same cloud storage file
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdobeAssetCompFile))
            return false;

        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Returning one constant keeps equal objects with equal hash codes, as equals requires, at
        // the cost of every instance landing in the same hash bucket.
        assert (false) : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }

    protected AdobeAssetCompFile(AdobeStorageResourceCollection res, AdobeStorageResourceCollection resP) {
        super(res, resP);
    }

    protected AdobeAssetCompFile() {
    }
}
