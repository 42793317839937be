/*
 * Shows the wizard step where the user reports how the test page came out, then moves the wizard
 * on according to the checked radio button. Which options appear is decided once, when the view is
 * built: the manual driver option hides when this step's value is "NO_DRIVER_SELECTION", and
 * installOur hides for current printer type 2. Partner builds also hide installOur and the
 * google_cloud option. Next either calls the host activity's showStep or pops the back stack, and
 * Back defers to goBack in the base class.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;

public class PrintResultWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);

		stepText.setText("#4.4");

		final RadioButton goodPage = (RadioButton) contentView.findViewById(R.id.good_page);
		final RadioButton installOur = (RadioButton) contentView.findViewById(R.id.install_our);
		final RadioButton driverManually = (RadioButton) contentView.findViewById(R.id.driver_manually);
		final RadioButton googleCloud = (RadioButton) contentView.findViewById(R.id.google_cloud);

		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			// no driver was chosen, so manual driver selection is not offered
			driverManually.setVisibility(View.GONE);
		}

		// for printer type 2, offer checking the cloud account instead of installing our driver
		if (PrintHand.printerManager.getCurrentPrinter() != null && PrintHand.printerManager.getCurrentPrinter().getType() == 2) {
			googleCloud.setText(getResources().getString(R.string.radiobutton_check_google_cloud));
			installOur.setVisibility(View.GONE);
		} else {
			boldLabel(installOur);
		}
		// This runs after the printer type check, so in a partner build both options stay hidden
		// even when that check left installOur visible.
		if(CampaignUtils.isPartnerBuild()){
			installOur.setVisibility(View.GONE);
			googleCloud.setVisibility(View.GONE);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (goodPage.isChecked()) {
					PrintResultWizardFragment.this.activity.showStep("finish");
				} else if (installOur.isChecked()) {
					PrintResultWizardFragment.this.activity.showStep("install_our");
				} else if (driverManually.isChecked()) {
					// Popping inclusively removes the "test_print" entry and every entry above it,
					// so the wizard returns to whatever step sat below the test print.
					getParentFragmentManager().popBackStack("test_print", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else if (googleCloud.isChecked()) {
					// Clears the stack down to and including "connection", re-shows that step with
					// value "GCLOUD", and only then shows the "google_cloud_acc" step.
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					PrintResultWizardFragment.this.activity.showStepWithValue("connection", "GCLOUD");
					PrintResultWizardFragment.this.activity.showStep("google_cloud_acc");
				} else {
					Toast.makeText(PrintResultWizardFragment.this.activity, R.string.toast_choose_print_results, Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		return contentView;
	}

	/**
	 * Passes the current label, the "[b]" marker and a bold StyleSpan to
	 * AppUtils.styleBetweenMarkers, then sets the result as SPANNABLE text so the span is kept.
	 */
	private void boldLabel(RadioButton button) {
		CharSequence boldText = AppUtils.styleBetweenMarkers(button.getText(), "[b]", new StyleSpan(Typeface.BOLD));
		button.setText(boldText, TextView.BufferType.SPANNABLE);
	}
}
