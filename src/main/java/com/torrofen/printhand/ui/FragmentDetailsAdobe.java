/*
 * Shows a cloud file browser backed by the Adobe Creative SDK, with sign-in and sign-out, reload,
 * a category filter and text search. Lifecycle callbacks are forwarded to an
 * AdobeAuthSessionHelper. Its status callback and onResume both call reInitUI, which compares the
 * cached authorised flag with the auth manager and rebuilds the UI when they differ. Every change
 * of filter, search text or login state goes through setDeviceAndFilter. That method updates the
 * shared static filter state, refreshes the toolbar labels and check marks, and replaces the child
 * explorer with a new FragmentExplorerAdobe of type 0 (unfiltered) or 1 (filtered). Views are
 * built in onCreateView, while mActivity, prefs and the login state are set in onActivityCreated,
 * so setDeviceAndFilter does nothing until then.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.AdobeAuthStatus;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper.IAdobeAuthStatusCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.torrofen.UEH;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.AdobeContext;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;

public class FragmentDetailsAdobe extends FragmentDetails {

    /**
     * Indexes into the file_filters string array; index 0 together with empty search text selects
     * explorer type 0.
     */
    static final int FILTER_ALL_FILES = 0;
    static final int FILTER_IMAGES = 1;
    static final int FILTER_DOCUMENTS = 2;

    /**
     * Static, so the chosen filter and search text outlive this instance and are shared by all
     * instances; they are also saved to and restored from the instance state bundle.
     */
    public static int mCurrentFilesFilter = 0;     // all filter by default
    public static String mCurrentFilesTextFilter = "";

    ActivityBase mActivity;
    View root;
    Button reload;
    SharedPreferences prefs;
    FragmentExplorerAdobe fragmentExplorer;
    ArrayList<CheckableLinearLayout> buttonsFilters;
    Button logButton;
    /**
     * Cached login state, compared with the auth manager in reInitUI to detect sign-ins and
     * sign-outs, and passed to each new explorer; volatile makes writes visible to any reading
     * thread.
     */
    volatile boolean authorised;

    private final AdobeUXAuthManager uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    private AdobeAuthSessionHelper authSessionHelper = null;

    /**
     * Any status change, success or error, only re-checks the login state; the status and error
     * arguments are not used.
     */
    private IAdobeAuthStatusCallback statusCallback = new IAdobeAuthStatusCallback() {
        @Override
        public void call(AdobeAuthStatus status, AdobeAuthException error) {
            reInitUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialise Adobe context
        AdobeCSDKFoundation.initializeCSDKFoundation(new AdobeContext());

        // initialise the auth_session helper
        authSessionHelper = new AdobeAuthSessionHelper(statusCallback);
        authSessionHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container there is nowhere to attach the view, so none is built.
        if (container == null) {
            return null;
        }

        isTablet = isTablet();

        root = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
        root.setLayoutParams(
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                )
        );

        final View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
        final View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
        // Both toolbars start hidden; initUI later shows the one that matches the orientation.
        files_toolbar_v.setVisibility(View.GONE);
        files_toolbar_h.setVisibility(View.GONE);

        // cloud storage buttons
        logButton = (Button) root.findViewById(R.id.button_cloud_storage_logout);
        logButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When signed in, the button logs out and rebuilds the list as signed out;
                // otherwise it starts Adobe login, whose result is picked up through
                // statusCallback or onResume.
                if (authorised) {
                    try {
                        uxAuthManager.logout();
                        initLogButton(false);
                        // -1 keeps the current filter and null keeps the search text, so only the
                        // explorer is recreated, now with authorised false.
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

        reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentExplorer != null) {
                    fragmentExplorer.redraw(true);
                }
            }
        });

        View toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_filter_cloud);
        toolbar_button_filter.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showChooseFilterDialog();
            }
        });

        buttonsFilters = Lists.newArrayList();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(10, 4, 10, 4);
        // Each filter button carries its array index as its tag, so one listener serves all of
        // them.
        View.OnClickListener buttonsFiltersListener = new View.OnClickListener() {
            public void onClick(View view) {
                int filter = (Integer) view.getTag();
                setDeviceAndFilter(filter, null);
            }
        };
        filters = getResources().getStringArray(R.array.file_filters);
        LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
        for (int i = 0; i < filters.length; i++) {
            CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");
            button.setLayoutParams(layoutParams);
            files_toolbar_filters_holder.addView(button);

            buttonsFilters.add(button);
            button.setTag(i);
            button.setOnClickListener(buttonsFiltersListener);
        }

        // Restores the static filter state and checks the matching button; findViewWithTag finds
        // it because each button's tag is its boxed Integer index.
        if (savedInstanceState != null) {
            mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
            mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");
            CheckableLinearLayout button = (CheckableLinearLayout) files_toolbar_filters_holder.findViewWithTag(mCurrentFilesFilter);
            button.setChecked(true);

            TextView filter_name = (TextView) toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text);
            filter_name.setText(filters[mCurrentFilesFilter]);
        }

        // On release of the back key, navigates up one folder in the device explorer unless it is
        // already at its root; returning false lets the activity handle back as usual.
        root.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (fragmentExplorer instanceof FragmentExplorerDeviceAdobe) {
                        FragmentExplorerDeviceAdobe explorer = (FragmentExplorerDeviceAdobe) fragmentExplorer;
                        if (!explorer.isRoot()) {
                            return explorer.up();
                        }
                    }
                }
                return false;
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ActivityBase)getActivity();
        prefs = mActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        // Login state is read once the views exist; initLogButton disables the whole view tree
        // when signed out.
        authorised = uxAuthManager.isAuthenticated();
        initUI(getResources().getConfiguration().orientation);
        initLogButton(authorised);

        // On first creation the explorer is built here; after recreation the child fragment
        // manager has already restored the explorer, so only the reference is picked up.
        if (savedInstanceState == null) {
            setDeviceAndFilter(-1, null);
        } else {
            Fragment listFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (listFragment != null && listFragment instanceof FragmentExplorerAdobe) {
                fragmentExplorer = (FragmentExplorerAdobe) listFragment;
            }
        }
    }

    @Override
	public void onResume() {
		super.onResume();

        authSessionHelper.onResume();

        /*
         * if not authorised yet, but authorised now - reinit UI
         */
        reInitUI();
	}

    /**
     * Rebuilds only when the cached flag and the auth manager disagree. A new login re-enables the
     * views and switches the button to logout, while a lost session disables them. In both cases
     * the explorer is recreated with the new state. Repeated calls from onResume and the callback
     * change nothing when the state is unchanged.
     */
    private void reInitUI() {
        /*
         * if not authorised yet, but authorised now - reinit UI
         */
        if (!authorised) {
            if (uxAuthManager.isAuthenticated()) {
                // IllegalStateException can come from a fragment transaction commit once the
                // host's state is saved; authorised is already true by then.
                try {
                    authorised = true;

                    enableDisableView(root, true);
                    initLogButton(true);
                    setDeviceAndFilter(-1, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!uxAuthManager.isAuthenticated()) {
                authorised = false;

                enableDisableView(root, false);
                initLogButton(false);
                setDeviceAndFilter(-1, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreateView.
        outState.putInt("cur_files_filter", mCurrentFilesFilter);
        outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
    }

    private void auth() {
        // Opens Adobe's sign-in UI on top of the hosting activity.
        uxAuthManager.login(new AdobeAuthSessionLauncher.Builder().
                withActivity(this.getActivity()).
                build()
        );
    }

    /**
     * Type 1 (filter or search active) shows captions with the category name and search text; type
     * 0 hides both.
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
        // Example: filter 0 with text "" gives 0; filter 2, or filter 0 with text "abc", gives 1.
        return mCurrentFilesFilter == 0 && mCurrentFilesTextFilter.length() == 0 ? 0 : 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUI(newConfig.orientation);
    }

    public void setButtonReloadEnabled(boolean enabled) {
        // Ignored while signed out or detached, so the button keeps whatever state initLogButton
        // left it in.
        if (reload != null && authorised && isAdded()) {
            reload.setEnabled(enabled);
        }
    }

    /**
     * Recurses through the view tree, giving every descendant the same enabled state.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableDisableView(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Signing in only changes the label, and reInitUI re-enables the views. Signing out disables
     * the whole tree, then re-enables the log button so the user can sign in again.
     */
    private void initLogButton(boolean authorised) {
        this.authorised = authorised;
        if (authorised) {
            logButton.setText(R.string.button_logout);
        } else {
            enableDisableView(root, false);
            logButton.setEnabled(true);
            logButton.setText(R.string.label_sign_in);
        }
    }

    View item_search_button;
    EditText item_search_text;
    boolean landscape;
    boolean isTablet;

    private void initUI(int orientation) {
        final View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
        final View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);

        // 2 is Configuration.ORIENTATION_LANDSCAPE; landscape uses the vertical toolbar, portrait
        // the horizontal one.
        landscape = orientation == 2;
        if (landscape) {
            files_toolbar_v.setVisibility(View.VISIBLE);
            files_toolbar_h.setVisibility(View.GONE);
        } else {
            files_toolbar_v.setVisibility(View.GONE);
            files_toolbar_h.setVisibility(View.VISIBLE);
        }

        // Search views exist in both toolbars; listeners and the field reference are rebound to
        // the visible set on every orientation change, so searches read the visible text field.
        item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        item_search_button.setOnClickListener(buttonSearchListener);

        item_search_text = (EditText) root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
        item_search_text.setText(mCurrentFilesTextFilter);
        item_search_text.setOnEditorActionListener(searchEditorActionListener);
        item_search_text.setOnKeyListener(searchEditorKeyListener);
        // Focus moves to a placeholder view so the search field does not take focus when the
        // layout is set up.
        item_search_text.clearFocus();

        View tmp_focus = root.findViewById(R.id.tmp_focus);
        tmp_focus.requestFocus();
    }

    private String[] filters;
    /**
     * The chosen item's index becomes the filter and the search text is kept.
     */
    public void showChooseFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.label_choose_filter);
        builder.setItems(filters, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setDeviceAndFilter(item, null);
            }
        }).show();
    }

    /**
     * Enter runs a search on key up only, but both down and up are reported as handled, so the
     * field does not process the key itself.
     */
    private View.OnKeyListener searchEditorKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    item_search_button.performClick();
                }
                handled = true;
            }

            return handled;
        }
    };
    /**
     * The keyboard's search action runs the same search as the button.
     */
    private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                item_search_button.performClick();
                handled = true;
            }
            return handled;
        }
    };
    private View.OnClickListener buttonSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the soft keyboard from whichever view has focus; failures are only logged, so
            // the search still runs.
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
            // -1 keeps the category filter; the typed text, even when empty, replaces the search
            // text.
            setDeviceAndFilter(-1, item_search_text.getText().toString());
        }
    };

    /**
     * Applies a new filter and search text, then rebuilds the explorer. A negative filter or null
     * text keeps the current value, and nothing happens while the activity is missing or finishing
     * or the fragment is detached. Example: setDeviceAndFilter(1, null) with text "" sets filter
     * 1, checks only the button tagged 1, shows the captions and creates a type 1 explorer.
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

        // Keeps the visible search field in step with the stored text, for example after a restore
        // or a filter-only change.
        item_search_text.setText(mCurrentFilesTextFilter);

        View button_filters = root.findViewById(R.id.files_toolbar_button_filter_cloud);

        TextView filter_name = (TextView) button_filters.findViewById(R.id.files_toolbar_button_filter_text);
        filter_name.setText(filters[mCurrentFilesFilter]);

        for (CheckableLinearLayout button : buttonsFilters) {
            button.setChecked(((Integer) button.getTag()).intValue() == mCurrentFilesFilter);
        }

        int type = getFragmentExplorerType();

        setCaptions(type);

        // The old explorer's destroy() is called before it is replaced.
        Fragment listFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (listFragment != null) {
            if (listFragment instanceof FragmentExplorerAdobe) {
                ((FragmentExplorerAdobe) listFragment).destroy();
            }
        }

        // The new explorer receives the current type, login state and tablet flag; the fade
        // transition applies to the replace.
        fragmentExplorer = FragmentExplorerAdobe.newInstance(type, authorised, isTablet);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public void destroy() {
        Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (files != null) {
            if (files instanceof FragmentExplorerAdobe) {
                ((FragmentExplorerAdobe)files).destroy();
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
     * This and the following lifecycle callbacks forward the fragment's lifecycle to the auth
     * session helper, matching the onCreate and onResume calls.
     */
    @Override
    public void onPause() {
        super.onPause();

        authSessionHelper.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        authSessionHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        authSessionHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        authSessionHelper.onDestroy();
    }
}
