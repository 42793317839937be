/*
 * Lists a Gmail account's conversation threads, letting the user pick an account or sign in,
 * choose a label, and open a thread in ActivityEmailConversation. Account setup starts only once
 * the contacts permission is held. With Play Services, an account name becomes a token through
 * GoogleAuthUtil; otherwise a stored refresh token yields an access token through GoogleAuth.
 * Background threads then fetch labels, onLabelsLoaded orders them and picks the first, and
 * reloadConversations lists threads for that label. Every worker is stored in the shared
 * workerThread field, and the conversation loader compares against it so only the newest load
 * updates the list.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.crash.CrashReporter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.StringListAdapter;
import com.torrofen.printhand.ui.widget.MailListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleAuth;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.PermissionUtils;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class GmailFragment extends DetailsFragment  {

    /**
     * Maps Gmail system label ids, plus the local pseudo id "label_all_mail", to localized string
     * resources; applyLabelNames uses it to replace API label names with display names.
     */
    private static Map<String, Integer> labelStringIds = new HashMap<>();
    /**
     * Insertion order fixes the order in which system labels head the label dialog. Labels outside
     * this set, such as SPAM, TRASH and DRAFT, are appended after them by onLabelsLoaded in the
     * fetched map's iteration order.
     */
    private static LinkedHashSet<String> systemLabelIds;
    static {
        labelStringIds.put("INBOX", R.string.label_inbox);
        labelStringIds.put("STARRED", R.string.label_starred);
        labelStringIds.put("SENT", R.string.label_sent);
        labelStringIds.put("DRAFT", R.string.label_drafts);
        labelStringIds.put("label_all_mail", R.string.label_all);
        labelStringIds.put("SPAM", R.string.label_spam);
        labelStringIds.put("TRASH", R.string.label_trash);
        labelStringIds.put("CATEGORY_PERSONAL", R.string.label_primary);
        labelStringIds.put("CATEGORY_SOCIAL", R.string.label_social);
        labelStringIds.put("CATEGORY_PROMOTIONS", R.string.label_promotions);
        labelStringIds.put("CATEGORY_UPDATES", R.string.label_updates);
        labelStringIds.put("CATEGORY_FORUMS", R.string.label_forums);
        labelStringIds.put("IMPORTANT", R.string.label_important);
        labelStringIds.put("UNREAD", R.string.label_unread);

        systemLabelIds = new LinkedHashSet<>();
        systemLabelIds.add("INBOX");
        systemLabelIds.add("STARRED");
        systemLabelIds.add("UNREAD");
        systemLabelIds.add("SENT");
        systemLabelIds.add("IMPORTANT");
        systemLabelIds.add("label_all_mail");
        systemLabelIds.add("CATEGORY_PERSONAL");
        systemLabelIds.add("CATEGORY_SOCIAL");
        systemLabelIds.add("CATEGORY_PROMOTIONS");
        systemLabelIds.add("CATEGORY_UPDATES");
        systemLabelIds.add("CATEGORY_FORUMS");
        systemLabelIds.add("label_all_mail");
    }

    /**
     * Current OAuth access token; each time it changes it is pushed into the shared gmail instance
     * with setAccessToken.
     */
    private String accessToken;
    private String accountName;
    ActivityBase activity;
    private SharedPreferences prefs;
    private Gmail gmail = Gmail.getInstance();
    public ListView listView;
    private MailListAdapter threadAdapter;
    /**
     * Label ids in dialog order; the row index chosen in showLabelDialog is used directly as an
     * index into this vector.
     */
    private volatile Vector<String> labelIds;
    /**
     * Label id to display name; onLabelsLoaded replaces the whole map rather than editing it.
     */
    public volatile Map<String, String> labelNames;
    private Button accountButton;
    private Button labelButton;
    /**
     * Set to 1 after the user is sent to the Google consent screen; while it is nonzero onResume
     * retries the label load, and loadLabelsForAccount resets it to 0.
     */
    private int authRetryFlag;
    private String refreshToken;
    /**
     * Most recently started background job; loadConversations uses identity with this field to
     * tell whether its own results are still wanted.
     */
    public volatile Thread workerThread;
    public TextView loadingView;
    public volatile String selectedLabelId;
    /**
     * True when the Play Services account path is used; false means the web sign-in path with a
     * stored refresh token.
     */
    boolean usesGoogleAccount;

    /**
     * Label text and enabled state are posted through runOnUiThread, while the click listener is
     * set directly. Signing out clears the list, restores the sign-in button and forgets the
     * account name and refresh token both in memory and in preferences; commit writes
     * synchronously.
     */
    private void showSignOutButton() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                accountButton.setText(R.string.button_logout);
                labelButton.setEnabled(true);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                threadAdapter.clear();
                showSignInButton();
                refreshToken = null;
                accountName = null;
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("google_mail_account_name");
                editor.remove("google_mail_refresh_token");
                editor.commit();
            }
        });
    }

    /**
     * Choosing the account already in use does nothing. A different account is saved to
     * preferences before loading starts, so it is remembered even if the load fails.
     */
    private void pickAccount() {
        showAccountPicker(new AccountSelectListener() {
            @Override
            public void onAccountSelected(String account) {
                if (!account.equals(accountName)) {
                    GmailFragment.this.accountName = account;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("google_mail_account_name", accountName);
                    editor.commit();
                    loadAccountAsync(account);
                }
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread; both callers, the label dialog and the UI
     * block in onLabelsLoaded, do. The loading footer is added only when absent, because a
     * successful loadConversations removes it.
     */
    private void reloadConversations() {
        labelButton.setText(labelNames.get(selectedLabelId));
        listView.setVisibility(View.VISIBLE);
        loadingView.setText(R.string.label_loading);
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadingView);
        }
        listView.setFooterDividersEnabled(false);
        threadAdapter.clear();
        // The pseudo id is never sent to gmail; an empty label array is passed instead, and any
        // real label id is passed as a one-element array.
        if (selectedLabelId.equals("label_all_mail")) {
            gmail.setLabelIds(new String[0]);
        } else {
            gmail.setLabelIds(new String[]{selectedLabelId});
        }
        loadConversations();
    }

    /**
     * Display names are collected in labelIds order, so the dialog row index maps straight back to
     * an id. Checked item -1 preselects no row, and choosing the current label just closes the
     * dialog.
     */
    private void showLabelDialog() {
        List<String> labels = ListUtils.newList();
        for (int i = 0; i < labelIds.size(); i++) {
            labels.add(labelNames.get(labelIds.get(i)));
        }
        StringListAdapter adapter = new StringListAdapter(activity, labels);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.label_labels));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String labelId = labelIds.get(which);
                if (!labelId.equals(selectedLabelId)) {
                    selectedLabelId = labelId;
                    reloadConversations();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void startLabelLoad() {
        fetchLabels();
    }

    /**
     * Play Services path: a saved account is loaded only when PrintHand also reports at least one
     * account, otherwise the picker opens, and the account button always reopens the picker. Web
     * path: the presence of a stored refresh token alone decides between loading and offering
     * sign-in.
     */
    private void setupAccount() {
        if (usesGoogleAccount) {
            if (accountName != null && PrintHand.getAccounts().size() != 0) {
                loadAccountAsync(accountName);
            } else {
                pickAccount();
            }
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickAccount();
                }
            });
        } else {
            if (refreshToken != null) {
                showSignOutButton();
                loadAccountAsync(accountName);
            } else {
                showSignInButton();
            }
        }
    }

    /**
     * Makes up to three attempts. An auth error refreshes the token and retries at once; any other
     * GmailException waits one second first. After three failures, for example three expired
     * tokens in a row, the progress dialog is dismissed and an error shown.
     */
    private void fetchLabels() {
        workerThread = new Thread() {

            @Override
            public void run() {
                boolean success = false;
                for (int i = 0; i < 3; i++) {
                    try {
                        final Map<String, String> labels = gmail.getLabels();
                        // Adds the all-mail pseudo label with an empty name; applyLabelNames, run
                        // next on this worker thread, replaces it with R.string.label_all before
                        // the map reaches the UI.
                        labels.put("label_all_mail", "");
                        applyLabelNames(labels);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                onLabelsLoaded(labels);
                            }
                        });
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        try {
                            refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Gmail.GmailException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                if (!success) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            activity.dismissProgress();
                            activity.showErrorResource(R.string.error_gmail);
                        }
                    });
                }
                // Cleared whether or not another job replaced this thread meanwhile, unlike
                // loadConversations, which checks identity first.
                workerThread = null;
            }
        };
        workerThread.start();
    }

    /**
     * Requests the gmail.readonly scope; the result returns through onActivityResult. The label
     * button is disabled because no labels exist before sign-in.
     */
    private void showSignInButton() {
        accountButton.setText(R.string.label_sign_in);
        accountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GoogleAuth.startSignIn(GmailFragment.this, "https://www.googleapis.com/auth/gmail.readonly");
            }
        });
        labelButton.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Play Services availability no longer matches the mode chosen at setup, the whole
        // setup in onActivityCreated is rerun instead of continuing.
        if (usesGoogleAccount != DeviceUtils.checkGooglePlayServices(activity, "gmail", false)) {
            onActivityCreated(null);
            return;
        }

        // Nonzero only after the consent screen was launched, so returning from it retries the
        // label load on a new worker thread.
        if (authRetryFlag != 0) {
            workerThread = new Thread() {
                @Override
                public void run() {
                    loadLabelsForAccount(accountName);
                }
            };
            workerThread.start();
        }
    }

    public boolean isAuthorized() {
        // Reports the hasMore flag of the shared Gmail instance.
        return gmail.hasMore;
    }

    @SuppressWarnings("deprecation")
    public void refreshAccessToken() {
        // The cached token is cleared first so that getToken issues a fresh one rather than
        // returning the same cached value. If getToken throws, the previous token stays in the
        // field and is passed to gmail again.
        if (usesGoogleAccount) {
            if (accessToken != null) {
                try {
                    GoogleAuthUtil.clearToken(activity, accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                accessToken = GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Web path: the refreshed token replaces the field as returned, with no exception
            // handling here.
            accessToken = GoogleAuth.refreshAccessToken(refreshToken, activity);
        }
        gmail.setAccessToken(accessToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is inflated and labelIds and labelNames stay uncreated, so
        // onActivityCreated depends on this method having run with a container.
        if (container == null) {
            return null;
        }
        labelIds = new Vector<>();
        labelNames = new Hashtable<>();
        View converationList = inflater.inflate(R.layout.fragment_details_emails, container, false);
        converationList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView = (ListView) converationList.findViewById(android.R.id.list);
        accountButton = (Button) converationList.findViewById(R.id.button_account);
        labelButton = (Button) converationList.findViewById(R.id.button_label);
        return converationList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (ActivityBase) getActivity();

        loadingView = new TextView(activity);
        loadingView.setTextColor(PrintHand.darkTheme ? Color.WHITE : Color.BLACK);
        loadingView.setTextSize(16);
        // Converts 5 dp to pixels with rounding: density 2.0 gives 10 + 0.5, truncated to 10 px;
        // density 1.5 gives 7.5 + 0.5 = 8 px.
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
        loadingView.setPadding(padding, padding, padding, padding);
        listView.addFooterView(loadingView);
        listView.setFooterDividersEnabled(false);

        threadAdapter = new MailListAdapter(this);
        listView.setAdapter(threadAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows carrying a view tag open a thread; the loading footer is a bare
                // TextView with no tag set here, so clicks on it are ignored.
                Object tag = view.getTag();
                if (tag != null) {
                    Gmail.ThreadSummary summary = (Gmail.ThreadSummary) threadAdapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("type", getType2());
                    intent.putExtra("thread_id", summary.id);
                    intent.putExtra("title", summary.subject);
                    intent.putExtra("from", summary.senders);
                    intent.putExtra("date", summary.date.toString());
                    // Label ids are translated to display names through labelNames; an id missing
                    // from the map becomes a null entry in the array.
                    String[] labels = new String[summary.labelIds.length];
                    for (int i = 0; i < summary.labelIds.length; i++) {
                        labels[i] = labelNames.get(summary.labelIds[i]);
                    }
                    intent.putExtra("labels", labels);
                    intent.putExtra("is_unread", summary.unread);
                    intent.putExtra("is_starred", summary.starred);
                    intent.setClass(activity, ActivityEmailConversation.class);
                    startActivity(intent);
                }
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        accountName = prefs.getString("google_mail_account_name", null);
        refreshToken = prefs.getString("google_mail_refresh_token", null);

        // The third argument is true exactly when no refresh token has been stored.
        usesGoogleAccount = DeviceUtils.checkGooglePlayServices(activity, "gmail", refreshToken == null);

        if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
            setupAccount();
        } else {
            // Request code 34556 is matched in onRequestPermissionsResult, which runs setupAccount
            // once the permission is granted.
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 34556);
        }

        labelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLabelDialog();
            }
        });

        // Re-syncs the shared Gmail instance with this fragment's token, which matters when
        // onResume reruns this method after a token was obtained.
        gmail.setAccessToken(accessToken);
        // Registers this fragment in a static field so ConversationFragment can reach it for token
        // handling.
        ConversationFragment.authManager = GmailFragment.this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
                setupAccount();
            } else {
                // A refusal shows a rationale dialog instead of starting account setup.
                showChoiceDialog(permissions, R.string.permission_rationale_accounts);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handleSignInResult returns true when it recognized this result, and then the processing
        // indicator is shown. A non-null token pair stores both tokens, persists only the refresh
        // token with apply, which writes asynchronously, and loads labels.
        if (GoogleAuth.handleSignInResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> tokens) {
                if (tokens != null) {
                    accessToken = tokens.first;
                    refreshToken = tokens.second;
                    gmail.setAccessToken(accessToken);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("google_mail_refresh_token", refreshToken);
                    editor.apply();
                    activity.dismissProgress();
                    loadLabelsForAccount(accountName);
                }
            }
        })) {
            activity.showProcessing();
        }
    }

    /**
     * Lists the first 22 thread ids for the current label filter, then fetches their summaries,
     * retrying like fetchLabels. Every call replaces workerThread, so an older thread finds
     * workerThread != this and drops its results; switching labels quickly therefore never mixes
     * two lists.
     */
    public void loadConversations() {
        workerThread = new Thread() {

            @Override
            public void run() {
                boolean success = false;
                for (int i = 0; i < 3; i++) {
                    try {
                        String[] ids = gmail.listThreadIds(22);
                        final Gmail.ThreadSummary[] summaries = gmail.fetchThreadSummaries(ids);
                        if (workerThread == this) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Removal errors are reported to CrashReporter instead of
                                        // ending the UI update.
                                        listView.removeFooterView(loadingView);
                                    } catch (Exception e) {
                                        CrashReporter.reportException(e);
                                    }
                                    listView.setFooterDividersEnabled(true);
                                    if (summaries != null) {
                                        for (Gmail.ThreadSummary summary : summaries) {
                                            threadAdapter.add(summary);
                                        }
                                    }
                                    // An empty result hides the list entirely rather than showing
                                    // an empty one.
                                    if (threadAdapter.getCount() == 0) {
                                        listView.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        try {
                            refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Gmail.GmailException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // The error text goes into the footer only if no newer load has started meanwhile.
                if (!success && workerThread == this) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingView.setText(activity.getResources().getString(R.string.error_loading_conversation));
                        }
                    });
                }
                if (workerThread == this) {
                    workerThread = null;
                }
            }
        };
        workerThread.start();
    }

    /**
     * Blocks on token retrieval, so it runs on worker threads from loadAccountAsync and onResume.
     * The first UserRecoverableAuthException launches the consent screen and returns; a second
     * one, with the flag already 1, falls through and loads labels anyway with whatever token is
     * held. The web path fetches a token only when none is held yet.
     */
    private void loadLabelsForAccount(final String account) {
        if (usesGoogleAccount) {
            try {
                accessToken = GoogleAuthUtil.getToken(activity, account, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
                gmail.setAccessToken(accessToken);
            } catch (UserRecoverableAuthException e) {
                // Let the user grant access once; the load is retried afterwards
                if (authRetryFlag == 0) {
                    authRetryFlag = 1;
                    startActivity(e.getIntent());
                    workerThread = null;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (accessToken == null) {
                accessToken = GoogleAuth.refreshAccessToken(refreshToken, activity);
                gmail.setAccessToken(accessToken);
            }
        }
        // Resetting the flag stops onResume from starting another retry.
        authRetryFlag = 0;
        workerThread = null;
        startLabelLoad();
    }

    private void loadAccountAsync(final String account) {
        // The progress message is shown only while the fragment is attached, since getResources
        // requires that.
        if (isAdded()) {
            activity.showProgressMessage(getResources().getString(R.string.label_processing));
        }
        workerThread = new Thread() {
            @Override
            public void run() {
                loadLabelsForAccount(account);
            }
        };
        workerThread.start();
    }

    private void applyLabelNames(Map<String, String> labels) {
        // Values are replaced only for ids in labelStringIds; custom labels keep the names
        // returned by the API.
        for (String labelKey : labels.keySet()) {
            if (labelStringIds.containsKey(labelKey)) {
                labels.put(labelKey, activity.getResources().getString(labelStringIds.get(labelKey)));
            }
        }
    }

    /**
     * Runs on the UI thread, posted by fetchLabels, so the runOnUiThread block below runs
     * immediately. The account name is saved again and, on the web path, the button switches to
     * sign-out.
     */
    private void onLabelsLoaded(final Map<String, String> labels) {
        if (labels.size() != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("google_mail_account_name", accountName);
            if (!usesGoogleAccount) {
                showSignOutButton();
            }
            editor.commit();
            labelIds.clear();
            // Fetched labels {INBOX, SENT, Work, TRASH, label_all_mail} are ordered as INBOX,
            // SENT, label_all_mail from the system set, then Work and TRASH in map iteration
            // order.
            Set<String> customLabelSet = labels.keySet();
            for (String label : systemLabelIds) {
                // The all-mail pseudo label is always included, so labelIds is never empty and
                // get(0) below always has an element.
                if (customLabelSet.contains(label) || label.equals("label_all_mail")) {
                    labelIds.add(label);
                }
            }
            for (String label : customLabelSet) {
                if (!systemLabelIds.contains(label)) {
                    labelIds.add(label);
                }
            }
            labelNames = labels;
            selectedLabelId = labelIds.get(0);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (usesGoogleAccount) {
                        // Only the Play Services path shows the account name on the button; the
                        // web path has already switched it to sign-out.
                        accountButton.setText(accountName);
                    }
                    labelButton.setText(labelNames.get(selectedLabelId));
                    labelButton.setEnabled(true);
                    activity.dismissProgress();
                    reloadConversations();
                }
            });
        } else {
            Log.d("gmail_error", "no labels loaded");
            // An empty label map forgets the account name, so the next setup starts without one,
            // and reports an error.
            accountName = null;
            workerThread = null;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.dismissProgress();
                    activity.showErrorResource(R.string.error_gmail);
                }
            });
        }
    }
}
