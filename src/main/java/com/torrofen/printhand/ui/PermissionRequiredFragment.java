/*
 * Replaces a screen whose permissions were refused. It shows a rationale and a button that either
 * asks again or opens the app's system settings page. showPermissionFragment packs the
 * permissions, rationale, source type and the original bundle or intent into arguments and swaps
 * this fragment in, and onCreate reads them back. Once all permissions are held, after a request
 * or on resume, openPermissionTarget restarts the original intent or puts back the details
 * fragment that fits the host activity.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.PermissionUtils;

public class PermissionRequiredFragment extends DetailsFragment {

	private String[] permissions;
	private Button actionButton;
	private TextView rationaleText;
	private int rationale;
	/**
	 * Starts true and is reset from hasAnyPermission in updateRetryButton; true makes the button
	 * request again, false sends the user to settings.
	 */
	private boolean permissionGranted = true;
	private String sourceType;
	private Bundle oldBundle = null;
	private Intent oldIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			permissions = getArguments().getStringArray("permissions");
			rationale = getArguments().getInt("rationale", -1);
			oldBundle = getArguments().getParcelable("old_bundle");
			oldIntent = getArguments().getParcelable("old_intent");
			sourceType = getArguments().getString("source_type", "");
		}
	}

	/**
	 * details is the container to replace; commitAllowingStateLoss lets the swap go through even
	 * after state has been saved.
	 */
	public static void showPermissionFragment(FragmentManager fm, int details, String[] permissions, int rationale, String sourceType, Bundle oldBundle, Intent oldIntent) {
		Bundle arguments = new Bundle();
		arguments.putString("type", "permission_denied");
		arguments.putStringArray("permissions", permissions);
		arguments.putInt("rationale", rationale);
		arguments.putParcelable("old_bundle", oldBundle);
		arguments.putParcelable("old_intent", oldIntent);
		arguments.putString("source_type", sourceType);

		Fragment permissionFragment = new PermissionRequiredFragment();
		permissionFragment.setArguments(arguments);

		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(details, permissionFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_details_permission_required, container, false);
		actionButton = (Button) view.findViewById(R.id.button);
		rationaleText = (TextView) view.findViewById(R.id.rationale);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// rationale holds the string resource id passed in the arguments.
		rationaleText.setText(rationale);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (permissionGranted) {
					// Uses the same request code that onRequestPermissionsResult checks.
					requestPermissions(permissions, 34556);
				} else {
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", requireActivity().getPackageName(), null)));
				}
			}
		});
		updateRetryButton();
	}

	private void updateRetryButton() {
		// Recomputed after each refused request so the button label and action follow the current
		// grant state.
		permissionGranted = PermissionUtils.hasAnyPermission(this, permissions);
		if (actionButton != null) {
			actionButton.setText(permissionGranted ?
					R.string.button_retry :
					R.string.button_open_settings
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers returning from the settings page: if everything is now granted, the target opens
		// at once.
		if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
			openPermissionTarget();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 34556) {
			if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
				openPermissionTarget();
			} else {
				updateRetryButton();
			}
		}
	}

	private void openPermissionTarget() {
		// An original intent takes priority: it is restarted and this activity finished. Otherwise
		// the replacement depends on the host activity. Details rebuilds from the old bundle,
		// while printer details and the wizard build a printer fragment for the source type, the
		// wizard's in wizard mode and in its own container.
		if (oldIntent != null) {
			startActivity(oldIntent);
			requireActivity().finish();
		} else if (getFragmentManager() != null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			if (requireActivity() instanceof ActivityDetails) {
				fragmentTransaction.replace(R.id.details_content, createForType(oldBundle, sourceType));
			} else if (requireActivity() instanceof ActivityPrinterDetails) {
				fragmentTransaction.replace(R.id.details_content, PrinterDetailsFragment.newInstance(sourceType, false));
			} else if (requireActivity() instanceof ActivityWizard) {
				fragmentTransaction.replace(R.id.details, PrinterDetailsFragment.newInstance(sourceType, true));
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

}
