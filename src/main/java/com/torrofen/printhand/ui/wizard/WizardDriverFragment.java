/*
 * Driver step (#4.2). Next passes ActivityPrinter's static printer, device and driver selection to
 * the printer manager's setupPrinter, with a BaseSetupPrinterCallback built from this step's
 * handler. onCreateView builds that callback and the title text. onResume wires Next each time the
 * step is shown. For printers of type 12 with no network, onResume replaces the Next action with a
 * choice between Wi-Fi settings and mobile-data settings.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.Printer;

import app.common.DeviceInfo;
import app.common.WifiSettingsLauncher;

public class WizardDriverFragment extends WizardStepFragment {
	/**
	 * Created in onCreateView and passed to setupPrinter on every Next click. onResume depends on
	 * onCreateView having already run, which the fragment lifecycle guarantees.
	 */
	protected BaseSetupPrinterCallback driverSelector;

	@Override
	public void onResume() {
		super.onResume();

		// Set again on every resume. Once the network is back, the default setup action replaces
		// the settings-launcher listener assigned below.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintHand.printerManager.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice,
						ActivityPrinter.selectedDriver, true, driverSelector);
			}
		});

		// printer type 12 needs an internet connection
		if (ActivityPrinter.selectedPrinter != null
				&& ActivityPrinter.selectedPrinter.getType() == 12) {
			final View noInternet = contentView.findViewById(R.id.wizard_text_no_internet);
			final View rg = contentView.findViewById(R.id.radiogroup);

			// With a network, both the warning and the settings choice are hidden and Next keeps
			// the setup action. Without one, Next opens the chosen settings screen instead of
			// starting setup.
			if (DeviceInfo.isNetworkAvailable(getContext())) {
				noInternet.setVisibility(View.GONE);
				rg.setVisibility(View.GONE);
			} else {
				noInternet.setVisibility(View.VISIBLE);
				rg.setVisibility(View.VISIBLE);

				final RadioButton wifiSettings = (RadioButton) contentView.findViewById(R.id.wifi_settings);
				final RadioButton mobileSettings = (RadioButton) contentView.findViewById(R.id.mobile_settings);

				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (wifiSettings.isChecked()) {
							WifiSettingsLauncher.openWifiSettings(getActivity(), 0);
						} else if (mobileSettings.isChecked()) {
							// The mobile-data option opens the system data-roaming settings
							// screen.
							startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
						} else {
							Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);
		
		stepText.setText("#4.2");
		
		// The "NO_DRIVER_SELECTION" step value sets the handler flag before BaseSetupPrinterCallback is
		// built from that handler.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			handler.driverSelected = true;
		}
		
		driverSelector = new BaseSetupPrinterCallback(handler);
		
		TextView wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
        Printer printer = ActivityPrinter.selectedPrinter;
		// If no printer is selected, an empty name is formatted into the text instead of causing a
		// crash.
		String name = printer == null ? "" : printer.getName();
		wizardText.setText(String.format(getResources().getString(R.string.wizard_text_driver), name));
	
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return contentView;
	}

}
