// Stand-in for the Adobe Creative SDK network exception.
package com.adobe.creativesdk.foundation.network;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

public class AdobeNetworkException extends AdobeCSDKException {
	public AdobeNetworkException(String message) {
		super(message);
	}
}
