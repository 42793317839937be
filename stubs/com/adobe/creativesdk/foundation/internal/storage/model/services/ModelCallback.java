// Stand-in for the Adobe Creative SDK storage model callback.
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceItem;

public interface ModelCallback {
	void onError(Object error);
	void onComplete(StorageResourceItem resource);
	void onProgress(double progress);
}
