/*
 * Hosts a cloud storage dashboard in a child container and keeps it in step with whether a refresh
 * token is stored. On init it moves tokens from an older preferences file into the CLOUD file,
 * then either opens the sign-in dialog wired to sugarSyncHandler or shows an authorized dashboard.
 * The handler swaps in a dashboard marked authorized or not according to the dialog's outcome and
 * reports errors. onResume replaces a dashboard whose authorized flag no longer matches the stored
 * token, and onRefresh removes the child fragments.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;

public class SugarSyncFragment extends DetailsFragment {

	ActivityBase activity;
	/**
	 * The CLOUD preferences file; set in onActivityCreated, so token checks work only after that.
	 */
	SharedPreferences cloudPrefs;

	/**
	 * Receives the sign-in dialog's outcome; each handled outcome replaces the dashboard child,
	 * marked authorized only after a successful sign-in.
	 */
	private Handler sugarSyncHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Fragment dashboard = null;
			switch (msg.what) {
			case SugarSyncAuthDialog.MESSAGE_CANCELLED:
				dashboard = SugarSyncDashboardFragment.newInstance(false);
				break;
			case SugarSyncAuthDialog.MESSAGE_SIGNED_IN:
				dashboard = SugarSyncDashboardFragment.newInstance(true);
				activity.dismissProgress();
				break;
			case SugarSyncAuthDialog.MESSAGE_ERROR:
				dashboard = SugarSyncDashboardFragment.newInstance(false);
				activity.dismissProgress();
				// arg1 of 0 means obj holds plain error text; any other arg1 is a string resource,
				// with obj as optional extra text.
				if (msg.arg1 == 0) {
					activity.showErrorText((String) msg.obj);
				} else {
					if (msg.obj == null) {
						activity.showErrorResource(msg.arg1);
					} else {
						activity.showErrorWithText(msg.arg1, (String) msg.obj);
					}
				}
				break;
			}

			// TRANSIT_NONE swaps the dashboard without animation.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.replace(R.id.sugarsync_dashboard2, dashboard);
			ft.commit();
		}

	};

	/**
	 * Copies only when all three values exist, an expiration of 0 counting as missing, so a
	 * partial set stays put. The old keys are removed only after the copy has been applied.
	 */
	private void migrateSugarSyncTokens() {
		SharedPreferences prefs = activity.getSharedPreferences("sugarsync", Context.MODE_PRIVATE);
		String refreshToken = prefs.getString("SugarSyncRefreshToken", null);
		String accessToken = prefs.getString("SugarSyncAccessToken", null);
		long expiration = prefs.getLong("SugarSyncExpiration", 0);
		if (refreshToken != null && accessToken != null && expiration != 0) {
			SharedPreferences.Editor cloudEditor = cloudPrefs.edit();
			cloudEditor.putString("SugarSyncRefreshToken", refreshToken);
			cloudEditor.putString("SugarSyncAccessToken", accessToken);
			cloudEditor.putLong("SugarSyncExpiration", expiration);
			cloudEditor.apply();

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("SugarSyncRefreshToken");
			editor.remove("SugarSyncAccessToken");
			editor.remove("SugarSyncExpiration");
			editor.apply();
		}
	}

	/**
	 * Only the refresh token decides whether the account counts as signed in.
	 */
	private boolean hasSugarSyncToken() {
		return cloudPrefs.getString("SugarSyncRefreshToken", null) != null;
	}

	@Override
	public void onResume() {
		super.onResume();

        // Example: a dashboard created as authorized, whose token was deleted while away, is
        // replaced by an unauthorized one; a token saved meanwhile turns an unauthorized dashboard
        // into an authorized one. No dashboard, or another fragment type, is left alone.
        Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
        if (dashboard != null && dashboard instanceof SugarSyncDashboardFragment) {
            if (dashboard.getArguments().getBoolean("authorized")) {
                if (!hasSugarSyncToken()) {
                    dashboard = SugarSyncDashboardFragment.newInstance(false);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.replace(R.id.sugarsync_dashboard2, dashboard);
                    ft.commit();
                }
            } else {
                if (hasSugarSyncToken()) {
                    dashboard = SugarSyncDashboardFragment.newInstance(true);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.replace(R.id.sugarsync_dashboard2, dashboard);
                    ft.commit();
                }
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (container == null) {
            return null;
		}

        // Inflated without a parent, so no layout params come from the container; they are set
        // here to fill it.
        View view = inflater.inflate(R.layout.fragment_details_sugarsync, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
	
	// init
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();
		cloudPrefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);

		// Runs before the token checks so that tokens still in the old file count.
		migrateSugarSyncTokens();

		// The dialog is looked up by tag because it may already exist; any instance found gets
		// this fragment's handler so its results reach this instance.
		SugarSyncAuthDialog sugarSyncAuthDialog = (SugarSyncAuthDialog) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
		// On a fresh start with no token, the dialog is shown unless one already exists. With a
		// token, an authorized dashboard is added unless one is present. On restore only the
		// handler is rewired.
		if (savedInstanceState == null) {
            if (!hasSugarSyncToken()) {
                if (sugarSyncAuthDialog == null) {
                    sugarSyncAuthDialog = new SugarSyncAuthDialog();
                    sugarSyncAuthDialog.setHandler(sugarSyncHandler);
                    sugarSyncAuthDialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
                } else {
                    sugarSyncAuthDialog.setHandler(sugarSyncHandler);
                }
            } else {
                Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
                if (dashboard == null || !(dashboard instanceof SugarSyncDashboardFragment)) {
                    dashboard = SugarSyncDashboardFragment.newInstance(true);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.replace(R.id.sugarsync_dashboard2, dashboard);
                    ft.commit();
                }
            }
        } else {
            if (sugarSyncAuthDialog != null) {
                sugarSyncAuthDialog.setHandler(sugarSyncHandler);
            }
		}
	}
	
	@Override
	public void onRefresh() {
		// Dual pane means the activity's details panel exists and is visible; only then are the
		// details and file list children removed.
		View detailsPanel = getActivity().findViewById(R.id.details);
		
		boolean dualPane = false;
		
		if (detailsPanel != null && detailsPanel.getVisibility() == View.VISIBLE) {
			dualPane = true;
		}
		
		if (dualPane) {
			Fragment detailsFragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (detailsFragment != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		    	ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		    	ft.remove(detailsFragment);
				// A failed commit is reported, and the refresh carries on with the next fragment.
				try {
			    	ft.commit();					
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
			Fragment filesFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (filesFragment != null) {
				// A running scan is cancelled before its fragment is removed.
				if (filesFragment instanceof FileBrowserFragment3) {
					((FileBrowserFragment3)filesFragment).cancelScan();
				}
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		    	ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		    	ft.remove(filesFragment);
				try {
			    	ft.commit();					
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
		}

		// The dashboard is removed in every layout, and nothing here adds a new one, so the
		// container stays empty.
		Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (dashboard != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    	ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	    	ft.remove(dashboard);
			try {
		    	ft.commit();				
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}
	}
}
