/*
 * Step (#4.6) whose message has the website download string inserted into it. Next pops the back
 * stack down to and including the "connection" entry. It then reopens the connection step with the
 * value "WIFI" and moves on to the "wifi" step.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;

public class WizardInstallOurFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);
		
		TextView wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		wizardText.setText(getString(R.string.wizard_text_install_our, getString(R.string.website_download)));
		
		stepText.setText("#4.6");
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Showing the connection step with "WIFI" before showing "wifi" makes
				// WizardConnectionFragment pre-check its Wi-Fi option when it is created.
				activity.showStepWithValue("connection", "WIFI");
				activity.showProgress("wifi");
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return contentView;
	}
}
