/*
 * Browses a remote drive's folders on a background WorkThread, fetching each folder's entries with
 * getFilesList(currentDir) when an access token is present. foldersList is a stack of visited
 * folders starting with the "root" id, and currentDir and currentDirName name the folder being
 * shown. redraw stops any earlier thread under the fragment's lock. The new thread then fills and
 * sorts fileList, adds a ".." entry and pushes the folder below the root. Back on the UI thread it
 * sets the caption from the stack's names, installs a FileAdapter and reports a failed fetch once.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class FragmentExplorerDeviceGDrive extends FragmentExplorerGDrive {
    public static final String TYPE_ITEM_COLLECTION = "item_collection";
    public static final String TYPE_ITEM_COUNT = "total_count";
    public static final String TYPE_ITEMS = "entries";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_FILE = "file";
    private ActivityBase mActivity;
    /**
     * Set by the worker when fetching fails and cleared once the UI thread shows the error dialog,
     * so one failure gives one dialog.
     */
    boolean wasError = false;

    public FragmentExplorerDeviceGDrive() {
        super();
        // The stack starts with the "root" id, whose display name "/" therefore begins every
        // caption.
        foldersList = Lists.newArrayList();
        foldersList.add(new XFile("root", "/", 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = inflater.inflate(R.layout.list_explorer, null);

        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !isRoot()) {
                    return up();
                }
                return false;
            }
        });

        return list;
    }

    public void setFilter(int filter) {
        if (mFilter != filter) {
            mFilter = filter;
            redraw(true);
        }
    }

    public void setTextFilter(String textFilter) {
        if (!mTextFilter.equals(textFilter)) {
            mTextFilter = textFilter;
            redraw(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ActivityBase) getActivity();
        redraw(savedInstanceState == null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity == null) {
            mActivity = (ActivityBase) getActivity();
        }
    }

    /**
     * currentDir holds a folder id string here, and "root" is the id the stack starts with.
     */
    public boolean isRoot() {
        return "root".equals(currentDir);
    }

    /**
     * Pops the current folder while keeping the root entry. The new top then becomes current by
     * both id and name and is listed again.
     */
    @Override
    public boolean up() {
        boolean result = false;

        if (fileList.size() > 0) {
            XFile xfile = fileList.get(0);
            if (xfile.name.equals("..")) {
                if (foldersList.size() > 1) {
                    foldersList.remove(foldersList.size() - 1);
                }
                // Name and id are both taken from the stack, because the worker pushes
                // currentDirName with currentDir.
                currentDirName = foldersList.get(foldersList.size() - 1).name;
                currentDir = foldersList.get(foldersList.size() - 1).path;
                redraw(true);
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void redraw(final boolean isNewQuery) {
        final FragmentDetailsGDrive fragmentDetailsGDrive = (FragmentDetailsGDrive) getParentFragment();
        if (fragmentDetailsGDrive != null) {
            fragmentDetailsGDrive.setButtonReloadEnabled(false);
        }
        // Replacing fileList and stopping the old thread under the lock pairs with the worker's wt
        // check, so an old thread cannot add entries to the new list.
        synchronized (this) {
            if (isNewQuery) {
                fileList = Lists.newArrayList();
            }
            setListAdapter(null);

            if (wt != null && wt.isAlive()) {
                wt.stopThread();
                wt = null;
            }
        }
        // Without an access token no thread is started and nothing is listed.
        if (accessToken != null) {
            setScanning(true);
            wt = new WorkThread() {
                @Override
                public void run() {
                    // redraw(false) skips the fetch and only reposts the existing fileList to a
                    // new adapter.
                    if (isNewQuery) {
                        Collection<? extends XFile> items = null;
                        // A failed fetch leaves items null. The folder is still shown, with only
                        // ".." below the root, and wasError raises the dialog.
                        try {
                            items = getFilesList(currentDir);
                        } catch (Exception e) {
                            UEH.reportThrowable(e);
                            e.printStackTrace();
                            wasError = true;
                        }
                        synchronized (FragmentExplorerDeviceGDrive.this) {
                            // A thread replaced by a newer redraw leaves the shared lists alone.
                            if (wt != this) {
                                return;
                            }
                            if (items != null) {
                                fileList.addAll(items);
                            }
                            Collections.sort(fileList, xFileComparator);
                            if (!"root".equals(currentDir)) {
                                // The ".." entry carries the current id, not the parent's; up()
                                // takes its target from foldersList instead.
                                fileList.add(0, new XFile(currentDir, "..", 9));
                                // Pushes the folder only when it differs from the top, so a
                                // refresh or filter change adds no duplicate.
                                if (!foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
                                    foldersList.add(new XFile(currentDir, currentDirName, 0));
                                }
                            }
                        }
                    }

                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
                                if (device != null) {
                                    String path = "";
                                    // Names are joined without separators, so a stack named "/"
                                    // and "Docs" shows "/Docs".
                                    for (int i = 0; i < foldersList.size(); i++) {
                                        path += foldersList.get(i).name;
                                    }
                                    device.setText(path);
                                }

                                BaseAdapter adapter = new FileAdapter(mActivity, fileList);
                                setListAdapter(adapter);
                                setScanning(false);
                                if (fragmentDetailsGDrive != null) {
                                    fragmentDetailsGDrive.setButtonReloadEnabled(true);
                                }

                                if (wasError) {
                                    mActivity.showErrorDialog(R.string.error_gdrive);
                                    wasError = false;
                                }
                            }
                        });
                    }
                }
            };
            wt.start();
        }
    }



    /**
     * Folders (type 0) sort before files (type 1), and names of the same type are compared
     * ignoring case.
     */
    Comparator<XFile> xFileComparator = new Comparator<XFile>() {

        @Override
        public int compare(XFile f1, XFile f2)
        {
            int res;

            res = f1.isFile - f2.isFile;

            if (res == 0) {
                res = f1.name.compareToIgnoreCase(f2.name);
            }

            return res;
        }
    };

}
