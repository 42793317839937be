/*
 * Handles the step for a wrong test print, sending the user back through the wizard by popping
 * named back stack entries. When isTypeNotTwo() is true, Next either returns to before the test
 * print so the driver can be changed, or drops back past the connection step and opens the Google
 * Cloud account step. Otherwise the text switches to the remote variant, the choices are hidden,
 * and Next pops past the Google Cloud account step. Back always calls goBack().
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

public class WrongPrintFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);
		
		stepText.setText("#4.3.3");
		if (isTypeNotTwo()) {
			final RadioButton changeDriverButton = (RadioButton) contentView.findViewById(R.id.change_driver);
			final RadioButton shareWithGoogleCloudButton = (RadioButton) contentView.findViewById(R.id.share_with_google_cloud);
			
			nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (changeDriverButton.isChecked()) {
						// The inclusive pop removes the "test_print" entry too, so the step shown
						// next is the one before the test print.
						getParentFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else
					if (shareWithGoogleCloudButton.isChecked()) {
						getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						activity.showWizardStep("google_cloud_acc");
					} else {
						Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			((TextView) contentView.findViewById(R.id.wizard_text)).setText(getResources().getString(R.string.wizard_text_wrong_print_remote));
			View rg = contentView.findViewById(R.id.wizard_radiogroup);
			rg.setVisibility(View.GONE);
			nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getParentFragmentManager().popBackStack("google_cloud_acc", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			});
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return contentView;
	}

}
