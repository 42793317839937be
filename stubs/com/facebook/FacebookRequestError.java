// Stand-in for the Facebook SDK request error.
package com.facebook;

public class FacebookRequestError {
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(String errorType, String errorMessage) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
