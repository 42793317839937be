/*
 * First wizard step: picks how the printer is reached and dispatches to the matching branch step
 * by name. Wi-Fi and print server share the "wifi" step, while Bluetooth, computer, USB and remote
 * each have their own, and no choice yields a toast. Options are hidden per available discovery
 * type, and Back closes the whole wizard. A stored value of "WIFI" preselects the Wi-Fi option.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.PrintersTypesManager;

public class FragmentWizardConnection extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);
		textStep.setText("#1");

		final RadioButton radio_button_wifi = (RadioButton) root.findViewById(R.id.wifi);
		final RadioButton radio_button_bluetooth = (RadioButton) root.findViewById(R.id.bluetooth);
		final RadioButton radio_button_to_computer = (RadioButton) root.findViewById(R.id.with_cable);
		final RadioButton radio_button_print_server = (RadioButton) root.findViewById(R.id.print_server);
		final RadioButton radio_button_via_usb = (RadioButton) root.findViewById(R.id.via_usb);
		final RadioButton radio_button_somewhere_else = (RadioButton) root.findViewById(R.id.somewhere_else);

		radio_button_wifi.setVisibility(PrintersTypesManager.isWiFiDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_bluetooth.setVisibility(PrintersTypesManager.isBluetoothDiscoverAvailable() ? View.VISIBLE : View.GONE);
		// The computer option needs either Wi-Fi or SMB discovery, matching the computer step
		// where Mac and Linux use Wi-Fi and Windows uses SMB. The remote option likewise needs
		// Google Cloud or business discovery.
		radio_button_to_computer.setVisibility((PrintersTypesManager.isWiFiDiscoverAvailable() || PrintersTypesManager.isSMBDiscoverAvailable()) ? View.VISIBLE : View.GONE);
		radio_button_print_server.setVisibility(PrintersTypesManager.isWiFiDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_via_usb.setVisibility(PrintersTypesManager.isUSBDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_somewhere_else.setVisibility((PrintersTypesManager.isGoogleCloudDiscoverAvailable() || PrintersTypesManager.isBusinessDiscoverAvailable()) ? View.VISIBLE : View.GONE);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (radio_button_wifi.isChecked() || radio_button_print_server.isChecked()) {
					// show print server steps
					mActivity.showWizardStep("wifi");
				} else if (radio_button_bluetooth.isChecked()) {
					// show bluetooth steps
					mActivity.showWizardStep("bluetooth");
				} else if (radio_button_to_computer.isChecked()) {
					// choose computer, for computer printing
					mActivity.showWizardStep("computer");
				} else if (radio_button_via_usb.isChecked()) {
					// choose usb printer type
					mActivity.showWizardStep("usb");
				} else if (radio_button_somewhere_else.isChecked()) {
					// choose remote printer type
					mActivity.showWizardStep("remote");
				} else {
					// notify user
					Toast t = Toast.makeText(mActivity, R.string.toast_choose_connection_capabilities, Toast.LENGTH_SHORT);
					t.show(); 
				}
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes the activity rather than calling goBack, since this is step #1.
				mActivity.finish();
			}
		});
		
		
		// Runs after the listeners are set and before the view is returned; any other value,
		// including null, leaves the options as inflated.
		if ("WIFI".equals(getValue())) {
			radio_button_wifi.setChecked(true);
		}
		
		return root;
	}

}
