/*
 * Shows the user's Evernote content in a child browser fragment, with sign-in or sign-out, reload
 * and a name filter. onActivityCreated builds the session from the keys stored under "evernote".
 * updateLoginButtons copies the session's login state into loggedIn and enables or disables the
 * whole view tree to match. A detected login change, a sign-out or a filter search calls search,
 * which swaps in a new child list fragment. The filter text lives in a static field, so all
 * instances share it and it outlives any one of them; the search box is refilled from it whenever
 * the views are set up.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.client.android.InvalidAuthenticationException;

import app.crash.CrashReporter;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.CloudKeys;

public class EvernoteFilesFragment extends DetailsFragment {

    /**
     * Evernote service the session connects to
     */
    public static final com.evernote.client.android.EvernoteSession.EvernoteService PRODUCTION_SERVICE = com.evernote.client.android.EvernoteSession.EvernoteService.PRODUCTION;

	/**
	 * Evernote API session
	 */
	protected com.evernote.client.android.EvernoteSession evernoteSession;

	/**
	 * Save text filter between activities
	 */
	public static String textFilter = "";

	/**
	 * Context reference
	 */
	ActivityBase activity;
	
	/**
	 * The root view for this fragment
	 */
	View rootView;	

	/**
	 * Flag of tablet layout
	 */
	boolean isTabletLayout;
	
	/**
	 * User authorization state flag
	 */
	private boolean loggedIn;
	
	/**
	 * The input text for search
	 */
	EditText searchInput;
	
	/**
	 * The search button
	 */
	View searchButton;
	
	/**
	 * Cloud storage file list instance 
	 */
	EvernoteBrowserFragment cloudStorageList;
	
	/**
	 * The logout button
	 */
	Button logoutButton;

	/**
	 * The reload button
	 */
	Button reloadButton;
		
    /**
     * Inflates without attaching to the container, forces match-parent size, then wires the
     * logout, reload and back-key handlers. With no container it returns null and none of these
     * views exist. The session is not created until onActivityCreated, so the click handlers rely
     * on that having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // We're not being shown, so won't have a view.
            return null;
        }
        isTabletLayout = isTablet();
    	
    	rootView = inflater.inflate(R.layout.fragment_details_evernote, null);
    	rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
        logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One button does both jobs, chosen by the session state. Sign-out refreshes the
				// buttons and rebuilds the list. Sign-in hands control to the Evernote
				// authentication flow, whose result comes back through onActivityResult.
				if(isSignedIn()) {
					try {
						evernoteSession.logOut(activity);
                        updateLoginButtons();
						search(null);
					} catch (InvalidAuthenticationException e) {
						e.printStackTrace();
                        CrashReporter.reportException(e);
						// Failed to log out.
					}
				} else {
					evernoteSession.authenticate(activity, EvernoteFilesFragment.this);
				}
			}
		});
        
        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a list fragment exists; otherwise the list is asked to
				// load its directory again.
				if(cloudStorageList != null) {
					cloudStorageList.loadDirectory(true);
				}
			}
		});
    	
    	rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled only on key release and only while the list is below its root.
				// goToRoot's result decides whether the event is consumed; otherwise it passes on
				// to the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if (!cloudStorageList.isAtRoot()) {
						return cloudStorageList.goToRoot();
					}
				}
				return false;
			}
		});
    	
    	return rootView;
    }		

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();

        // Everything in this class that uses evernoteSession depends on this setup having run.
        final CloudManager cloudKeys = CloudKeys.getCloudKeys("evernote");
		evernoteSession = com.evernote.client.android.EvernoteSession.getInstance(activity, cloudKeys.getKey(), cloudKeys.getSecret(),
                PRODUCTION_SERVICE);
		setupSearchViews(getResources().getConfiguration().orientation);
    	updateLoginButtons();
        
    	// A fresh start builds the list. After recreation the child fragment manager has already
    	// restored the list, so the existing one is picked up instead of being replaced.
    	if(savedInstanceState == null) {
            search(null);
        } else {
        	Fragment checkFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        	if(checkFragment != null && checkFragment instanceof EvernoteBrowserFragment) {
        		cloudStorageList = (EvernoteBrowserFragment) checkFragment;
        	}        	
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// loggedIn holds the state seen by the last updateLoginButtons call. The views and list
		// are rebuilt only when the session now disagrees, e.g. loggedIn false but the session
		// signed in.
		if (loggedIn) {
			if(!evernoteSession.isLoggedIn()) {
				updateLoginButtons();
				search(null);
			}
		} else {
			if(evernoteSession.isLoggedIn()) {
				updateLoginButtons();
				search(null);
			}
		}
	}

	public void search(String fileNameFilter) {		

        // Returns silently when detached or finishing, because the child fragment manager and
        // views can't be used then.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

		// null keeps the stored filter, so search(null) only rebuilds the list. Any non-null
		// value, even an empty one, replaces the filter.
		if(fileNameFilter != null)
			textFilter = fileNameFilter;

		searchInput.setText(textFilter);

		showTextFilter();
		
		Fragment currentList = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		
		// The old list is told to stop loading before it is replaced, so it can end any load in
		// progress.
		if(currentList != null) {
			if(currentList != null && currentList instanceof EvernoteBrowserFragment) {
				((EvernoteBrowserFragment) currentList).stopLoading();
			}
		}
		
		// Every search creates a new list fragment, sized for the tablet flag captured in
		// onCreateView.
		cloudStorageList = EvernoteBrowserFragment.newInstance(isTabletLayout);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.replace(R.id.files_cloud_storage_list, cloudStorageList);
		// Fade transition
		ft.setTransition(4099);
		ft.commit();        
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);	
		outState.putString("cur_files_text_filter", textFilter);
	}

	/**
	 * Set the reload button state
	 * @param reloadState true - enable, false - disable
	 */
	public void setReloadEnabled(boolean reloadState) {
		// Applies only while signed in and attached, so a call made after sign-out can't re-enable
		// the button that updateLoginButtons disabled.
		if(reloadButton != null && isSignedIn() && isAdded()){
			reloadButton.setEnabled(reloadState);
		}
	}
	
	/**
	 * Setup text filter layout for current configuration
	 */
	private void showTextFilter() {
		TextView textfilter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		textfilter.setText(textFilter);
		textfilter.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupSearchViews(newConfig.orientation);
	}

	/**
	 * Setup search views for current configuration
	 * @param orientation current screen orientation
	 */
	private void setupSearchViews(int orientation) {

		{
			// Rebinds the search box and button and refills the box from the static filter. Focus
			// then moves to the tmp_focus view, so the box doesn't hold focus and raise the
			// keyboard by itself.
			searchButton = rootView.findViewById(R.id.item_search_button_h);
			searchButton.setOnClickListener(searchClickListener);
			searchInput = (EditText) rootView.findViewById(R.id.item_search_text_h);
			searchInput.setText(textFilter);
			searchInput.setOnEditorActionListener(editorActionListener);
			searchInput.setOnKeyListener(keyListener);

			searchInput.clearFocus();
			rootView.findViewById(R.id.tmp_focus).requestFocus();
		}
	}

	// Actions for the search views
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Both the down and up Enter events are consumed, but only the up event clicks, so one
			// press runs one search.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the soft keyboard from whichever view has focus. Any failure is printed and
			// ignored, so the search below still runs.
			try {
				View focused = EvernoteFilesFragment.this.getView().findFocus();
				if (focused != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getApplicationContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focused.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			search(searchInput.getText().toString());
		}
	};

	/**
	 * Check is logged in
	 * @return logged in state
	 */
	private boolean isSignedIn() {
		return evernoteSession.isLoggedIn();
	}
	
	@Override
	public void onRefresh() {

		// Drops the list fragment without a transition after stopping its load. A commit that
		// throws, for example after state has been saved, is reported instead of crashing.
		Fragment currentList = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

		if (currentList != null) {

			if (currentList instanceof EvernoteBrowserFragment) {
				((EvernoteBrowserFragment) currentList).stopLoading();
			}

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();

			// No transition
			ft.setTransition(0);
			ft.remove(currentList);
			try {
				ft.commit();
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Set enabled state to all views recursively
     * @param parent parent view
     * @param b enabled state
     */
    private void setEnabledRecursive(View parent, boolean b) {
    	// Depth-first: the parent first, then each child and its subtree.
    	parent.setEnabled(b);
    	if(parent instanceof ViewGroup) {
    		ViewGroup viewGroup = (ViewGroup) parent;
    		for(int id = 0; id < viewGroup.getChildCount(); id++) {
    			View child = viewGroup.getChildAt(id);
    			setEnabledRecursive(child, b);
    		}
    	}
    }  
    
    private void updateLoginButtons() {
    	// Assigns loggedIn as a side effect, and onResume compares against that value. When signed
    	// out the whole tree is disabled first, so the logout button has to be re-enabled
    	// afterwards to stay usable as the sign-in button.
    	if((loggedIn = isSignedIn())) {
    		// Signed in, offer logout.
    		setEnabledRecursive(rootView, true);
    		logoutButton.setText(R.string.button_logout);
		} else {
			// Not logged in.
			setEnabledRecursive(rootView, false);
			logoutButton.setEnabled(true);
			
			logoutButton.setText(R.string.label_sign_in);
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result of the Evernote sign-in
		if (requestCode == 14390 && resultCode == Activity.RESULT_OK) {
			// Update UI now that we're authenticated
			updateLoginButtons();
			// Posted to the calling thread's handler, so the list is rebuilt after
			// onActivityResult returns rather than during it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					search(null);
				}
			});
		}
	}
}
