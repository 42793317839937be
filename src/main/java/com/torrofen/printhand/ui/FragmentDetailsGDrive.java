/*
 * Shows a Google Drive file browser panel: a toolbar with filter buttons and a search box, a
 * sign-in control, and a child FragmentExplorerGDrive that lists the files. When Google Play
 * services are available, the user picks an account and GoogleAuthUtil fetches a token on a worker
 * thread. Otherwise a web OAuth dialog returns a code, which is exchanged for access and refresh
 * tokens kept in the "CLOUD" preferences. Every change of filter, search text, account or sign-in
 * state ends in setDeviceAndFilter, which rebuilds the child explorer from the current filter and
 * tokens. onCreateView must run before onActivityCreated, because initUI and the sign-in setup use
 * root and the buttons found there.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printhand.util.UIUtils;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.ArrayList;

public class FragmentDetailsGDrive extends FragmentDetails {

	/**
	 * Request code for the consent intent started by authorize; onActivityResult matches it to
	 * retry setAccount.
	 */
	private static final int GOOGLE_DRIVE_AUTH = 1;
	/**
	 * Preferences key for the last chosen account name on the Play services path.
	 */
	private static final String GOOGLE_DOC_ACCOUNT = "GoogleDocAccount";
	/**
	 * Token keys in the "CLOUD" preferences, also read once from the default preferences by
	 * copyPreferencesForCompatibility.
	 */
	public static final String GDRIVE_ACCESS = "google_drive_access_token";
	public static final String GDRIVE_REFRESH = "google_drive_refresh_token";
	private String accountName;
	public static final String GDRIVE_SCOPE = "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly";
	

	static final int FILTER_ALL_FILES = 0;
	static final int FILTER_IMAGES = 1;
	static final int FILTER_DOCUMENTS = 2;
	/**
	 * Static, so every instance shares it: an index into filters, where 0 (all files) with an
	 * empty text filter gives explorer type 0.
	 */
	public static int mCurrentFilesFilter = FILTER_ALL_FILES;
	/**
	 * Static search text, carried across recreation through onSaveInstanceState and onCreateView.
	 */
	public static String mCurrentFilesTextFilter = "";
	ArrayList<CheckableLinearLayout> buttonsFilters;
	private String[] filters;
	boolean hasToolbarButton;
	private SharedPreferences prefs;
	/**
	 * True while the logout UI is shown on the web OAuth path; onResume compares it with the
	 * stored token to catch sign-in changes made elsewhere.
	 */
	private boolean authorisedUI;
	/**
	 * Set by isAuthorised, authorize, the OAuth worker thread and setNewAccessToken, and handed to
	 * each new explorer.
	 */
	public String accessToken;
	private String refreshToken;
	Button reload;
	Button button_accounts;
	/**
	 * Replaced on every setDeviceAndFilter; after recreation onActivityCreated re-finds it so
	 * reload and Back keep working.
	 */
	FragmentExplorerGDrive fragmentExplorer;
	/**
	 * Availability recorded at setup; onResume checks again and reruns setup if the answer has
	 * changed.
	 */
	boolean isGooglePlayAvailable;
	boolean isTablet;
	boolean landscape;
	View root;
	EditText item_search_text;
	View item_search_button;
	ActivityBase mActivity;
	
	private OnKeyListener searchEditorKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is consumed on both down and up so the text field does not handle it, but the
            // search fires only on up, so one press searches once.
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    item_search_button.performClick();
                return true;
            }
            return false;
		}
	};

	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The soft keyboard's search action takes the same route as Enter, a click on the
			// search button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				item_search_button.performClick();
				return true;
			}
			return false;
		}
	};

	private OnClickListener buttonSearchListener = new OnClickListener() {
		public void onClick(View view) {
			// Hides the soft keyboard first; a failure there is only logged, and the search below
			// still runs.
			try {
				View cfv = getView().findFocus();
				if (cfv != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if (imm != null) {
	                    imm.hideSoftInputFromWindow(cfv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                }
				}
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A filter of -1 keeps the current filter index, so only the text filter changes.
            setDeviceAndFilter(-1, item_search_text.getText().toString());
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }

		isTablet = isTablet();
		// Inflated without a parent, so the full-size layout params are set explicitly.
		root = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
		
		// Both toolbars start hidden; initUI then shows the one that matches the orientation.
		files_toolbar_v.setVisibility(View.GONE);
		files_toolbar_h.setVisibility(View.GONE);
		
		
		button_accounts = (Button) root.findViewById(R.id.button_cloud_storage_logout);
		reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
		reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fragmentExplorer != null) {
					fragmentExplorer.redraw(true);
				}
			}
		});

		View toolbar_button_filter = (View) root.findViewById(R.id.files_toolbar_button_filter_cloud);
		toolbar_button_filter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showChooseFilterDialog();
			}
		});
		
		buttonsFilters = Lists.newArrayList();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels.
		layoutParams.setMargins(10, 4, 10, 4);
		
		OnClickListener buttonsFiltersListener = new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setDeviceAndFilter((Integer) view.getTag(), null);
			}
		};
		filters = getResources().getStringArray(R.array.file_filters);
		LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
		
		// One checkable button per file_filters entry, tagged with its index i; the shared
		// listener passes that tag to setDeviceAndFilter as the filter.
		for (int i = 0; i < filters.length; i++) {
			CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");
			button.setLayoutParams(layoutParams);
			files_toolbar_filters_holder.addView(button);
			buttonsFilters.add(button);
			button.setTag(i);
			button.setOnClickListener(buttonsFiltersListener);
		}
		
		// Restores the static filters and marks the matching button; for example, a saved filter 2
		// checks the third button and labels the toolbar with filters[2].
		if (savedInstanceState != null) {
			mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
			mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");
			((CheckableLinearLayout)files_toolbar_filters_holder.findViewWithTag(mCurrentFilesFilter)).setChecked(true);
			((TextView)toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text)).setText(filters[mCurrentFilesFilter]);
		}
		
		// On key up, Back moves the explorer one folder up and is consumed if the explorer is a
		// FragmentExplorerDeviceGDrive that is not at its root; otherwise it returns false so the
		// activity handles Back.
		root.setOnKeyListener(new OnKeyListener() {				
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& fragmentExplorer instanceof FragmentExplorerDeviceGDrive) {
						FragmentExplorerDeviceGDrive explorer = (FragmentExplorerDeviceGDrive) fragmentExplorer;
							if (!explorer.isRoot()) {
								if (explorer.up()) {
									return true;
								}
							}
						}
					return false;
					}
				return false;
			}
		});		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Until this runs, mActivity is null and setDeviceAndFilter returns without doing
		// anything.
		mActivity = (ActivityBase) getActivity();
		initUI(getResources().getConfiguration().orientation);
		prefs = mActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		// Must follow the prefs assignment and come before any isAuthorised call, so that migrated
		// tokens are seen.
		copyPreferencesForCompatibility();
		accountName = prefs.getString(GOOGLE_DOC_ACCOUNT, null);
		isGooglePlayAvailable = UIUtils.isGooglePlayServicesAvailable(mActivity, "google_docs", true);
		if (isGooglePlayAvailable) {
			button_accounts.setText(R.string.label_accounts);
			button_accounts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAccountsDialog();
				}
			});
			// With no stored account, or no accounts at all, the user is prompted before any token
			// fetch.
			if (accountName == null || PrintHand.getAccountNamesList().size() == 0) {
				showAccountsDialog();
			} else {
				// A fresh start fetches a token on a worker thread; after recreation the tokens
				// come back from the bundle instead.
				if (savedInstanceState == null) {
					setAccount(accountName);
				} else {
					button_accounts.setText(accountName);
					accessToken = savedInstanceState.getString("access_token");
					refreshToken = savedInstanceState.getString("refresh_token");
				}
			}
		} else {
			// Web OAuth path: the stored access token decides the UI; a rebuild runs only on a
			// fresh start, because after recreation the child explorer is restored by the fragment
			// manager.
			if (isAuthorised()) {
				setLogout(savedInstanceState == null ? true : false);
			} else {
				setLogin();
			}
		}
		// The child explorer survives recreation inside the child fragment manager, so only the
		// field reference is restored here.
		if (savedInstanceState != null) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FragmentExplorerGDrive) {
				fragmentExplorer = (FragmentExplorerGDrive) fragment;
			}
		}
	}

	private void showAccountsDialog() {
		showAccountsDialog(new OnAccountChosenListener() {
			@Override
			public void onAccountChosen(String chosenAccount) {
				// isAuthorised also reloads both token fields from prefs; choosing the same
				// account while a token is stored does nothing.
				if (!isAuthorised() || !chosenAccount.equals(accountName)) {
					accountName = chosenAccount;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(GOOGLE_DOC_ACCOUNT, accountName);
					editor.commit();
					setAccount(chosenAccount);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Tokens go in the bundle so the Play services path can skip a new fetch after recreation.
		outState.putString("access_token", accessToken);
		outState.putString("refresh_token", refreshToken);
		
		outState.putInt("cur_files_filter", mCurrentFilesFilter);
		outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK with GOOGLE_DRIVE_AUTH retries the token fetch after consent; a cancel reopens
		// the account chooser; other results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GOOGLE_DRIVE_AUTH:
				setAccount(accountName);
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			showAccountsDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If availability changed since setup, the whole setup reruns with a null bundle, so it
		// ends in setAccount or setLogout(true) and a rebuild.
		if (isGooglePlayAvailable != UIUtils.isGooglePlayServicesAvailable(mActivity, "google_docs", false)) {
			onActivityCreated(null);
		} else if (isGooglePlayAvailable) {
			// The Play services path keeps its token in the field, not in prefs.
		} else if (authorisedUI) {
			if (!isAuthorised()) {
				setLogin();
				setDeviceAndFilter(-1, null);
			}
		} else {
			if (isAuthorised()) {
				setLogout(true);
				setDeviceAndFilter(-1, null);
			}
		}
	}

	/**
	 * Moves the tokens from the default preferences into "CLOUD" only when both are present, then
	 * deletes them from the old store; if either is missing, nothing moves.
	 */
	private void copyPreferencesForCompatibility() {
		SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String oldAccessToken = oldPrefs.getString(GDRIVE_ACCESS, null);
		String oldRefreshToken = oldPrefs.getString(GDRIVE_REFRESH, null);
		if (oldAccessToken != null && oldRefreshToken != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(GDRIVE_ACCESS, oldAccessToken);
			editor.putString(GDRIVE_REFRESH, oldRefreshToken);
			editor.commit();
			SharedPreferences.Editor edit = oldPrefs.edit();
			edit.remove(GDRIVE_REFRESH);
			edit.remove(GDRIVE_ACCESS);
			edit.commit();
		}
	}

	/**
	 * Side effect: loads both token fields from prefs; only the access token decides the result,
	 * so a refresh token alone counts as signed out.
	 */
	private boolean isAuthorised() {
		accessToken = prefs.getString(GDRIVE_ACCESS, null);
		refreshToken = prefs.getString(GDRIVE_REFRESH, null);
		return accessToken != null;
	}
	
	/**
	 * Disables the whole tree first, which includes button_accounts, then enables just that button
	 * so sign-in stays reachable.
	 */
	private void setLogin() {
		authorisedUI = false;
		enableDisableView(root, false);
		button_accounts.setEnabled(true);
		button_accounts.setText(R.string.label_sign_in);
		button_accounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebDialogOAuth dialog = new WebDialogOAuth(mActivity, GDRIVE_SCOPE,
						new WebDialogOAuth.OnCompleteListener() {
					@Override
					public void onComplete(final String code) {
						// Shown on the UI thread before the worker starts; each branch below stops
						// it through runOnUiThread.
						mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
						new Thread() {
							@Override
							public void run() {
								// This is a network call, so it runs off the UI thread. The pair
								// is (refresh, access), in that order. When tokens is null,
								// only the status dialog is stopped.
								Pair<String, String> tokens = OAuth2.getGoogleAccessAndRefreshToken(code);
								if (tokens != null) {
									refreshToken = tokens.first;
									accessToken = tokens.second;
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString(GDRIVE_REFRESH, refreshToken);
									editor.putString(GDRIVE_ACCESS, accessToken);
									editor.commit();
									// Views may be touched only on the UI thread, so the switch to
									// logout is posted back.
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.stopStatusDialog();
											setLogout(true);
										}
									});
								} else {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.stopStatusDialog();
										}
									});
								}
							}
						}.start();
					}
				}, WebDialogOAuth.Service.GOOGLE);
				dialog.show();
			}
		});
	}
	
	/**
	 * Logout clears the fields and both prefs keys, then rebuilds the explorer with null tokens;
	 * redraw controls whether the explorer is rebuilt right away on sign-in.
	 */
	private void setLogout(boolean redraw) {
		authorisedUI = true;
		enableDisableView(root, true);
		button_accounts.setText(R.string.button_logout);
		button_accounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setLogin();
				refreshToken = null;
				accessToken = null;
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove(GDRIVE_REFRESH);
				edit.remove(GDRIVE_ACCESS);
				edit.commit();
				setDeviceAndFilter(-1, null);
			}
		});
		if (redraw) {
			setDeviceAndFilter(-1, null);
		}
	}
	
	/**
	 * The parameter shadows the field, and being final lets the worker thread use it.
	 */
	private void setAccount(final String accountName) {
		
		button_accounts.setText(accountName);
		// getResources needs an attached fragment, so the status dialog is skipped while detached.
		if (isAdded()) {
			mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
		}
		new Thread() {
			@Override
			public void run() {
				authorize(accountName);
			}
		}.start();
	}
	
    /**
     * Runs on a worker thread because getToken blocks. A UserRecoverableAuthException carries a
     * consent intent, started with GOOGLE_DRIVE_AUTH so onActivityResult can retry. Any other
     * exception is logged and control falls through to the rebuild, which keeps the previous
     * accessToken.
     */
    private void authorize(String accountName) {
        try {
        	
            accessToken = GoogleAuthUtil.getToken(mActivity, accountName,
	                    "oauth2:https://www.googleapis.com/auth/drive.readonly");
        } catch (UserRecoverableAuthException e) {
        	mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reload.setEnabled(false);
				}
			});
			mActivity.stopStatusDialog();
            if (isAdded()) {
            	startActivityForResult(e.getIntent(), GOOGLE_DRIVE_AUTH);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mActivity.stopStatusDialog();
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reload.setEnabled(true);
				setDeviceAndFilter(-1, null);				
			}
		});
    }
	
    /**
     * Recurses through the tree, setting every descendant the same way.
     */
    private void enableDisableView(View view, boolean enabled) {
    	view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;
            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }
    
	/**
	 * Type 1 (a filtered list) shows the filter and text captions; type 0 hides both.
	 */
	private void setCaptions(int type) {
		TextView files_caption_textfilter = (TextView) root.findViewById(R.id.files_caption_textfilter);
		files_caption_textfilter.setText(mCurrentFilesTextFilter);
		
		TextView files_caption_filter = (TextView) root.findViewById(R.id.files_caption_filter);
		files_caption_filter.setText(filters[mCurrentFilesFilter]);
		
		if (type == 1) {			
			files_caption_filter.setVisibility(View.VISIBLE);
			files_caption_textfilter.setVisibility(View.VISIBLE);
		} else {
			files_caption_filter.setVisibility(View.GONE);
			files_caption_textfilter.setVisibility(View.GONE);
		}		
	}
	
	private int getFragmentExplorerType() {
		// Type 0 only for all files with no text; for example, filter 1, or filter 0 with text
		// "cat", gives 1.
		return mCurrentFilesFilter == FILTER_ALL_FILES && mCurrentFilesTextFilter.length() == 0 ? 0 : 1;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		initUI(newConfig.orientation);
	}

	public void setButtonReloadEnabled(boolean isEnabled) {
		
		if (reload != null && isAdded()) {
			reload.setEnabled(isEnabled);
		}
	
	}
	
	/**
	 * Called at setup and on each configuration change; the layout holds both toolbars, so the
	 * search button and text are rebound to the set for this orientation.
	 */
	private void initUI(int orientation) {
		
		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
		
		landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			files_toolbar_v.setVisibility(View.VISIBLE);
			files_toolbar_h.setVisibility(View.GONE);
		} else {
			files_toolbar_v.setVisibility(View.GONE);
			files_toolbar_h.setVisibility(View.VISIBLE);
		}
		
		
		item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		item_search_button.setOnClickListener(buttonSearchListener);
	
		item_search_text = (EditText) root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		// Copies the shared text into the newly bound field so the search survives rotation.
		item_search_text.setText(mCurrentFilesTextFilter);
		item_search_text.setOnEditorActionListener(searchEditorActionListener);
		item_search_text.setOnKeyListener(searchEditorKeyListener);
		item_search_text.clearFocus();
		
		// Moves focus to a placeholder view so the search field does not keep it after rebinding.
		View tmp_focus = (View) root.findViewById(R.id.tmp_focus);
		tmp_focus.requestFocus();
		
	}
	
public void showChooseFilterDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.label_choose_filter);

		// The chosen row index becomes the filter; null text leaves the search text unchanged.
		builder.setItems(filters, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	setDeviceAndFilter(item, null);
		    }
		}).show();
		
	}

	/**
	 * A negative filter or null text keeps the current value; the call does nothing while the
	 * activity is missing or finishing, or the fragment is detached.
	 */
	public void setDeviceAndFilter(int filter, String search_text) {
		
		if (mActivity == null || mActivity.isFinishing() || !isAdded()) {
			return;
		}
		
		if (filter >= 0) {
			mCurrentFilesFilter = filter;
		}
		if (search_text != null) {
			mCurrentFilesTextFilter = search_text;
		}

		item_search_text.setText(mCurrentFilesTextFilter);
		
		TextView filter_name = ((TextView)root.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text));
		filter_name.setText(filters[mCurrentFilesFilter]);
		
		// Checks exactly the button whose tag equals the current filter index and unchecks the
		// rest.
		for (CheckableLinearLayout button : buttonsFilters) {
			button.setChecked(((Integer)button.getTag() == mCurrentFilesFilter) ? true : false);
		}
		
		int type = getFragmentExplorerType();
		setCaptions(type);
		
		// The old explorer's destroy runs before the replace swaps in a new one.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment != null && fragment instanceof FragmentExplorerGDrive) {
			((FragmentExplorerGDrive) fragment).destroy();
		}

		// The new explorer receives the tokens as they are at this moment; later token changes
		// reach it only through another rebuild.
		fragmentExplorer = FragmentExplorerGDrive.newInstance(type,accountName, accessToken, refreshToken, isTablet);
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
	}
	
	@Override
	public void destroy() {
		
		// Removes the child explorer; a commit can throw, for example after state is saved, so
		// errors are reported through UEH and printed rather than rethrown.
		Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (files != null)
		{
			if (files instanceof FragmentExplorerGDrive)
			{
				((FragmentExplorerGDrive)files).destroy();
			}
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(files);
			try {
				ft.commit();
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Stores the new token in the field and in prefs, so later isAuthorised calls and rebuilds use
	 * it.
	 */
	public void setNewAccessToken(String newAccessToken) {
		accessToken = newAccessToken;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GDRIVE_ACCESS, accessToken);
		editor.commit();
	}

}
