/*
 * Asks how the test page came out and routes the wizard from the answer. Which choices appear
 * depends on this step's value, the current printer's type and the campaign ID. Next reads the
 * checked radio button and either pushes a follow-up step or rewinds the back stack, and shows a
 * toast when nothing is checked.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Utils;

public class FragmentWizardPrintResult extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);
		
		textStep.setText("#4.4");
		
		final RadioButton radio_button_good_page = (RadioButton) root.findViewById(R.id.good_page);
		final RadioButton radio_button_install_our = (RadioButton) root.findViewById(R.id.install_our);
		final RadioButton radio_button_driver_manually = (RadioButton) root.findViewById(R.id.driver_manually);
		final RadioButton radio_button_google_cloud = (RadioButton) root.findViewById(R.id.google_cloud);
		
		// The test-print step forwards its own value here, so "NO_DRIVER_SELECTION" given to that
		// step hides the manual driver choice on this one.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			radio_button_driver_manually.setVisibility(View.GONE);
		}
		
		// For printer type 2 the cloud choice gets another label and the install choice is hidden.
		// For any other type, or when there is no printer, the install label gets its bold span.
		if (PrintHand.printersManager.getCurrentPrinter() != null && PrintHand.printersManager.getCurrentPrinter().getType() == 2) {
			radio_button_google_cloud.setText(getResources().getString(R.string.radiobutton_check_google_cloud));
			radio_button_install_our.setVisibility(View.GONE);
		} else {
			spanText(radio_button_install_our);		
		}

		// This check runs after the type check, so for this campaign both choices stay hidden
		// whatever the printer type.
		if (PrintHand.getCampaignID().equals("denovix")) {
			radio_button_install_our.setVisibility(View.GONE);
			radio_button_google_cloud.setVisibility(View.GONE);
		}
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A hidden button can't be checked, so if the user picks nothing among the visible
				// ones the final else shows the toast.
				if (radio_button_good_page.isChecked()) {
					mActivity.showWizardStep("finish");
				} else if (radio_button_install_our.isChecked()) {
						mActivity.showWizardStep("install_our");
				} else if (radio_button_driver_manually.isChecked()) {
					// Removes "test_print" and every step above it, returning to the step shown
					// before the test print.
					getFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else if (radio_button_google_cloud.isChecked()) {
					// The connection step is re-pushed with "GCLOUD" and the cloud account step is
					// pushed on top, so Back from the account step lands on connection.
					getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					mActivity.showWizardStep("connection", "GCLOUD");
					mActivity.showWizardStep("google_cloud_acc");
				} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose_print_results, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		return root;
	}

	/**
	 * Passes the label to Utils.setSpanBetweenTokens with the "[b]" token and a bold StyleSpan.
	 * The result is set as SPANNABLE so the span stays on the button text.
	 */
	private void spanText(RadioButton radio_button) {
		CharSequence text = radio_button.getText();
		text = Utils.setSpanBetweenTokens(text, "[b]", new StyleSpan(Typeface.BOLD));
		radio_button.setText(text, TextView.BufferType.SPANNABLE);
	}

}
