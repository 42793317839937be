/*
 * Lists the contents of a folder in the Adobe Creative Cloud asset store on a background thread
 * and shows them in the fragment's list, with back-key and ".." navigation. foldersList works as a
 * breadcrumb stack: up() pops it and takes the new top's path and name as currentDir and
 * currentDirName, and a finished listing pushes the folder if it is not already on top. redraw
 * starts a WorkThread that fills the list object current at its start, sorts it, puts a ".." entry
 * first below the root, then hands a new FileAdapter to the UI thread. Only the thread still held
 * in wt may publish, so a newer redraw supersedes an older one.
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

import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Lists;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentExplorerDeviceAdobe extends FragmentExplorerAdobe {
	/**
	 * Set in onActivityCreated and again in onResume if still null; used only to show the error
	 * dialog after a failed listing.
	 */
	private ActivityBase mActivity;
	
	
	/**
	 * Seeds the breadcrumb stack with the root, so up() and the caption always have a bottom
	 * entry.
	 */
	public FragmentExplorerDeviceAdobe() {
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile(mRoot, mRoot, 0));
		
	}
	
	// Folders first, then by name ignoring case
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {
        
        @Override
        public int compare(XFile lhs, XFile rhs) {
        	// A difference in isFile decides the order on its own; only ties fall through to the
        	// name, where "b" and "A" give "A" first.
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
				// Back is consumed only on key release away from the root, and only if up() found
				// a ".." entry; returning false lets the activity handle it.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && !isRoot())
					return up();
				
				return false;
			}
		});
		return view;
	}
    
    public void setFilter(int filter) {
    	// Re-lists only when the value changes, so repeated calls with the same filter start no
    	// new listing.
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
    	// A fresh start fetches a new listing; after a restore the existing fileList is shown
    	// again without fetching.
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
		// Relies on the ".." marker that redraw puts at index 0 of every non-root listing; a root
		// listing has none, so this returns false.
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
		
		final FragmentDetailsAdobe fragmentDetailsAdobe = 
    			(FragmentDetailsAdobe) getParentFragment();
		
		if (fragmentDetailsAdobe != null) fragmentDetailsAdobe.setButtonReloadEnabled(false);
		
		// A new list object is made rather than cleared, so an older worker still appending to the
		// previous list cannot touch the new one.
		if (isNewQuery) {
			fileList = com.torrofen.printhand.util.Lists.newArrayList();
		}
		
		setListAdapter(null);
		
		// Clearing the reference also makes the old worker's wt != this checks fail, so it cannot
		// publish.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		// Without authorisation no worker starts, the list stays empty and the reload button stays
		// disabled.
		if (!isAuthorised()) return;
		
		setScanning(true);
		
		// Each worker fills only the list that was current when it started.
		final List<XFile> list = fileList;
		
		wt = new WorkThread() {
			
			@Override
			public void run() {
				
				if (isNewQuery) {
					
					List<AdobeAsset> entries;
					
					try {
						
						if (currentDir.equals(mRoot)) {
							entries = listAssets(AdobeAssetFolder.getRoot());
						}
						else {
							// Leaves the part of the path below the root, for example "/My
							// Docs/x".
							String s = 
									currentDir.substring(
										mRoot.length()
									);
							
							// Build an href with each path segment URL-encoded
							String[] segments = s.split("/");
							StringBuilder builder = 
									new StringBuilder();
							
							// URLEncoder turns a space into "+", so it is swapped for %20 to suit
							// a URI path: "/My Docs/x" splits into "", "My Docs" and "x" and
							// becomes "/My%20Docs/x/".
							for (String segment: segments)
								builder.append(
										URLEncoder.encode(
												segment, "UTF-8"
										).replace("+", "%20")
								).append("/");
							
							AdobeAssetFolder f = 
									AdobeAssetFolder.getFolderFromHref(
											new URI(
													builder.toString()
											)
									);
							
							entries = listAssets(f);
						}
						
						for (AdobeAsset asset: entries) {
							list.add(new XFileAdobe(asset));
						}
					} 
					
					catch (Exception ex) {
						
						UEH.reportThrowable(ex);
						
						ex.printStackTrace();
						
						// The list keeps whatever was added before the failure; the flag is read
						// and reset on the UI thread.
						wasError = true;
					}
					
					// A worker replaced by a newer listing stops here.
					if (wt != this) return;
					
					Collections.sort(list, xFileComparator);
					
					if (!currentDir.equals(mRoot)) {
						// Added after sorting so that up() finds ".." at index 0.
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
				
				// With no activity, or one that is finishing, there is no UI to update and the
				// result is dropped.
				if (a == null || a.isFinishing()) return;
				
				a.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Checked again on the UI thread because a newer redraw may have started
						// after this runnable was posted.
						if (wt != self) return;
						
						TextView device = (TextView) a.findViewById(R.id.files_caption_device);
						
						if (device != null) {
							String s = "";
							
							// The caption is the breadcrumb names joined with no separator.
							for (int i = 0; i < foldersList.size(); i++)
								s += foldersList.get(i).name;
							
							device.setText(s);
						}
						
						// For a new query this is the same list object the worker filled;
						// otherwise it is the existing list shown again.
						BaseAdapter adapter = 
								new FileAdapter(
										getActivity(), 
										fileList
								);
						
						setListAdapter(adapter);
						setScanning(false);
						
						if (fragmentDetailsAdobe != null) fragmentDetailsAdobe.setButtonReloadEnabled(true);
						
						// The dialog is shown once and the flag reset so the next listing starts
						// clean.
						if (wasError) {
							mActivity.showErrorDialog(R.string.error_adobe);
							wasError = false;
						}
					}
					
				});
			}
		};
		wt.start();
	}
}
