// Stand-in for the Adobe Creative SDK sign-in launcher: who opens the sign-in screen (an activity or
// a fragment) and the request code of its result.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class AdobeAuthSessionLauncher {
	final Activity activity;
	final Fragment fragment;
	final int requestCode;

	private AdobeAuthSessionLauncher(Builder builder) {
		activity = builder.activity;
		fragment = builder.fragment;
		requestCode = builder.requestCode;
	}

	public static class Builder {
		private Activity activity;
		private Fragment fragment;
		private int requestCode = 12;

		public Builder withActivity(Activity activity) {
			this.activity = activity;
			return this;
		}

		public Builder withFragment(Fragment fragment) {
			this.fragment = fragment;
			return this;
		}

		public Builder withRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public AdobeAuthSessionLauncher build() {
			return new AdobeAuthSessionLauncher(this);
		}
	}
}
