// Stand-in for the Facebook SDK login manager. logInWithReadPermissions opens the stand-in Facebook
// sign-in screen (FacebookActivity) for the callback manager's request code; the screen signs in at
// the Facebook address that ServiceHost points at this machine, and the callback manager hands its
// result to the registered callback.
package com.facebook.login;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		manager.registerLoginCallback(callback);
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_SCOPE, permissions == null ? "" : TextUtils.join(",", permissions));
		fragment.startActivityForResult(intent, CallbackManager.REQUEST_CODE_LOGIN);
	}

	public void logOut() {
		// Clears only the token; the SDK's logOut also clears the current profile.
		AccessToken.setCurrentAccessToken(null);
	}
}
