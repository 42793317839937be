/*
 * Offers the wizard's driver-choice step. If the generic option is checked, Next hands the current
 * wizard printer, default driver handle and default transport to the printers manager for setup.
 * If manual selection is checked, Next opens a driver browser dialog instead, and with neither
 * checked it only shows a toast. Setup results come back through a callback wrapped around the
 * base fragment's setup handler.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentDriversBrowser;

public class FragmentWizardChooseDriver extends FragmentWizard {

	protected BaseSetupPrinterCallback setupPrinterCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);
		textStep.setText("#4.1");

		// Built on each view creation, so it wraps the handler in use for this view.
		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);
		
		final RadioButton radio_button_use_generic = (RadioButton) root.findViewById(R.id.use_generic);
		final RadioButton radio_button_select_manually = (RadioButton) root.findViewById(R.id.select_manually);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (radio_button_use_generic.isChecked()) {
					// The fourth argument is false here, while the plain driver step passes true
					// for the same call.
					PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, false, setupPrinterCallback);
				} else if (radio_button_select_manually.isChecked()) {
					// select driver
					FragmentDriversBrowser browser = FragmentDriversBrowser.newInstance(true, false, false);
					browser.show(getFragmentManager(), "dialog");				
				} else {
					// notify user
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show(); 
				}
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return root;
	}

}
