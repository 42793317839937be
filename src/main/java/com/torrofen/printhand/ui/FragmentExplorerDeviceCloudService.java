/*
 * Browses a cloud service's folders through cloudService, keeping foldersList as a stack of
 * visited folders whose first entry is the service root. redraw(true) starts an asynchronous
 * listFiles call for currentDir into a fresh fileList, and callbacks from a superseded query are
 * dropped by comparing list identity. end() sorts the results, adds a ".." entry below the root,
 * pushes currentDir onto the stack and shows the list through updateContent(). redraw(false) only
 * rebuilds the adapter from the existing fileList. The parent's reload button is disabled while a
 * listing is in progress.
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

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.IListFilesCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.util.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentExplorerDeviceCloudService extends FragmentExplorerCloudService {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stack is created with the root entry, which up() never removes.
        foldersList = Lists.newArrayList();
        foldersList.add(new XFile(cloudService.getRoot()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        isTablet = isTablet();

        final View list = inflater.inflate(com.torrofen.printhand.dev.R.layout.list_explorer, container, false);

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

    /**
     * A change starts a new listing of the current folder rather than filtering the shown list
     * locally.
     */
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
        // A fresh start lists the folder. With saved state, redraw(false) shows whatever fileList
        // already holds without a new request.
        redraw(savedInstanceState == null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mActivity is needed by the error callback to show its dialog.
        if (mActivity == null) {
            mActivity = (ActivityBase) getActivity();
        }
    }

    public boolean isRoot() {
        return new XFile(cloudService.getRoot()).equals(currentDir);
    }

    /**
     * Requires the ".." entry at index 0, which end() adds only below the root. With the stack
     * [root, A, B] and currentDir B, B is popped and A becomes currentDir.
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
                currentDir = foldersList.get(foldersList.size() - 1);
                redraw(true);
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void redraw(boolean isNewQuery) {
        FragmentDetailsCloudService fragmentDetailsCloudService = (FragmentDetailsCloudService) getParentFragment();
        if (fragmentDetailsCloudService != null) {
            fragmentDetailsCloudService.setButtonReloadEnabled(false);
        }
        // Only a new query replaces fileList; the replaced list is what stale callbacks compare
        // against.
        if (isNewQuery) {
            fileList = Lists.newArrayList();
        }
        setListAdapter(null);

        if (isAuthorised()) {
            setScanning(true);
            if (isNewQuery) {
                // queryList captures the list this request fills. If another redraw(true) replaces
                // fileList meanwhile, the found and end callbacks see the mismatch and do nothing.
                final List<XFile> queryList = fileList;
                cloudService.listFiles(currentDir.cloudFile, new IListFilesCallback() {
                    @Override
                    public void fileFound(CloudFile file) {
                        if (queryList != fileList) {
                            return;
                        }
                        fileList.add(new XFile(file));
                    }

                    @Override
                    public void filesFound(List<CloudFile> files) {
                        if (queryList != fileList) {
                            return;
                        }
                        for (CloudFile file : files) {
                            fileList.add(new XFile(file));
                        }
                    }

                    @Override
                    public void error(com.torrofen.cloudapi.callback.Error error, CloudException exception) {
                        exception.printStackTrace();
                        mActivity.showErrorDialog(getResources().getString(com.torrofen.printhand.dev.R.string.error_cloud_service, cloudService.getServiceName()), exception.getMessage());
                        if (exception instanceof CloudAuthException) {
                            cloudService.logout();
                            ((FragmentDetailsCloudService) getParentFragment()).setLoggedOutUI();
                        }
                    }

                    @Override
                    public void end(Result result) {
                        if (queryList != fileList) {
                            return;
                        }
                        // Sorted before ".." is added, so that entry stays first.
                        Collections.sort(fileList, xFileComparator);
                        if (!currentDir.equals(new XFile(cloudService.getRoot()))) {
                            fileList.add(0, new XFile(currentDir.path, "..", 9));
                            // Pushes currentDir only when it is not already the top, so relisting
                            // the same folder, for example after a filter change, does not grow
                            // the stack.
                            if (!foldersList.get(foldersList.size() - 1).equals(currentDir)) {
                                foldersList.add(currentDir);
                            }

                        }
                        updateContent();
                    }
                });
            } else {
                updateContent();
            }

        }
    }

    /**
     * Shows currentDir's path as the caption along with the list. If the activity is gone or
     * finishing, nothing is updated, including the reload button.
     */
    private void updateContent() {
        FragmentDetailsCloudService fragmentDetailsCloudService = (FragmentDetailsCloudService) getParentFragment();

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            TextView device = (TextView) activity.findViewById(com.torrofen.printhand.dev.R.id.files_caption_device);
            if (device != null) {
                device.setText(currentDir.path);
            }


            BaseAdapter adapter = new FragmentExplorerCloudService.FileAdapter(getActivity(), fileList);
            setListAdapter(adapter);
            setScanning(false);

            if (fragmentDetailsCloudService != null) {
                fragmentDetailsCloudService.setButtonReloadEnabled(true);
            }
        }
    }

    /**
     * Folders (type 0) sort before files (type 1), and names of the same type are compared
     * ignoring case.
     */
    Comparator<XFile> xFileComparator = new Comparator<XFile>() {

        @Override
        public int compare(XFile f1, XFile f2) {
            int res;

            res = f1.isFile - f2.isFile;

            if (res == 0) {
                res = f1.name.compareToIgnoreCase(f2.name);
            }

            return res;
        }
    };

}
