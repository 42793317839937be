/*
 * Shows the help step for a USB printer that was not found, offering to check the USB link again
 * or to connect through a computer instead. Checking again goes back to the previous step. The
 * computer option clears the back stack down to and including "connection" and shows that step
 * again from scratch. With nothing chosen, Next only shows a toast.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;

public class UsbNoPrinterWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		
		stepText.setText("#3.6");
		
		final RadioButton checkUsb = (RadioButton) contentView.findViewById(R.id.check_usb);
		final RadioButton connectToComputer = (RadioButton) contentView.findViewById(R.id.connect_to_computer);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkUsb.isChecked()) {
					goBack();
				} else if (connectToComputer.isChecked()) {
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.showStep("connection");
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});

		return contentView;
	}
}
