/*
 * Shows a Dropbox file browser pane with a file-type filter toolbar and a search box, and hosts a
 * FragmentExplorerDropbox child fragment in the files_cloud_storage_list container. onCreateView
 * inflates the layout and wires the buttons. onActivityCreated loads the saved token pair from the
 * "CLOUD" preferences, builds the Dropbox session, lays out the toolbar for the current
 * orientation and creates the first explorer. onResume either finishes a pending sign-in or treats
 * a lost link as a sign-out. Every filter, search, sign-in or sign-out change goes through
 * setDeviceAndFilter, which updates the static filter state and replaces the child explorer.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;

public class FragmentDetailsDropbox extends FragmentDetails {

    /**
     * Keys for the token pair in the "CLOUD" preferences; copyPreferencesForCompatibility reads
     * the same literal names from the activity's own preferences.
     */
    public static final String DROPBOX_PREF_KEY = "DropboxTokenKey";
    public static final String DROPBOX_PREF_SECRET = "DropboxTokenSecret";

    /**
     * Both the key and the secret are chosen once, at class load, from the PrintHand flags: is_hm
     * is checked first, then is_h2p, then the default pair.
     */
    public static final String APP_KEY = PrintHand.is_hm ? "YOUR_HM_APP_KEY" : PrintHand.is_h2p ? "YOUR_H2P_APP_KEY" : "YOUR_APP_KEY";
    public static final String APP_SECRET = PrintHand.is_hm ? "YOUR_HM_APP_SECRET" : PrintHand.is_h2p ? "YOUR_H2P_APP_SECRET" : "YOUR_APP_SECRET";

    /**
     * Passed to every AndroidAuthSession built in initDBApi.
     */
    public static final AccessType ACCESS_TYPE = AccessType.DROPBOX;

    /**
     * Static and rebuilt on each initDBApi call, so auth, logout and onResume always use the most
     * recently created session.
     */
    public static DropboxAPI<AndroidAuthSession> mDBApi;

    /**
     * Index into filters, matching the FILTER_ constants; being static, it outlives any single
     * fragment instance and is shared by all of them.
     */
    public static int mCurrentFilesFilter;
    /**
     * An empty string means no text filter; together with mCurrentFilesFilter it decides the
     * explorer type in getFragmentExplorerType.
     */
    public static String mCurrentFilesTextFilter;

    Button reload;
    Button logButton;

    EditText item_search_text;
    View item_search_button;

    FragmentExplorerDropbox fragmentExplorer;

    /**
     * One toggle per filter label, each tagged with its index, so setDeviceAndFilter can check
     * only the current one.
     */
    ArrayList<CheckableLinearLayout> buttonsFilters;

    ActivityBase mActivity;

    SharedPreferences prefs;

    static final int FILTER_ALL_FILES = 0;
    static final int FILTER_IMAGES = 1;
    static final int FILTER_DOCUMENTS = 2;

    /**
     * Labels from R.array.file_filters; the array position equals the filter index, the button tag
     * and the dialog item position.
     */
    private String[] filters;

    boolean isTablet;
    boolean landscape;
    /**
     * True only while a stored token pair exists or sign-in has just completed; initLogButton also
     * overwrites it.
     */
    boolean authorised;
    boolean hasToolbarButton;
    /**
     * Stays null when onCreateView had no container, which onActivityCreated checks before
     * touching any view.
     */
    View root;

    static {
        // The defaults mean all files and no text, so getFragmentExplorerType starts at type 0 and
        // never calls length() on a null string before any restore.
        FragmentDetailsDropbox.mCurrentFilesFilter = 0;
        FragmentDetailsDropbox.mCurrentFilesTextFilter = "";
    }

    public FragmentDetailsDropbox() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View result;

        // With no container there is nothing to display, so no view is built; the session is still
        // created later in onActivityCreated.
        if (container == null) {
            result = null;
        } else {
            this.isTablet = this.isTablet();
            this.root = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
            this.root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
            View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
            // Both toolbars start hidden; initUI then shows only the one that suits the
            // orientation.
            files_toolbar_v.setVisibility(View.GONE);
            files_toolbar_h.setVisibility(View.GONE);
            logButton = (Button) root.findViewById(R.id.button_cloud_storage_logout);
            this.logButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)  {
                    // When signed in, the handler unlinks the session, removes both token keys,
                    // disables the UI and rebuilds the explorer as unauthorised. Otherwise it
                    // starts sign-in, which onResume completes.
                    if (authorised) {
                        try {
                            mDBApi.getSession().unlink();
                            Editor edit = prefs.edit();
                            edit.remove(DROPBOX_PREF_KEY);
                            edit.remove(DROPBOX_PREF_SECRET);
                            edit.commit();


                            initLogButton(false);
                            // -1 and null keep the current filter and text; only the explorer is
                            // recreated, now without tokens.
                            setDeviceAndFilter(-1, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                            UEH.reportThrowable(e);
                        }
                    } else {
                        auth();
                    }
                }
            });

            this.reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
            this.reload.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The explorer is null until the first setDeviceAndFilter call or until it is
                    // restored after recreation.
                    if (fragmentExplorer != null) {
                        fragmentExplorer.redraw(true);
                    }
                }
            });


            View toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_filter_cloud);
            toolbar_button_filter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentDetailsDropbox.this.showChooseFilterDialog();
                }
            });
            this.buttonsFilters = Lists.newArrayList();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 4, 10, 4);
            OnClickListener buttonsFiltersListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the Integer filter index set in the loop below.
                    Integer tag = (Integer) view.getTag();
                    FragmentDetailsDropbox.this.setDeviceAndFilter(tag, null);
                }
            };

            this.filters = getResources().getStringArray(R.array.file_filters);
            LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
            // With three labels, for example, this creates buttons tagged 0, 1 and 2 in label
            // order.
            for (int i = 0; i < this.filters.length; i++) {
                CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, this.filters[i], "files_device");
                button.setLayoutParams(layoutParams);
                files_toolbar_filters_holder.addView(button);
                this.buttonsFilters.add(button);
                button.setTag(Integer.valueOf(i));
                button.setOnClickListener(buttonsFiltersListener);
            }
            // Restores the static filter state from the bundle and reflects it on the matching
            // toggle and on the filter button label.
            if (savedInstanceState != null) {
                mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
                mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");
                ((CheckableLinearLayout) files_toolbar_filters_holder.findViewWithTag(Integer.valueOf(mCurrentFilesFilter))).setChecked(true);
                ((TextView) toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filters[mCurrentFilesFilter]);
            }
            root.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back acts on key-up only, and only steps up a folder when the explorer is a
                    // FragmentExplorerDeviceDropbox that is not at its root; returning false lets
                    // back fall through to the default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && FragmentDetailsDropbox.this.fragmentExplorer instanceof FragmentExplorerDeviceDropbox) {
                        FragmentExplorerDeviceDropbox explorer = (FragmentExplorerDeviceDropbox) FragmentDetailsDropbox.this.fragmentExplorer;
                        if (!explorer.isRoot()) {
                            return explorer.up();
                        }
                    }
                    return false;
                }
            });
            result = root;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {

        super.onActivityCreated(savedInstanceState);
        mActivity = (ActivityBase)getActivity();
        // Mode 0 is a private preference file shared by every fragment that opens "CLOUD".
        prefs = mActivity.getSharedPreferences("CLOUD", 0);

        // The migration must run before the tokens are read, so that a pair still held in the old
        // location counts as signed in.
        copyPreferencesForCompatibility();
        String key = prefs.getString(DROPBOX_PREF_KEY, null);

        String secret = prefs.getString(DROPBOX_PREF_SECRET, null);
        // Both halves must be present; a lone key or a lone secret counts as signed out.
        if (key != null && secret != null) {
            this.authorised = true;
        } else {
            this.authorised = false;
        }

        // The session is built even when root is null, because onResume and the click handlers use
        // mDBApi without further checks.
        initDBApi(key, secret);
        if (this.root == null) {
            return;
        }
        initUI(getResources().getConfiguration().orientation);
        this.initLogButton(this.authorised);
        // On first creation a new explorer is made. After recreation the child fragment manager
        // has already restored it, so only the reference is picked up again.
        if (savedInstanceState == null) {
            this.setDeviceAndFilter(-1, null);
        } else {
            Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (fragment != null && fragment instanceof FragmentExplorerDropbox) {
                this.fragmentExplorer = (FragmentExplorerDropbox) fragment;
            }
        }
    }

    public void onResume() {
        super.onResume();
        // If not signed in, a sign-in may just have returned from the browser. If signed in but
        // the session is no longer linked, the same steps as a sign-out are taken.
        if (!this.authorised) {
            // This is true after the user comes back from the authentication started in auth().
            if (mDBApi.getSession().authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    mDBApi.getSession().finishAuthentication();

                    // Store it locally in our app for later use
                    AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                    if (tokens != null) {

                        Editor editor = prefs.edit();
                        editor.putString(DROPBOX_PREF_KEY, tokens.key);
                        editor.putString(DROPBOX_PREF_SECRET, tokens.secret);
                        editor.commit();

                        this.authorised = true;
                        // The whole view tree was disabled by initLogButton(false), so it is
                        // enabled again before the explorer is rebuilt with the new tokens.
                        this.enableDisableView(this.root, true);
                        this.initLogButton(true);
                        this.setDeviceAndFilter(-1, null);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else if (!mDBApi.getSession().isLinked()) {
            this.authorised = false;
            this.enableDisableView(this.root, false);
            this.initLogButton(false);
            this.setDeviceAndFilter(-1, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter state is also put in the bundle, so onCreateView can restore it and recheck
        // the toggles.
        outState.putInt("cur_files_filter", FragmentDetailsDropbox.mCurrentFilesFilter);
        outState.putString("cur_files_text_filter", FragmentDetailsDropbox.mCurrentFilesTextFilter);
    }

    private void copyPreferencesForCompatibility() {
        // The activity's own preferences file is the old location. The pair is moved only when
        // both halves exist and is then removed there, so the migration happens once.
        SharedPreferences oldPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        String oldDropboxTokenKey = oldPrefs.getString("DropboxTokenKey", null);
        String oldDropboxTokenSecret = oldPrefs.getString("DropboxTokenSecret", null);
        if (oldDropboxTokenKey != null && oldDropboxTokenSecret != null) {
            Editor editor = prefs.edit();
            editor.putString("DropboxTokenKey", oldDropboxTokenKey);
            editor.putString("DropboxTokenSecret", oldDropboxTokenSecret);
            editor.commit();
            Editor edit = oldPrefs.edit();
            edit.remove("DropboxTokenKey");
            edit.remove("DropboxTokenSecret");
            edit.commit();
        }
    }




    private void auth()  {
        // This opens Dropbox authentication from the activity; the result is collected in
        // onResume.
        mDBApi.getSession().startAuthentication(mActivity);
    }



    private void initDBApi(String key, String secret) {

        // We create a new AuthSession so that we can use the Dropbox API.
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        // Each call replaces the session, so tokens set on an earlier instance do not carry over.
        AndroidAuthSession authsession = new AndroidAuthSession(appKeys, ACCESS_TYPE);



        mDBApi = new DropboxAPI<AndroidAuthSession>(authsession);

        // Restore the saved tokens, if any
        if (key != null && secret != null) {
            // Without saved tokens the session stays unlinked and the user must go through auth().
            AccessTokenPair accessTokenPair = new AccessTokenPair(key, secret);

            mDBApi.getSession().setAccessTokenPair(accessTokenPair);

        }
    }

    /**
     * Type 1 (a filtered view) shows both caption texts and type 0 hides them; the texts are
     * refreshed either way.
     */
    private void setCaptions(int type) {

        TextView files_caption_textfilter = (TextView) this.root.findViewById(R.id.files_caption_textfilter);
        files_caption_textfilter.setText(mCurrentFilesTextFilter);
        TextView files_caption_filter = (TextView) this.root.findViewById(R.id.files_caption_filter);
        files_caption_filter.setText(this.filters[mCurrentFilesFilter]);
        if (type == 1) {
            files_caption_filter.setVisibility(View.VISIBLE);
            files_caption_textfilter.setVisibility(View.VISIBLE);
        } else {
            files_caption_filter.setVisibility(View.GONE);
            files_caption_textfilter.setVisibility(View.GONE);
        }
    }

    private int getFragmentExplorerType() {
        // Only "all files" with empty text gives 0. For example, filter 1 with "" gives 1, and
        // filter 0 with "abc" also gives 1.
        return mCurrentFilesFilter == FILTER_ALL_FILES && mCurrentFilesTextFilter.length() == 0 ? 0 : 1;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This re-lays out the toolbar and rebinds the search views for the new orientation; it
        // relies on root having been inflated.
        this.initUI(newConfig.orientation);
    }

    public void setButtonReloadEnabled (boolean enabled) {
        // The call is ignored when signed out, so a reload button disabled by sign-out stays
        // disabled. It is also ignored when the fragment is detached or the button does not exist
        // yet.
        if (this.reload != null && this.authorised && this.isAdded()) {
            this.reload.setEnabled(enabled);
        }
    }

    /**
     * Recurses depth first, so every descendant, however deep, gets the same enabled state.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * On sign-out it disables the whole tree and re-enables only the log button. On sign-in
     * nothing is re-enabled here, so callers enable the view themselves.
     */
    private void initLogButton(boolean authorised) {
        this.authorised = authorised;
        if (authorised) {
            this.logButton.setText(R.string.button_logout);
        } else {
            this.enableDisableView(this.root, false);
            this.logButton.setEnabled(true);
            this.logButton.setText(R.string.label_sign_in);
        }
    }

    private OnKeyListener searchEditorKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is reported as handled on both key-down and key-up, but it clicks search only
            // on key-up, so one press runs one search; any other key goes to default handling.
            boolean handled = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER: {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        FragmentDetailsDropbox.this.item_search_button.performClick();
                    }
                    break;
                }
                default: {
                    handled = false;
                }
            }
            return handled;
        }
    };

    private OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled;
            // The keyboard's search action goes through the same search button click as Enter.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                FragmentDetailsDropbox.this.item_search_button.performClick();
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
    };

    private OnClickListener buttonSearchListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hiding the keyboard is best effort. A failure is only logged, so the search below
            // still runs.
            try {
                View focusedView = FragmentDetailsDropbox.this.getView().findFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) FragmentDetailsDropbox.this.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 2);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // -1 keeps the type filter. The typed text always replaces the search text, so an
            // empty field clears it.
            FragmentDetailsDropbox.this.setDeviceAndFilter(-1, FragmentDetailsDropbox.this.item_search_text.getText().toString());
        }
    };

    /**
     * Each orientation has its own search field and button, so the fields are rebound to the
     * visible pair. The field is refilled from the static text, which drops unsubmitted typing in
     * the other field.
     */
    private void initUI(int orientation) {
        View files_toolbar_v = this.root.findViewById(R.id.files_toolbar_v);
        View files_toolbar_h = this.root.findViewById(R.id.files_toolbar_h);
        this.landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (this.landscape) {
            files_toolbar_v.setVisibility(View.VISIBLE);
            files_toolbar_h.setVisibility(View.GONE);
        } else {
            files_toolbar_v.setVisibility(View.GONE);
            files_toolbar_h.setVisibility(View.VISIBLE);
        }
        item_search_button = this.root.findViewById(this.landscape ? R.id.item_search_button_v: R.id.item_search_button_h);
        item_search_button.setOnClickListener(buttonSearchListener);
        item_search_text = (EditText) this.root.findViewById(this.landscape ? R.id.item_search_text_v: R.id.item_search_text_h);
        item_search_text.setText(mCurrentFilesTextFilter);
        item_search_text.setOnEditorActionListener(searchEditorActionListener);
        item_search_text.setOnKeyListener(searchEditorKeyListener);
        // Focus moves to tmp_focus so that the search field does not start focused.
        item_search_text.clearFocus();
        View tmp_focus = (View) this.root.findViewById(R.id.tmp_focus);
        tmp_focus.requestFocus();
    }

    public void showChooseFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle(R.string.label_choose_filter);
        // The clicked item position is used directly as the filter index, which works because the
        // dialog lists the same filters array.
        builder.setItems(this.filters, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                FragmentDetailsDropbox.this.setDeviceAndFilter(item, null);
            }
        }).show();
    }

    /**
     * A negative filter keeps the current one and null text keeps the current search. For example,
     * (2, null) switches to filter 2 and keeps the text. Nothing happens when the activity is
     * missing or finishing, or when the fragment is detached.
     */
    public void setDeviceAndFilter(int filter, String search_text)  {
        if (this.mActivity != null && !this.mActivity.isFinishing() && this.isAdded()) {
            if (filter >= 0) {
                mCurrentFilesFilter = filter;
            }
            if (search_text != null) {
                mCurrentFilesTextFilter = search_text;
            }
            item_search_text.setText(mCurrentFilesTextFilter);

            TextView filter_name = (TextView) this.root.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text);
            filter_name.setText(this.filters[mCurrentFilesFilter]);

            for (CheckableLinearLayout button : this.buttonsFilters) {

                // Exactly one toggle ends up checked: the one whose tag equals the current filter.
                button.setChecked(((Integer) button.getTag()).intValue() == mCurrentFilesFilter);
            }
            int type = this.getFragmentExplorerType();

            this.setCaptions(type);
            Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            // The old explorer's destroy is called before it is replaced.
            if (fragment != null && fragment instanceof FragmentExplorerDropbox) {
                ((FragmentExplorerDropbox) fragment).destroy();
            }

            // The tokens are read again on each call, so right after sign-out both are null and
            // the explorer is built without them.
            String key = prefs.getString(DROPBOX_PREF_KEY, null);

            String secret = prefs.getString(DROPBOX_PREF_SECRET, null);
            fragmentExplorer = FragmentExplorerDropbox.newInstance(type, authorised, key, secret,isTablet);

            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
            ft.setTransition(4099);
            ft.commit();
        }
    }

    /**
     * Tears down and removes the current explorer without a transition animation. Nothing happens
     * if none is attached.
     */
    public void destroy() {
        Fragment files = this.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (files != null) {
            if (files instanceof FragmentExplorerDropbox) {
                ((FragmentExplorerDropbox) files).destroy();
            }
            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.remove(files);
            try {
                // A commit made after the state has been saved throws IllegalStateException, so
                // failures are reported and logged instead of crashing.
                ft.commit();
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
            }
        }
    }
}
