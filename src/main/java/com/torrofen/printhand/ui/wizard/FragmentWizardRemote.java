/*
 * Lets the user pick a remote printing method, cloud or business, and opens that setup step on
 * Next. Each choice is shown only when PrintersTypesManager reports it available, and a toast asks
 * for a choice when neither is checked.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.PrintersTypesManager;
import com.torrofen.printhand.util.Utils;

public class FragmentWizardRemote extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_remote);

		textStep.setText("#2.5");
		
		final RadioButton radio_button_gcloud = (RadioButton) root.findViewById(R.id.google_cloud);
		final RadioButton radio_button_business = (RadioButton) root.findViewById(R.id.business);
		
		// A hidden button can't be checked, so when both methods are unavailable every press of
		// Next ends in the toast.
		radio_button_gcloud.setVisibility(PrintersTypesManager.isGoogleCloudDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_business.setVisibility(PrintersTypesManager.isBusinessDiscoverAvailable() ? View.VISIBLE : View.GONE);
		
		// Both labels are styled whether shown or hidden.
		spanText(radio_button_gcloud);		
		spanText(radio_button_business);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				if (radio_button_gcloud.isChecked()) {
					mActivity.showWizardStep("google_cloud_acc");
				} else if (radio_button_business.isChecked()) {
					mActivity.showWizardStep("business");
				} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose_remote, Toast.LENGTH_SHORT);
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
	 * Replaces the label with the output of Utils.setSpanBetweenTokens for the "[b]" token and a
	 * bold StyleSpan. SPANNABLE keeps the span on the button.
	 */
	private void spanText(RadioButton radio_button) {
		CharSequence text = radio_button.getText();
		text = Utils.setSpanBetweenTokens(text, "[b]", new StyleSpan(Typeface.BOLD));
		radio_button.setText(text, TextView.BufferType.SPANNABLE);		
	}
	
}
