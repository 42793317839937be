// Stand-in for the Facebook SDK callback manager: it holds the login callback registered with it.
// No Facebook screen is ever started, so no activity result is its own.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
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

	/** False: the result belongs to none of its requests. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
