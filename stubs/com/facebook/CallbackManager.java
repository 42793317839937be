// Stand-in for the Facebook SDK callback manager: it holds the login callback registered with it and
// reads the result of the stand-in sign-in screen (request code REQUEST_CODE_LOGIN): a token makes
// the current access token and goes to onSuccess, a refusal to onError, a cancel to onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Date;

public class CallbackManager {
	public static final int REQUEST_CODE_LOGIN = 64206;

	FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	public FacebookCallback<LoginResult> getLoginCallback() {
		return loginCallback;
	}

	/** True when the result was the sign-in screen's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_LOGIN) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(FacebookActivity.EXTRA_TOKEN) != null) {
			long expires = data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0);
			AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN), expires > 0 ? new Date(expires) : null);
			AccessToken.setCurrentAccessToken(token);
			if (loginCallback != null) {
				loginCallback.onSuccess(new LoginResult(token));
			}
		} else if (data != null && data.getStringExtra(FacebookActivity.EXTRA_ERROR) != null) {
			if (loginCallback != null) {
				loginCallback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
			}
		} else if (loginCallback != null) {
			loginCallback.onCancel();
		}
		return true;
	}
}
