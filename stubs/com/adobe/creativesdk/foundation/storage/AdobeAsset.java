// Stand-in for the Adobe Creative SDK asset base class: the fields AdobeAssetFile sets, identity by
// href, and the storage model through which requests go.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.services.AssetModel;

import java.net.URI;
import java.util.Date;

public class AdobeAsset {
	protected String GUID;
	protected URI href;
	protected URI parentHref;
	protected String etag;
	protected String name;
	protected Date creationDate;
	protected Date modificationDate;
	protected boolean mCloud;

	protected AdobeAsset() {
	}

	public String getName() {
		return name;
	}

	public URI getHref() {
		return href;
	}

	public URI getParentHref() {
		return parentHref;
	}

	protected AssetModel getAssetModel() {
		return AssetModel.getSharedModel();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AdobeAsset)) return false;
		URI other = ((AdobeAsset) o).href;
		return href == null ? other == null : href.equals(other);
	}

	@Override
	public int hashCode() {
		return href == null ? 0 : href.hashCode();
	}
}
