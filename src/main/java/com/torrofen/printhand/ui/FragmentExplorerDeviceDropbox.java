/*
 * Lists a Dropbox folder's metadata on a background thread through the DropboxAPI client and shows
 * the entries in the fragment's list, with back-key and ".." navigation. Unlike a worker that
 * writes straight into shared lists, this one collects entries into its own local list and leaves
 * fileList and foldersList untouched; the UI-thread step appends the entries and pushes the
 * breadcrumb. foldersList works as a breadcrumb stack whose top gives currentDir and
 * currentDirName when going up. A listing is published only if its thread is still the one held in
 * wt, so a newer redraw supersedes an older one.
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

import com.dropbox.client2.DropboxAPI;
import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Lists;

import java.util.Collections;
import java.util.Comparator;

public class FragmentExplorerDeviceDropbox extends FragmentExplorerDropbox {
	
	/**
	 * Set in onActivityCreated and again in onResume if still null; used to show the error dialog.
	 */
	private ActivityBase mActivity;
	
	public static final String TYPE_ITEM_COLLECTION = "item_collection";
	public static final String TYPE_ITEM_COUNT = "total_count";
	public static final String TYPE_ITEMS = "entries";
	
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FOLDER = "folder";
	
	public FragmentExplorerDeviceDropbox() {
		// Seeds the breadcrumb stack with the root path "/", which is also its caption text.
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile("/", "/", 0));
	}
	
	// Folders first, then by name ignoring case
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {
        
        @Override
        public int compare(XFile lhs, XFile rhs) {
        	// A difference in isFile decides alone; ties fall back to a case-insensitive name
        	// comparison.
        	int res = lhs.isFile - rhs.isFile;
            if (res == 0) {
                res = lhs.name.compareToIgnoreCase(rhs.name);
            }
            return res;
        }
        
    };
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no container there is nothing to attach to, so no view is made.
    	if (container == null)
			return null;
		isTablet = isTablet();
		View view = inflater.inflate(R.layout.list_explorer, container, false);
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only on key release away from the root and only when up() finds
				// a ".." entry.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && !isRoot())
					return up();
				
				return false;
			}
		});
		return view;
	}
    
    public void setFilter(int filter) {
    	// Re-lists only when the value changes.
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
    	
    	// A fresh start fetches; after a restore the existing fileList is shown again.
    	redraw(savedInstanceState == null);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		if (mActivity == null)
			mActivity = (ActivityBase) getActivity();
	}
    
    public boolean isRoot() {
		return mRoot.equals(currentDir);
	}
	
	@Override
	public boolean up() {
		// Works only when the listing starts with the ".." entry redraw adds below the root.
		if (fileList.size() > 0) {
			XFile xfile = fileList.get(0);
			if (xfile.name.equals("..")) {
				
				// The root entry is never popped, so the stack keeps at least one element.
				if (foldersList.size() > 1)
					foldersList.remove(foldersList.size() - 1);
				
				currentDirName = foldersList.get(foldersList.size() - 1).name;
				currentDir = foldersList.get(foldersList.size() - 1).path;
				
				redraw(true);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void redraw(final boolean isNewQuery) {
		
		final FragmentDetailsDropbox fragmentDetailsDropbox = 
    			(FragmentDetailsDropbox) getParentFragment();
		
		if (fragmentDetailsDropbox != null) fragmentDetailsDropbox.setButtonReloadEnabled(false);
		
		if (isNewQuery) {
			// A new list object, filled later on the UI thread from the worker's results.
			fileList = com.torrofen.printhand.util.Lists.newArrayList();
		}
		
		setListAdapter(null);
		
		// Clearing the reference makes the old worker's wt != self check fail, so its results are
		// never added.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		// Without authorisation no worker starts and the list stays empty.
		if (!isAuthorised()) return;
		
		setScanning(true);
		
		wt = new WorkThread() {
			
			@Override
			public void run() {
				
				final WorkThread self = this;
				// Private to this worker, so a stopped or superseded thread never changes what is
				// on screen.
				final java.util.List<XFile> found = Lists.newArrayList();
				
				if (isNewQuery) {
					
					DropboxAPI.Entry entry;
					
					String path;
					String name;
					
					try {
						// Access is obtained first when no client exists yet, since the metadata
						// call needs one.
						if (mDBApi == null) {
							getAccess();
						}
						
						entry =
								mDBApi.metadata(
										currentDir, 1000, null, true, null
								);
						
						for (DropboxAPI.Entry e: entry.contents) {
							// Entries flagged as deleted are left out of the listing.
							if (!e.isDeleted) {
								name = e.fileName();
								path = e.parentPath();
								
								boolean isDirectory = 
										e.isDir;
								
								if (isDirectory) {
									found.add(new XFile(path, name, 0));
								}
								else {
									found.add(new XFile(path, name, name));
								}
							}
						}
					}
					
					catch (Exception ex) {
						UEH.reportThrowable(ex);
						ex.printStackTrace();
						
						// Entries found before the failure are still shown; the flag triggers the
						// dialog on the UI thread.
						wasError = true;
					}
					
					Collections.sort(found, xFileComparator);
					
					if (!currentDir.equals(mRoot)) {
						// Added after sorting so up() finds ".." at index 0.
						found.add(0, new XFile(currentDir, "..", 9));
					}
				}
				
				final Activity a = getActivity();
				
				// With no live activity the result is dropped.
				if (a == null || a.isFinishing()) return;
				
				a.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// A listing replaced by a newer one publishes nothing.
						if (wt != self) return;
						
						if (isNewQuery) {
							// For a new query fileList is the fresh list made in redraw, so this
							// fills it; otherwise the existing list is shown unchanged.
							fileList.addAll(found);
							
							// Pushes the breadcrumb only below the root and only if it is not
							// already on top, so reloading a folder does not duplicate it.
							if (!currentDir.equals(mRoot)
									&& !foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
								foldersList.add(new XFile(currentDir, currentDirName, 0));
							}
						}
						
						TextView device = (TextView) a.findViewById(R.id.files_caption_device);
						
						if (device != null) {
							String s = "";
							
							// The caption joins the breadcrumb names with no separator, beginning
							// with "/".
							for (int i = 0; i < foldersList.size(); i++)
								s += foldersList.get(i).name;
							
							device.setText(s);
						}
						
						BaseAdapter adapter = 
								new FileAdapter(
										getActivity(), 
										fileList
								);
						
						setListAdapter(adapter);
						setScanning(false);
						
						if (fragmentDetailsDropbox != null) fragmentDetailsDropbox.setButtonReloadEnabled(true);
						
						if (wasError) {
							// Shown once, then reset so the next listing starts clean.
							mActivity.showErrorDialog(R.string.error_dropbox);
							wasError = false;
						}
					}
					
				});
			}
		};
		wt.start();
	}
}
