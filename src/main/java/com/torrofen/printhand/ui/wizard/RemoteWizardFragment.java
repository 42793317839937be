/*
 * Shows the remote printing step, offering google_cloud and business options whose visibility
 * comes from NetworkState checks. The option views and the Next handler are set up in
 * onActivityCreated, which runs after onCreateView has inflated contentView. Choosing google_cloud
 * needs READ_CONTACTS: if the permission is already held the wizard moves on at once. Otherwise a
 * request is made, and onRequestPermissionsResult moves on only if the permission was granted.
 */
package com.torrofen.printhand.ui.wizard;

import android.Manifest;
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
import com.torrofen.printhand.util.PermissionUtils;

public class RemoteWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_remote);

		stepText.setText("#2.5");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final RadioButton googleCloud = (RadioButton) contentView.findViewById(R.id.google_cloud);
		final RadioButton business = (RadioButton) contentView.findViewById(R.id.business);

		// Visibility is decided each time the activity is created, so an option that becomes
		// available later shows only when this step is rebuilt.
		googleCloud.setVisibility(NetworkState.isCloudPrintAvailable(activity) ? View.VISIBLE : View.GONE);
		business.setVisibility(NetworkState.isBusinessAvailable() ? View.VISIBLE : View.GONE);
		
		boldLabel(googleCloud);
		boldLabel(business);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (googleCloud.isChecked()) {
					if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
						activity.showStep("google_cloud_acc");
					} else {
						// The request code 34556 must match the value checked in
						// onRequestPermissionsResult, or granting the permission leaves the user
						// on this step.
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
								34556);
					}
				} else if (business.isChecked()) {
					activity.showStep("business");
				} else {
					Toast.makeText(activity, R.string.toast_choose_remote, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void boldLabel(RadioButton button) {
		CharSequence boldText = AppUtils.styleBetweenMarkers(button.getText(), "[b]", new StyleSpan(Typeface.BOLD));
		button.setText(boldText, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks the permissions that were requested, not grantResults; on a denial or a different
		// code the step stays as it is and no message is shown.
		if (requestCode == 34556
				&& PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
			activity.showStep("google_cloud_acc");
		}
	}

}
