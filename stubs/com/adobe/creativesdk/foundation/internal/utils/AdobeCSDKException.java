// Stand-in for the Adobe Creative SDK base exception.
package com.adobe.creativesdk.foundation.internal.utils;

import java.util.HashMap;

public class AdobeCSDKException extends Exception {
	protected HashMap<String, Object> data;

	public AdobeCSDKException() {
	}

	public AdobeCSDKException(String message) {
		super(message);
	}

	public AdobeCSDKException(HashMap<String, Object> data, Exception cause) {
		super(cause);
		this.data = data;
	}

	public String getDescription() {
		return getMessage();
	}

	public HashMap<String, Object> getData() {
		return data;
	}
}
