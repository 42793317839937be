/*
 * First wizard step (#1), where the user chooses how the printer is reached. onCreateView inflates
 * the layout and makes Back close the whole wizard. onActivityCreated then hides options the
 * device cannot support, wires Next, and pre-checks Wi-Fi when the step value is "WIFI". Most
 * choices jump straight to a named step through showProgress. Bluetooth and Wi-Fi Direct first
 * pass a location-permission check, and connectionType carries the choice across the asynchronous
 * permission request.
 */
package com.torrofen.printhand.ui.wizard;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.NetworkState;
import com.torrofen.printhand.util.PermissionUtils;

public class WizardConnectionFragment extends WizardStepFragment {

	/**
	 * Holds "bluetooth" or "wifidirect" between checkPermissionAndConnect and
	 * onRequestPermissionsResult. Only the Next handler sets it, so it is null until one of those
	 * options has been chosen.
	 */
	private String connectionType;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);
		
		stepText.setText("#1");
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the activity instead of calling goBack, because this is step #1
				// and there is no step before it.
				activity.finish();
			}
		});

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final RadioButton wifi = (RadioButton) contentView.findViewById(R.id.wifi);
		final RadioButton bluetooth = (RadioButton) contentView.findViewById(R.id.bluetooth);
		final RadioButton wifidirect = (RadioButton) contentView.findViewById(R.id.wifidirect);
		final RadioButton withCable = (RadioButton) contentView.findViewById(R.id.with_cable);
		final RadioButton printServer = (RadioButton) contentView.findViewById(R.id.print_server);
		final RadioButton viaUsb = (RadioButton) contentView.findViewById(R.id.via_usb);
		final RadioButton somewhereElse = (RadioButton) contentView.findViewById(R.id.somewhere_else);

		wifi.setVisibility(NetworkState.isWifiSupported() ? View.VISIBLE : View.GONE);
		bluetooth.setVisibility(NetworkState.isBluetoothSupported() ? View.VISIBLE : View.GONE);
		wifidirect.setVisibility(NetworkState.isWifiDirectSupported() ? View.VISIBLE : View.GONE);
		// The cable option is shown if either Wi-Fi or SMB is supported. It leads to the computer
		// step, whose Mac/Linux and Windows options depend on those same checks.
		withCable.setVisibility((NetworkState.isWifiSupported() || NetworkState.isSmbSupported()) ? View.VISIBLE : View.GONE);
		printServer.setVisibility(NetworkState.isWifiSupported() ? View.VISIBLE : View.GONE);
		viaUsb.setVisibility((NetworkState.isUsbSupported()) ? View.VISIBLE : View.GONE);
		// Remote printing is offered when either the context-based remote check or the
		// remote-service check passes.
		somewhereElse.setVisibility((NetworkState.isRemoteSupported(activity.getApplicationContext()) ||
				NetworkState.isRemoteServiceSupported()) ? View.VISIBLE : View.GONE);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wi-Fi and print server both lead to the "wifi" step. The permission-gated
				// choices record connectionType before the check, so the result callback knows
				// which step to open.
				if (wifi.isChecked() || printServer.isChecked()) {
					activity.showProgress("wifi");
				} else if (bluetooth.isChecked()) {
					connectionType = "bluetooth";
					checkPermissionAndConnect();
				} else if (wifidirect.isChecked()) {
					connectionType = "wifidirect";
					checkPermissionAndConnect();
				} else if (withCable.isChecked()) {
					activity.showProgress("computer");
				} else if (viaUsb.isChecked()) {
					activity.showProgress("usb");
				} else if (somewhereElse.isChecked()) {
					activity.showProgress("remote");
				} else {
					Toast.makeText(activity, R.string.toast_choose_connection_capabilities, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// A step value of "WIFI" pre-selects Wi-Fi. WizardInstallOurFragment passes this value
		// when it reopens this step.
		String value = getValue();
		
		if ("WIFI".equals(value)) {
			wifi.setChecked(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Continues only for this fragment's request code 34556, and only if every requested
		// permission is now granted. A denial leaves the user on this step with no message.
		if (requestCode == 34556
				&& PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
			activity.showProgress(connectionType);
		}
	}

	// discovery needs location access: fine for Wi-Fi Direct, coarse otherwise
	private void checkPermissionAndConnect() {
		String permission = connectionType.equals("wifidirect")
				? Manifest.permission.ACCESS_FINE_LOCATION
				: Manifest.permission.ACCESS_COARSE_LOCATION;

		// If the permission is already granted, the next step opens at once. Otherwise the system
		// dialog is shown and onRequestPermissionsResult continues the flow.
		if (PermissionUtils.hasAllPermissions(requireContext(), permission)) {
			activity.showProgress(connectionType);
		} else {
			requestPermissions(new String[]{permission}, 34556);
		}
	}

}
