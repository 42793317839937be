// Stand-in for the Adobe Creative SDK asset error codes (those the app and the stand-in use).
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetErrorCode {
	AdobeAssetErrorCancelled,
	AdobeAssetErrorNetworkFailure,
	AdobeAssetErrorUnauthorized
}
