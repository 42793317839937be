// Stand-in for the Adobe Creative SDK asset exception.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public class AdobeAssetException extends AdobeCSDKException {
	private final AdobeAssetErrorCode errorCode;

	public AdobeAssetException(AdobeAssetErrorCode errorCode) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public AdobeAssetErrorCode getErrorCode() {
		return errorCode;
	}
}
