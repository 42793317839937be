/*
 * Account step for cloud printing. When the Play Services check passes, it lists device accounts
 * as tappable rows, and it always offers an add-account button. Picking an account stores its name
 * under "GoogleCloudAccount" and moves to the "google_cloud" step. The sign-in path instead stores
 * a refresh token from GoogleAuth before moving on. onResume re-runs onActivityCreated if the Play
 * Services result has changed, then rebuilds the account list.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleAuth;

import java.util.List;

import app.crash.CrashReporter;

public class WizardGoogleCloudAccountFragment extends WizardStepFragment {

	private SharedPreferences prefs;
	private ViewGroup accountsPanel;
	private View addAccountButton;
	/**
	 * Result of the "cloud" Play Services check, stored in onActivityCreated. It decides whether
	 * the account panel is visible and which add-account path runs.
	 */
	private boolean cloudEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);

		stepText.setText("#2.5.1");

		accountsPanel = (ViewGroup) contentView.findViewById(R.id.accounts_panel);
		addAccountButton = contentView.findViewById(R.id.add_account_button);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Casting getActivity here requires the wizard to be hosted by ActivityWizard. Every
		// listener below reads this field.
		activity = (ActivityWizard) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The check runs with true here and with false in onResume, where it is only compared
		// against this stored result.
		cloudEnabled = DeviceUtils.checkGooglePlayServices(activity, "cloud", true);
		accountsPanel.setVisibility(cloudEnabled ? View.VISIBLE : View.GONE);
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (cloudEnabled) {
						// With Play Services, the system add-account screen opens through a
						// chooser. Otherwise GoogleAuth sign-in starts for the cloud print scope,
						// and its outcome arrives in onActivityResult.
						activity.startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT),
								getResources().getString(R.string.error_open_add_account)));
					} else {
						GoogleAuth.startSignIn(WizardGoogleCloudAccountFragment.this,
								"https://www.googleapis.com/auth/cloudprint");
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.reportException(e);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// If availability changed while the step was away, setup is redone with a null bundle so
		// that panel visibility and the add-button path match the new state.
		if (cloudEnabled != DeviceUtils.checkGooglePlayServices(activity, "cloud", false)) {
			onActivityCreated(null);
		}
		populateAccounts();
	}

	/**
	 * The account name is read back from the row's text view, so the stored value is exactly the
	 * text that populateAccounts displayed.
	 */
	View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewGroup vg = (ViewGroup) v;
			TextView itemText = (TextView) vg.findViewById(R.id.item_text);
			String accountName = itemText.getText().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("GoogleCloudAccount", accountName);
			editor.apply();
			activity.showProgress("google_cloud");
		}
	};

	private void populateAccounts() {
		List<String> accountNames = PrintHand.getAccounts();

		// Clearing the panel first stops repeated resumes from appending duplicate rows. With no
		// accounts, the panel is left empty.
		accountsPanel.removeAllViews();

		LayoutInflater inflater = activity.getLayoutInflater();
		for (String accountName : accountNames) {
			LinearLayout vg = (LinearLayout) inflater.inflate(R.layout.row_account, accountsPanel, false);
			vg.setBackgroundResource(PrintHand.darkTheme
					? R.drawable.dashboard_button_bg_dark
					: R.drawable.dashboard_button_bg);
			TextView itemText = (TextView) vg.findViewById(R.id.item_text);
			itemText.setText(accountName);
			vg.setOnClickListener(accountClickListener);
			accountsPanel.addView(vg);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When handleSignInResult returns true, a processing indicator is shown. The callback
		// later dismisses it, stores the result's second value as the refresh token, and opens the
		// cloud step. A null result leaves the indicator up.
		if(GoogleAuth.handleSignInResult(requestCode, data,
				activity, new GoogleAuth.AuthCallback() {
					@Override
					public void onResult(Pair<String, String> result) {
						if (result != null) {
							String token = result.second;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("cloudprint_refresh_token", token);
							editor.apply();

							activity.dismissProgress();
							activity.showProgress("google_cloud");
						}
					}
				})) {
			activity.showProcessing();
		}
	}
}
