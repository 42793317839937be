/*
 * Wizard step that asks what kind of computer the printer is attached to and sends the answer on
 * to a later step. Each option is hidden when the device lacks the capability it needs. Labels are
 * styled from their "[b]" markers. Next sends Mac or Linux to the "wifi" step and Windows to the
 * "smb" step.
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

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.NetworkState;
import com.torrofen.printhand.util.AppUtils;

public class WizardComputerFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		
		stepText.setText("#2.3");
		
		final RadioButton mac = (RadioButton) contentView.findViewById(R.id.mac);
		final RadioButton linux = (RadioButton) contentView.findViewById(R.id.linux);
		final RadioButton windows = (RadioButton) contentView.findViewById(R.id.windows);
		
		// Mac and Linux both depend on Wi-Fi support and Windows depends on SMB support, so a
		// hidden option can never be checked and routed.
		mac.setVisibility(NetworkState.isWifiSupported() ? View.VISIBLE : View.GONE);
		windows.setVisibility(NetworkState.isSmbSupported() ? View.VISIBLE : View.GONE);
		linux.setVisibility(NetworkState.isWifiSupported() ? View.VISIBLE : View.GONE);
		
		applyBoldMarkup(mac);
		applyBoldMarkup(linux);
		applyBoldMarkup(windows);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				 // The options are tested in order. If none is selected, a toast asks the user to
				 // choose and the wizard stays on this step.
				 if(mac.isChecked() || linux.isChecked()){
					activity.showProgress("wifi");
					
				}else if(windows.isChecked()){
					activity.showProgress("smb");
					
				}else{
					Toast.makeText(activity, R.string.toast_choose_computer, Toast.LENGTH_SHORT).show();
				}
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

	// renders the "[b]" marked parts of the label in bold
	private void applyBoldMarkup (RadioButton radioButton) {
		CharSequence source = radioButton.getText();
		CharSequence styledText = AppUtils.styleBetweenMarkers(source, "[b]", new StyleSpan(Typeface.BOLD));
		// Setting the text with the SPANNABLE buffer type keeps the spans in the styled text
		// attached to the label.
		radioButton.setText(styledText, TextView.BufferType.SPANNABLE);
	}
}
