package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXMutableManifestNode;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXUtils;
import com.adobe.creativesdk.foundation.adobeinternal.storage.library.AdobeLibraryMutableElement;

/**
 * AdobeLibraryElement represents an element in the library.
 * AdobeLibraryElements are immutable. To modify an element, get a mutable copy of the element using getMutableCopy.
 *
 */

public class AdobeLibraryElement {

    private AdobeDCXManifestNode mNode = null;

    /**
     * Every getter dereferences the node, so it must not be null.
     */
    protected AdobeLibraryElement(AdobeDCXManifestNode node) {
        super();
        mNode = node;
    }

    /**
     * Get a mutable copy of this element.
     * @return a mutable copy of the element.
     */
    @Deprecated
    public AdobeLibraryMutableElement getMutableCopy() {
        // The copy is made from the node, so changes to the mutable element do not touch this
        // element's node.
        AdobeDCXMutableManifestNode mutableNode = mNode.getMutableCopy();
        return new AdobeLibraryMutableElement(mutableNode);
    }

    /**
     * Returns the underlying DCX model object that represents this element.
     * @return the underlying DCX model object that represents this element.
     */
    protected AdobeDCXManifestNode getNode() {
        return mNode;
    }

    /**
     * Get the name of the element.
     * @return the name of the element.
     */
    public String getName() {
        return mNode.getName();
    }

    /**
     * Get the type of the element.
     * @return the type of the element.
     */
    public String getType() {
        return mNode.getType();
    }

    /**
     * Get the ID of the element.
     * @return the ID of the element.
     */
    public String getElementId() { return mNode.getNodeId(); }

    /**
     * Get the category ID.
     * @return the category ID.
     */

    public String getCategoryId() {
        // Returns null rather than an empty string when the node has no category key.
        return mNode.getDictionary().optString("library#category", null);
    }

    /**
     * Get the created date as a long.
     *
     * @return The elements creation date.
     */
    public long getCreated() {
        // AdobeDCXUtils.getLongVal converts whatever number type the manifest holds for this key
        // into a long.
        long creationDate = AdobeDCXUtils.getLongVal(mNode.get("library#created"));
        return creationDate;
    }

    /**
     * Get the modification date as a long.
     *
     * @return The elements modification date.
     */
    public long getModified() {
        // As in getCreated, AdobeDCXUtils.getLongVal converts whatever number type the manifest
        // holds for this key into a long.
        long modificationDate = AdobeDCXUtils.getLongVal(mNode.get("library#modified"));
        return modificationDate;
    }
}
