/*
 * Shows the USB step "#2.6": its text and an embedded printer details panel for "usb". A "don't
 * see my printer" button opens the "usb_no_printer" step, and Back returns through goBack.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardUSB extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);

		textStep.setText("#2.6");
		
		TextView textMain = (TextView) root.findViewById(R.id.wizard_text);
		textMain.setText(getResources().getString(R.string.wizard_text_usb));
		
		View buttonDontSeeMyPrinter = root.findViewById(R.id.dont_see_my_printer_button);
		buttonDontSeeMyPrinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.showWizardStep("usb_no_printer");
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		// The details panel sits in this fragment's child fragment manager, so it belongs to this
		// step rather than to the wizard's back stack. A new one replaces the old each time the
		// view is created.
		FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
		FragmentPrinterDetails newDetails = FragmentPrinterDetails.newInstance("usb", true);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.details, newDetails);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		return root;
	}

}
