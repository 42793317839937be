/*
 * Runs the printer setup wizard: each step is a WizardStepFragment swapped into one holder and
 * pushed on the back stack under its type name. onCreate opens the connection step, or connection
 * then wifi for a quick-discover intent. Steps move forward by calling showProgress or
 * showStepWithValue, and the back key pops one step or closes on the last. The progress and job
 * methods only forward to ActivityBase helpers.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;

public class ActivityWizard extends ActivityBase {

	public void showStepWithValue(String value, String value2) {
		if (isFinishing()) {
			return;
		}
		// With a stored cloud print refresh token the account step is skipped and the printer step
		// opens directly.
		if ("google_cloud_acc".equals(value) && PreferenceManager.getDefaultSharedPreferences(this).getString("cloudprint_refresh_token", null) != null) {
			value = "google_cloud";
		}
		WizardStepFragment wizardStepFragment = WizardStepFragment.createStep(value, value2);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_holder, wizardStepFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Naming the entry by step type lets later steps pop back to "connection" by name.
		transaction.addToBackStack(value);
		transaction.commit();
	}
	
	public void showProgress(String string) {
		showStepWithValue(string, null);
	}

	public void showStep(String type) {
		showProgress(type);
	}

	public void showWizardStep(String type) {
		showProgress(type);
	}

	public void showProgress() {
		showProcessing();
	}

	public void hideProgress() {
		dismissProgress();
	}

	public void showPageProgress(int page, int percent) {
		updateScanOrPrintProgress(page, percent);
	}

	public void showPreparingPage(int page) {
		updatePageProgress(page);
	}

	public void setPrintJobRunning(boolean running) {
		updateJobMessage(running);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard);
		
		// Only on a fresh start, since after recreation the fragment manager restores the stack
		// itself.
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("QuickDiscover", false)) {
				showStepWithValue("connection", "wifi");
				showProgress("wifi");
			} else {
				showProgress("connection");
			}
		}
		
		getConfigHelper().buildActionBar(getResources().getString(R.string.label_printer_setup_wizard));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Popping the last step would leave the holder empty, so the activity finishes
			// instead.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
			return true;
		default:
			return false;
		}
	}

}
