/*
 * Shows the files of an Evernote account with a sign-in/out button, a reload button, a search box
 * and a child explorer fragment in the files_cloud_storage_list container. onCreateView inflates
 * the views and wires the buttons. onActivityCreated then gets the session, binds the search box,
 * sets the enabled state and builds an explorer through setDeviceAndFilter. Login, logout, a
 * successful OAuth result, a search, or an onResume that finds the login state changed all go back
 * through initLogButton and setDeviceAndFilter. The static mCurrentFilesTextFilter holds the
 * search text used by the caption, the search box and every instance.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;

public class FragmentDetailsEvernote extends FragmentDetails {

    /**
     * The key and secret are picked by PrintHand build flags: is_h2p is checked first, then is_hm,
     * otherwise the default pair is used.
     */
    public static final String CONSUMER_KEY = PrintHand.is_h2p ? "YOUR_H2P_CONSUMER_KEY" : PrintHand.is_hm ? "YOUR_HM_CONSUMER_KEY" : "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = PrintHand.is_h2p ? "YOUR_H2P_CONSUMER_SECRET" : PrintHand.is_hm ? "YOUR_HM_CONSUMER_SECRET" : "YOUR_CONSUMER_SECRET";
    public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    /**
     * This is the instance of the evernote API interface helper
     */
    protected EvernoteSession mEvernoteSession;
	
	/**
	 * Set only when onCreateView gets a non-null container; every later method that looks up views
	 * goes through it.
	 */
	View root;
    Button reload;
    boolean isTablet;
    ActivityBase mActivity;
    Button logButton;
    FragmentExplorerEvernote fragmentExplorer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null container nothing is inflated and null is returned, so root and the buttons
		// stay unset.
		View result = null;
		if (container != null) {
			isTablet = isTablet();
			root = inflater.inflate(R.layout.fragment_details_evernote, null);
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        logButton = (Button) root.findViewById(R.id.button_cloud_storage_logout);
			logButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One button toggles: when logged in it logs out, redraws the panel as signed
					// out and replaces the explorer; otherwise it starts OAuth with this fragment,
					// and the result comes back through onActivityResult.
					if (isAuthorised()){
						try {
							mEvernoteSession.logOut(mActivity);
							initLogButton();
							setDeviceAndFilter(null);
						} catch (InvalidAuthenticationException e) {
							e.printStackTrace();
							UEH.reportThrowable(e);
						}
					} else {
						mEvernoteSession.authenticate(mActivity, FragmentDetailsEvernote.this);
					}
				}
			});

	        reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
	        reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fragmentExplorer != null)
						fragmentExplorer.redraw(true);
				}
			});

	        root.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean res = false;
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						// Back is consumed only on key release, and only when the explorer is not
						// at its root and up() reports success; otherwise the event falls through
						// to the activity.
						res = !fragmentExplorer.isRoot() && fragmentExplorer.up();
					}
					return res;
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

		// The session must exist before initLogButton, because isAuthorised asks it for the login
		// state.
		mEvernoteSession = EvernoteSession.getInstance(mActivity, CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_SERVICE);

        initUI(getResources().getConfiguration().orientation);
        initLogButton();

        // On a fresh start a new explorer is created; after recreation the child fragment manager
        // has already restored the old one, so only the reference is picked up again.
        if (savedInstanceState == null){
            setDeviceAndFilter(null);
        } else {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (fragment != null && fragment instanceof FragmentExplorerEvernote){
                fragmentExplorer = (FragmentExplorerEvernote) fragment;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful OAuth request refreshes the panel; the explorer rebuild is posted so
        // setDeviceAndFilter runs later, after this callback has returned.
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {
            initLogButton();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setDeviceAndFilter(null);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // authorisedUI is the login state the panel was last drawn for, and the panel is rebuilt
        // only when the session now disagrees, for example authorisedUI true while isLoggedIn
        // returns false.
        if (authorisedUI) {
            if (!mEvernoteSession.isLoggedIn()) {
                initLogButton();
                setDeviceAndFilter(null);
            }
        } else {
            if (mEvernoteSession.isLoggedIn()){
                initLogButton();
                setDeviceAndFilter(null);
            }
        }
    }

    private boolean authorisedUI;

    private boolean isAuthorised() {
        return mEvernoteSession.isLoggedIn();
    }

	private void setCaptions(){
		TextView files_caption_textfilter = (TextView) root.findViewById(R.id.files_caption_textfilter);
		files_caption_textfilter.setText(mCurrentFilesTextFilter);
		files_caption_textfilter.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	initUI(newConfig.orientation);
    }
    
	public void setButtonReloadEnabled(boolean enabled) {
		// Calls are ignored before the view exists, while signed out, or once the fragment is
		// detached.
		if (reload != null && isAuthorised() && isAdded()) {
			reload.setEnabled(enabled);
		}
	}
	
    /**
     * Recurses depth-first through every descendant, so disabling root also disables the search
     * box, the reload button and the log button.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
        		ViewGroup group = (ViewGroup)view;
        		for (int idx = 0; idx < group.getChildCount(); idx++) {
        			enableDisableView(group.getChildAt(idx), enabled);
        		}
        }
    }
    
    private void initLogButton() {
    	// The assignment stores the current login state in authorisedUI, which onResume compares
    	// against later.
    	if (authorisedUI = isAuthorised()) {
	    	enableDisableView(root, true);
	    	logButton.setText(R.string.button_logout);
    	} else {
    		// When signed out the whole panel is disabled and only the sign-in button is
    		// re-enabled; the signed-in branch re-enables the rest after login, and a fresh
    		// explorer is built by setDeviceAndFilter.
    		enableDisableView(root, false);
    		logButton.setEnabled(true);
    		logButton.setText(R.string.label_sign_in);
    	}
    }

    boolean landscape;
    View item_search_button;
    EditText item_search_text;
    boolean hasToolbarButton;
    
    /**
     * Rebinds the search button and text box and fills the box with the current filter; it runs
     * again on each configuration change.
     */
    private void initUI(int orientation) {
		item_search_button = root.findViewById(R.id.item_search_button_h);
		item_search_button.setOnClickListener(buttonSearchListener);
		item_search_text = (EditText)root.findViewById(R.id.item_search_text_h);
		item_search_text.setText(mCurrentFilesTextFilter);
		item_search_text.setOnEditorActionListener(searchEditorActionListener);
		item_search_text.setOnKeyListener(searchEditorKeyListener);
		item_search_text.clearFocus();
		//avoid soft keyboard
		View tmp_focus = root.findViewById(R.id.tmp_focus);
		tmp_focus.requestFocus();
    }

    private View.OnKeyListener searchEditorKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean res = false;
			// Enter is consumed on both key down and key up so the box never receives it, but the
			// search fires only once, on release.
			if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					item_search_button.performClick();
				}
				res = true;
			}
			return res;
		}
    	
    };

    private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean res = false;
			// The keyboard's search action goes down the same click path as the search button.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
				item_search_button.performClick();
				res = true;
			}
			return res;
		}
	};

	private View.OnClickListener buttonSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Hides the keyboard for whichever view has focus; any failure is only printed, so the
			// search below still runs.
			try{
				View cfv = getView().findFocus();
				if (cfv != null){
			        InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			        if (imm != null)
			        	imm.hideSoftInputFromWindow(cfv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
            // The box text becomes the new filter even when it is empty, because
            // setDeviceAndFilter keeps the old filter only for null.
            setDeviceAndFilter(item_search_text.getText().toString());
		}
	};
    
	/**
	 * A null argument keeps the current filter and just rebuilds the explorer; for example, after
	 * logout a filter of "abc" stays in the box and caption. Calls are dropped when the activity
	 * is missing or finishing or the fragment is not added, so no transaction is committed on a
	 * dead host.
	 */
	public void setDeviceAndFilter(String search_text){
		if (mActivity != null && !mActivity.isFinishing() && isAdded()){
	        if (search_text != null)
	        	mCurrentFilesTextFilter = search_text;
			item_search_text.setText(mCurrentFilesTextFilter);

			setCaptions();

	        Fragment current = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	        // The old explorer is told to destroy itself before a new instance, built for the
	        // current tablet flag, replaces it.
	        if (current != null && current instanceof FragmentExplorerEvernote)
	        	((FragmentExplorerEvernote)current).destroy();
	        fragmentExplorer = FragmentExplorerEvernote.newInstance(isTablet);
	        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	        ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        ft.commit();
		}
	}
	
	@Override
	public void destroy() {
        // Removes the explorer without animation; a failing commit, such as one made after state
        // was saved, is reported through UEH and printed instead of thrown.
        Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (files != null) {
        	if (files instanceof FragmentExplorerEvernote)
        		((FragmentExplorerEvernote)files).destroy();
	        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	        ft.remove(files);
	        try{
	        	ft.commit();
	        } catch (Exception ex) {
				UEH.reportThrowable(ex);
	        	ex.printStackTrace();
	        }
        }
	}

    /**
     * Being static, the filter outlives this fragment and is shared by every instance;
     * onSaveInstanceState also writes it to the saved state under "cur_files_text_filter".
     */
    public static String mCurrentFilesTextFilter = "";
}
