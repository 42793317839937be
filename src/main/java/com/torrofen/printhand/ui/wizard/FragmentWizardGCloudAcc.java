/*
 * Lets the user pick the Google account for cloud printing. When Google Play services are
 * available, it lists the device's accounts, stores a tapped one under "GoogleCloudAccount", and
 * the add button opens the system add-account settings. Without Play services the list is hidden
 * and the button runs a web OAuth flow. The returned code is exchanged on a background thread for
 * a refresh token stored under "cloudprint_refresh_token". Either path continues to the
 * "google_cloud" step, and listeners and preferences are set in onActivityCreated after
 * onCreateView has found the views.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printhand.util.UIUtils;

import java.util.List;

public class FragmentWizardGCloudAcc extends FragmentWizard {

	private ViewGroup accounts_panel;
	private boolean isGooglePlayAvailable;
	private SharedPreferences prefs;
	private View buttonAddAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);

		textStep.setText("#2.5.1");

		accounts_panel = (ViewGroup) root.findViewById(R.id.accounts_panel);
		buttonAddAccount = root.findViewById(R.id.add_account_button);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup lives here rather than in onCreateView because it needs the activity, and onResume
		// calls this method again to rebuild it.
		mActivity = (ActivityWizard) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The third argument is true here and false in the recheck in onResume.
		isGooglePlayAvailable = UIUtils.isGooglePlayServicesAvailable(mActivity, "cloud", true);
		accounts_panel.setVisibility(isGooglePlayAvailable ? View.VISIBLE : View.GONE);

		buttonAddAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (isGooglePlayAvailable) { 
						mActivity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS), getResources().getString(R.string.error_open_add_account)));
					} else {
						WebDialogOAuth dialog = new WebDialogOAuth(mActivity, "https://www.googleapis.com/auth/cloudprint", new WebDialogOAuth.OnCompleteListener() {
							
							@Override
							public void onComplete(final String code) {
								mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
								// Exchanging the code is done off the UI thread; only the step
								// change is posted back to it with runOnUiThread.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										String refreshToken = OAuth2.getGoogleRefreshToken(code);
										SharedPreferences.Editor edit = prefs.edit();
										edit.putString("cloudprint_refresh_token", refreshToken);
							            edit.commit();
							            mActivity.alertStatusDialog(getString(R.string.label_processing));
										mActivity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												mActivity.showWizardStep("google_cloud");
											}
										});
									}
								}).start();
							}
						}, WebDialogOAuth.Service.GOOGLE);

						dialog.show();
					}
				} catch (Exception e) {
					// Any exception from starting the chooser or building the dialog is printed
					// and reported, leaving the user on this step.
					e.printStackTrace();
					UEH.reportThrowable(e);
				}
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// If Play services became available or unavailable while the screen was away, the whole
		// setup reruns so the panel visibility and the button's behaviour match the new state.
		if (isGooglePlayAvailable != UIUtils.isGooglePlayServicesAvailable(mActivity, "cloud", false)) {
			// refresh fragment
			onActivityCreated(null);
		}
		drawAccounts();
	}

	private void drawAccounts() {
		List<String> accountsList = PrintHand.getAccountNamesList();

		// Rows are rebuilt on every resume, so clearing first keeps them from piling up.
		accounts_panel.removeAllViews();
		LayoutInflater inflater = mActivity.getLayoutInflater();

		for (String accountName : accountsList) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_account, accounts_panel, false);
			row.setBackgroundResource(PrintHand.isBlackTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg);

			TextView name = (TextView) row.findViewById(R.id.item_text);
			name.setText(accountName);
			row.setOnClickListener(accountListener );
			accounts_panel.addView(row);
		}

	}
	
	View.OnClickListener accountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The account name is read back from the row's own text, so the stored value is
			// exactly what was displayed.
			TextView name = (TextView) ((ViewGroup)v).findViewById(R.id.item_text);
			String accountName = name.getText().toString();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("GoogleCloudAccount", accountName);
			editor.commit();

			mActivity.showWizardStep("google_cloud");
		}
	};

}
