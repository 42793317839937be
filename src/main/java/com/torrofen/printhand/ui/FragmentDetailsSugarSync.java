/*
 * Hosts the SugarSync cloud pane, keeping its child dashboard in step with whether a refresh token
 * is stored. On activity creation it first moves tokens from the "sugarsync" preferences file into
 * "CLOUD", then either shows the auth dialog or adds an authorized dashboard. The dialog reports
 * back through handler, which swaps in a dashboard built for the reported result. onResume repairs
 * a dashboard whose saved state no longer matches the stored token, and destroy removes the child
 * fragments.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.UEH;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;

public class FragmentDetailsSugarSync extends FragmentDetails {

	/**
	 * Values of msg.what that handler switches on; the handler is handed to the auth dialog.
	 */
	public static final int CANCEL = 0;
	public static final int AUTH = 1;
	public static final int ERROR = 2;

	/**
	 * Keys used in both the old "sugarsync" file and the current "CLOUD" file.
	 */
	public static final String SUGARSYNC_PREF_REFRESH = "SugarSyncRefreshToken";
	public static final String SUGARSYNC_PREF_ACCESS = "SugarSyncAccessToken";
	public static final String SUGARSYNC_PREF_EXPIRATION = "SugarSyncExpiration";

	/**
	 * Set in onActivityCreated; isAuthorised reads it, so it must not run before that.
	 */
	SharedPreferences prefs;

	ActivityBase mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (container == null) {
			return null;
		}
		View root = inflater.inflate(R.layout.fragment_details_sugarsync, null);
		// Inflating with a null parent drops the root's XML layout size, so it is set here to fill
		// the container.
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase)getActivity();

		prefs = mActivity.getSharedPreferences("CLOUD", Activity.MODE_PRIVATE);

		// Must run before isAuthorised below so that a token found only in the old file counts as
		// authorized.
		copyPreferencesForCompatibility();

		// Found by tag so a dialog that survived recreation is reused and relinked instead of a
		// second one being shown.
		DialogFragmentSugarSyncAuth dialog = (DialogFragmentSugarSyncAuth) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");

		// A null bundle means first creation; on restore the child manager brings back the
		// dashboard itself, so only the dialog is relinked.
		if (savedInstanceState == null) {
			if (!isAuthorised()) {
				if (dialog == null) {
					dialog = new DialogFragmentSugarSyncAuth();
					dialog.setHandler(handler);
					dialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
				} else {
					dialog.setHandler(handler);
				}
			} else {
				Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
				// Adds a dashboard only when the container lacks one, leaving an existing one in
				// place.
				if (dashboard == null || !(dashboard instanceof FragmentDetailsSugarSyncDashboard)) {
					dashboard = FragmentDetailsSugarSyncDashboard.newInstance(true);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, dashboard);
					transaction.commit();
				}
			}
		} else {
			if (dialog != null) {
				dialog.setHandler(handler);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Fragment dash = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (dash != null && dash instanceof FragmentDetailsSugarSyncDashboard) {
			// Compares the state the dashboard was built with against the token now stored; for
			// example, an authorized dashboard with no refresh token left is swapped for
			// newInstance(false).
			if (dash.getArguments().getBoolean("authorized")) {
				// dashboard saved with authorized state
				if (!isAuthorised()) {
					FragmentDetailsSugarSyncDashboard dashboard = FragmentDetailsSugarSyncDashboard.newInstance(false);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, dashboard);
					transaction.commit();
				}
			} else {
				// dashboard saved not authorized state
				if (isAuthorised()) {
					FragmentDetailsSugarSyncDashboard dashboard = FragmentDetailsSugarSyncDashboard.newInstance(true);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, dashboard);
					transaction.commit();
				}
			}
		}
	}

	/**
	 * Only the refresh token decides this; the access token and expiration are not checked.
	 */
	private boolean isAuthorised() {
		return prefs.getString(FragmentDetailsSugarSync.SUGARSYNC_PREF_REFRESH, null) != null;
	}

	/**
	 * Moves tokens only when all three are present and expiration is nonzero; with expiration 0
	 * the old file stays untouched. The new file is committed before the old keys are removed, so
	 * a stop in between leaves copies in both files rather than in neither.
	 */
	private void copyPreferencesForCompatibility() {
		SharedPreferences oldPrefs = mActivity.getSharedPreferences("sugarsync", Activity.MODE_PRIVATE);
		String oldSugarSyncRefreshToken = oldPrefs.getString(FragmentDetailsSugarSync.SUGARSYNC_PREF_REFRESH, null);
		String oldSugarSyncAccessToken = oldPrefs.getString(FragmentDetailsSugarSync.SUGARSYNC_PREF_ACCESS, null);
		long oldExpiration = oldPrefs.getLong(FragmentDetailsSugarSync.SUGARSYNC_PREF_EXPIRATION, 0);

		if (oldSugarSyncRefreshToken != null && oldSugarSyncAccessToken != null && oldExpiration != 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(FragmentDetailsSugarSync.SUGARSYNC_PREF_REFRESH, oldSugarSyncRefreshToken);
			editor.putString(FragmentDetailsSugarSync.SUGARSYNC_PREF_ACCESS, oldSugarSyncAccessToken);
			editor.putLong(FragmentDetailsSugarSync.SUGARSYNC_PREF_EXPIRATION, oldExpiration);
			editor.commit();

			editor = oldPrefs.edit();
			editor.remove(FragmentDetailsSugarSync.SUGARSYNC_PREF_REFRESH);
			editor.remove(FragmentDetailsSugarSync.SUGARSYNC_PREF_ACCESS);
			editor.remove(FragmentDetailsSugarSync.SUGARSYNC_PREF_EXPIRATION);
			editor.commit();
		}
	}

	/**
	 * AUTH and ERROR close the status dialog; CANCEL does not call stopStatusDialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Fragment dashboard = null;
			switch (msg.what) {
			case CANCEL:
				dashboard = FragmentDetailsSugarSyncDashboard.newInstance(false);
				break;
			case AUTH:
				dashboard = FragmentDetailsSugarSyncDashboard.newInstance(true);
				mActivity.stopStatusDialog();
				break;

			case ERROR:
				dashboard = FragmentDetailsSugarSyncDashboard.newInstance(false);
				mActivity.stopStatusDialog();
				// arg1 of 0 means obj carries the message text; otherwise arg1 is passed on, with
				// obj as extra text when present.
				if (msg.arg1 == 0) {
					mActivity.showErrorDialog((String) msg.obj);
				} else {
					if (msg.obj == null) {
						mActivity.showErrorDialog(msg.arg1);
					} else {
						mActivity.showErrorDialog(msg.arg1, (String) msg.obj);
					}
				}
				break;
			}

			// Runs after every case, replacing whatever dashboard the container held.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.replace(R.id.sugarsync_dashboard2, dashboard);
			transaction.commit();
		}
	};

	/**
	 * Removes the child fragments, the dashboard in every case and the details and file list too
	 * in dual-pane mode. Each commit is wrapped so that one that throws, as commit does after
	 * state is saved, is reported and the remaining removals still run.
	 */
	@Override
	public void destroy() {
		View detailsFrame = getActivity().findViewById(R.id.details);

		// Dual-pane only when the activity has a details frame and it is visible.
		boolean mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		if (mDualPane) {

			Fragment details = getChildFragmentManager().findFragmentById(R.id.sugarsync_details2);

			if (details != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(details);
				try {
					transaction.commit();
				} catch (Exception e) {
					UEH.reportThrowable(e);
					e.printStackTrace();
				}
			}

			Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

			if (files != null) {
				// The file list's own cleanup runs before it is removed.
				if (files instanceof FragmentExplorerSugarSync) {
					((FragmentExplorerSugarSync)files).destroy();
				}

				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(files);
				try {
					transaction.commit();
				} catch (Exception e) {
					UEH.reportThrowable(e);
					e.printStackTrace();
				}
			}

		}

		Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);

		if (dashboard != null) {

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.remove(dashboard);
			try {
				transaction.commit();
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
		}
	}
}
