package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.ui.dialog.WelcomeDialog;

/**
 * Opened by ActivityBase at the start while no printer is known: the welcome dialog offers the
 * printer list or the setup wizard, and the splash ends with it.
 */
public class ActivitySplash extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
				// a turn of the screen destroys the dialog too, and makes it anew in the new splash
				if (!isChangingConfigurations()) {
					finish();
				}
			}
		}, false);
		if (savedInstanceState == null) {
			WelcomeDialog.newInstance(false, null).show(getSupportFragmentManager(), "welcome");
		}
	}
}
