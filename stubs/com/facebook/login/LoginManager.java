// Stand-in for the Facebook SDK login manager. Facebook sign-in is not available on this machine:
// a login attempt ends at once in the registered callback's onError.
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private CallbackManager callbackManager;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		manager.registerLoginCallback(callback);
		callbackManager = manager;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		if (callbackManager != null && callbackManager.getLoginCallback() != null) {
			callbackManager.getLoginCallback().onError(new FacebookException("Facebook login is not available"));
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
