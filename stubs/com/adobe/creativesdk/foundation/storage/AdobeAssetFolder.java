// Stand-in for the Adobe Creative SDK folder. Pages of its children are asked of the storage model
// (which lists them from the Creative Cloud storage stand-in); each child becomes an AdobeAssetFolder
// or an AdobeAssetFile. An error ends the paging.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceCollection;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceItem;
import com.adobe.creativesdk.foundation.internal.storage.model.services.AssetModel;

import java.net.URI;
import java.util.ArrayList;

public class AdobeAssetFolder extends AdobeAsset {
	private boolean morePages = true;
	private int nextStart = 0;

	protected AdobeAssetFolder(URI href) {
		this.href = href;
		String path = href.getPath();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		this.name = path.substring(path.lastIndexOf('/') + 1);
	}

	public static AdobeAssetFolder getRoot() {
		return new AdobeAssetFolder(URI.create("/files/"));
	}

	public static AdobeAssetFolder getFolderFromHref(URI href) {
		return new AdobeAssetFolder(href);
	}

	public synchronized boolean hasNextPage() {
		return morePages;
	}

	public synchronized void resetPagingOrder() {
		morePages = true;
		nextStart = 0;
	}

	public void getNextPage(int limit, final IAdobeAssetFolderNextPageCallback callback) {
		int start;
		synchronized (this) {
			start = nextStart;
		}
		getAssetModel().requestPage(href, start, limit, new AssetModel.PageCallback() {
			@Override
			public void onPage(ArrayList<StorageResourceItem> items, int next) {
				StorageResourceCollection collection = new StorageResourceCollection();
				collection.href = href;
				ArrayList<AdobeAsset> assets = new ArrayList<AdobeAsset>();
				for (StorageResourceItem item : items) {
					if (AssetModel.DIRECTORY_TYPE.equals(item.mimeType)) {
						AdobeAssetFolder folder = new AdobeAssetFolder(item.href);
						folder.parentHref = href;
						folder.GUID = item.guid;
						folder.etag = item.etag;
						assets.add(folder);
					} else {
						assets.add(new AdobeAssetFile(item, collection));
					}
				}
				synchronized (AdobeAssetFolder.this) {
					morePages = next >= 0;
					nextStart = Math.max(next, 0);
				}
				callback.onCompletion(assets, assets.size());
			}

			@Override
			public void onError(AdobeAssetException error) {
				synchronized (AdobeAssetFolder.this) {
					morePages = false;
				}
				callback.onError(error);
			}
		});
	}
}
