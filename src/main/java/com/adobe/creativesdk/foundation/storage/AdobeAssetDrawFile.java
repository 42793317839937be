package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXComponent;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.internal.storage.asset.AdobeAssetDrawPage;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResourceCollection;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents file of type draw in the cloud.
 */
public class AdobeAssetDrawFile extends AdobeAssetPackagePages {

    /**
     * Loads the metadata for the current Asset and collects the rendition of each page.
     *
     * @param successHandler A IAdobeRequestCompletionCallback block that takes no parameters and is invoked once the operation has completed successfully.
     * @param errorHandler A IAdobeGenericErrorCallback block that takes an AdobeCSDKException that is invoked if there is an error.
     */
    @Deprecated
    @Override
    public void loadMetadata(final IAdobeRequestCompletionCallback successHandler, final IAdobeGenericErrorCallback<AdobeCSDKException> errorHandler) {

        final AdobeAssetDrawFile file = this;

        // Wraps the caller's success handler so per-page renditions are collected before the
        // caller is notified.
        IAdobeRequestCompletionCallback inSuccessCallback = new IAdobeRequestCompletionCallback(){

            @Override
            public void onCompletion() {
                LinkedHashMap<String, AdobeDCXManifestNode> nodeChildren = null;
                if(file.getManifest() != null)
                    nodeChildren = file.getManifest().getAllChildren();

                ArrayList<AdobeAssetFile> pages = new ArrayList<AdobeAssetFile>();

                if(nodeChildren != null) {
                    int nodeChildrenCount = nodeChildren.size();
                    // The capacity only reserves space; the list starts empty, so insertion order
                    // matters below.
                    ArrayList<AdobeDCXManifestNode> pagesByAbsoluteIndex = new ArrayList<AdobeDCXManifestNode>(nodeChildrenCount);

                    for(Map.Entry<String, AdobeDCXManifestNode> entry : nodeChildren.entrySet()) {
                        String key = entry.getKey();
                        AdobeDCXManifestNode node = entry.getValue();
                        // add(index, node) inserts and shifts, so this only places nodes at their
                        // absolute index when indices arrive in an order that never exceeds the
                        // current size; an index beyond the size throws IndexOutOfBoundsException.
                        pagesByAbsoluteIndex.add((int)node.getAbsoluteIndex(), node);
                    }


                    // Walks pages in absolute-index order, so pages end up sorted by that index
                    // rather than by map order.
                    for(int i = 0; i < nodeChildrenCount; i++) {
                        AdobeDCXManifestNode node = pagesByAbsoluteIndex.get(i);
                        ArrayList<AdobeDCXComponent> components = file.getManifest().getComponentsOfChild(node);

                        /* use rendition [pages]*/
                        AdobeDCXComponent renditionComponent = null;
                        // Assumes getComponentsOfChild returns a non-null list; the first
                        // rendition component of each child is used.
                        for(AdobeDCXComponent component : components) {
                            if(component.getRelationship()!= null && component.getRelationship().equals("rendition")) {
                                renditionComponent = component;
                                break;
                            }
                        }

                        // Children without a rendition are skipped, so page positions i can have
                        // gaps; for example with renditions only at indices 0 and 2, pages hold
                        // indices 0 and 2.
                        if(renditionComponent != null) {
                            AdobeAssetDrawPage drawPage = new AdobeAssetDrawPage(node.getName(),i,renditionComponent,file);
                            pages.add(drawPage);
                        }


                    }
                }

                // With no renditions at all, any pages already held are kept instead of being
                // cleared.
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
        // Requires the other object to be a draw file before deferring to the parent's comparison.
        if (!(other instanceof AdobeAssetDrawFile))
            return false;

        return super.equals(other);
    }

    @Override
    public int hashCode() {
        assert (false) : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }

    protected AdobeAssetDrawFile(AdobeStorageResourceCollection res, AdobeStorageResourceCollection resP) {
        super(res, resP);
    }

    protected AdobeAssetDrawFile() {
    }
}
