/*
 * Asks which kind of computer shares the printer and routes the wizard accordingly. Mac and Linux
 * both lead to the "wifi" step, Windows leads to the "smb" step, and no selection shows a toast.
 * Each option is shown only when its discovery type is available, and each label is styled before
 * the listeners are set.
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

public class FragmentWizardComputer extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		textStep.setText("#2.3");

		final RadioButton radio_button_mac = (RadioButton) root.findViewById(R.id.mac);
		final RadioButton radio_button_linux = (RadioButton) root.findViewById(R.id.linux);
		final RadioButton radio_button_windows = (RadioButton) root.findViewById(R.id.windows);

		// Mac and Linux depend on Wi-Fi discovery and Windows on SMB discovery, so a device with
		// only SMB available shows just the Windows option.
		radio_button_mac.setVisibility(PrintersTypesManager.isWiFiDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_windows.setVisibility(PrintersTypesManager.isSMBDiscoverAvailable() ? View.VISIBLE : View.GONE);
		radio_button_linux.setVisibility(PrintersTypesManager.isWiFiDiscoverAvailable() ? View.VISIBLE : View.GONE);

		spanText(radio_button_mac);
		spanText(radio_button_linux);
		spanText(radio_button_windows);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (radio_button_mac.isChecked() || radio_button_linux.isChecked()) {
					// show print server steps
					mActivity.showWizardStep("wifi");
				} else if (radio_button_windows.isChecked()) {
					// go to smb discovering
					mActivity.showWizardStep("smb");
				} else {
					// notify user
					Toast t = Toast.makeText(mActivity, R.string.toast_choose_computer, Toast.LENGTH_SHORT);
					t.show(); 
				}
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return root;
	}

	/**
	 * Runs the label through Utils.setSpanBetweenTokens with the "[b]" token and a bold StyleSpan,
	 * then sets it with BufferType.SPANNABLE so the styled text is kept as spannable.
	 */
	private void spanText(RadioButton radio_button) {
		CharSequence text = radio_button.getText();
		text = Utils.setSpanBetweenTokens(text, "[b]", new StyleSpan(Typeface.BOLD));
		radio_button.setText(text,  TextView.BufferType.SPANNABLE);
	}
	
}
