/*
 * Runs the wizard step reached after a test print came out wrong, with two layouts chosen by
 * isNearbyPrinter. For a nearby printer the user picks between changing the driver and sharing
 * through Google Cloud, and each choice rewinds the back stack to a different named entry. For a
 * remote printer the radio group is hidden, the text is replaced, and Next rewinds past the Google
 * Cloud account step.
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

public class FragmentWizardWrongPrint extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);

		textStep.setText("#4.3.3");
		
		if (isNearbyPrinter()) {
			final RadioButton radio_button_change_driver = (RadioButton) root.findViewById(R.id.change_driver);
			final RadioButton radio_button_share_with_google_cloud = (RadioButton) root.findViewById(R.id.share_with_google_cloud);

			buttonNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (radio_button_change_driver.isChecked()) {
						// The inclusive pop removes the "test_print" entry and everything above
						// it, returning to the step that was shown before that entry was pushed.
						getFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else if (radio_button_share_with_google_cloud.isChecked()) { 
						// The stack is rewound to before the connection step before the Google
						// Cloud account step is shown, so the earlier connection steps do not
						// remain beneath it.
						getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						mActivity.showWizardStep("google_cloud_acc");
					} else {
						Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
						t.show();
					}
				}
			});
		} else {
			TextView textMain = (TextView) root.findViewById(R.id.wizard_text);
			textMain.setText(getResources().getString(R.string.wizard_text_wrong_print_remote));

			// With only one possible action in the remote case, the choice is hidden and Next
			// needs no selection.
			root.findViewById(R.id.wizard_radiogroup).setVisibility(View.GONE);
			
			buttonNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getFragmentManager().popBackStack("google_cloud_acc", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});
		}
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});	
		
		return root;
	}

}
