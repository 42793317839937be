/*
 * Base activity that tracks whether SecureWrapper has authorized the user. The flag is kept across
 * recreation through the saved-instance bundle. When SecureWrapper.isGoodDynamics() holds, a
 * listener sets the flag true on authorization, then calls the onAuthorized hook. It sets the flag
 * false on lock or wipe. Otherwise the flag is set true at once. isAuthorized reports an unset
 * flag as false.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;

import com.torrofen.printservice.secure.SecureWrapper;

public abstract class GDBaseActivity extends Activity {
	public static String TAG = "SecureWrapper";

	protected static final String SAVED_GD_AUTHORIZED = "good_dynamics_authorized";

	protected Boolean gdAuthorized = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			gdAuthorized = savedInstanceState.getBoolean(SAVED_GD_AUTHORIZED);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (SecureWrapper.isGoodDynamics()) {
			if (gdAuthorized == null) {
				// A value restored from saved state is kept; only a fresh start begins at false.
				gdAuthorized = false;
			}

			SecureWrapper.activityInit(this, new SecureWrapper.SecureStateListener() {
				@Override
				public void onAuthorized() {
					gdAuthorized = true;
					GDBaseActivity.this.onAuthorized();
				}

				@Override
				public void onLocked() {
					gdAuthorized = false;
				}

				@Override
				public void onWiped() {
					gdAuthorized = false;
				}
			});
		} else {
			gdAuthorized = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(SAVED_GD_AUTHORIZED, gdAuthorized);
	}

	public boolean isAuthorized() {
		return gdAuthorized == null ? false : gdAuthorized;
	}

	public void onAuthorized() {}
}
