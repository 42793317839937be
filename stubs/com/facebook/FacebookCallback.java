// Stand-in for the Facebook SDK result callback.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);
	void onCancel();
	void onError(FacebookException error);
}
