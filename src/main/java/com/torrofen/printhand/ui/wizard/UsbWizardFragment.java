/*
 * Shows the USB printer step, with instruction text, a child PrinterDetailsFragment created for
 * "usb", and a button that leads to the "usb_no_printer" help step. Back defers to goBack, and
 * this step sets no Next handler of its own.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;

public class UsbWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);
		
		stepText.setText("#2.6");

		((TextView) contentView.findViewById(R.id.wizard_text)).setText(getResources().getString(R.string.wizard_text_usb));

		contentView.findViewById(R.id.dont_see_my_printer_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showStep("usb_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		// Every onCreateView puts a new PrinterDetailsFragment into R.id.details through the child
		// fragment manager, replacing any fragment restored there.
		PrinterDetailsFragment detailsFragment = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
		detailsFragment = PrinterDetailsFragment.newInstance("usb", true);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.details, detailsFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss lets the replace run even after instance state has been saved,
		// at the cost that the change may be missing if that state is later restored.
		ft.commitAllowingStateLoss();

		return contentView;
	}

}
