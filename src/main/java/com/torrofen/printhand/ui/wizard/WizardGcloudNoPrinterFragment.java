/*
 * Step reached from the cloud printer list's "don't see my printer" button. One choice returns to
 * check the list again. The other discards the wizard back stack down to and including the
 * "connection" entry and shows the connection step again, so the user can pick another printing
 * method.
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

public class WizardGcloudNoPrinterFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_gcloud_no_printer);
		
		stepText.setText("#3.5");
		
		final RadioButton check = (RadioButton) contentView.findViewById(R.id.check_gcloud);
		final RadioButton printing = (RadioButton) contentView.findViewById(R.id.another_printing);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check.isChecked()) {
					goBack();
				} else if (printing.isChecked()) {
					// The inclusive pop also removes the earlier connection step, so every later
					// step is discarded before the connection step is shown again.
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.showProgress("connection");
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return contentView;
	}

}
