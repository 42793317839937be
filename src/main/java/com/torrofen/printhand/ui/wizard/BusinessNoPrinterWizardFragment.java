/*
 * Step #3.7, shown when no business printer was found: next goes back to the business list or
 * restarts at the connection choice, and with nothing picked a toast asks for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import androidx.fragment.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;

public class BusinessNoPrinterWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);
		stepText.setText("#3.7");
		
		final RadioButton checkBusiness = (RadioButton) contentView.findViewById(R.id.check_business);
		final RadioButton anotherPrinting = (RadioButton) contentView.findViewById(R.id.another_printing);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBusiness.isChecked()) {
					// Pops just this step so the business step below reappears.
					goBack();
				} else if (anotherPrinting.isChecked()) {
					// pop the back stack up to and including the "connection" step
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					// After the inclusive pop cleared the earlier connection step and everything
					// above it, this pushes a single fresh connection step.
					activity.showProgress("connection");
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return contentView;
	}

}
