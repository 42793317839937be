/*
 * Closing screen of the install branch of the print wizard, labelled step "#4.6". Next rewinds the
 * wizard to the connection step and goes on to Wi-Fi setup, and Back returns to the previous step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.dev.R;

public class FragmentWizardInstallOur extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);
		
		textStep.setText("#4.6");

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Popping inclusively removes the "connection" entry and every step above it, so
				// the two steps pushed next replace that history instead of stacking on top of it.
				getFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mActivity.showWizardStep("connection", "WIFI");
				mActivity.showWizardStep("wifi");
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
	
}
