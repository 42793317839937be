/*
 * Shows the messages of the selected mail account and folder in a list, pulling them from the
 * remote store a few at a time. An account can be chosen in a dialog, restored from preferences or
 * restored from saved state; setAccount stores it and calls loadFoldersList, whose background
 * thread fills folders, resets currentFolder to INBOX and sends SHOW_CONVERSATIONS. The handler
 * then calls showFolderConversations, which clears the adapter and calls loadConversations for the
 * first page. Each page loader is a WorkThread tagged with a generation number, and its posted
 * results are dropped unless that number still equals loadGeneration. waitEndOfLoading joins the
 * running loader before the folder list is rebuilt or a message is opened.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.BinaryTempFileBody;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.widget.AccountAdapter;
import com.torrofen.printhand.ui.widget.LabelAdapter;
import com.torrofen.printhand.ui.widget.MailAdapter;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printservice.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailsEmails extends FragmentDetails {

    /**
     * Server-side folder name of the inbox. It is shown under a localized label and is the
     * fallback folder when the store lists none.
     */
    private static final String INBOX = "INBOX";

    /**
     * Preference key for accountsJson serialized as a JSON string that maps each uuid to its
     * display name.
     */
    private static final String MAIL_ACCOUNTS_LIST = "mailAccountsList";
    /**
     * Preference key for the selected account's uuid, stored as an empty string when no account is
     * selected.
     */
    private static final String CURRENT_MAIL_ACCOUNT_UUID = "currentMailAccountUuid";

    /**
     * Message.what codes shared with holders of handler. SHOW_CONVERSATIONS below uses 0, so it
     * cannot collide with these.
     */
    public static final int CANCEL = 1;
    public static final int AUTH = 2;
    public static final int ERROR = 3;
    public static final int DELETE = 4;

    /**
     * Page size: one loadConversations run fetches at most this many messages.
     */
    private static final int COUNT_TO_LOAD = 5;

    private static final int SHOW_CONVERSATIONS = 0;

    private View root;

    private Button buttonAccount;
    private Button buttonLabel;

    private Account mAccount;
    /**
     * Maps uuid to email. The order of names() is used for the account dialog rows and for the
     * index carried by DELETE.
     */
    private JSONObject accountsJson;
    private String mCurrentAccountUuid;
    private String mCurrentAccountName;
    public ListView mList;
    private ActivityBase mActivity;
    private MailAdapter adapter;
    /**
     * Filled on a background thread in loadFoldersList and read on the main thread by
     * showFoldersDialog.
     */
    private Vector<String> folders;
    /**
     * Becomes true when the message count equals the number already loaded. onResume checks it
     * before resuming paging.
     */
    public boolean isFullyLoaded = false;
    public String currentFolder = INBOX;
    /**
     * Set by waitEndOfLoading(true). The next loader run that sees it skips loading and resets it
     * to false, so it suppresses exactly one run.
     */
    private boolean folderClosed;
    /**
     * True while a message is being opened. Loader runs that start in this state do nothing, and
     * onResume uses the flag to restart paging.
     */
    private boolean mailOpened;
    public TextView mLoading;

    /**
     * The running page loader, or null. It is cleared by the loader itself and read from other
     * threads.
     */
    public volatile WorkThread wt;
    /**
     * Incremented on each loadConversations call. Callbacks posted by a loader compare it with the
     * value they captured.
     */
    private int loadGeneration;

    /**
     * Called from onCreateView, and from onActivityCreated when no view was created, so mList and
     * both buttons exist in either case.
     */
    private void updateLayouts(LayoutInflater inflater) {

        folders = new Vector<String>();

        root = inflater.inflate(R.layout.fragment_details_emails, null);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mList = (ListView) root.findViewById(android.R.id.list);

        buttonAccount = (Button) root.findViewById(R.id.button_account);
        buttonLabel = (Button) root.findViewById(R.id.button_label);

        buttonAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAccountsDialog();        
            }
        });

        buttonLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFoldersDialog();
            }
        });
    }

    /**
     * Uses the looper of the thread that constructs the fragment. Background threads send or post
     * here so that view and dialog work runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ERROR:
                mActivity.stopStatusDialog();
                // When arg1 is zero, obj is the whole error text. Otherwise arg1 is passed to
                // showErrorDialog along with obj, and nothing is shown if obj is null.
                if (msg.arg1 == 0)
                    mActivity.showErrorDialog((String) msg.obj);
                else {
                    if (msg.obj != null)
                        mActivity.showErrorDialog(msg.arg1, (String) msg.obj);
                }
                break;
            case AUTH:
                // obj is the newly authorized Account. It is saved, then setAccount(null, true)
                // adds it to accountsJson and loads its folders.
                mAccount = (Account) msg.obj;
                mAccount.save(mActivity);
                setAccount(null, true);
                mActivity.stopStatusDialog();
                break;
            case SHOW_CONVERSATIONS:
                mActivity.stopStatusDialog();
                showFolderConversations(currentFolder);
                break;
            case DELETE:
                // arg1 indexes accountsJson.names(). If the deleted uuid is the current one, the
                // selection is cleared first, storing an empty uuid. The account is then removed
                // from the map and from storage, and the shrunken list is saved.
                String uuid = accountsJson.names().optString(msg.arg1);
                if(mCurrentAccountUuid != null && uuid != null && mCurrentAccountUuid.equals(uuid)) {
                    mAccount = null;
                    setAccount(null, false);
                }
                
                accountsJson.remove(uuid);

                Account.delete(mActivity, uuid);

                SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
                Editor editor = preferences.edit();
                editor.putString(MAIL_ACCOUNTS_LIST, accountsJson.toString());
                editor.commit();
                break;
            default:
                break;
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is returned without a container. onActivityCreated then builds the layout
        // itself.
        if (container == null) {
            return null;
        }
        
        updateLayouts(inflater);
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String uuid = null;
        String accounts = null;

        mActivity = (ActivityBase) getActivity();

        mailOpened = false;

        // Set before any message bodies can be fetched by a loader.
        BinaryTempFileBody.setTempDirectory(Utils.getTempDir());

        if (mList == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            updateLayouts(inflater);
        }

        // Footer that shows progress and, after a failure, the error text. It is removed once a
        // folder is fully loaded and re-added by showFolderConversations.
        mLoading = new TextView(mActivity);
        mLoading.setTextColor(PrintHand.isBlackTheme ? Color.WHITE  : Color.BLACK);
        mLoading.setTextSize(16);
        // Converts 5dp to pixels with rounding. For example, density 2.0 gives 10.5, which
        // truncates to 10.
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
        mLoading.setPadding(padding, padding, padding, padding);
        mList.addFooterView(mLoading);
        mList.setFooterDividersEnabled(false);

        adapter = new MailAdapter(this);

        mList.setAdapter(adapter);

        // A fresh start reads preferences, defaulting to "". A restore reads the keys written by
        // onSaveInstanceState and hands handler to a surviving auth dialog so its result still
        // reaches this instance.
        if (savedInstanceState == null) {
            SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);

            uuid = preferences.getString(CURRENT_MAIL_ACCOUNT_UUID, "");
            accounts = preferences.getString(MAIL_ACCOUNTS_LIST, "");
        } else {
            uuid = savedInstanceState.getString("current_account_uuid");
            currentFolder = savedInstanceState.getString("current_folder");
            accounts = savedInstanceState.getString("accounts_string");

            DialogFragmentMailAuth dialog = (DialogFragmentMailAuth) 
                    getFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
            if (dialog != null)
                dialog.setHandler(handler);
        }

        try {
            // An empty string yields an empty account map.
            if (accounts.length() > 0) {
                accountsJson = new JSONObject(accounts);
            } else {
                accountsJson = new JSONObject();
            }
        } catch (JSONException e) {
            // Not JSON: read it as uuid/name pairs separated by NUL characters
            String[] accountsArray = accounts.split("\0");

            accountsJson = new JSONObject();

            // For example, "u1\0a@x\0u2\0b@y" becomes {u1: a@x, u2: b@y}. A single element leaves
            // the map empty.
            if (accountsArray.length > 1) {
                for (int i = 0; i < accountsArray.length; i += 2) {
                    try {
                        accountsJson.put(accountsArray[i], accountsArray[i + 1]);
                    } catch (JSONException ex) {
                        ex.printStackTrace();

                        UEH.reportThrowable(e);
                    }
                }
            }
        }

        // Selecting the stored account also starts loading its folders.
        if (uuid != null && uuid.length() > 0)
            setAccount(uuid, false);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Rows without a String[] tag, such as the untagged loading footer, are ignored.
                // Elements 0 to 2 are forwarded as title, from and date.
                final String[] dt = (String[]) view.getTag();

                if (dt != null) {
                    mailOpened = true;

                    mActivity.alertStatusDialog(getString(R.string.label_loading));

                    // Runs off the main thread because waitEndOfLoading joins the page loader,
                    // which can be blocked on the network. mailOpened was set first, so a loader
                    // that has not yet reached its check skips its page.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                waitEndOfLoading(false);

                                Intent i = new Intent();

                                i.putExtra("account", mAccount);
                                i.putExtra("folder", currentFolder);
                                i.putExtra("type", getShownType());
                                i.putExtra("mess_uid", adapter.getItem(position).getUid());
                                i.putExtra("title", dt[0]);
                                i.putExtra("from", dt[1]);
                                i.putExtra("date", dt[2]);

                                i.setClass(mActivity, ActivityEmailConversation.class);

                                startActivity(i);
                            } catch (Exception e) {
                                // On failure mailOpened is cleared so later pages are not blocked.
                                // The status dialog is closed either way.
                                mailOpened = false;
                            } finally {
                                mActivity.stopStatusDialog();
                            }
                        }
                    }).start();

                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_folder", currentFolder);
        outState.putString("current_account_uuid", mCurrentAccountUuid);
        outState.putString("accounts_string", accountsJson.toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loader runs were skipped while a message was open, so on return paging resumes from the
        // number of messages the adapter already holds.
        if(mailOpened && !isFullyLoaded && mAccount != null && adapter != null
                && currentFolder != null && currentFolder.length() > 0) {
            loadConversations(currentFolder, adapter.getCount());
        }

        mailOpened = false;
    }

    /**
     * With isNewAccount false, builds the Account from a non-empty uuid and otherwise keeps
     * mAccount. With true, it uses the mAccount set by AUTH and adds it to accountsJson. Either
     * way it then updates the buttons, persists the selection and reloads folders.
     */
    private void setAccount(String uuid, boolean isNewAccount) {
        if (!isNewAccount) {
            if(uuid != null && uuid.length() > 0)
                mAccount = new Account(mActivity, uuid);
        }

        // With no account, the stored uuid is "", the button shows the generic accounts label and
        // the folder button is disabled.
        mCurrentAccountUuid = (mAccount != null ? mAccount.getUuid() : "");
        mCurrentAccountName = (mAccount != null ? mAccount.getEmail() : getString(R.string.label_accounts));

        buttonAccount.setText(mCurrentAccountName);
        buttonLabel.setEnabled(mAccount != null);

        SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString(CURRENT_MAIL_ACCOUNT_UUID, mCurrentAccountUuid);

        if (isNewAccount) {
            try {
                accountsJson.put(mAccount.getUuid(), mCurrentAccountName);
                editor.putString(MAIL_ACCOUNTS_LIST, accountsJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.commit();

        loadFoldersList();
    }

    /**
     * Rows are built in folders order, so which indexes folders directly. Picking the current
     * folder only dismisses the dialog.
     */
    private void showFoldersDialog() {
        List<String> labelsList = Lists.newArrayList();

        for (int i = 0; i < folders.size(); i++) {
            labelsList.add(INBOX.equals(folders.get(i)) ? getString(R.string.label_inbox) : folders.get(i));
        }

        BaseAdapter adapter = new LabelAdapter(mActivity, labelsList);

        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.label_labels))
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String newFolder = folders.get(which);
                        if (!newFolder.equals(currentFolder))
                            showFolderConversations(newFolder);
                        dialog.dismiss();
                    }
                });

        adb.show();
    }

    /**
     * Rows are the names in names() order plus a final add-account row. With two accounts, which 2
     * opens the auth dialog and which 0 or 1 maps back to a uuid at the same index of names().
     * With no accounts, names() is null, toJSONArray returns null and only the add row appears.
     */
    private void showAccountsDialog() {
        final List<String> accountsList = new ArrayList<String>();

        try {
            JSONArray accountsArray = accountsJson.toJSONArray(accountsJson.names());
            if (accountsArray != null) {
                for (int i = 0; i < accountsArray.length(); i++) {
                    accountsList.add(accountsArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            UEH.reportThrowable(e);
        }

        accountsList.add(getString(R.string.button_add_account));

        BaseAdapter adapter = new AccountAdapter(mActivity, accountsList, handler, true);

        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.label_accounts))
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if(which == accountsList.size() - 1) {
                            showAuthDialog();
                        } else {
                            String uuid = accountsJson.names().optString(which);
                            if(!uuid.equals(mCurrentAccountUuid))
                                setAccount(uuid, false);
                        }

                        dialog.dismiss();
                    }
                });

        adb.show();
    }

    /**
     * The tag matches the lookup in onActivityCreated, so the handler can be reattached after
     * recreation.
     */
    private void showAuthDialog() {
        DialogFragmentMailAuth dialog = new DialogFragmentMailAuth();
        dialog.setHandler(handler);
        dialog.show(getFragmentManager(), "DialogFragmentMailAuth");
    }

    /**
     * Resets paging, labels the folder button, re-adds the footer removed after a previous full
     * load, clears the adapter and loads from offset 0. Without an account the list is hidden. The
     * localized inbox label is used only while the fragment is attached.
     */
    private void showFolderConversations(String folder) {
        isFullyLoaded = false;

        currentFolder = folder;

        String folderLabel;
        if (INBOX.equals(folder) && isAdded())
            folderLabel = getString(R.string.label_inbox);
        else
            folderLabel = folder;

        buttonLabel.setText(folderLabel);
        if (mAccount != null) {
            mList.setVisibility(View.VISIBLE);
            mLoading.setText(R.string.label_loading);
            if(mList.getFooterViewsCount() == 0)
                mList.addFooterView(mLoading);
            mList.setFooterDividersEnabled(false);
            adapter.clearData();
            loadConversations(folder, 0);
        } else {
            mList.setVisibility(View.GONE);
        }
    }

    public void loadConversations(final String folder, final int loaded) {
        // Captured here so every callback from this run can tell whether a newer load has started
        // since.
        final int generation = ++loadGeneration;
        wt = new WorkThread(false) {

            @Override
            public void run() {
                // Skips the run while a message is being opened or after waitEndOfLoading(true)
                // asked for a stop.
                if (!mailOpened && !folderClosed) {
                    Folder remoteFolder = null;

                    try {
                        Store remoteStore = mAccount.getRemoteStore();

                        remoteFolder = remoteStore.getFolder(folder);
                        remoteFolder.open(Folder.OpenMode.READ_WRITE);

                        int count = remoteFolder.getMessageCount();

                        // Equality means no unloaded messages remain, so the folder is closed and
                        // the footer is later removed.
                        final boolean fullyLoaded = (count == loaded);

                        if (!fullyLoaded) {
                            // Load the next page of messages, newest first
                            int end = count - loaded;
                            // Messages are numbered from 1, with the newest at count. With count
                            // 12 and loaded 0, end is 12 and start is 8. With loaded 10, end is 2
                            // and start is 1, giving two messages.
                            int start = end - ((end < COUNT_TO_LOAD) ? end : COUNT_TO_LOAD) + 1;

                            final com.torrofen.printhand.mail.Message[] messages = remoteFolder.getMessages(start, end, new Date(0),
                                    null);

                            // Orders the page by descending numeric uid, so larger uids come first
                            // in the adapter.
                            Arrays.sort(messages, new UidReverseComparator());

                            FetchProfile fp = new FetchProfile();

                            // Flags are requested only when the folder supports them. The body is
                            // always requested.
                            if (remoteFolder.supportsFetchingFlags()) {
                                fp.add(FetchProfile.Item.FLAGS);
                            }
                            fp.add(FetchProfile.Item.BODY_SANE);

                            remoteFolder.fetch(messages, fp, null);

                            // Adapter changes run on the handler's thread and only if this is
                            // still the newest load.
                            handler.post(new Runnable() {
                                public void run() {
                                    if (generation == loadGeneration)
                                        adapter.addData(messages, loaded);
                                }
                            });

                        } else {
                            remoteFolder.close();
                        }

                        // Posted after the page, and the handler runs posts in order, so the empty
                        // check already sees the added messages.
                        handler.post(new Runnable() {

                            public void run() {
                                if (generation != loadGeneration)
                                    return;
                                isFullyLoaded = fullyLoaded;
                                try {
                                    if (isFullyLoaded) {
                                        mList.removeFooterView(mLoading);
                                    }
                                } catch (Exception e) {
                                    UEH.reportThrowable(e);
                                }

                                if (adapter.isEmpty()) {
                                    mList.setVisibility(View.GONE);
                                } else {
                                    mList.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                        // The error text goes into the footer, only for the current load.
                        handler.post(new Runnable() {

                            public void run() {
                                if (generation == loadGeneration)
                                    mLoading.setText(mActivity.getResources().getString(R.string.error_loading_conversation) + " "
                                            + ex.getMessage());
                            }
                        });
                    } finally {
                        // The folder is closed only after waitEndOfLoading has set needClose.
                        // Otherwise it stays open.
                        if (FragmentDetailsEmails.this.wt != null && FragmentDetailsEmails.this.wt.needClose) {
                            if (remoteFolder != null)
                                remoteFolder.close();
                        }
                        // Cleared only if the field still points at this run, so a newer loader's
                        // reference is kept.
                        if (FragmentDetailsEmails.this.wt == this)
                            FragmentDetailsEmails.this.wt = null;
                    }

                } else {
                    folderClosed = false;
                }
            }
        };

        wt.start();
    }

    /**
     * Shows a status dialog, waits for any loader with closeFolder true, rebuilds folders from the
     * account's personal namespaces and falls back to INBOX when the list is empty.
     */
    private void loadFoldersList() {

        mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));

        new Thread(new Runnable() {

            public void run() {

                waitEndOfLoading(true);

                folders.clear();

                // Every folder list rebuild starts over at the inbox.
                currentFolder = INBOX;

                try {
                    try {

                        if (mAccount != null) {
                            Store remoteStore = mAccount.getRemoteStore();
                            List<? extends Folder> foldersList = remoteStore.getPersonalNamespaces(true);
                            for (Folder folder : foldersList) {
                                folders.add(folder.getName());
                            }
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }

                    if (folders.isEmpty()) {
                        folders.add(currentFolder);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // After an error, ERROR is sent and SHOW_CONVERSATIONS still follows, so both
                    // messages stop the status dialog.
                    Message msg = handler.obtainMessage(ERROR, 0, 0, ex.getMessage());
                    handler.sendMessage(msg);
                }

                handler.sendEmptyMessage(SHOW_CONVERSATIONS);
            }
        }).start();
    }

    /**
     * Sorts larger numeric uids first. For example, comparing "7" with "12" returns 1, so "12"
     * precedes "7". Null messages, null uids or unparsable uids compare as 0.
     */
    private class UidReverseComparator implements Comparator<com.torrofen.printhand.mail.Message> {

        @Override
        public int compare(com.torrofen.printhand.mail.Message o1, com.torrofen.printhand.mail.Message o2) {

            int result = 0;

            if (o1 != null && o2 != null && o1.getUid() != null && o2.getUid() != null) {

                Long id1 = null;
                Long id2 = null;

                try {
                    id1 = Long.parseLong(o1.getUid());
                    id2 = Long.parseLong(o2.getUid());
                } catch (NumberFormatException e) {
                    return result;
                }

                if (id1 < id2) {
                    result = 1;
                } else if (id1 > id2) {
                    result = -1;
                }
            }

            return result;
        }
    }

    /**
     * Reads wt once because the loader can null the field. Sets needClose so the loader's finally
     * block closes the folder, joins it, then stores closeFolder in folderClosed. With no loader,
     * or on interruption, folderClosed is unchanged.
     */
    private void waitEndOfLoading(boolean closeFolder) {
        WorkThread running = wt;
        if (running != null) {
            try {
                running.needClose = true;
                running.join();
                folderClosed = closeFolder;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Thread that carries the needClose flag. loadConversations subclasses it anonymously with the
     * page-loading body.
     */
    public class WorkThread extends Thread {

        private boolean needClose;

        private WorkThread(boolean needClose) {
            this.needClose = needClose;
        }
    }
}
