/*
 * Subclass of AdobeLibraryElement that adds no members; it only passes a manifest node to the
 * parent constructor.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.library;

import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.storage.AdobeLibraryElement;

//
// Internal class to AdobeLibraryElement
//
public class AdobeLibraryElementInternal extends AdobeLibraryElement
{
    public AdobeLibraryElementInternal(AdobeDCXManifestNode node) {
        super(node);
    }
}
