/*
 * Shows a cloud file list with filter and search controls, and signs the user in to Google Drive
 * in one of two ways. When the "google_docs" Play Services check passes, the user picks an account
 * and GoogleAuthUtil fetches a token on a background thread. Otherwise GoogleAuth runs a sign-in
 * flow, and the tokens are kept in the "CLOUD" preferences. The filter type and text are static
 * fields shared by every instance. applyFilter copies them into the toolbar views and replaces the
 * child FileBrowserFragment2 in files_cloud_storage_list, passing the current account and tokens.
 * onCreateView must run before onActivityCreated, because applyOrientation reads rootView, and
 * setupAccounts waits until READ_CONTACTS has been granted.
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
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleAuth;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.PermissionUtils;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.ArrayList;

public class CloudStorageFragment2 extends DetailsFragment {

    /**
     * Text filter shared across all instances; the empty string means no text filter, and
     * getFilterMode calls length() on it, so it is expected to be non-null.
     */
    public static String filterText = "";

    /**
     * Index into filterNames, also used as the tag of the matching DashboardButton; 0 counts as no
     * type filter in getFilterMode.
     */
    public static int filterType;

    /**
     * One button per entry of R.array.file_filters, each tagged with its index, filled in
     * onCreateView.
     */
    ArrayList<DashboardButton> filterButtons;
    private String[] filterNames;

    Button logoutButton;
    Button reloadButton;
    View rootView;

    private String accountName;
    /**
     * Passed to each new FileBrowserFragment2 and saved in the instance state; null while signed
     * out.
     */
    public String accessToken;
    private String refreshToken;
    FileBrowserFragment2 filesFragment;

    View searchButton;
    EditText searchEdit;

    ActivityBase activity;

    boolean wideLayout;
    private boolean signedIn;
    boolean verticalLayout;
    boolean googleDocsEnabled;
    private SharedPreferences prefs;
    private Bundle savedState;

    private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and the up Enter events are consumed, but the search fires only on up,
            // so one key press searches once.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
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
            // The keyboard is hidden first; any failure there is only printed, so the search below
            // still runs.
            try {
                View view = CloudStorageFragment2.this.getView().findFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // -1 keeps the current type filter, and the edit field's contents become the text
            // filter.
            applyFilter(-1, searchEdit.getText().toString());
        }
    };

    /**
     * isNew true rebuilds the list; false keeps the child fragment already restored from saved
     * state.
     */
    private void showSignedIn(boolean isNew) {
        signedIn = true;
        setEnabledRecursive(rootView, true);
        logoutButton.setText(R.string.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignIn();

                // Clears the tokens in memory and in the "CLOUD" prefs, then rebuilds the list so
                // the child gets null tokens.
                refreshToken = null;
                accessToken = null;

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("google_drive_refresh_token");
                editor.remove("google_drive_access_token");
                editor.commit();

                applyFilter(-1, null);
            }
        });
        if (isNew) {
            applyFilter(-1, null);
        }
    }

    /**
     * Moves tokens from the default preferences into "CLOUD", but only when both are present; a
     * lone access or refresh token stays where it is. The new copy is committed before the old
     * keys are removed.
     */
    private void migrateTokens() {
        SharedPreferences prefsOld = PreferenceManager.getDefaultSharedPreferences(activity);
        String oldAccessToken = prefsOld.getString("google_drive_access_token", null);
        String oldRefreshToken = prefsOld.getString("google_drive_refresh_token", null);
        if (oldAccessToken != null && oldRefreshToken != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("google_drive_access_token", oldAccessToken);
            editor.putString("google_drive_refresh_token", oldRefreshToken);
            editor.commit();

            SharedPreferences.Editor editorOld = prefsOld.edit();
            editorOld.remove("google_drive_refresh_token");
            editorOld.remove("google_drive_access_token");
            editorOld.commit();
        }
    }

    // 1 when a type or text filter is active, 0 otherwise
    private int getFilterMode() {
        // Example: type 0 with text "" gives 0; type 0 with "abc" gives 1; type 2 with "" gives 1.
        if (filterType != 0) {
            return 1;
        }
        return filterText.length() == 0 ? 0 : 1;
    }

    /**
     * On the Play Services path, a missing saved account or an empty PrintHand.getAccounts() opens
     * the picker. On a fresh start, showAccount fetches a token. On a restore, the tokens come
     * back from the bundle without a network call. The other path relies only on stored tokens.
     */
    private void setupAccounts() {
        if (googleDocsEnabled) {
            logoutButton.setText(R.string.label_accounts);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAccount();
                }
            });
            if (accountName == null || PrintHand.getAccounts().size() == 0) {
                chooseAccount();
            } else {
                if (savedState == null) {
                    showAccount(accountName);
                } else {
                    logoutButton.setText(accountName);
                    accessToken = savedState.getString("access_token");
                    refreshToken = savedState.getString("refresh_token");
                }
            }
        } else {
            if (hasStoredToken()) {
                showSignedIn(savedState == null);
            } else {
                showSignIn();
            }
        }
    }

    private boolean hasStoredToken() {
        // Loads both tokens into the fields as a side effect; the result depends only on the
        // access token, so a stored refresh token alone counts as not signed in.
        accessToken = prefs.getString("google_drive_access_token", null);
        refreshToken = prefs.getString("google_drive_refresh_token", null);
        return accessToken != null;
    }

    private void showSignIn() {
        signedIn = false;
        // Disables the whole tree, then re-enables only the sign-in button; the sign-in result
        // comes back through onActivityResult.
        setEnabledRecursive(rootView, false);
        logoutButton.setEnabled(true);
        logoutButton.setText(R.string.label_sign_in);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAuth.startSignIn(CloudStorageFragment2.this, "https://www.googleapis.com/auth/drive.readonly");
            }
        });
    }

    private void chooseAccount() {
        showAccountPicker(new AccountSelectListener() {
            @Override
            public void onAccountSelected(String selectedAccountName) {
                // Acts only when no token is stored or a different account was picked; choosing
                // the same account while a token is stored changes nothing.
                if (!hasStoredToken() || !selectedAccountName.equals(accountName)) {
                    accountName = selectedAccountName;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("GoogleDocAccount", accountName);
                    editor.commit();
                    showAccount(selectedAccountName);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Play Services availability changed since setup, the whole setup reruns with a null
        // state, so the fresh-start branches apply. Otherwise, on the non-Play path, the UI is
        // brought back in line with the stored tokens, which may have been added or removed while
        // the fragment was paused.
        if (googleDocsEnabled != DeviceUtils.checkGooglePlayServices(activity, "google_docs", false)) {
            onActivityCreated(null);
        } else if (!googleDocsEnabled) {
            if (signedIn) {
                if (!hasStoredToken()) {
                    showSignIn();
                    applyFilter(-1, null);
                }
            } else {
                if (hasStoredToken()) {
                    showSignedIn(true);
                    applyFilter(-1, null);
                }
            }
        }
    }

    public void setReloadEnabled(boolean enabled) {
        // Skipped when there is no view yet or isAdded() is false.
        if (reloadButton != null && isAdded()) {
            reloadButton.setEnabled(enabled);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onRefresh() {
        // Cancels loading and removes the list without putting a new one in its place; commit can
        // throw once state is saved, so the failure is reported rather than propagated.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (fragment != null) {
            if (fragment instanceof FileBrowserFragment2) {
                ((FileBrowserFragment2) fragment).cancelLoading();
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.remove(fragment);
            try {
                transaction.commit();
            } catch (Exception ex) {
                CrashReporter.reportException(ex);
                ex.printStackTrace();
            }
        }
    }

    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_choose_filter)
                .setItems(filterNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into filterNames and becomes the new type filter; the
                        // text filter is kept.
                        applyFilter(which, null);
                    }
                }).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tokens are read back in setupAccounts, and the filter values in onCreateView.
        super.onSaveInstanceState(outState);
        outState.putString("access_token", accessToken);
        outState.putString("refresh_token", refreshToken);
        outState.putInt("cur_files_filter", filterType);
        outState.putString("cur_files_text_filter", filterText);
    }

    /**
     * Runs on the thread started by showAccount, because getToken blocks.
     */
    private void fetchToken(final String accountName) {
        try {
            accessToken = com.google.android.gms.auth.GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/drive.readonly");
        } catch (UserRecoverableAuthException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadButton.setEnabled(false);
                }
            });
            activity.dismissProgress();
            if (isAdded()) {
                startActivityForResult(e.getIntent(), 1);
            }
            return;
        } catch (Exception e) {
            // Other failures are only printed, and the list is still rebuilt with whatever
            // accessToken holds.
            e.printStackTrace();
        }
        activity.dismissProgress();
        // Both steps touch views, so they are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadButton.setEnabled(true);
                applyFilter(-1, null);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (ActivityBase) getActivity();
        // Needs rootView from onCreateView; prefs are opened and migrated before the saved account
        // is read.
        applyOrientation(getResources().getConfiguration().orientation);
        prefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        migrateTokens();
        accountName = prefs.getString("GoogleDocAccount", null);
        googleDocsEnabled = DeviceUtils.checkGooglePlayServices(activity, "google_docs", true);
        // Kept because setupAccounts may run later, from onRequestPermissionsResult, and needs the
        // restored tokens.
        savedState = savedInstanceState;
        if (PermissionUtils.hasAllPermissions(requireContext(), "android.permission.READ_CONTACTS")) {
            setupAccounts();
        } else {
            // The request code is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 34556);
        }
        if (savedInstanceState != null) {
            // Rebinds the child list restored by the fragment manager, so the reload and back
            // handling work without a rebuild.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (fragment != null && fragment instanceof FileBrowserFragment2) {
                filesFragment = (FileBrowserFragment2) fragment;
            }
        }
    }

    /**
     * Replaces only the access token, in memory and in prefs; the refresh token is left as it is.
     */
    public void saveAccessToken(String token) {
        accessToken = token;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("google_drive_access_token", accessToken);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        // Passed to every FileBrowserFragment2 that applyFilter creates.
        wideLayout = isTablet();

        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
        // Both toolbars start hidden; applyOrientation shows one of them.
        toolbarV.setVisibility(View.GONE);
        toolbarH.setVisibility(View.GONE);

        logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);

        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filesFragment != null) {
                    filesFragment.refreshList(true);
                }
            }
        });

        View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Margins are in pixels, since setMargins takes raw pixel values; one listener serves
        // every button and reads the index from its tag.
        filterButtons = ListUtils.newArrayList();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 4, 10, 4);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (int) view.getTag();
                applyFilter(index, null);
            }
        };

        filterNames = getResources().getStringArray(R.array.file_filters);
        LinearLayout filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
        for (int i = 0; i < filterNames.length; i++) {
            DashboardButton btn = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
            btn.setLayoutParams(layoutParams);
            filtersHolder.addView(btn);
            filterButtons.add(btn);
            btn.setTag(i);
            btn.setOnClickListener(onClickListener);
        }

        if (savedInstanceState != null) {
            // Restores the static filters, then checks the button whose Integer tag equals
            // filterType and shows that filter's name on the filter button.
            filterType = savedInstanceState.getInt("cur_files_filter");
            filterText = savedInstanceState.getString("cur_files_text_filter");

            ((DashboardButton) filtersHolder.findViewWithTag(filterType)).setChecked(true);
            ((TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterType]);
        }

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // On back-key release, a FileExplorerFragment that is not at its root goes up one
                // level; otherwise false lets the activity handle the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (filesFragment != null && filesFragment instanceof FileExplorerFragment) {
                        FileExplorerFragment fileExplorerFragment = (FileExplorerFragment) filesFragment;
                        if (!fileExplorerFragment.isRoot()) {
                            return fileExplorerFragment.handleBackPressed();
                        }
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    private void showAccount(final String accountName) {
        logoutButton.setText(accountName);
        // The progress shown here is dismissed in fetchToken on each of its paths.
        if (isAdded()) {
            activity.showProgressMessage(getResources().getString(R.string.label_processing));
        }
        new Thread() {
            @Override
            public void run() {
                fetchToken(accountName);
            }
        }.start();
    }

    /**
     * Called from onActivityCreated and onConfigurationChanged.
     */
    private void applyOrientation(int orientation) {
        View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarH = rootView.findViewById(R.id.files_toolbar_h);

        // Landscape uses the vertical toolbar.
        verticalLayout = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (verticalLayout) {
            toolbarV.setVisibility(View.VISIBLE);
            toolbarH.setVisibility(View.GONE);
        } else {
            toolbarV.setVisibility(View.GONE);
            toolbarH.setVisibility(View.VISIBLE);
        }

        // Rebinds the search listeners and text to the views in the visible toolbar, so the search
        // follows the orientation.
        searchButton = rootView.findViewById(verticalLayout ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchEdit = (EditText) rootView.findViewById(verticalLayout ? R.id.item_search_text_v : R.id.item_search_text_h);
        searchEdit.setText(filterText);
        searchEdit.setOnEditorActionListener(searchEditorListener);
        searchEdit.setOnKeyListener(searchKeyListener);
        searchEdit.clearFocus();
        // Moves focus to a placeholder view so the search field does not keep it.
        rootView.findViewById(R.id.tmp_focus).requestFocus();
    }

    /**
     * Both captions show or hide together. Example: type 2 with text "" gives mode 1, so the type
     * caption shows filterNames[2] and the text caption is visible but empty.
     */
    private void updateFilterCaption(int filterMode) {
        TextView textFilter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        textFilter.setText(filterText);

        TextView filterInfo = (TextView) rootView.findViewById(R.id.files_caption_filter);
        filterInfo.setText(filterNames[filterType]);

        if (filterMode == 1) {

            filterInfo.setVisibility(View.VISIBLE);
            textFilter.setVisibility(View.VISIBLE);
        } else {
            filterInfo.setVisibility(View.GONE);
            textFilter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            // If granted, setup continues; if not, a dialog with the rationale is shown.
            if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
                setupAccounts();
            } else {
                showChoiceDialog(permissions, R.string.permission_rationale_accounts);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GoogleAuth handles the non-Play sign-in; a true result means its callback is still
        // pending, so processing is shown. The callback stores both tokens with apply and ignores
        // a null result.
        if (GoogleAuth.handleSignInResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> authData) {
                if (authData != null) {
                    accessToken = authData.first;
                    refreshToken = authData.second;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("google_drive_refresh_token", refreshToken);
                    editor.putString("google_drive_access_token", accessToken);
                    editor.apply();
                    activity.dismissProgress();
                    showSignedIn(true);
                }
            }
        })) {
            activity.showProcessing();
        }
        // Runs for every result, whether or not GoogleAuth handled it: request code 1 with OK
        // retries the token fetch, and any cancel except code 11011 reopens the account picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                showAccount(accountName);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode != 11011) {
                chooseAccount();
            }
        }
    }

    /**
     * Depth-first: the view first, then each child subtree.
     */
    private void setEnabledRecursive(View rootView, boolean enabled) {
        rootView.setEnabled(enabled);
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)rootView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                setEnabledRecursive(childView, enabled);
            }
        }
    }

    public void applyFilter(int filterType, String filterText) {
        // Returns without touching any view when there is no activity, it is finishing, or isAdded() is
        // false, so callers on background threads or in stale callbacks can call this freely.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        // A negative type or a null text keeps the current value. Example: (-1, "abc") keeps the
        // type and sets the text to "abc"; (2, null) sets type 2 and keeps the text.
        if (filterType >= 0) {
            CloudStorageFragment2.filterType = filterType;
        }
        if (filterText != null) {
            CloudStorageFragment2.filterText = filterText;
        }
        searchEdit.setText(CloudStorageFragment2.filterText);
        ((TextView) rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[CloudStorageFragment2.filterType]);

        for (DashboardButton filterButton : filterButtons) {
            filterButton.setChecked((int)filterButton.getTag() == CloudStorageFragment2.filterType);

        }
        int filterMode = getFilterMode();
        updateFilterCaption(filterMode);

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        // The old list stops loading before a new one is built with the filter mode (0 or 1), the
        // account and the current tokens.
        if (fragment != null && fragment instanceof FileBrowserFragment2) {
            ((FileBrowserFragment2) fragment).cancelLoading();
        }
        filesFragment = FileBrowserFragment2.newInstance(filterMode, accountName, accessToken, refreshToken, wideLayout);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.files_cloud_storage_list, filesFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Allows state loss because this can run after onSaveInstanceState, for example from the
        // runnable that fetchToken posts.
        transaction.commitAllowingStateLoss();
    }

}
