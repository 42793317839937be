/*
 * Browses an Evernote account in a list: at the top level it shows notebooks, with stacked
 * notebooks grouped under expandable stack rows, and inside a notebook or under a title filter it
 * shows notes. Each listing or note download runs on a WorkThread, and starting a new one raises
 * the exit flag of the one before it. A listing thread fills the list and stack map it captured
 * when it was built, then posts a UI step that wraps the fragment's list in a NotebooksAdapter,
 * but only if that thread is still the current one. Opening a note downloads its content and
 * resources, writes the resources to the temp directory, rewrites the markup to point at those
 * files, and passes the result to ActivityEvernoteBrowse.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.NotebooksAdapter;
import com.torrofen.printhand.util.Lists;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows are XFile entries whose type code picks the click action: 9 goes up, 11 expands or
 * collapses a stack, 12 and 13 open a notebook, and any other type opens a note.
 */
public class FragmentExplorerEvernote extends ListFragment {

    /**
     * Sentinel value of currentDir for the top level; it is compared with equals, never used as a
     * notebook GUID.
     */
    protected static final String ROOT = "root";

    /**
     * Copied from the parent's static filter when the fragment is built; when non-empty,
     * prepareData searches note titles instead of listing notebooks.
     */
    protected String mTextFilter = FragmentDetailsEvernote.mCurrentFilesTextFilter;
    /**
     * Holds ROOT or the GUID of the notebook being shown; up() always resets it to ROOT, so
     * navigation is one level deep.
     */
    protected String currentDir = ROOT;
    /**
     * Caption text; entering a notebook appends its name, e.g. "/" becomes "/Work".
     */
    protected String currentDirName = "/";

    /**
     * Set by worker threads, then read and cleared by the runnable they post to the UI thread,
     * together with errorID.
     */
    boolean wasError = false;

    protected boolean isTablet;

    private NotebooksAdapter adapter;
    private ArrayList<XFile> fileList;
    /**
     * Maps a stack name to its notebook rows of type 13; prepareData puts them here rather than in
     * the row list, and a stack click hands them to the adapter.
     */
    private HashMap<String, ArrayList<XFile>> childNotebooksMap;

    private ListView list;
    /**
     * Scroll and check state from a saved instance; it is reapplied only by redraw(false).
     */
    private Parcelable listState;

    /**
     * The current worker; the UI step compares it with the finishing thread to drop superseded
     * results.
     */
    public volatile WorkThread wt;

    /**
     * The tablet flag goes into the arguments so isTablet() still reads it after the fragment is
     * recreated.
     */
    public static FragmentExplorerEvernote newInstance(boolean isTablet) {
        FragmentExplorerEvernote f = new FragmentExplorerEvernote();

        Bundle args = new Bundle();
        args.putBoolean("is_tablet", isTablet);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Without a container no view is built and list stays null.
        if (container != null) {
            list = (ListView) inflater.inflate(R.layout.list_explorer, null);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed on key release only inside a notebook; at root false is
                    // returned so the host handles it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (!isRoot()) {
                            return up();
                        }
                    }
                    return false;
                }
            });
            v = list;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ActivityBase) getActivity();
        // A fresh start queries the server; a restored one reuses the saved rows and stack map,
        // and redraw(false) rebuilds the adapter without a network call.
        if (savedInstanceState == null) {
            redraw(true);
        } else {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            childNotebooksMap = (HashMap)savedInstanceState.getSerializable("child_map");
            listState = savedInstanceState.getParcelable("list_state");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            mTextFilter = savedInstanceState.getString("m_text_filter");
            redraw(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("file_list", fileList);
        outState.putSerializable("child_map", childNotebooksMap);
        outState.putParcelable("list_state", list.onSaveInstanceState());
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putString("m_text_filter", mTextFilter);
    }

    ActivityBase mActivity;

    private boolean isAuthorised() {
        return getEvernoteSession().isLoggedIn();
    }

    private EvernoteSession getEvernoteSession() {
        // Depends on the parent fragment being a FragmentDetailsEvernote, whose session this
        // fragment shares.
        return ((FragmentDetailsEvernote)getParentFragment()).mEvernoteSession;
    }

    /**
     * Only raises the exit flag; the thread returns at its next check of exit instead of being
     * interrupted.
     */
    public void destroy() {
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
        }
    }

    /**
     * Runs a listing on a new WorkThread and posts the adapter update to the UI thread; with
     * isNewQuery false it fetches nothing and shows the current rows again.
     */
    protected void redraw(boolean isNewQuery) {
        final FragmentDetailsEvernote f = (FragmentDetailsEvernote)getParentFragment();
        if (f != null) {
            // The reload button stays disabled until the posted UI step re-enables it.
            f.setButtonReloadEnabled(false);
        }
        // Fresh collections are assigned before the thread is built, so the new thread captures
        // these while any older thread keeps filling its own.
        if (isNewQuery) {
            fileList = Lists.newArrayList();
            childNotebooksMap = new HashMap<String, ArrayList<XFile>>();
            setListAdapter(null);
        }
        setScanning(true);
        // The previous worker is only flagged; it may still run, but its UI step is dropped by the
        // wt != self check.
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
            wt = null;
        }
        wt = new WorkThread() {
            @Override
            public void run() {
                // Without a new query or a login nothing is fetched and only the adapter is
                // rebuilt over the current rows.
                if (isNewQuery && isAuthorised()) {
                    try {
                        prepareData(currentDir);
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                        e.printStackTrace();

                        wasError = true;
                        errorID = R.string.error_evernote;
                    }

                    // A superseded thread returns before adding the ".." row or posting anything.
                    if (exit) {
                        return;
                    }

                    // add ".." as first item
                    if (!ROOT.equals(currentDir)) {
                        // Inserted into this thread's own list at index 0 with type 9, so a click
                        // on it calls up().
                        files.add(0, new XFile(currentDir, "..", 9));
                    }
                }

                if (exit) {
                    return;
                }
                final WorkThread self = this;
                // If the activity is gone or finishing nothing is posted, and the scanning
                // indicator and disabled reload button stay as set above.
                final Activity a = getActivity();
                if (a != null && !a.isFinishing()) {
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            // A listing replaced by a newer one does not show the list that one fills.
                            if (wt != self) return;
                            TextView device = (TextView) a.findViewById(R.id.files_caption_device);
                            if (device != null) {
                                device.setText(currentDirName);
                            }

                            // Built over the fragment's fileList, which is the list this thread
                            // filled, since the check above passed.
                            adapter = new NotebooksAdapter(mActivity, fileList);
                            setListAdapter(adapter);

                            // Scroll and check state are restored only for a redraw from a saved
                            // instance, not for a new listing.
                            if (!isNewQuery && listState != null) {
                                list.onRestoreInstanceState(listState);
                            }

                            setScanning(false);
                            if (f != null) {
                                f.setButtonReloadEnabled(true);
                            }

                            // The error is shown once and the flag cleared so a later listing does
                            // not show it again.
                            if (wasError) {
                                mActivity.showErrorDialog(errorID);
                                wasError = false;
                            }
                        }
                    });
                }

            }
        };
        wt.start();
    }

    /**
     * Does nothing when the activity is missing or finishing, or when the layout has no scanning
     * view.
     */
    protected void setScanning(boolean scanning) {
        Activity a = getActivity();
        if (a != null && !a.isFinishing()) {
            View v = a.findViewById(R.id.scanning);

            if (v != null) {
                v.setVisibility(scanning ? View.VISIBLE : View.GONE);
            }
        }
    }

    public boolean isRoot() {
        return ROOT.equals(currentDir);
    }

    /**
     * Always returns to the root listing and returns true so the back key is consumed.
     */
    public boolean up() {
        currentDir = ROOT;
        currentDirName = "/";
        redraw(true);
        return true;
    }

    protected boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        XFile xfile = fileList.get(position);
        if (xfile.type == 9) {
            up();
        } else if (xfile.type == 11) {
            // The stack's children go to the adapter at position + 1, right below the stack row;
            // the returned flag tells whether they were hidden.
            boolean isCollapse = adapter.expandCollapse(position + 1, childNotebooksMap.get(xfile.name));

            // Checked rows below the stack shift by the child count so checks stay on the same
            // items: stack at 2 with 3 children, a check at 4 moves to 7 on expand and back to 4
            // on collapse.
            if (isCollapse) {
                moveCheckStates(position, -childNotebooksMap.get(xfile.name).size());
            } else {
                moveCheckStates(position, childNotebooksMap.get(xfile.name).size());
            }
        } else if (xfile.type == 13 || xfile.type == 12) {
            // A notebook row's path holds its GUID, which becomes the directory for the next
            // listing.
            currentDir = xfile.path;
            currentDirName += xfile.name;
            redraw(true);
        } else {
            openNote(xfile);
        }
    }

    /**
     * Rebuilds the checked positions, adding length to every position after the clicked row and
     * keeping the rest as they were.
     */
    private void moveCheckStates(int position, int length) {
        SparseBooleanArray checkedItems = list.getCheckedItemPositions();
        SparseBooleanArray movedCheckedItems = new SparseBooleanArray();

        for (int i = 0; i < checkedItems.size(); i++) {
            int curPos = checkedItems.keyAt(i);
            if (curPos > position) {
                movedCheckedItems.put(curPos + length, checkedItems.valueAt(i));
            } else {
                movedCheckedItems.put(curPos, checkedItems.valueAt(i));
            }
        }
        // Old checks are cleared first so stale positions do not stay checked next to the shifted
        // ones.
        list.clearChoices();
        setItemsChecked(movedCheckedItems);
    }

    private void setItemsChecked(SparseBooleanArray checkedItems) {
        for (int i = 0; i < checkedItems.size(); i++) {
            list.setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
        }
    }


    int errorID;

    /**
     * Downloads a note on a WorkThread, rewrites its markup into displayable HTML with resources
     * saved as temp files, and opens the viewer; errors end in a dialog posted to the UI thread.
     */
    private void openNote(final XFile xfile) {
        // The loading dialog is closed by the runnable posted at the end of the thread, whatever
        // the outcome.
        mActivity.alertStatusDialog(getResources().getString(R.string.label_loading));
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
            wt = null;
        }

        wt = new WorkThread() {
            public void run() {

                String content = "";

                try {
                    String token = getEvernoteSession().getAuthToken();
                    NoteStore.Client client = getEvernoteSession().getClientFactory().createNoteStoreClient().getClient();
                    // Fetches the note with its content but without resource bodies; each resource
                    // body is fetched by hash below.
                    Note data = client.getNote(token, xfile.path, true, false, false, false);

                    if (data == null) {
                        wasError = true;
                        new Exception("data == null").printStackTrace();

                        errorID = R.string.error_evernote;

                    } else {

                        Kernel.freeMem();
                        File tempDir = PrintHand.getTempDir(true);

                        // To-do checkboxes become inline images from the app assets, checked or
                        // unchecked to match the note.
                        content = data.getContent().replaceAll("<en-todo checked=\"true\"></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>").replaceAll("<en-todo></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

                        if (data.isSetResources()) {
                            // Media elements become img tags while keeping their hash attribute,
                            // which the loop below finds and rewrites.
                            content = content.replaceAll("en-media", "img");
                            Iterator<Resource> it = data.getResourcesIterator();
                            while (it.hasNext()) {
                                try {
                                    Kernel.freeMem();
                                    // The note's resource gives only the hash; the second call
                                    // fetches that resource with its body.
                                    byte[] hash = it.next().getData().getBodyHash();
                                    Resource res = client.getResourceByHash(token, xfile.path, hash, true, false, false);

                                    // resource files are named after the hex form of the body hash
                                    StringBuffer hexValue = new StringBuffer();
                                    for (int i = 0; i < hash.length; i++) {
                                        // Each byte is masked to 0..255 and padded to two digits,
                                        // e.g. bytes -1 and 5 give "ff05".
                                        String b = Integer.toHexString((0xFF & hash[i]));
                                        while (b.length() < 2) b = 0 + b;
                                        hexValue.append(b);
                                    }

                                    // The file is named by the hash, so the same resource in
                                    // another note writes to the same file.
                                    File resFile = new File(tempDir, hexValue.toString());
                                    BufferedOutputStream bos = null;
                                    try {
                                        byte[] values = res.getData().getBody();
                                        bos = new BufferedOutputStream(new FileOutputStream(resFile));
                                        bos.write(values);

                                    } catch (IOException e) {
                                        // A failed write is only logged; the content is still
                                        // rewritten to point at the file.
                                        e.printStackTrace();
                                    } finally {
                                        if (bos != null) {
                                            try {
                                                bos.flush();
                                                bos.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    try {
                                        // The hex string holds only 0-9 and a-f, so it needs no
                                        // regex escaping.
                                        Pattern p = Pattern.compile("hash=\"" + hexValue + "\"");
                                        Matcher m = p.matcher(content);
                                        if (m.find()) {
                                            if (res.isSetMime()) {
                                                String mime = res.getMime();
                                                // The resource URI is the file path with the file
                                                // name and MIME type added as query parameters.
                                                Uri uri = Uri.parse(resFile.getAbsolutePath() + "?file_name=" + res.getAttributes().getFileName() + "&content_type=" + mime);
                                                // Image resources keep their img tag; the hash
                                                // attribute is replaced by an onclick that navigates
                                                // to the resource URI and a src pointing at the
                                                // saved file.
                                                if (mime.contains("image")) {
                                                    // img
                                                    content = m.replaceAll(Matcher.quoteReplacement("onclick=\"location='" + scriptStringInAttribute(uri.toString()) + "'\" src=\"file://" + resFile.getAbsolutePath() + "\""));
                                                } else {
                                                    // attachment
                                                    int idx = m.start();
                                                    // idx was taken before this replacement and still
                                                    // marks where the first tag's hash attribute began,
                                                    // since text before it is unchanged; every matching
                                                    // tag gets the icon but only that first tag gets the
                                                    // name.
                                                    content = m.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");

                                                    // check whether an activity of this app can handle the attachment
                                                    boolean othersPresent = false;
                                                    {
                                                        // Matches activities that accept a send of this MIME
                                                        // type, then looks for one in a package whose name
                                                        // starts with this app's package name.
                                                        Intent i = new Intent(Intent.ACTION_SEND);
                                                        i.setType(mime);
                                                        List<ResolveInfo> li = mActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                                                        for (int k = 0; k < li.size(); k++) {
                                                            ResolveInfo ri = li.get(k);
                                                            if (ri.activityInfo != null && ri.activityInfo.packageName.startsWith(mActivity.getPackageName())) {
                                                                othersPresent = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // insert the file name after the attachment icon
                                                    int idx2 = content.indexOf(">", idx) + 1;
                                                    // idx2 points just past the tag's closing bracket,
                                                    // and past a following closing img tag, so the name
                                                    // lands after the whole element.
                                                    if (content.startsWith("</img>", idx2)) {
                                                        idx2 += "</img>".length();
                                                    }
                                                    StringBuilder sb = new StringBuilder(content);

                                                    // s1 opens a link to the resource URI and is
                                                    // inserted only when a matching activity was found;
                                                    // each later insert is offset by what was inserted
                                                    // before it, giving s1, s2 and the closing tag in
                                                    // that order.
                                                    String s1 = "<a onclick=\"location='" + scriptStringInAttribute(uri.toString()) + "'\">";
                                                    if (othersPresent) {
                                                        sb.insert(idx2, s1);
                                                    }

                                                    // A missing file name is shown as "null"; the name
                                                    // is HTML-escaped before insertion.
                                                    String s2 = "<b>" + TextUtils.htmlEncode(String.valueOf(res.getAttributes().getFileName())) + "</b>";
                                                    sb.insert(idx2 + (othersPresent ? s1.length() : 0), s2);

                                                    if (othersPresent) {
                                                        sb.insert(idx2 + s1.length() + s2.length(), "</a>");
                                                    }

                                                    content = sb.toString();

                                                }
                                            }
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // Running out of memory here leaves the content as it was
                                        // before this resource, while the saved file stays.
                                        e.printStackTrace();
                                    }

                                } catch (OutOfMemoryError e) {
                                    // Running out of memory on one resource skips it and the loop
                                    // goes on with the next.
                                    e.printStackTrace();
                                }
                            }
                        }

                        Intent i = new Intent();
                        i.putExtra("evernote_name", xfile.name);
                        i.putExtra("evernote_content", content);
                        i.putExtra("type", "evernote");
                        i.setClass(mActivity, ActivityEvernoteBrowse.class);
                        // A thread stopped meanwhile does not open the viewer, though it still
                        // closes the dialog below.
                        if (!exit) {
                            startActivity(i);
                        }

                    }
                } catch (TTransportException e) {
                    // Transport failures get the network message; out of memory and any other
                    // exception get their own messages below.
                    wasError = true;
                    errorID = R.string.error_network;
                    e.printStackTrace();

                } catch(OutOfMemoryError e) {
                    wasError = true;
                    errorID = R.string.error_out_of_memory_page_size_too_large;
                    e.printStackTrace();
                } catch (Exception e) {
                    wasError = true;
                    errorID = R.string.error_evernote;
                    e.printStackTrace();

                }

                // Posted through mActivity even after a stop, so the loading dialog is always
                // closed.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mActivity.stopStatusDialog();
                        if (wasError) {
                            mActivity.showErrorDialog(errorID);
                        }
                        wasError = false;
                    }
                });
            }
        };
        wt.start();
    }

    /**
     * Fills either the calling WorkThread's collections or the fragment's own, with notebooks and
     * stacks at root or notes otherwise.
     */
    protected void prepareData(String dir) {
        Thread current = Thread.currentThread();
        // A worker must write to the lists it captured, not to ones a later redraw may have put in
        // the fields.
        ArrayList<XFile> fileList = current instanceof WorkThread ? ((WorkThread) current).files : this.fileList;
        HashMap<String, ArrayList<XFile>> childNotebooksMap = current instanceof WorkThread ? ((WorkThread) current).childMap : this.childNotebooksMap;
        try {
            String t = getEvernoteSession().getAuthToken();
            // Notebooks are listed only at root with no text filter; any filter switches to a note
            // search even at root.
            if (dir.equals(ROOT) && (mTextFilter == null || mTextFilter.length() == 0)) {
                List<Notebook> list = getEvernoteSession().getClientFactory().createNoteStoreClient().getClient().listNotebooks(t);
                for (Notebook n : list) {
                    if (!n.isSetStack()) {
                        fileList.add(new XFile(n.getGuid(), n.getName(), 12));
                    } else {
                        String stackName = n.getStack();
                        XFile xfile = new XFile("", stackName, 11);
                        // One stack row per stack name; contains relies on XFile equality to skip
                        // a stack that already has a row.
                        if (!fileList.contains(xfile)) {
                            fileList.add(xfile);
                        }
                        if (!childNotebooksMap.containsKey(stackName)) {
                            childNotebooksMap.put(stackName,
                                    new ArrayList<XFile>(Arrays.asList(
                                            new XFile(n.getGuid(), n.getName(), 13)
                                    )));
                        } else {
                            childNotebooksMap.get(stackName).add(new XFile(n.getGuid(), n.getName(), 13));
                        }
                    }
                }
            } else {
                NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
                resultSpec.setIncludeTitle(true);

                NoteFilter filter = new NoteFilter();
                if (mTextFilter != null && mTextFilter.length() > 0) {
                    // A title-prefix search over the whole account; dir is ignored while a filter
                    // is set.
                    filter.setWords("intitle:" + mTextFilter + "*");
                } else {
                    filter.setNotebookGuid(dir);
                }

                // Pages of 10 until the offset reaches the server's total, e.g. a total of 23
                // gives pages of 10, 10 and 3, ending at offset 23.
                int offset = 0;
                int pageSize = 10;
                NotesMetadataList list;
                do {
                    list = getEvernoteSession().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(t, filter, offset, pageSize, resultSpec);
                    for (NoteMetadata plain : list.getNotes()) {
                        fileList.add(new XFile(plain.getGuid(), plain.getTitle(), 10));
                    }
                    offset += list.getNotesSize();
                } while (list.getTotalNotes() > offset);
            }
        } catch (Exception e) {
            // A failure adds one row showing the network message and keeps rows already added; the
            // caller sees no exception, so no error dialog follows.
            fileList.add(new XFile("", mActivity.getResources().getString(R.string.error_network), ""));
            e.printStackTrace();
        }

    }

    private static String scriptStringInAttribute(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; the result is then HTML-encoded so it can sit inside a double-quoted
        // attribute.
        String js = s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        return TextUtils.htmlEncode(js);
    }

    protected class WorkThread extends Thread {
        protected volatile boolean exit;
        /**
         * Field initializers run when the thread object is built, so files and childMap keep the
         * collections current at that moment even if the fields are replaced later.
         */
        protected final ArrayList<XFile> files = fileList;
        protected final HashMap<String, ArrayList<XFile>> childMap = childNotebooksMap;

        public void stopThread() {
            // The flag is volatile so a stop from the UI thread is seen by the worker's exit
            // checks.
            exit = true;
        }
    }

}
