/*
 * Lists one cloud storage service's files and opens them for printing. onCreate builds a CloudApi
 * from the "service" argument and starts at its root; the folder list, file list and current
 * folder survive recreation through the saved state. A click on a row goes up a level, enters a
 * folder or downloads the file into the cache and starts a preview activity chosen by file kind.
 * The concrete listing is left to CloudFileFragment or CloudExplorerFragment, which newInstance
 * picks, and which react to the onLoadingChanged and onBackPressed hooks.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.common.StorageUtils;

import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.CloudKeys;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.widget.FileEntryView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloudService created in onCreate is shared by loading, downloading, cancelling and logout.
 */
public abstract class FileListFragment extends ListFragment {
    protected ActivityBase activity;
    private String type;
    protected ArrayList<FileEntry> folderList;
    /**
     * Indexed by list position on click, so its order must match the rows the adapter shows.
     */
    protected ArrayList<FileEntry> fileList;
    protected CloudApi cloudService;
    /**
     * Folder being shown; set to the service root in onCreate and replaced on navigation or
     * restore.
     */
    protected FileEntry currentDir;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any listing or download still running so its callbacks do not reach a destroyed
        // fragment.
        cloudService.cancel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restore the listing state after recreation
        if (savedInstanceState != null) {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            folderList = savedInstanceState.getParcelableArrayList("folders_list");
            currentDir = savedInstanceState.getParcelable("current_dir");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityBase) getActivity();
        Bundle arguments = getArguments();
        type = arguments.getString("type");
        String service = arguments.getString("service");
        // The same service string selects both the API implementation and its keys.
        cloudService = CloudApi.create(service,CloudKeys.getCloudKeys(service),activity);
        currentDir = new FileEntry(cloudService.getRoot());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("file_list", fileList);
        outState.putParcelableArrayList("folders_list", folderList);
        outState.putParcelable("current_dir", currentDir);
    }

    protected void showScanning(boolean show) {
        Activity activity = getActivity();
        // Skipped while the activity is gone or finishing, and when its layout has no scanning
        // view.
        if (activity != null && !activity.isFinishing()) {
            View scan = activity.findViewById(R.id.scanning);
            if (scan != null) {
                scan.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected boolean isAuthorised() {
        return getArguments().getBoolean("authorised");
    }

    protected boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    /**
     * Empty hook; subclasses load currentDir when it is called with true.
     */
    protected void onLoadingChanged(boolean loading) {
    }

    /**
     * fileType 1 gives a CloudFileFragment and any other value a CloudExplorerFragment; the four
     * values are read back by the getters below and in onCreate.
     */
    public static FileListFragment newInstance(int fileType, boolean authorised, String service, boolean isTablet, String type) {
        FileListFragment fragment;
        if (fileType == 1) {
            fragment = new CloudFileFragment();
        } else {
            fragment = new CloudExplorerFragment();
        }
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putBoolean("authorised", authorised);
        arguments.putBoolean("is_tablet", isTablet);
        arguments.putString("service", service);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FileEntry fileEntry = fileList.get(position);

        // 9 goes up a level, 0 opens a folder, anything else is downloaded
        if (fileEntry.fileType == 9) {
            onBackPressed();
        } else if (fileEntry.fileType == 0) {
            // Only the target folder is set here; the listing itself is fetched by the subclass
            // through onLoadingChanged.
            currentDir = fileEntry;
            onLoadingChanged(true);
        } else {
            downloadAndOpen(fileEntry);
        }
    }

    private void downloadAndOpen(FileEntry file) {
        // Only the last segment of the entry name is used, so "a/b/report.pdf" is cached as
        // "report.pdf"; empty, "." and ".." names are ignored because they name no file inside the
        // cache directory.
        final String cacheName = new File(file.name).getName();
        if (cacheName.isEmpty() || ".".equals(cacheName) || "..".equals(cacheName)) {
            return;
        }
        final ActivityBase activity = (ActivityBase) getActivity();
        // Cancelling the progress dialog cancels the shared cloudService, which also ends the
        // download below.
        activity.showCancelableProgress(new ActivityBase.CancelCallback() {
            @Override
            public void cancel() {
                cloudService.cancel();
            }
        });
        final File cacheFile = new File(StorageUtils.getCacheDir(activity, true), cacheName);
        cloudService.download(file.cloudFile, cacheFile, new ProgressCallback() {
            @Override
            public void onProgress(final int loaded) {
                activity.updateProgress(loaded);
            }

            @Override
            public void onError(CloudErrorType errorType, CloudException e) {
                activity.dismissProgress();
                activity.showErrorMessage(getResources().getString(R.string.error_cloud_service,cloudService.getName()), e.getMessage());

                // An auth failure logs the service out and asks the parent CloudStorageFragment to
                // show its login again; the cast requires that parent.
                if (e instanceof CloudAuthException) {
                    cloudService.logout();
                    ((CloudStorageFragment) getParentFragment()).resetLogin();
                }
            }

            @Override
            public void onFinished(CloudListResult cloudListResult) {
                activity.dismissProgress();
                // Nothing is opened for results other than OK.
                if (cloudListResult == CloudListResult.OK) {
                    Intent intent = new Intent();
                    // fileType 2 opens the image preview; a .pdf name (any case) opens the PDF
                    // preview only when the custom render library is enabled; everything else uses
                    // the generic file preview.
                    if (file.fileType == 2) {
                        intent.setClass(activity, ActivityPreviewImages.class);
                    } else if (PrintPrefs.usesCustomRenderLib() && file.name.toLowerCase().endsWith(".pdf")) {
                        intent.setClass(activity, ActivityPreviewFilesPDF.class);
                    } else {
                        intent.setClass(activity, ActivityPreviewFiles.class);
                    }
                    // Folder part of the path up to and including its last slash: "/docs/a.pdf"
                    // gives "/docs/", and a path with no slash gives "" since lastIndexOf returns
                    // -1.
                    intent.putExtra("doc_type", cloudService.getName() + " File " + file.path.substring(0, file.path.lastIndexOf('/') + 1));
                    intent.putExtra("doc_title", file.name);
                    intent.putExtra("path", cacheFile.getAbsolutePath());
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns false to mean the back press was not handled; subclasses override it to go up a
     * folder.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected static class FileListAdapter extends BaseAdapter {

        private Context context;
        private List<FileEntry> items;

        public FileListAdapter(Context context, List<FileEntry> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id; entries have no stable id.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows whose fileType is 1 are shown but cannot be clicked.
            return items.get(position).fileType != 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileEntry entry = items.get(position);
            FileEntryView view;
            // Recycled rows are rebound with every field, so no value from an earlier entry stays
            // visible.
            if (convertView == null) {
                view = new FileEntryView(context, entry.name, entry.fileType, entry.details, entry.subtitle);
            } else {
                view = (FileEntryView) convertView;
                view.setName(entry.name);
                view.setDescription(entry.details);
                view.setType(entry.fileType);
                view.setTitle(entry.subtitle);
            }
            return view;
        }
    }
}
