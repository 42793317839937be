// Stand-in for the Adobe Creative SDK request callback used by AdobeAssetFile.getPage.
package com.adobe.creativesdk.foundation.storage;

public interface AdobeCallback<T, E> {
	void onSuccess(T result);
	void onError(E error);
	void onCancel();
	void onProgress(double progress);
}
