// Stand-in for the Adobe Creative SDK storage item (a file resource) with the fields and accessors
// AdobeAssetFile reads.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

import java.net.URI;

import org.json.JSONObject;

public class StorageResourceItem {
	public String guid;
	public URI href;
	public String etag;
	public String name;
	public String mimeType;
	public String created;
	public String modified;
	private boolean cloudContent;
	private Long size;
	private String md5Hash;
	private JSONObject metadata = new JSONObject();

	public static StorageResourceItem create(URI href) {
		StorageResourceItem item = new StorageResourceItem();
		item.href = href;
		return item;
	}

	public boolean isCloudContent() {
		return cloudContent;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public void setMd5Hash(String md5Hash) {
		this.md5Hash = md5Hash;
	}

	public JSONObject getMetadata() {
		return metadata;
	}
}
