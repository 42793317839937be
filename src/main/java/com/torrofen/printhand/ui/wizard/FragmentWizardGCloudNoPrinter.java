/*
 * Offered when the cloud list lacks the user's printer. One choice steps back to the cloud list,
 * the other restarts at the connection step, and no choice shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;

public class FragmentWizardGCloudNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
		textStep.setText("#3.5");

		final RadioButton radio_button_check_gcloud = (RadioButton) root.findViewById(R.id.check_gcloud);
		final RadioButton radio_button_another_printing = (RadioButton) root.findViewById(R.id.another_printing);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (radio_button_check_gcloud.isChecked()) {
					// refresh printers list
					goBack();
				} else if (radio_button_another_printing.isChecked()) {
					// go to connection selection screen
					getFragmentManager().popBackStack("connection", 1);
					mActivity.showWizardStep("connection");
				} else {
					// notify user
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show(); 
				}
			}
		});
		
		return root;
	}

}
