/*
 * Searches the linked Dropbox for files whose names pass the search filter, walking folders on a
 * background thread and posting each hit through a Handler into the list the adapter shows. redraw
 * puts the root path in the caption, rebinds the adapter and, for an authorised new query, starts
 * a WorkThread. The thread lists each folder with the Dropbox client, tests names with Filter and
 * recurses into subfolders. It sends a start message, one message per hit and an end message; at
 * the end the handler shows any error flagged during the walk in a dialog.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSearchDropbox extends FragmentExplorerDropbox {

    private BaseAdapter adapter;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * built the fragment, and fileList grows there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Hits are kept only from the current thread. While wt is null every hit is
                    // dropped, since obj is always the posting thread.
                    if (msg.obj != wt) {
                        break;
                    }
                    String[] file = msg.getData().getStringArray("file");
                    fileList.add(new XFile(file[0], file[1], file[2]));
                    adapter.notifyDataSetChanged();
                    break;
                // Sent with sendEmptyMessage, so it carries no thread and no staleness check
                // applies.
                case 1:
                    adapter.notifyDataSetChanged();
                    setScanning(true);
                    break;
                case 2:
                    // The end of a scan that a newer one replaced leaves the indicator on.
                    if (wt != null && msg.obj != wt) {
                        break;
                    }
                    adapter.notifyDataSetChanged();
                    setScanning(false);
                    // A search whose screen is gone tells no one.
                    if (wasError && getActivity() != null) {
                        ((ActivityBase) getActivity()).showErrorDialog(R.string.error_dropbox);
                        // Cleared once shown, so the next search starts without an error.
                        wasError = false;
                    }
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view; otherwise the layout is inflated without a parent.
        return container != null ? inflater.inflate(R.layout.list_explorer_search, null) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No saved state means a new query; a restore rebinds the kept list with no scan.
        redraw(savedInstanceState == null);
    }

    @Override
    protected void redraw(boolean isNewQuery) {
        // root display
        final Activity a = getActivity();
        // A missing or finishing activity skips the caption, and a layout without the caption view
        // leaves tv null.
        if (a != null && !a.isFinishing()) {
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextView tv = (TextView) a.findViewById(R.id.files_caption_device);
                    if (tv != null) {
                        tv.setText(mRoot);
                    }
                }

            });
        }

        if(isNewQuery){
            fileList = Lists.newArrayList();
        }

        // a may be null here; the adapter only keeps it as the context for its rows.
        adapter = new FileAdapter(a, fileList);
        setListAdapter(adapter);

        // A live walk is stopped and dropped before any new one, so its later hits fail the obj
        // check.
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
            wt = null;
        }

        // As in the Box search, only a new query starts a scan, so a restore shows the kept list
        // without adding its hits a second time.
        if(isNewQuery && isAuthorised()){
            wt = new FragmentExplorerDropbox.WorkThread() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                    Filter filter = new Filter(mFilter, mTextFilter);
            
                    // Starts at mRoot with -1, which sets no limit on depth.
                    listFiles(mRoot, filter, -1);
                    // Carries this thread, so the end handling runs only for the current walk.
                    handler.obtainMessage(2, this).sendToTarget();
                }
        
                // Lists one Dropbox folder, posts each accepted file, then descends into the
                // subfolders found there. recurse -1 means unlimited depth, and n allows n more
                // levels.
                public void listFiles(String dir, Filter filter, int recurse) {


                    // The client is fetched before a folder is listed if it is still unset.
                    if (mDBApi == null) {
                        getAccess();
                    }

                    try {
                        // Asks for the folder's metadata with its contents listed, passing 1000 as
                        // the file limit and no hash or revision.
                        DropboxAPI.Entry list = mDBApi.metadata(dir, 1000, null, true, null);

                        // A null result lists nothing and sets no error flag.
                        if (list != null) {
                            ArrayList<DropboxAPI.Entry> dirs = Lists.newArrayList();
                            // Only the first accepted file of a folder carries dir as its third
                            // value; the rest carry null, so only one hit per folder names that
                            // folder.
                            boolean dirAdded = false;
                            for (DropboxAPI.Entry entry : list.contents) {
                                // exit ends this folder at once, and each caller's loop then sees
                                // it and breaks too.
                                if (exit) {
                                    return;
                                }
                                if (!entry.isDir) {
                                    String fname = entry.fileName();
                                    if (filter.accept(fname)) {
                                        Message msg = new Message();
                                        msg.what = 0;
                                        msg.obj = this;
                                        Bundle data = new Bundle();
                                        // The parent path and file name locate the file; dir is
                                        // the folder being searched.
                                        data.putStringArray("file", new String[] {entry.parentPath(), fname, dirAdded ? null : dir});
                                        dirAdded = true;
                                        msg.setData(data);
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    dirs.add(entry);
                                }
                            }
                            for (DropboxAPI.Entry entry : dirs) {
                                if (exit) {
                                    break;
                                }
                                // At 0 every subfolder is skipped, and negative values never
                                // match. Starting from 2, the root's subfolders get 1, theirs get
                                // 0, and the level below that is not listed.
                                if (recurse > -1 && recurse <= 0) {
                                    continue;
                                }
                                // Lowered just for the call and raised again after it, so sibling
                                // folders share one budget.
                                recurse--;
                                // The subfolder path is rebuilt from its parent path and its name.
                                listFiles(entry.parentPath() + entry.fileName(), filter, recurse);
                                recurse++;
                            }
                        }
                    } catch (DropboxException e) {
                        // Only DropboxException is caught, and it ends just this folder's listing.
                        e.printStackTrace();
                        // The walk goes on with the other folders; the error shows when it ends.
                        wasError = true;
                    }
                }
            };
            wt.start();
        }
    }

    /**
     * Wraps the live fileList. Rows are TitledFileView views, reused when the list recycles them.
     */
    protected static class FileAdapter extends BaseAdapter {

        private Context mContext;

        private List<XFile> mItems;

        public FileAdapter(Context context, List<XFile> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            XFile f = mItems.get(position);
            // items of type 1 are not selectable
            return f.type != 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            XFile f = mItems.get(position);

            TitledFileView v;
            // This method builds every row, so a recycled view is always a TitledFileView, and all
            // four of its fields are overwritten.
            if (convertView == null) {
                v = new TitledFileView(mContext, f.name, f.type, f.details, f.title);
            } else {
                v = (TitledFileView) convertView;
                v.setName(f.name);
                v.setDescription(f.details);
                v.setType(f.type);
                v.setTitle(f.title);
            }

            return v;
        }

    }

    /**
     * The name test for hits: an optional case-insensitive text match, then an extension set
     * picked by the filter code.
     */
    private static class Filter {

        int filter;

        String textFilter;

        public Filter(int filter, String textFilter) {
            this.filter = filter;
            this.textFilter = textFilter.toLowerCase();
        }

        public boolean accept(String filename) {
            // With the text "inv", "Invoice.pdf" passes this step and "receipt.pdf" fails it.
            if (textFilter.length() != 0) {
                if (!filename.toLowerCase().contains(textFilter)) {
                    return false;
                }
            }

            boolean perm = false;
            // lastIndexOf finds the final dot, so "scan.backup.png" is judged as "png". A name
            // with no dot, or one ending in a dot, fails.
            int lastIndex = filename.lastIndexOf('.');
            if (lastIndex >= 0) {
                String extension = filename.substring(lastIndex + 1).toLowerCase();
                switch (filter) {
                    // 1: images only.
                    case 1:
                        if ("jpg".equals(extension)) {
                            perm = true;
                        } else if ("png".equals(extension)) {
                            perm = true;
                        } else if ("gif".equals(extension)) {
                            perm = true;
                        } else if ("bmp".equals(extension)) {
                            perm = true;
                        } else if ("jpe".equals(extension)) {
                            perm = true;
                        } else if ("jpeg".equals(extension)) {
                            perm = true;
                        }
                        break;
                    // 2: documents only.
                    case 2:
                        if ("pdf".equals(extension)) {
                            perm = true;
                        } else if ("doc".equals(extension)) {
                            perm = true;
                        } else if ("xls".equals(extension)) {
                            perm = true;
                        } else if ("txt".equals(extension)) {
                            perm = true;
                        } else if ("ppt".equals(extension)) {
                            perm = true;
                        } else if ("docx".equals(extension)) {
                            perm = true;
                        } else if ("xlsx".equals(extension)) {
                            perm = true;
                        } else if ("pptx".equals(extension)) {
                            perm = true;
                        } else if ("hwp".equals(extension)) {
                            perm = true;
                        }
                        break;
                    // Any other code: images and documents together.
                    default:
                        if ("jpg".equals(extension)) {
                            perm = true;
                        } else if ("png".equals(extension)) {
                            perm = true;
                        } else if ("gif".equals(extension)) {
                            perm = true;
                        } else if ("bmp".equals(extension)) {
                            perm = true;
                        } else if ("jpe".equals(extension)) {
                            perm = true;
                        } else if ("jpeg".equals(extension)) {
                            perm = true;
                        } else if ("pdf".equals(extension)) {
                            perm = true;
                        } else if ("doc".equals(extension)) {
                            perm = true;
                        } else if ("xls".equals(extension)) {
                            perm = true;
                        } else if ("txt".equals(extension)) {
                            perm = true;
                        } else if ("ppt".equals(extension)) {
                            perm = true;
                        } else if ("docx".equals(extension)) {
                            perm = true;
                        } else if ("xlsx".equals(extension)) {
                            perm = true;
                        } else if ("pptx".equals(extension)) {
                            perm = true;
                        } else if ("hwp".equals(extension)) {
                            perm = true;
                        }
                }
            }
            return perm;
        }

    }

}
