// Stand-in for the Adobe Creative SDK folder paging callback.
package com.adobe.creativesdk.foundation.storage;

import java.util.ArrayList;

public interface IAdobeAssetFolderNextPageCallback {
	void onCompletion(ArrayList<AdobeAsset> assets, int totalCount);
	void onError(AdobeAssetException error);
}
