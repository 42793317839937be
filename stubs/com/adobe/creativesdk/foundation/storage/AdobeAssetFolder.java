// Stand-in for the Adobe Creative SDK folder. Pages are asked of the storage model, which here has
// no Creative Cloud to reach, so a page request ends in an error and the folder has no more pages.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.services.AssetModel;

import java.net.URI;
import java.util.ArrayList;

public class AdobeAssetFolder extends AdobeAsset {
	private boolean morePages = true;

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
	}

	public void getNextPage(int limit, final IAdobeAssetFolderNextPageCallback callback) {
		getAssetModel().requestPage(this, limit, new AssetModel.PageCallback() {
			@Override
			public void onPage(ArrayList<AdobeAsset> assets, boolean hasMore) {
				synchronized (AdobeAssetFolder.this) {
					morePages = hasMore;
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
