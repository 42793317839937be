/*
 * Step #3.2, shown when no Bluetooth printer was found: next either returns to the Bluetooth step
 * or restarts at the connection choice, and with neither option picked it asks for one.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;

public class BluetoothNoPrinterWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth_no_printer);
		stepText.setText("#3.2");
		
		final RadioButton checkBluetooth = (RadioButton) contentView.findViewById(R.id.check_bluetooth);
		final RadioButton connecToComputer = (RadioButton) contentView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBluetooth.isChecked()) {
					// Pops only this step, so the Bluetooth step beneath it shows again.
					goBack();
				} else if (connecToComputer.isChecked()) {
					// pop the back stack up to and including the "connection" step
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					// The inclusive pop removed the old connection entry and every step above it,
					// so this new connection step is the only one left on the stack.
					activity.showProgress("connection");
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return contentView;
	}
	
}
