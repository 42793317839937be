/*
 * Screen for a USB printer that was not found. Next either returns to the previous step or rewinds
 * to the connection step so another way to connect can be picked. With no choice made, a toast
 * appears.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;

public class FragmentWizardUSBNoPrinter extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		
		textStep.setText("#3.6");
		
		final RadioButton radio_button_check_usb = (RadioButton) root.findViewById(R.id.check_usb);
		final RadioButton radio_button_connect_to_computer = (RadioButton) root.findViewById(R.id.connect_to_computer);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (radio_button_check_usb.isChecked()) {
					goBack();
				} else if (radio_button_connect_to_computer.isChecked()) {
					// The connection entry and every step above it are removed, then the
					// connection step is pushed again with no value attached, unlike the Wi-Fi and
					// cloud branches.
					getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					mActivity.showWizardStep("connection");
				} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
		
		return root;
	}

}
