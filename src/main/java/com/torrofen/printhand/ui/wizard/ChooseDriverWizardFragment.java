/*
 * Step #4.1 lets the user set up the selected printer with a generic driver or pick a driver from
 * a browser dialog. The generic path passes the printer, device and driver list kept in
 * ActivityPrinter's static fields to the print manager along with driverCallback. That callback
 * wraps the inherited StepHandler, whose messages show progress and push the next wizard step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;

public class ChooseDriverWizardFragment extends WizardStepFragment {

	protected BaseSetupPrinterCallback driverCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);
		stepText.setText("#4.1");
		// Built here, once handler exists, so setup messages reach this step's StepHandler.
		driverCallback = new BaseSetupPrinterCallback(handler);
		
		final RadioButton useGeneric = (RadioButton) contentView.findViewById(R.id.use_generic);
		final RadioButton selectManually = (RadioButton) contentView.findViewById(R.id.select_manually);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (useGeneric.isChecked()) {
					// Reads ActivityPrinter's static selection, so an earlier step must have set
					// it before next is pressed.
					PrintHand.printManager.setupDriver(
						ActivityPrinter.selectedPrinter,
						ActivityPrinter.selectedDevice,
						ActivityPrinter.selectedDrivers,
						false,
						driverCallback
					);
				} else if (selectManually.isChecked()) {
					// The driver browser is shown as a dialog through getParentFragmentManager(), tagged "dialog".
					DriversBrowserFragment.newInstance(true,false,false).show(getParentFragmentManager(), "dialog");
				} else {
					// Neither option is checked, so nothing starts until the user picks one.
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return contentView;
	}

}
