/*
 * Holds a library item that carries a layout file, a rendition file and the rendition's width and
 * height, on top of the manifest node, branch path and library passed to the base item. The
 * constructor fills every field, and the getters and setters then read or replace one field at a
 * time with no checks.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.library;

import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetLibrary;
import com.adobe.creativesdk.foundation.storage.AdobeAssetLibraryItem;

public class AdobeAssetLibraryItemLayoutStyle  extends AdobeAssetLibraryItem
{
	private float renditionWidth;
	private float renditionHeight;
	private AdobeAssetFile rendition;
	private AdobeAssetFile layout;

	public float getRenditionWidth() {
		return renditionWidth;
	}
	public void setRenditionWidth(float renditionWidth) {
		this.renditionWidth = renditionWidth;
	}
	public float getRenditionHeight() {
		return renditionHeight;
	}
	public void setRenditionHeight(float renditionHeight) {
		this.renditionHeight = renditionHeight;
	}
	public AdobeAssetFile getRendition() {
		return rendition;
	}
	public void setRendition(AdobeAssetFile rendition) {
		this.rendition = rendition;
	}
    public AdobeAssetFile getLayout() {
        return layout;
    }
    public void setLayout(AdobeAssetFile layout) {
        this.layout = layout;
    }

	/**
	 * Height comes before width here, the reverse of the field order. Both arrive as int and widen
	 * to the float fields, so 120 is stored as 120.0f.
	 */
	public AdobeAssetLibraryItemLayoutStyle(AdobeDCXManifestNode node, String branchPath, AdobeAssetFile layout, AdobeAssetFile rendition, int renditionHeight, int renditionWidth, AdobeAssetLibrary library) {
    super(node, branchPath, library);
        this.layout = layout;
        this.rendition = rendition;
        this.renditionHeight = renditionHeight;
        this.renditionWidth = renditionWidth;
    }

}
