// Stand-in for the Microsoft Live SDK download listener.
package com.microsoft.live;

public interface LiveDownloadOperationListener {
	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);
	void onDownloadCompleted(LiveDownloadOperation operation);
}
