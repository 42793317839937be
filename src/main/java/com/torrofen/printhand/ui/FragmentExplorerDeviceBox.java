/*
 * Lists a Box folder through the Box REST folder-items endpoint on a background thread and shows
 * the result in the fragment's list, with back-key and ".." navigation. The worker fetches pages
 * of 300 items, adding each entry's id, prefixed with "/", as the path, so the same string can
 * later be put into the request URL. foldersList is a breadcrumb stack whose top gives currentDir
 * and currentDirName when going up; a finished listing pushes the current folder if it is not on
 * top. Only the thread still held in wt may publish its list, so a newer redraw supersedes an
 * older one.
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

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentExplorerDeviceBox extends FragmentExplorerBox {
	
	/**
	 * The root is the folder id 0, stored as "/0" to fit the URL pattern, and shown as "/" in the
	 * caption.
	 */
	public FragmentExplorerDeviceBox() {
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile("/0", "/", 0));
	}
	
	// Folders first, then by name ignoring case
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {
        
        @Override
        public int compare(XFile lhs, XFile rhs) {
        	// A difference in isFile decides alone; equal values fall back to a case-insensitive
        	// name comparison.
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
				// Back is consumed only on key release away from the root and only if up() found a
				// ".." entry.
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
    	
    	// A fresh start fetches; after a restore the current fileList is shown again without a
    	// request.
    	redraw(savedInstanceState == null);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Filled here if still null; read when the error dialog is shown.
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
				
				// The root entry is never popped, so the stack never empties.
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
		
		final FragmentDetailsBox fragmentDetailsBox = 
    			(FragmentDetailsBox) getParentFragment();
		
		// Re-enabled on the UI thread once the listing is shown.
		if (fragmentDetailsBox != null) fragmentDetailsBox.setButtonReloadEnabled(false);
		
		if (isNewQuery) {
			// A new list object rather than a cleared one, so a stopped worker still appending to
			// the old list cannot change this one.
			fileList = com.torrofen.printhand.util.Lists.newArrayList();
		}
		
		setListAdapter(null);
		
		// Clearing the reference makes the old worker's wt == this loop test and later checks
		// fail, so it stops paging and publishes nothing.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		// Without authorisation no request is made and the list stays empty.
		if (!isAuthorised()) return;
		
		setScanning(true);
		
		// Each worker fills only the list that was current when it started.
		final List<XFile> list = fileList;
		
		wt = new WorkThread() {
			
			@Override
			public void run() {
				if (isNewQuery) {
					
					// offset counts items already taken and total is the server's total_count;
					// paging stops when they meet, on an error, or when this worker is replaced.
					int offset = 0; 
					int total = 0;
					
					// Fetch the folder items page by page, 300 at a time
					do {
						
						// currentDir holds "/" plus a folder id, so "/0" asks for
						// folders/0/items?limit=300&offset=0.
						String response = 
								getRequest(
										"https://api.box.com/2.0/folders" + 
										currentDir + "/items?limit=" + 300 + "&offset=" + offset
								);
						
						if (response != null) {
							try {
								JSONObject itemCollection = 
										new JSONObject(response);
								
								// The count is read as a string and parsed, so a non-numeric value
								// throws and ends paging with the error flag set.
								total = 
										Integer.valueOf(
												itemCollection.getString("total_count")
										);
								
								JSONArray items = 
										itemCollection.getJSONArray("entries");
								
								int loaded;
								// Works out how many entries this page holds: with total 650,
								// pages take 300, 300 and then 50, leaving offset at 650, which
								// equals total and ends the loop. An empty folder gives total 0,
								// loaded 0 and offset 0, so it stops after one request.
								if (total - offset >= 300) 
									loaded = 300;
								else 
									loaded = total - offset;
								
								offset += loaded;
								
								// Reads the computed count of entries rather than the array
								// length, so a shorter array throws and lands in the catch.
								for (int i = 0; i < loaded; i++) {
									JSONObject current = items.getJSONObject(i);
									String type = 
											current.getString("type");
									String name = 
											current.getString("name");
									String path = 
											current.getString("id");
									
									boolean isDirectory = 
											type.equals("folder");
									
									// Only the type "folder" is treated as a directory; any other
									// type becomes a file entry named after the item.
									if (isDirectory) {
										list.add(
												new XFile(
													"/"
													+ path,
													name, 
													0
												)
										);
									}
									else {
										list.add(
												new XFile(
													"/"
													+ path,
													name, 
													name
												)
										);
									}
								}
							} catch (Exception ex) {
								
								UEH.reportThrowable(ex);
								ex.printStackTrace();
								
								wasError = true;
								// Stops paging, keeping the items already added from earlier
								// pages.
								break;
							}
						}
						else {
							// getRequest has already shown any HTTP error.
							break;
						}
					}
					while (offset != total && wt == this);
					
					// A worker replaced by a newer listing stops here.
					if (wt != this) return;
					
					// Sorting runs only after every page has been collected.
					Collections.sort(list, xFileComparator);
					
					if (!currentDir.equals(mRoot)) {
						// Goes in after sorting so up() finds ".." at index 0.
						list.add(0, new XFile(currentDir, "..", 9));
						
						// Pushes the breadcrumb only if it is not already on top, so reloading the
						// same folder does not duplicate it.
						if (!foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
							foldersList.add(new XFile(currentDir, currentDirName, 0));
						}
					}
				}
				
				final Activity a = getActivity();
				final WorkThread self = this;
				
				// With no live activity the result is dropped.
				if (a == null || a.isFinishing()) return;
				
				a.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Checked again because a newer redraw may have begun after this runnable
						// was posted.
						if (wt != self) return;
						
						TextView device = (TextView) a.findViewById(R.id.files_caption_device);
						
						if (device != null) {
							String s = "";
							
							// The caption joins the breadcrumb names with no separator, starting
							// with "/".
							for (int i = 0; i < foldersList.size(); i++)
								s += foldersList.get(i).name;
							
							device.setText(s);
						}
						
						// For a new query this is the same list the worker filled.
						BaseAdapter adapter = 
								new FileAdapter(
										getActivity(), 
										fileList
								);
						
						setListAdapter(adapter);
						setScanning(false);
						
						if (fragmentDetailsBox != null) fragmentDetailsBox.setButtonReloadEnabled(true);
						
						// Shown once, then reset so the next listing starts clean.
						if (wasError) {
							mActivity.showErrorDialog(R.string.error_box);
							wasError = false;
						}
					}
					
				});
			}
		};
		wt.start();
	}
}
