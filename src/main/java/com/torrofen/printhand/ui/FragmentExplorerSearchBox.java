/*
 * Searches a Box account for files whose names pass the search filter, walking folders on a
 * background thread and posting each hit back through a Handler. redraw starts the walk: a
 * WorkThread pages through each folder's items, tests file names with Filter, and posts a start
 * message, one message per hit and an end message. The handler appends hits to fileList, the same
 * list FileAdapter shows, and calls notifyDataSetChanged after each change. A fragment restored
 * from saved state keeps its list and starts no walk.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentExplorerSearchBox extends FragmentExplorerBox {
    
    /**
     * Rebuilt on every redraw around the current fileList; the handler notifies it after each
     * change.
     */
    private BaseAdapter adapter;
    
    /**
     * The no-argument constructor ties it to the looper of the thread that builds the fragment.
     * Codes: 0 adds one hit from its "file" bundle, 1 marks the scan as started, 2 marks it
     * finished; each carries the posting thread in obj for the staleness check.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Messages left over from a scan that a newer search replaced are dropped.
            if (wt != null && msg.obj != wt) {
                return;
            }
            switch (msg.what) {
                // The array holds the item id, the name and, for the first hit of a folder only,
                // the folder's display path; later hits of that folder carry null there.
                case 0:
                    String[] file = msg.getData().getStringArray("file");
                    fileList.add(new XFile(file[0], file[1], file[2]));
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    adapter.notifyDataSetChanged();
                    setScanning(true);
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    // Sent once the whole walk returns, so a stop on exit or a caught error still
                    // clears the indicator.
                    setScanning(false);
                    break;
            }
        }
        
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing is built when container is null; otherwise the layout is inflated without a
        // parent.
        return container != null ? inflater.inflate(R.layout.list_explorer_search, null) : null;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No saved state counts as a new query, which clears the list and starts a walk; a
        // re-creation only rebinds the kept list.
        redraw(savedInstanceState == null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Filled from the host activity only while still null, so a value already set is kept
        // across resumes.
        if (mActivity == null) {
            mActivity = (ActivityBase) getActivity();
        }
    };
    
    @Override
    protected void redraw(boolean isNewQuery) {
        if(isNewQuery){
            // A new query starts from an empty list; otherwise the existing hits are shown again.
            fileList = Lists.newArrayList();
        }
        adapter = new FileAdapter(getActivity(), fileList);
        setListAdapter(adapter);
        
        if (wt != null && wt.isAlive()) {
            wt.stopThread();
            wt = null;
        }
        
        if(isNewQuery) {
            // Without authorisation no walk starts and the list stays as bound above.
            if(isAuthorised()){
                wt = new WorkThread() {
                    
                    @Override
                    public void run() {
                        // Passing this as obj lets the handler tell this walk's messages from an
                        // older walk's.
                        handler.obtainMessage(1, this).sendToTarget();
                        Filter filter = new Filter(mFilter, mTextFilter);
                
                        // mRoot is the starting folder, "/" its display path, and -1 sets no depth
                        // limit.
                        listFiles(mRoot, "/", filter, -1);
                        handler.obtainMessage(2, this).sendToTarget();
                    }
            
                    // Lists one folder: all pages of its items first, posting each accepted file,
                    // then recurses into the collected subfolders. dir is appended straight to the
                    // Box folders endpoint, so it is a slash followed by a folder id. dirName is
                    // the slash-terminated display path, such as "/" at the root or "/Photos/" one
                    // level down.
                    public void listFiles(String dir, String dirName, Filter filter, int recurse) {
                        ArrayList<XFile> dirs = Lists.newArrayList();
                        // Set after the first accepted file, so only that hit carries dirName. A
                        // folder's hits are posted together, before any subfolder's.
                        boolean dirAdded = false;
                        int offset = 0;
                        int total;
                        
                        try{
                            // items are fetched page by page, 300 at a time
                            do{
                                String response = getRequest("https://api.box.com/2.0/folders"+dir+"/items?limit="+300+"&offset="+offset);
                                JSONObject itemCollection = new JSONObject(response);
                                // A total_count that does not parse as a number throws and ends
                                // this folder through the catch below.
                                total = Integer.valueOf(itemCollection.getString("total_count"));
                                JSONArray items = itemCollection.getJSONArray("entries");
                                int limit;
                                // limit is the size this page should have. For a total of 650,
                                // pages take 300, 300 and 50, and offset reaches 650, which ends
                                // the loop. A total of 0 gives one request with a limit of 0.
                                if(total-offset>=300){
                                    limit = 300;
                                }else{
                                    limit = total-offset;
                                }
                                offset+=limit;
                                // The loop also stops at the array length, so a short page is read
                                // only as far as it goes, while offset still advances by limit.
                                for(int i = 0; i<limit && i<items.length();i++){
                                    JSONObject entry = items.getJSONObject(i);
                                    String type = entry.getString("type");
                                    String name = entry.getString("name");
                                    String path = entry.getString("id");
                                    boolean isDirectory = type.equals("folder");
                                    // exit is checked for each entry, so a stopped thread returns
                                    // mid-page without posting more hits.
                                    if (exit) {
                                        return;
                                    }
                                    if (!isDirectory) {
                                        if (filter.accept(name)) {
                                            Message msg = new Message();
                                            msg.what = 0;
                                            msg.obj = this;
                                            Bundle data = new Bundle();
                                            data.putStringArray("file", new String[] {path, name, dirAdded ? null : dirName});
                                            dirAdded = true;
                                            msg.setData(data);
                                            handler.sendMessage(msg);
                                        }
                                    } else {
                                        // Folders are kept for later. The id gets a leading slash
                                        // to match the form of dir, and the display path grows by
                                        // the folder name. The recursive call below reads these
                                        // back through path and name.
                                        dirs.add(new XFile("/"+path, dirName + name + "/", 0));
                                    }
                                }
                            }while(offset!=total);
                            for (XFile xfile : dirs) {
                                if (exit) {
                                    break;
                                }
                                // At 0 the subfolders are skipped, while -1 and below never match,
                                // so depth is unlimited. Example: starting at 1, the root's
                                // subfolders are listed with 0, and their own subfolders are
                                // skipped.
                                if (recurse > -1 && recurse <= 0) {
                                    continue;
                                }
                                // Lowered only for the call and restored after it, so every
                                // sibling folder gets the same depth budget.
                                recurse--;
                                listFiles(xfile.path, xfile.name, filter, recurse);
                                recurse++;
                            }
                        } catch (Exception e) {
                            // Any failure here, whether network or JSON, ends this folder and its
                            // unvisited subfolders only. The caller's loop goes on with the
                            // siblings, and wasError records the failure.
                            UEH.reportThrowable(e);
                            e.printStackTrace();
                            wasError = true;
                        }
                    }
                };
                // wt is assigned before the thread starts, so its first message already matches
                // wt.
                wt.start();
            }
            
        }
    }
        
    /**
     * Shows the shared XFile list that the handler grows, rather than a copy of it.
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
            // This method builds every row as a TitledFileView, so casting a recycled view holds.
            // All four fields are reset, so nothing of the earlier file remains.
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
     * Decides which names count as hits: a case-insensitive text match first, then an extension
     * set chosen by the filter code.
     */
    private static class Filter {
        
        int filter;
        
        String textFilter;
        
        public Filter(int filter, String textFilter) {
            this.filter = filter;
            // Lowered once here, so accept only has to lower each file name.
            this.textFilter = textFilter.toLowerCase();
        }
        
        public boolean accept(String filename) {
            // An empty text skips the name test, so any name with an allowed extension passes.
            if (textFilter.length() != 0) {
                if (!filename.toLowerCase().contains(textFilter)) {
                    return false;
                }
            }
            
            boolean perm = false;
            // The extension is whatever follows the last dot, in any case: "Trip.JPEG" gives
            // "jpeg", "a.tar.gz" gives "gz" and is rejected, and a name with no dot is rejected
            // outright.
            int lastIndex = filename.lastIndexOf('.');
            if (lastIndex >= 0) {
                String extension = filename.substring(lastIndex + 1).toLowerCase();
                switch (filter) {
                    // Code 1 allows image extensions only.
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
                    // Code 2 allows document extensions only.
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
                    // Any other code allows both sets.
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
