/*
 * Offers two ways forward when the user can't find a printer after the Wi-Fi or SMB step: go back
 * and check the network again, or leave this branch and restart from the connection step. The step
 * type "smb_no_printer" selects the SMB title, text and step number, and any other type gets the
 * Wi-Fi ones. Next acts on the chosen radio button and shows a toast if none is chosen.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;

public class WizardNoPrinterFragment extends WizardStepFragment {

	protected boolean smbNoPrinter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);

		smbNoPrinter = "smb_no_printer".equals(getType3());
		stepText.setText(smbNoPrinter ? "#3.4" : "#3.1");
		
		((TextView) contentView.findViewById(R.id.wizard_step_title)).setText(smbNoPrinter ? R.string.wizard_title_smb_no_printer : R.string.wizard_title_wifi_no_printer);
		((TextView) contentView.findViewById(R.id.wizard_text)).setText(smbNoPrinter ? R.string.wizard_text_smb_no_printer : R.string.wizard_text_wifi_no_printer);
		
		final RadioButton checkWifiButton = ((RadioButton) contentView.findViewById(R.id.check_wifi));
		if (smbNoPrinter) {
			checkWifiButton.setTag(Integer.valueOf(R.string.button_try_again));
		}
		final RadioButton connectToComputerButton = ((RadioButton) contentView.findViewById(R.id.connect_to_computer));

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkWifiButton.isChecked()) {
					goBack();
				} else
				if (connectToComputerButton.isChecked()) {
					// Pops the back stack down to and including the "connection" entry, dropping
					// the steps taken since then before the connection step is shown again; the
					// pop is queued rather than run at once.
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.showWizardStep("connection");
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
			
		});

		return contentView;
	}

}
