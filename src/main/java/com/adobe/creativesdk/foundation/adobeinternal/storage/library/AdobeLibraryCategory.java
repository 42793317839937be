package com.adobe.creativesdk.foundation.adobeinternal.storage.library;

import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXMutableManifestNode;

/**+
 * Class that represents a library category metadata based on a composite DCX node representation
 */
public class AdobeLibraryCategory {
	
	//region Members
	private AdobeDCXManifestNode mNode;
	//endregion
	
	//region Constructors
	public AdobeLibraryCategory(AdobeDCXManifestNode node) {
		// The node is kept by reference rather than copied, so changes made to it elsewhere show
		// up through this category.
		mNode = node;
	}
	//endregion
	
	//region Public Methods
	
	public AdobeLibraryMutableCategory getMutableCopy() {
		// Edits go to a mutable copy of the node; this category keeps reading the original node.
		AdobeDCXMutableManifestNode mutableNode = mNode.getMutableCopy();

		return new AdobeLibraryMutableCategory(mutableNode);
	}
	
	public String getName() { return mNode.getName(); }
	
	public String getCategoryId() {
		// The category id is the id of its manifest node.
		return mNode.getNodeId();
	}
	
	//endregion
	
	//region Internal Methods
	
	public AdobeDCXManifestNode getNode() { return mNode; }
	
	//endregion
}
