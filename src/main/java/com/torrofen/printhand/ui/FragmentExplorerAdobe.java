/*
 * Base list fragment for browsing Adobe Creative Cloud storage. The factory picks a search or
 * device subclass and stores the type, authorisation and tablet flags in the arguments. A row
 * click either goes up, descends into a folder by rewriting currentDir and calling redraw (a no-op
 * in this class), or downloads the file through the Adobe SDK into the temp directory and opens a
 * preview activity. Directory state and filters survive recreation through the saved-state bundle.
 * listAssets turns the SDK's paged callbacks into one blocking call, and a status dialog on the
 * hosting ActivityBase reports download progress.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.adobe.creativesdk.foundation.storage.IAdobeAssetFolderNextPageCallback;
import com.adobe.creativesdk.foundation.storage.IAdobeGenericRequestCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.FileView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerAdobe extends ListFragment {

    public static final int DEVICE = 0;
    public static final int SEARCH = 1;

    /**
     * Lowercase extensions without the leading dot.
     */
    public static final String[] images = new String[] { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
    public static final String[] docs = new String[] { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };

    /**
     * The filter defaults are copied from FragmentDetailsAdobe's static fields when the instance
     * is constructed, and are replaced by saved values on recreation.
     */
    protected int mFilter = FragmentDetailsAdobe.mCurrentFilesFilter;
    protected String mTextFilter = FragmentDetailsAdobe.mCurrentFilesTextFilter;

    /**
     * Paths start at "/files/". currentDir grows by path plus name on each folder click, while
     * mRoot keeps the starting point.
     */
    protected String currentDir = "/files/";
    protected String mRoot = "/files/";
    protected String currentDirName = "/files/";
    /**
     * Set by the download error callback, and read and cleared on the UI thread in
     * processFinished.
     */
    protected boolean wasError = false;

    protected boolean isTablet;

    protected ArrayList<XFile> fileList;
    protected ArrayList<XFile> foldersList;

    /**
     * SEARCH gives the search subclass, and any other value, including unknown ones, gives the
     * device subclass. isAuthorised and isTablet read these arguments, so an instance built
     * without this factory has no arguments for them to read.
     */
    public static FragmentExplorerAdobe newInstance(int type, boolean authorised, boolean isTablet) {
        FragmentExplorerAdobe f;
        switch (type) {
            case SEARCH:
                f = new FragmentExplorerSearchAdobe();
                break;
            case DEVICE:
            default:
                f = new FragmentExplorerDeviceAdobe();
                break;
        }
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("authorised", authorised);
        args.putBoolean("is_tablet", isTablet);
        f.setArguments(args);

        return f;
    }

    protected boolean isAuthorised() {
        return getArguments().getBoolean("authorised");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields are restored only on recreation. A first creation keeps the field defaults above.
        if (savedInstanceState != null) {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            foldersList = savedInstanceState.getParcelableArrayList("folders_list");
            currentDir = savedInstanceState.getString("current_dir");
            mRoot = savedInstanceState.getString("m_root");
            currentDirName = savedInstanceState.getString("current_dir_name");
            mFilter = savedInstanceState.getInt("m_filter");
            mTextFilter = savedInstanceState.getString("m_text_filter");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("file_list", fileList);
        outState.putParcelableArrayList("folders_list", foldersList);
        outState.putString("current_dir", currentDir);
        outState.putString("m_root", mRoot);
        outState.putString("current_dir_name", currentDirName);
        outState.putInt("m_filter", mFilter);
        outState.putString("m_text_filter", mTextFilter);
    }

    /**
     * Stopping is cooperative. This only sets the thread's exit flag, and it neither interrupts
     * the thread nor waits for it.
     */
    public void destroy() {
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
        }
    }

    protected void redraw(boolean isNewQuery) {
        // do nothing
    }

    /**
     * Volatile so that destroy, called from another thread, sees the latest thread reference.
     */
    public volatile WorkThread wt;
    static final int MESSAGE_FILE_FOUND = 0;
    static final int MESSAGE_START = 1;
    static final int MESSAGE_FINISH = 2;

    /**
     * Does nothing once the fragment is detached or the activity is finishing. The indicator is
     * looked up in the activity's layout, not the fragment's.
     */
    protected void setScanning(boolean isScanning) {
        Activity a = getActivity();
        if (a == null || a.isFinishing()) {
            return;
        }
        View v = a.findViewById(R.id.scanning);
        if (v != null) {
            v.setVisibility(isScanning ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * In this class, a go-up row has no effect.
     */
    public boolean up() {
        return false;
    }

    protected boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions index fileList directly, so the list adapter must show the same items in the
        // same order as fileList.
        ArrayList<XFile> list = fileList;
        XFile xfile = list.get(position);
        if (xfile.type == 9) {
            // go up
            up();
        } else if (xfile.type == 0) {
            // For example, path "/files/" and name "Docs" give currentDir "/files/Docs" with no
            // trailing slash, and currentDirName "Docs/".
            currentDir = xfile.path + xfile.name;
            currentDirName = xfile.name + "/";
            redraw(true);
        } else {
            // Any row that is neither go-up nor a folder is cast to XFileAdobe, so such rows must
            // have been built from an AdobeAsset.
            openFile((XFileAdobe) xfile);
        }
    }

    private void openFile(XFileAdobe xfile) {
        final ActivityBase a = (ActivityBase) getActivity();
        final File file;
        try {
            // The temp file is resolved before the dialog opens. A name that cannot be placed in
            // the temp directory shows the error dialog, and nothing is downloaded.
            file = getTempFile(xfile.name);
        } catch (IOException e) {
            a.showErrorDialog(R.string.error_adobe);
            return;
        }
        a.alertStatusDialog(getResources().getString(R.string.label_loading), 2);
        // If loading was already cancelled, no download starts.
        if (!a.cancelLoading) {
            AdobeAssetFile adobeAssetFile = (AdobeAssetFile) xfile.asset;
            // The size is captured once and used for every progress update.
            final long fileSize = adobeAssetFile.getFileSize();
            adobeAssetFile.downloadAssetFile(file.toURI(), new IAdobeGenericRequestCallback<Boolean, AdobeAssetException>() {
                @Override
                public void onCompletion(Boolean aBoolean) {
                    // A cancellation made during the download is consumed here. The result is
                    // dropped and the flag is reset so that the next load is not skipped.
                    if (a.cancelLoading) {
                        a.cancelLoading = false;
                    } else {
                        Intent intent = new Intent();
                        // Type 2 opens the image preview. All other types open the file preview
                        // and switch the dialog to a processing label through runOnUiThread.
                        if (xfile.type == 2) {
                            intent.setClass(a, ActivityPreviewImages.class);
                        } else {
                            intent.setClass(a, ActivityPreviewFiles.class);
                            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    a.alertStatusDialog(getResources().getString(R.string.label_processing));
                                }
                            });
                        }
                        // doc_type carries the asset's parent path.
                        intent.putExtra("doc_type", xfile.path);
                        intent.putExtra("doc_title", xfile.name);
                        intent.putExtra("path", file.getAbsolutePath());
                        intent.putExtra("type", "adobe");
                        startActivity(intent);
                    }

                    // processFinished runs after completion, error and cancellation alike, so the
                    // dialog is always closed.
                    processFinished();
                }

                @Override
                public void onError(AdobeAssetException e) {
                    wasError = true;
                    processFinished();
                }

                @Override
                public void onCancellation() {
                    processFinished();
                }

                @Override
                public void onProgress(double v) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A zero size would divide by zero, so a full bar is shown instead.
                            if (fileSize != 0) {
                                a.updateStatusDialog((int) (-v / fileSize));
                            } else {
                                a.updateStatusDialog(100);
                            }
                        }
                    });
                }

                // Closes the dialog on the UI thread and shows the error at most once per failure,
                // because wasError is cleared right after.
                private void processFinished() {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            a.stopStatusDialog();
                            if (wasError) {
                                a.showErrorDialog(R.string.error_adobe);
                                wasError = false;
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Only the last name component is kept. For example, "photos/a.jpg" becomes "a.jpg" in the
     * temp directory. The name ".." still resolves outside the temp directory, so the canonical
     * parent check throws an IOException carrying the name.
     */
    private static File getTempFile(String name) throws IOException {
        File file = new File(PrintHand.getTempDir(true), new File(name).getName());
        File dir = file.getParentFile();
        if (dir == null || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException(name);
        }
        return file;
    }

    /**
     * Folders get isFile 0 and type 0, and no title from this constructor. Files get their type
     * from parseType and their name as title. path comes from the parent href.
     */
    public class XFileAdobe extends XFile {
        public AdobeAsset asset;

        public XFileAdobe(AdobeAsset asset) {
            this.asset = asset;
            this.isFile = asset instanceof AdobeAssetFolder ? 0 : 1;
            this.name = asset.getName();
            this.path = asset.getParentHref().getPath();
            if (this.isFile != 0) {
                this.type = parseType(name);
                this.title = this.name;
            } else {
                this.type = 0;
            }
        }

        /**
         * Replaces the title for files and folders alike.
         */
        public XFileAdobe(AdobeAsset asset, String title) {
            this(asset);
            this.title = title;
        }

    }

    /**
     * stopThread only sets exit. Any loop running on the thread has to check the flag itself.
     */
    protected class WorkThread extends Thread {
        protected boolean exit;

        public void stopThread() {
            this.exit = true;
        }

    }

    /**
     * end is guarded by lock. The SDK callbacks set it and notify, and listAssets waits on it.
     */
    private boolean end;
    private final Object lock = new Object();

    /**
     * Blocks the calling thread until every page has arrived. For example, 2500 assets come in
     * pages of 1000, 1000 and 500, and the third completion sees no next page and wakes the
     * waiter. An error or an interrupt returns whatever was gathered so far.
     */
    protected List<AdobeAsset> listAssets(AdobeAssetFolder folder) {
        end = false;
        final List<AdobeAsset> list = new ArrayList<>();
        // A folder with no next page returns an empty list at once, without waiting.
        if (folder.hasNextPage()) {
            //create an anonymous callback for the asset files
            folder.getNextPage(1000, new IAdobeAssetFolderNextPageCallback() {
                @Override
                public void onCompletion(ArrayList<AdobeAsset> arrayList, int i) {
                    list.addAll(arrayList);
                    if (folder.hasNextPage()) {
                        // The same callback object is reused, so pages chain until the folder
                        // reports no more.
                        folder.getNextPage(1000, this);
                    } else {
                        synchronized (lock) {
                            end = true;
                            lock.notify();
                        }
                    }
                }

                @Override
                public void onError(AdobeAssetException e) {
                    e.printStackTrace();
                    synchronized (lock) {
                        end = true;
                        lock.notify();
                    }
                }
            });
        } else {
            end = true;
        }

        try {
            synchronized (lock) {
                // The loop covers a callback that set end before the wait began, as well as
                // spurious wakeups.
                while (!end) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Adapts a list of XFile rows to FileView items. The item id is the position.
     */
    protected static class FileAdapter extends BaseAdapter {

        private Context mContext;
        private List<XFile> mItems;

        public FileAdapter(Context context, List<XFile> items) {
            mContext = context;
            mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            XFile f = mItems.get(position);
            // Type 1 rows are disabled, so clicks on them never reach onListItemClick.
            return f.type != 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FileView v;
            XFile file = mItems.get(position);
            // Recycled views are assumed to be FileView instances and are updated in place.
            if (convertView == null) {
                v = new FileView(mContext, file.name, file.type, file.details);
            } else {
                v = (FileView) convertView;
                v.setName(file.name);
                v.setDescription(file.details);
                v.setType(file.type);
            }
            return v;
        }

    }

}
