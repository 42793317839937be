/*
 * Lists one local folder on a background thread and shows it as a browsable list, starting from
 * the device path and folder held in FragmentDetailsFiles. Each redraw replaces fileList and stops
 * any earlier WorkThread. It then scans the folder through XFileFilter with the current type and
 * text filters, sorts folders before files by name, and hands the result to a FileAdapter on the
 * UI thread. Below the root a ".." entry is placed first. up() and the back key follow that
 * entry's path and write the new folder back to FragmentDetailsFiles.mCurrentDir.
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

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentExplorerDevice extends FragmentExplorer {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View list = inflater.inflate(com.torrofen.printhand.dev.R.layout.list_explorer, container, false);

        list.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press moves up one level; at the root
                // the key is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !isRoot()) {
                    return up();
                }
                return false;
            }
        });

        // Without a selected device there is no root to browse, so the host activity is closed
        // instead of showing a list.
        if (FragmentDetailsFiles.mCurrentFilesDevice == null) {
            getActivity().finish();
            return null;
        }
        mRoot = FragmentDetailsFiles.mCurrentFilesDevice.getPath();
        mDir = FragmentDetailsFiles.mCurrentDir;

        return list;
    }

    /**
     * Rescans only when the value changes. 1 keeps image extensions, 2 keeps document extensions,
     * and any other value keeps every readable file.
     */
    public void setFilter(int filter) {
        if (mFilter != filter) {
            mFilter = filter;
            redraw();
        }
    }

    /**
     * The text is matched as a case-sensitive substring of file names, and folders ignore it;
     * mTextFilter must be non-null because equals is called on it.
     */
    public void setTextFilter(String textFilter) {
        if (!mTextFilter.equals(textFilter)) {
            mTextFilter = textFilter;
            redraw();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        redraw();
    }

    /**
     * A plain string comparison, so a root path written differently, such as with a trailing
     * slash, does not count as the root.
     */
    public boolean isRoot() {
        return mRoot.equals(mDir);
    }

    /**
     * Depends on redraw having put ".." first. Returns false while fileList is still empty or when
     * the parent cannot be read, and the location then stays unchanged.
     */
    public boolean up() {
        boolean result = false;

        if (fileList.size() > 0) {
            XFile xfile = fileList.get(0);
            if (xfile.name.equals("..")) {
                File file = new File(xfile.path);
                if (file.isDirectory() && file.canRead()) {
                    mDir = xfile.path;
                    FragmentDetailsFiles.mCurrentDir = mDir;
                    redraw();
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    protected void redraw() {
        // Each scan gets its own list, which the worker fills through the final reference, and
        // fileList always points to the newest one.
        final ArrayList<XFile> list = Lists.newArrayList();
        fileList = list;
        setListAdapter(null);
        setScanning(true);

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            TextView device = (TextView) activity.findViewById(com.torrofen.printhand.dev.R.id.files_caption_device);
            if (device != null) {
                device.setText(FragmentDetailsFiles.mCurrentFilesDevice.name + " " + mDir);
            }
        }

        if (wt != null && wt.isAlive()) {
            wt.stopThread();
            wt = null;
        }
        wt = new WorkThread() {
            @Override
            public void run() {
                File currentFolder = new File(mDir);
                // listFiles returns null when mDir is not a readable folder; the scan then ends
                // without posting an adapter.
                File[] files = new File(mDir).listFiles(new XFileFilter(mFilter, mTextFilter));
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (file.isDirectory()) {
                        list.add(new XFile(file.getPath(), file.getName(), 0));
                    } else {
                        list.add(new XFile(file.getPath(), file.getName(), 1, file.length(), Utils.formatDate(file.lastModified(), getActivity())));
                    }
                    // exit is checked after each entry, so a stopped scan quits early and never
                    // posts its partial list.
                    if (exit) {
                        return;
                    }
                }
                // Sorting happens before ".." is inserted, so its type 9 never affects the order
                // and it stays at index 0.
                Collections.sort(list, xFileComparator);
                if (!mDir.equals(mRoot)) {
                    list.add(0, new XFile(currentFolder.getParent(), "..", 9));
                }

                if (exit) {
                    return;
                }

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseAdapter adapter = new FileAdapter(getActivity(), list);
                            setListAdapter(adapter);
                            setScanning(false);
                        }
                    });
                }
            }
        };
        wt.start();
    }

    /**
     * Readable folders always pass, so navigation works under any filter. A file must be readable
     * and contain the text filter, and its text after the last dot is compared in lower case:
     * under filter 1 "Photo.JPEG" gives "jpeg" and passes, while "README" has no dot and fails.
     */
    private static class XFileFilter implements FileFilter {

        int filter;
        String textFilter;

        public XFileFilter(int filter, String textFilter) {
            this.filter = filter;
            this.textFilter = textFilter;
        }

        @Override
        public boolean accept(File file) {
            boolean result = false;
            if (file.isDirectory()) {
                result = file.canRead();
            } else if (file.canRead() && (textFilter.length() == 0 || file.getName().contains(textFilter))) {
                if (filter == 1) {
                    String name = file.getName();
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) {
                        String ext = name.substring(dot + 1).toLowerCase();
                        if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext)
                                || "jpe".equals(ext) || "jpeg".equals(ext)) {
                            result = true;
                        }
                    }
                } else if (filter == 2) {
                    String name = file.getName();
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) {
                        String ext = name.substring(dot + 1).toLowerCase();
                        if ("pdf".equals(ext) || "doc".equals(ext)
                                || "xls".equals(ext) || "txt".equals(ext)
                                || "ppt".equals(ext)
                                || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext)
                                || "hwp".equals(ext)) {
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }

            }
            return result;
        }

    }

    /**
     * Subtracting the types puts folders (0) before files (1), since 0 - 1 = -1. Equal types fall
     * back to a case-insensitive name order, so "apple" precedes "Banana".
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
