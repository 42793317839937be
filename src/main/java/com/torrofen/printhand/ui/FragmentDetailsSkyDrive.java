/*
 * Shows a cloud-storage file browser that signs in through the Live auth client and hosts a child
 * explorer fragment in the files_cloud_storage_list container. Results from the auth listeners
 * pass to initLogButton, which records authorised and enables or disables the whole view tree.
 * They then pass to setDeviceAndFilter, which replaces the child explorer. The type filter, the
 * search text and the session are static fields shared by all instances; the filter and text are
 * also saved to and restored from the instance state bundle. onCreateView must build root before
 * onActivityCreated runs, because initUI and the auth callbacks read the views under it.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentDetailsSkyDrive extends FragmentDetails {
		
	/**
	 * Passed to LiveAuthClient in onActivityCreated; SCOPES is the permission list requested by
	 * both initialize and login.
	 */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID"; 
	public static final String[] SCOPES = new String[] {"wl.basic",
		"wl.signin","wl.offline_access","wl.skydrive"};
	
	/**
	 * Used as indexes into the file_filters string array, so entry 0 there must be the all-files
	 * choice that getFragmentExplorerType treats as unfiltered.
	 */
	static final int FILTER_ALL_FILES = 0;
	static final int FILTER_IMAGES = 1;
	static final int FILTER_DOCUMENTS = 2;
	
	/**
	 * Static, so the chosen filter carries over to a new instance; it is also saved to the bundle
	 * under cur_files_filter.
	 */
	public static int mCurrentFilesFilter = FILTER_ALL_FILES;
	public static String mCurrentFilesTextFilter = "";	
	/**
	 * Set by the auth callbacks and cleared on logout or on a non-connected status; onResume
	 * compares it with authorised to pick up a change made while paused.
	 */
	public static LiveConnectSession liveConnectSession;
	/**
	 * True from onPause until the end of onResume; the initialize callback skips rebuilding the
	 * explorer while it is set.
	 */
	private boolean paused;
	private boolean landscape;
	boolean isTablet;
	View root;
	ArrayList<CheckableLinearLayout> buttonsFilters;
	private Button reload;
	private String[] filters;
	View item_search_button;
	EditText item_search_text;
	ActivityBase mActivity;
	boolean hasToolbarButton;
	private Button logButton;
	private boolean authorised;
	FragmentExplorerSkyDrive fragmentExplorer;
	private LiveAuthClient mAuthClient;
	
	/**
	 * Consumes both the down and up events of Enter but fires the search only on release, so a
	 * single press searches once; other keys return false and get their normal handling.
	 */
	private View.OnKeyListener searchEditorKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = true;
			
			if (keyCode == KeyEvent.KEYCODE_ENTER) 	{		
				if(event.getAction() == KeyEvent.ACTION_UP) {
					item_search_button.performClick(); 
				}
			} else {
				result = false;
			}
			
			return result;
		}
	};		
	
	/**
	 * The keyboard's search action runs the same search as the button.
	 */
	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				item_search_button.performClick();
				result = true;
			}
			
			return result;
		}
	};		
	        	
	private View.OnClickListener buttonSearchListener = new View.OnClickListener() {				
		@Override
		public void onClick(View view) {
			// Hides the soft keyboard from whichever view has focus; a failure is only printed and
			// the search below still runs.
			try {
				View cfv = getView().findFocus();
				if (cfv != null) {
					InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);	
					if (imm != null) {
						imm.hideSoftInputFromWindow(cfv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);						
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Filter -1 keeps the current type filter and applies just the typed text.
			setDeviceAndFilter(-1, item_search_text.getText().toString());			
		}
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result;
		
		// With no container the fragment has no UI and returns null.
		if (container == null) {
            result = null;
        } else {
			isTablet = isTablet();
			root = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
			root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
			
			View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
			View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
			
			// Both toolbars start hidden; initUI later shows the one that matches the orientation.
			files_toolbar_v.setVisibility(View.GONE);
			files_toolbar_h.setVisibility(View.GONE);

			logButton = (Button)root.findViewById(R.id.button_cloud_storage_logout);
			logButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// One button toggles sign-in and sign-out according to authorised, which only
					// initLogButton sets.
					if (authorised) {
						logout();
					} else {
						auth();
					}
				}
			});
			
			reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
			reload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Redraws the current explorer, or does nothing if none has been created yet.
					if (fragmentExplorer != null) {
						fragmentExplorer.redraw(true);
					}										
				}
			});			
							
			View toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_filter_cloud);
			
			toolbar_button_filter.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					showChooseFilterDialog();
				}
			});
			
			// Builds one checkable button per filter string, tagged with its index; a click passes
			// that index with null text, so the current search text is kept.
			buttonsFilters = Lists.newArrayList();
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10, 4, 10, 4);
			
			View.OnClickListener buttonsFiltersListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int index = (Integer) view.getTag();										
					setDeviceAndFilter(index, null);
				}
			};
										
			filters = getResources().getStringArray(R.array.file_filters);
			LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
			
			for (int i = 0; i < filters.length; i++) {
				CheckableLinearLayout button;
				button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");
				button.setLayoutParams(layoutParams);
				files_toolbar_filters_holder.addView(button);
				buttonsFilters.add(button);
				
				button.setTag(i);
				button.setOnClickListener(buttonsFiltersListener);									
			}
						
			// After recreation the static filter values are overwritten from the bundle, then the
			// matching button is checked and the toolbar label is set to its name.
			if (savedInstanceState != null) {
		    	mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
		    	mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");		    	
		    	((CheckableLinearLayout) files_toolbar_filters_holder.findViewWithTag(mCurrentFilesFilter)).setChecked(true);
		    	((TextView)toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text)).setText(filters[mCurrentFilesFilter]);		    	
		    }
			
			// On Back release, a device explorer that is not at its root moves up one level and
			// consumes the key; in every other case false lets Back reach normal handling.
			root.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK && 
							event.getAction() == KeyEvent.ACTION_UP) {
						if (fragmentExplorer instanceof FragmentExplorerDeviceSkyDrive) {
							FragmentExplorerDeviceSkyDrive explorer = (FragmentExplorerDeviceSkyDrive) fragmentExplorer;
							if (!explorer.isRoot()) {
								result = explorer.up();
							}									
						}
					}
					return result;
				}
			});			
			result = root;
		}
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (ActivityBase) getActivity();
		// Created here because it needs the hosting activity, which onCreateView does not yet
		// hold.
		mAuthClient = new LiveAuthClient(mActivity, CLIENT_ID);
						
		initUI(getResources().getConfiguration().orientation);						
				        
		// On a fresh start the client is initialized, and its callback sets up the UI. After
		// recreation the saved authorised flag is reused and the explorer that the child fragment
		// manager restored is picked up again, with no new auth round.
		if (savedInstanceState == null) {
			
			initSkyDriveClient();
			
		} else {

			authorised = savedInstanceState.getBoolean("authorised");			
			initLogButton(authorised);
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	    	if (fragment != null && fragment instanceof FragmentExplorerSkyDrive) {
	    		fragmentExplorer = (FragmentExplorerSkyDrive) fragment;
	    	}
						    	
		}
        
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreateView and onActivityCreated.
		outState.putBoolean("authorised", authorised);
		outState.putInt("cur_files_filter", mCurrentFilesFilter);		
		outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
	}
	
	private void initSkyDriveClient() {
        // A status dialog covers the asynchronous call, and each callback stops it; on error the
        // message goes into the activity's last_error, and the dialog is shown only when that
        // message is non-null.
        mActivity.alertStatusDialog(getString(R.string.label_processing));
        mAuthClient
        .initialize(Arrays.asList(SCOPES), new LiveAuthListener() {
			
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
				mActivity.stopStatusDialog();
				mActivity.last_error = exception.getMessage();
				if (mActivity.last_error != null) {
					mActivity.showErrorDialog();
				}												
			}

			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				mActivity.stopStatusDialog();
				// Any status other than CONNECTED clears the session and disables the UI; the
				// explorer is then rebuilt with -1 and null, which keeps the current filters.
				liveConnectSession = (status == LiveStatus.CONNECTED) ? session : null;
				initLogButton(status == LiveStatus.CONNECTED);
				if (!paused) {
					setDeviceAndFilter(-1, null);				
				}			
			}
		});    	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Acts only when returning from a pause and only if the session disagrees with authorised.
		// For example, if authorised is true but the session is now null, the UI switches to
		// signed out and the explorer is rebuilt. On the first resume paused is false, so nothing
		// happens.
		if (authorised) {
			if (paused) {
				if (liveConnectSession == null) {
					initLogButton(false);
					setDeviceAndFilter(-1, null);						
				}					
			}
		} else {
			if (paused) {
				if (liveConnectSession != null) {
					initLogButton(true);
					setDeviceAndFilter(-1, null);						
				}					
			}			
		}
		
		paused = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Returns the shared static session, which is null whenever it is not connected.
	 */
	public LiveConnectSession getSession() {
		return liveConnectSession;
	}
				
	private void auth() {
        mActivity.alertStatusDialog(getString(R.string.label_processing));
		mAuthClient.login(mActivity, Arrays.asList(SCOPES), new LiveAuthListener() {
					
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				
				mActivity.stopStatusDialog();
				
				// A non-connected login result only closes the dialog and leaves the UI as it was.
				if (status == LiveStatus.CONNECTED) {
					liveConnectSession = session;
					enableDisableView(root, true);
					initLogButton(true);
					setDeviceAndFilter(-1, null);					
				}
				
			}
			
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
				mActivity.stopStatusDialog();
				mActivity.last_error = exception.getMessage();
				if (mActivity.last_error != null) {
					mActivity.showErrorDialog();
				}												
			}
		});			    				
	}
	
	private void logout() {
        mActivity.alertStatusDialog(getString(R.string.label_processing));
        mAuthClient.logout(new LiveAuthListener() {
			
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				mActivity.stopStatusDialog();
				// The session and UI are cleared whatever status the logout reports.
				liveConnectSession = null;				
				initLogButton(false);
				setDeviceAndFilter(-1, null);
			}
			
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
				mActivity.stopStatusDialog();
				mActivity.last_error = exception.getMessage();
				if (mActivity.last_error != null) {
					mActivity.showErrorDialog();
				}												
			}
		});        			
	}
	
	/**
	 * The captions always receive the current filter name and search text, but they are visible
	 * only for type 1, that is while a filter is active.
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
	
	/**
	 * Type 0 means an unfiltered listing: all files and empty search text. Any other case gives 1,
	 * for example images with empty text, or all files with the text "doc".
	 */
	private int getFragmentExplorerType() {
		int type;
		if (mCurrentFilesFilter == FILTER_ALL_FILES && mCurrentFilesTextFilter.length() == 0) {
			type = 0;
		} else {
			type = 1;
		}
		return type;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the toolbar layout and search bindings for the new orientation on the existing
		// views.
		initUI(newConfig.orientation);
	}
	
	public void setButtonReloadEnabled(boolean value) {
		// Ignored while signed out, before the view exists or once the fragment is detached.
		if (reload != null && authorised && isAdded()) {
			reload.setEnabled(value);
		}
	}	
	
	/**
	 * Applies the enabled state to this view and, recursively, to every descendant.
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
	
	private void initLogButton(boolean authorised) {
		
		this.authorised = authorised;
		
		if (authorised) {
			enableDisableView(root, true);
			
			logButton.setText(R.string.button_logout);
		} else {
			// The whole tree is disabled first, then the log button alone is re-enabled so the
			// user can still sign in.
			enableDisableView(root, false);
			logButton.setEnabled(true);
			logButton.setText(R.string.label_sign_in);
		}
	}
	
	/**
	 * Landscape uses the vertical toolbar and any other orientation the horizontal one. The search
	 * listeners are bound to the visible pair of controls, the current text is copied into them,
	 * and focus moves to tmp_focus so that neither search field keeps it.
	 */
	private void initUI(int orientation) {
		
		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
						
		landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);				
		
		if (landscape) {
			files_toolbar_v.setVisibility(View.VISIBLE);
			files_toolbar_h.setVisibility(View.GONE);
		} else {
			files_toolbar_v.setVisibility(View.GONE);
			files_toolbar_h.setVisibility(View.VISIBLE);
		}
					
		item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);		
		item_search_button.setOnClickListener(buttonSearchListener);
		item_search_text = (EditText)root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		item_search_text.setText(mCurrentFilesTextFilter);
		item_search_text.setOnEditorActionListener(searchEditorActionListener);
		item_search_text.setOnKeyListener(searchEditorKeyListener);		
		item_search_text.clearFocus();
		
		View tmp_focus = root.findViewById(R.id.tmp_focus);
		tmp_focus.requestFocus();
	}
	
	public void showChooseFilterDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		builder.setTitle(R.string.label_choose_filter);

		// The clicked position is used directly as the filter index.
		builder.setItems(filters, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {				
				setDeviceAndFilter(item, null);
			}
		}).show();		
	}
	
	public void setDeviceAndFilter(int filter, String search_text) {		
				
		// Does nothing unless the fragment is attached and its activity is not finishing, so an
		// auth callback that arrives after leaving the screen changes nothing.
		if (mActivity != null && !mActivity.isFinishing() && isAdded()) {
						
			// A negative filter keeps the current type and null text keeps the current search, so
			// setDeviceAndFilter(-1, null) only rebuilds the view with the present settings.
			if (filter >= 0) mCurrentFilesFilter = filter;
			if (search_text != null) mCurrentFilesTextFilter = search_text;
			
			item_search_text.setText(mCurrentFilesTextFilter);
			
			TextView filter_name = (TextView) root.findViewById(R.id.files_toolbar_button_filter_cloud).
					findViewById(R.id.files_toolbar_button_filter_text);
			filter_name.setText(filters[mCurrentFilesFilter]);
			
			// Checks only the button whose tag equals the current filter and unchecks the rest.
			for (CheckableLinearLayout button : buttonsFilters) {
				button.setChecked((Integer) button.getTag() == mCurrentFilesFilter);
			}
										
	    	// Example: setDeviceAndFilter(2, null) with empty text selects the documents filter,
	    	// gives type 1 and makes the captions visible.
	    	int type = getFragmentExplorerType();
	    	setCaptions(type);

			// The old explorer is destroyed before it is replaced, so it can release its work
			// before the new one takes the container.
			Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (files != null && files instanceof FragmentExplorerSkyDrive) {
				((FragmentExplorerSkyDrive) files).destroy();

			}	    
	    	// The new explorer is built from the filter type, the current sign-in state and the
	    	// tablet flag.
	    	fragmentExplorer = FragmentExplorerSkyDrive.newInstance(type, authorised, isTablet);

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
				ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);		
			ft.commit();
		}										
	}

	@Override
	public void destroy() {
		// Tears down the child explorer and removes it with no transition. A commit failure, such
		// as one after the state has been saved, is reported through UEH and printed instead of
		// being thrown.
		Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (files != null) {
			if (files instanceof FragmentExplorerSkyDrive) {
				((FragmentExplorerSkyDrive) files).destroy();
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
	
}
