/*
 * Shows the Wi-Fi Direct printer step, whose layout switches between a supported mode that lists
 * printers and an unsupported mode that points to the Wi-Fi settings. onCreateView stores the
 * views that switch and wires up Next, the no-printer button and Back. onResume then calls
 * updateState(true), so the supported mode is what appears on each resume. updateState reads the
 * stored views, so it must not run before onCreateView.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;

public class WifiDirectWizardFragment extends WizardStepFragment {

	/**
	 * Views switched by updateState; they are assigned in onCreateView and stay null until then.
	 */
	protected View listPanel;
	protected View noPrinterButton;
	protected TextView wizardText;
	private TextView openSettingsText;

	@Override
	public void onResume() {
		super.onResume();
		updateState(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect);

		noPrinterButton = contentView.findViewById(R.id.dont_see_my_printer_button);
		
		wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		
		listPanel = contentView.findViewById(R.id.list_panel);

		openSettingsText = (TextView) contentView.findViewById(R.id.wizard_text_open_settings);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Next is visible only in the unsupported mode, so this path is reached only when
				// updateState was called with false.
				activity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS),
						    								getResources().getString(R.string.error_open_wifi_settings)));
			}
		});

		noPrinterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showStep("wifidirect_no_printer");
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
	 * Each flag value shows one set of views and hides the other. Supported shows the list panel
	 * and the no-printer button, and hides Next and the settings hint. Unsupported does the
	 * reverse and also swaps the instruction text.
	 */
	public void updateState(boolean supported) {
		stepText.setText("#2.8");

		wizardText.setText(supported ? getResources().getString(R.string.wizard_text_wifidirect) :
			getResources().getString(R.string.wizard_text_no_wifidirect));
		openSettingsText.setVisibility(supported ? View.GONE : View.VISIBLE);

		nextButton.setVisibility(supported ? View.GONE : View.VISIBLE);

		noPrinterButton.setVisibility(supported ? View.VISIBLE : View.GONE);

		listPanel.setVisibility(supported ? View.VISIBLE : View.GONE);

		// Only the supported mode creates a new child PrinterDetailsFragment for "wifidirect"; the
		// unsupported mode leaves any existing one in place.
		if (supported) {
			PrinterDetailsFragment detailsFragment = PrinterDetailsFragment.newInstance("wifidirect", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, detailsFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		}
	}


}
