/*
 * Runs the wizard step shown when the user cannot see their printer over Wi-Fi or SMB. The type
 * string, "smb_no_printer" or not, selects the step label, title and text. Next either returns to
 * the previous step or restarts the wizard from the connection step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;

public class FragmentWizardWifiNoPrinter extends FragmentWizard {

	protected boolean isSMB;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);
		// Any type other than "smb_no_printer" falls back to the Wi-Fi wording.
		isSMB = "smb_no_printer".equals(getType());
		
		textStep.setText(isSMB ? "#3.4" : "#3.1");
		
		TextView textTitle = (TextView) root.findViewById(R.id.wizard_step_title);
		textTitle.setText(isSMB ? R.string.wizard_title_smb_no_printer : R.string.wizard_title_wifi_no_printer);
		
		TextView textMain = (TextView) root.findViewById(R.id.wizard_text);
		textMain.setText(isSMB ? R.string.wizard_text_smb_no_printer : R.string.wizard_text_wifi_no_printer);
		
		final RadioButton radio_button_check_wifi = (RadioButton) root.findViewById(R.id.check_wifi);
		if (isSMB) {
			radio_button_check_wifi.setTag(R.string.button_try_again);
		}
		final RadioButton radio_button_connect_to_computer = (RadioButton) root.findViewById(R.id.connect_to_computer);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (radio_button_check_wifi.isChecked()) {
					// Going back returns to the search step so the network can be checked again.
					goBack();
				} else if (radio_button_connect_to_computer.isChecked()) { 
					// Popping the "connection" entry inclusively removes it and every step above
					// it, so showing the connection step again leaves one copy of it on the back
					// stack.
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
