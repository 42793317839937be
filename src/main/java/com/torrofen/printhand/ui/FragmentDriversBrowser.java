/*
 * Shows a dialog that lets the user pick a printer driver from a tree of DriverHandleEntry folders
 * and then sets the printer up with it. onCreateView requests the driver list through
 * PrintHand.printersManager; the callback forwards start and finish to handler, which stores the
 * list and shows the root folder. Tapping a folder opens it, the ".." row or the back key moves
 * up, and typing in the search field swaps in a flat, filtered SearchAdapter. Tapping a driver
 * starts setup, whose progress messages reach handlerSetup and drive the status dialog, error
 * dialogs and where the user goes next.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrofen.UEH;
import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.widget.DriverView;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.IGetDriversCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.util.DriverHandleEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Both adapters read the shared driverHandlesList, and SearchAdapter also shares searchList and
 * searchTokens with the fragment, so the list must be loaded before search results or folders can
 * show anything.
 */
public class FragmentDriversBrowser extends DialogFragment {

    /**
     * Writes nothing into the bundle; the driver list is requested again each time onCreateView
     * runs.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }


    View root;
    private ListView list;
    private SearchAdapter searchAdapter;
    private ActivityBase mActivity;
    private FolderAdapter folderAdapter;
    /**
     * Top-level entries of the driver tree, replaced when the fetch finishes; folder entries hold
     * their children in data.
     */
    private List<DriverHandleEntry> driverHandlesList;
    /**
     * Flat result of the last search, rebuilt from scratch on every query.
     */
    private List<DriverHandleEntry> searchList;

    /**
     * Lowercased words of the last query, kept so SearchAdapter.getView can bold the same words
     * that search matched.
     */
    private String[] searchTokens;
    /**
     * The three flags come from the arguments bundle and choose what handlerSetup does after
     * setup.
     */
    boolean isWizard;
    boolean isService;
    boolean isDriverChange;
    private BaseSetupPrinterCallback setupPrinterCallback;

    /**
     * Flags go into the arguments bundle rather than fields so they survive fragment recreation;
     * onCreateView reads them back under the same keys.
     */
    public static FragmentDriversBrowser newInstance(boolean isWizard, boolean isService, boolean isDriverChange) {
        FragmentDriversBrowser f = new FragmentDriversBrowser();
        Bundle args = new Bundle();
        args.putBoolean("is_wizard", isWizard);
        args.putBoolean("is_service", isService);
        args.putBoolean("is_driver_change", isDriverChange);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_drivers_browser, null);

        list = (ListView) root.findViewById(android.R.id.list);
        // Starts empty so both adapters can iterate it safely before the fetch returns.
        driverHandlesList = new ArrayList<DriverHandleEntry>();
        // The hosting activity must be an ActivityBase or this cast throws ClassCastException.
        mActivity = (ActivityBase) getActivity();
        folderAdapter = new FolderAdapter();
        list.setAdapter(folderAdapter);


        isWizard = getArguments().getBoolean("is_wizard");
        isService = getArguments().getBoolean("is_service");
        isDriverChange = getArguments().getBoolean("is_driver_change");
        // Setup progress for this dialog arrives as messages on handlerSetup through this
        // callback.
        setupPrinterCallback = new BaseSetupPrinterCallback(handlerSetup);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index comes from the tag each adapter's getView sets, and getItem is
                // called on whichever adapter is current, so clicks work in both folder and search
                // mode.
                int pos = (Integer) view.getTag();
                DriverHandleEntry e = (DriverHandleEntry) list.getAdapter().getItem(pos);
                // Entries with a non-null data list are folders, and the ".." row is handled in
                // this branch too; any other entry with a driver handle is a selectable driver.
                if (e.data != null) {
                    if (!"..".equals(e.name)) {
                        folderAdapter.changeFolder(e);
                    } else {
                        // The parent is the second-to-last folder in the chain, or the root when
                        // the chain has one folder; with chain [A, B] this calls changeFolder(A),
                        // which pops B.
                        folderAdapter.changeFolder((folderAdapter.chain.size() > 1 ? folderAdapter.chain.get(folderAdapter.chain.size() - 2) : null));
                    }
                } else if (e.driverHandle != null) {
                    // The chosen handle goes into a static field shared with ActivityPrinter;
                    // setup is first tried with false, and case 11 in handlerSetup retries with
                    // true after the user agrees.
                    ActivityPrinter.defaultDriverHandle = e.driverHandle;
                    PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, false, setupPrinterCallback);
                }
            }
        });
        root.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-up of Back is consumed, and only while inside a folder; at the root
                // it returns false so the default back handling runs.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (folderAdapter.chain.size() > 0)) {
                    folderAdapter.changeFolder((folderAdapter.chain.size() > 1 ? folderAdapter.chain.get(folderAdapter.chain.size() - 2) : null));
                    handled = true;
                }

                return handled;
            }
        });
        // Holds the flat search results that SearchAdapter shows.
        searchList = new Vector<DriverHandleEntry>();
        searchAdapter = new SearchAdapter();
        EditText search = (EditText) root.findViewById(R.id.search_driver);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field returns to folderAdapter, which still holds the folder that was
                // open before the search.
                if (s.length() == 0) {
                    list.setAdapter(folderAdapter);
                } else {
                    // Search runs again on every edit; the adapter is set only when it changes, so
                    // each keystroke just refreshes the rows through fireOnChanged.
                    searchAdapter.search(s.toString());
                    if (list.getAdapter() != searchAdapter) {
                        list.setAdapter(searchAdapter);
                    }
                }
            }
        });
        // The result comes back through getDriversCallback, which posts to handler, so list
        // updates run on the thread that created handler rather than the caller's thread.
        PrintHand.printersManager.getDriversList(ActivityPrinter.defaultTransportType, getDriversCallback);
        return root;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getActivity().getResources().getString(R.string.dialog_choose_printer_model));
        return dialog;

    }

    /**
     * Browses one folder level at a time; chain is the path of opened folders from the root, and
     * entries are the rows shown for the last one.
     */
    class FolderAdapter implements ListAdapter {

        private List<DataSetObserver> observers = null;

        private Vector<DriverHandleEntry> chain = new Vector<DriverHandleEntry>();
        private Vector<DriverHandleEntry> entries = new Vector<DriverHandleEntry>();

        public FolderAdapter() {
        }

        /**
         * With chain [A, B]: changeFolder(A) pops B because A is second-to-last; changeFolder(C)
         * appends to give [A, B, C]; changeFolder(B) leaves the chain as it is; null clears it
         * back to the root. Rows are then rebuilt from the target folder.
         */
        public void changeFolder(DriverHandleEntry folder) {
            if (folder != null) {
                if (chain.size() > 1 && chain.get(chain.size() - 2) == folder) {
                    chain.remove(chain.size() - 1);
                } else if (chain.size() == 0 || folder != chain.lastElement()) {
                    chain.add(folder);
                }
            } else {
                chain.clear();
            }
            entries.clear();
            if (folder != null) {
                // The ".." row is always row 0 inside a folder, so tapping it goes one level up;
                // the root has no such row.
                entries.add(new DriverHandleEntry("..", true, null));
            }
            if (folder == null) {
                entries.addAll(driverHandlesList);
            } else {
                entries.addAll(folder.data);
            }
            // Observers are told so the ListView reloads count and rows from the new entries.
            fireOnChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids depend on the row position and hasStableIds returns false, so the list does not
            // rely on them to keep rows.
            return entries.get(position).hashCode() << (position + 16);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriverHandleEntry driver = (DriverHandleEntry) entries.get(position);
            DriverView v;
            // With a single view type, any recycled view is a DriverView and is only relabelled.
            if (convertView == null) {
                v = new DriverView(mActivity, driver.name, driver.type_rid);
            } else {
                v = (DriverView) convertView;
                v.setName(driver.name);
                v.setType(driver.type_rid);
            }
            // The click listener reads this tag to find the entry for the tapped row.
            v.setTag(Integer.valueOf(position));
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return entries.size() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The list is created on first use, and an observer that is already registered is not
            // added twice.
            if (observers == null) {
                observers = new ArrayList<DataSetObserver>();
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observers != null) {
                observers.remove(observer);
            }
        }

        public void fireOnChanged() {
            if (observers != null) {
                // Notification walks observers in the order they were registered.
                int count = observers.size();
                for (int i = 0; i < count; i++) {
                    observers.get(i).onChanged();
                }
            }
        }
    }

    /**
     * Shows every driver anywhere in the tree whose name contains all query words, ignoring case,
     * with no folders.
     */
    class SearchAdapter implements ListAdapter {

        private List<DataSetObserver> observers = null;

        public SearchAdapter() {
        }

        /**
         * "hp laser" splits into ["hp", "laser"]: "HP LaserJet 1020" contains both and is kept,
         * "HP DeskJet" lacks "laser" and is dropped. A double space yields an empty token, which
         * every name contains, so it does not change matches.
         */
        public void search(String query) {
            searchList.clear();
            searchTokens = query.toLowerCase().split(" ");
            for (DriverHandleEntry entry : driverHandlesList) {
                searchRec(entry);
            }
            fireOnChanged();
        }

        /**
         * Walks the tree depth-first, so matches appear in tree order; folders only pass the
         * search down to their children and are never added themselves.
         */
        private void searchRec(DriverHandleEntry entry) {
            if (entry.data == null) {
                boolean found = true;
                String name = entry.name.toLowerCase();
                // Stops at the first token the name lacks.
                for (String token : searchTokens) {
                    if (!name.contains(token)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    searchList.add(entry);
                }
            } else {
                for (DriverHandleEntry driverHandleEntry : entry.data) {
                    searchRec(driverHandleEntry);
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (observers == null) {
                observers = new ArrayList<DataSetObserver>();
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observers != null) {
                observers.remove(observer);
            }
        }

        @Override
        public int getCount() {
            return searchList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return searchList.get(position).hashCode() << (position + 16);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriverHandleEntry driver = searchList.get(position);
            SpannableStringBuilder spannableName = new SpannableStringBuilder(driver.name);
            String name = driver.name.toLowerCase();
            // Every occurrence of every token is bolded, overlaps included: in "aaa" the token
            // "aa" is found at 0 and again at 1. Empty tokens are skipped by the length check.
            for (String token : searchTokens) {
                int pos = name.indexOf(token);
                // The next search starts one character after the last match, which is how
                // overlapping matches are found.
                while (pos >= 0 && token.length() > 0) {
                    spannableName.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + token.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pos = name.indexOf(token, pos + 1);
                }
            }
            DriverView v;
            if (convertView == null) {
                v = new DriverView(mActivity, spannableName, driver.type_rid);
            } else {
                v = (DriverView) convertView;
                v.setName(spannableName);
                v.setType(driver.type_rid);
            }
            // The click listener reads this tag to find the driver in searchList.
            v.setTag(Integer.valueOf(position));
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return searchList.isEmpty();
        }

        public void fireOnChanged() {
            if (observers != null) {
                int count = observers.size();
                for (int i = 0; i < count; i++) {
                    observers.get(i).onChanged();
                }
            }
        }
    }

    /**
     * handler switches on these, and the callback sends MESSAGE_DRIVERS_SEARCH_START and
     * MESSAGE_DRIVERS_SEARCH_FINISH, which have the same values 1 and 2, so both sets of names
     * must stay equal.
     */
    static final int MESSAGE_START = 1;
    static final int MESSAGE_FINISH = 2;
    // Receives printer setup progress messages posted by BaseSetupPrinterCallback
    private Handler handlerSetup = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (mActivity != null && !mActivity.isFinishing()) {
                switch (msg.what) {
                    case 1:
                        mActivity.alertStatusDialog(mActivity.getResources().getString(R.string.label_processing));

                        break;
                    case 2:
                        mActivity.stopStatusDialog();
                        break;
                    case 13:
                        mActivity.alertStatusDialog(mActivity.getResources().getString(R.string.label_processing));
                        break;
                    case 12:
                        // The progress value is read from the message bundle under "percent".
                        mActivity.updateStatusDialog(msg.getData().getInt("percent"));
                        break;
                    case 14: {
                        // On 14, the wizard moves to its "test_print" step and a driver change
                        // refreshes the options screen; otherwise the hosting activity finishes.
                        if (isWizard || isDriverChange) {
                            mActivity.stopStatusDialog();
                            try {
                                // A failed dismiss is reported through UEH instead of stopping the
                                // rest of this case.
                                FragmentDriversBrowser.this.dismiss();
                            } catch (Exception e) {
                                UEH.reportThrowable(e);
                            }
                            if (isWizard)
                                ((ActivityWizard) mActivity).showWizardStep("test_print");
                            else {
                                mActivity.stopStatusDialog();
                                try {
                                    FragmentDriversBrowser.this.dismiss();
                                } catch (Exception e) {
                                    UEH.reportThrowable(e);
                                }
                                FragmentOptions fragment;
                                // Landscape keeps the options fragment in
                                // fragment_options_holder_v and portrait in
                                // fragment_options_holder_h; when neither holds it, the details
                                // container is tried.
                                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    fragment = (FragmentOptions) getFragmentManager().findFragmentById(R.id.fragment_options_holder_v);
                                }
                                else {
                                    fragment = (FragmentOptions) getFragmentManager().findFragmentById(R.id.fragment_options_holder_h);
                                }
                                // find it when reopen activity
                                if(fragment == null) {
                                    Fragment f = getFragmentManager().findFragmentById(R.id.details);
                                    if((f != null) && (f instanceof FragmentOptions)) {
                                        fragment = (FragmentOptions) f;
                                    }
                                }
                                if(fragment != null) {
                                    fragment.initUI();
                                    ActivityBase activity = (ActivityBase) fragment.getActivity();
                                    // Preview refresh is always flagged; an ActivityPreview host
                                    // is resumed directly, and any other host is flagged to
                                    // refresh options later.
                                    ActivityPreview.refreshPreview = true;
                                    if(activity instanceof ActivityPreview) {
                                        activity.onResume();
                                    }
                                    else {
                                        ActivityPreview.refreshOptions = true;
                                    }
                                }
                            }
                        } else {
                            // In service mode a "printer_setup" broadcast is sent before
                            // finishing; otherwise the activity returns RESULT_FIRST_USER to its
                            // caller.
                            if(isService){
                                Intent intent = new Intent("printer_setup");
                                mActivity.sendBroadcast(intent);
                                mActivity.stopStatusDialog();
                                mActivity.finish();
                            }
                            else {
                                mActivity.stopStatusDialog();
                                mActivity.setResult(Activity.RESULT_FIRST_USER);
                                mActivity.finish();
                            }
                        }
                    }
                    break;
                    case 11: {
                        // On 11 the user is asked to install; only the install button restarts
                        // setup, now with true, and the prompt cannot be dismissed by tapping
                        // outside it or by Back.
                        new AlertDialogBuilder(mActivity, getResources().getString(R.string.dialog_install_drivers_text), R.string.button_install, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mActivity.alertStatusDialog(mActivity.getResources().getString(R.string.label_processing));
                                PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, true, setupPrinterCallback);
                            }
                        }, R.string.button_cancel).setCancelable(false).show();
                        // The progress dialog is closed while the prompt waits for the user.
                        mActivity.stopStatusDialog();
                    }
                    break;
                    case 15: {
                        mActivity.stopStatusDialog();
                        // On 15 the error comes either as a Result object or as text under
                        // "message" in the bundle.
                        if (msg.obj instanceof Result) {
                            mActivity.showErrorDialog((Result) msg.obj);
                        } else {
                            mActivity.showErrorDialog(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
                        }
                    }
                    break;
                    case 10: {
                        // On 10 the hosting activity finishes.
                        mActivity.finish();
                        mActivity.stopStatusDialog();
                    }
                    break;
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same guard as handlerSetup: nothing changes once the activity is finishing.
            if (mActivity != null && !mActivity.isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_START:
                        mActivity.alertStatusDialog(mActivity.getResources().getString(R.string.label_processing));
                        break;
                    case MESSAGE_FINISH:
                        mActivity.stopStatusDialog();
                        // A null result keeps the previous list, but the view still goes back to
                        // the root folder.
                        if (msg.obj != null) {
                            driverHandlesList = (List<DriverHandleEntry>) msg.obj;
                        }
                        // Passing null clears the folder chain and shows the top-level entries.
                        folderAdapter.changeFolder(null);
                        break;
                }
            }
        }
    };
    static final int MESSAGE_DRIVERS_SEARCH_START = 1;
    static final int MESSAGE_DRIVERS_SEARCH_FINISH = 2;
    /**
     * Only forwards events to handler, so the fragment's fields and views are touched only on the
     * handler's thread.
     */
    private IGetDriversCallback getDriversCallback = new IGetDriversCallback() {

        @Override
        public void start() {
            handler.sendEmptyMessage(MESSAGE_DRIVERS_SEARCH_START);
        }

        @Override
        public void finish(List<DriverHandleEntry> driverHandlesList) {
            // The list travels in msg.obj and handler reads it from there when it gets
            // MESSAGE_FINISH.
            Message msg = new Message();
            msg.obj = driverHandlesList;
            msg.what = MESSAGE_DRIVERS_SEARCH_FINISH;
            handler.sendMessage(msg);
        }

    };

}
