// Stand-in for the Adobe Creative SDK storage model. The Creative Cloud storage service cannot be
// reached from this machine: every request ends, on a worker thread, in a network-failure error
// (or in a cancellation when its handle was cancelled first).
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.internal.net.RequestHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceItem;
import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetErrorCode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;

import java.util.ArrayList;

public class AssetModel {
	private static final AssetModel shared = new AssetModel();

	public interface PageCallback {
		void onPage(ArrayList<AdobeAsset> assets, boolean hasMore);
		void onError(AdobeAssetException error);
	}

	public static AssetModel getSharedModel() {
		return shared;
	}

	public RequestHandle requestData(StorageResourceItem item, final ModelCallback callback, String targetPath) {
		final RequestHandle handle = new RequestHandle();
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onError(new AdobeAssetException(handle.isCancelled()
						? AdobeAssetErrorCode.AdobeAssetErrorCancelled
						: AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure));
			}
		}).start();
		return handle;
	}

	public void requestPage(AdobeAssetFolder folder, int limit, final PageCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure));
			}
		}).start();
	}

	public void cancel(RequestHandle handle) {
		if (handle != null) {
			handle.cancel();
		}
	}
}
