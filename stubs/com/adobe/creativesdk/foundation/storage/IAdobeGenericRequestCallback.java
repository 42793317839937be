// Stand-in for the Adobe Creative SDK generic request callback.
package com.adobe.creativesdk.foundation.storage;

public interface IAdobeGenericRequestCallback<T, E> {
	void onCompletion(T result);
	void onError(E error);
	void onCancellation();
	void onProgress(double progress);
}
