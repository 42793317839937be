/*
 * Confirms setup of the printer chosen earlier in the wizard. The text names the current wizard
 * printer, and Next passes that printer, the default driver handle and the default transport to
 * the printers manager with the flag true. Results are reported through a callback over the base
 * setup handler, and Back returns one step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardDriver extends FragmentWizard {

	protected BaseSetupPrinterCallback setupPrinterCallback;
	TextView textMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);
		textStep.setText("#4.2");

		// Only ever sets the handler's flag to true; any other value leaves it as it was.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			setupPrinterHandler.noDriverSelection = true;
		}

		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);
		
		textMain = (TextView) root.findViewById(R.id.wizard_text);

		// A null printer gives an empty name so the format string is still filled.
		String printerName = ActivityPrinter.printer == null ? "" : ActivityPrinter.printer.getName();
		textMain.setText(String.format(getResources().getString(R.string.wizard_text_driver), printerName));
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, true, setupPrinterCallback);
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
