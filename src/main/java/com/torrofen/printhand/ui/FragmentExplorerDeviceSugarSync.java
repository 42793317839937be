/*
 * Shows a remote folder as a browsable list by fetching an XML listing, turning its child elements
 * into XFile entries, sorting them and handing them to the list adapter. The redraw method runs
 * the fetch and parse on a WorkThread, then posts the results to the UI thread. The fields wt,
 * fileList, foldersList, currentDir and the error fields are shared between these steps. The
 * foldersList field acts as a breadcrumb stack that up() pops and redraw pushes onto, and redraw
 * relies on the ".." entry being first in the list.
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentExplorerDeviceSugarSync extends FragmentExplorerSugarSync {

	public static final String TYPE_ITEM_COLLECTION = "item_collection";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_ITEM_COUNT = "total_count";
	public static final String TYPE_ITEMS = "entries";

	/**
	 * The stack starts with a "/" root entry, and up() never removes the last element, so the
	 * stack always has at least one folder.
	 */
	public FragmentExplorerDeviceSugarSync() {
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile(mRoot, "/", 0));
	} 	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is inflated and null is returned.
		View list = null;
		if (container != null) {
			isTablet = isTablet();
			list = inflater.inflate(R.layout.list_explorer, null);
			list.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// The Back key is handled on release and only below the root; it counts as
					// consumed only if up() actually moved up.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !isRoot()) {
						return up();
					}
					return false;
				}					
				
			});	
		}
		return list;
	}		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		// After a restore, redraw(false) shows the existing fileList again without fetching.
		redraw(savedInstanceState == null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mActivity == null) {
			mActivity = (ActivityBase) getActivity();
		}
	}
	
	public boolean isRoot() {
		return mRoot.equals(currentDir);
	}

	@Override
	public boolean up() {
		boolean handled = false;
		// Going up only works when the first entry is "..". For example, with stack [root, A, B],
		// B is popped and currentDir becomes A's path.
		if (fileList.size() > 0) {
			XFile xfile = fileList.get(0);
			if (xfile.name.equals("..")) {
				if (foldersList.size() > 1) {
					foldersList.remove(foldersList.size() - 1);
				}
				currentDirName = foldersList.get(foldersList.size() - 1).name;
				currentDir = foldersList.get(foldersList.size() - 1).path;
				redraw(true);
				handled = true;
			}
		}
		return handled;
	}	
	
	@Override
	protected void redraw(final boolean isNewQuery) {
		final FragmentDetailsSugarSyncDetails fragmentDetailsSugarSyncDetails = (FragmentDetailsSugarSyncDetails) getParentFragment();
		if (fragmentDetailsSugarSyncDetails != null) {
			fragmentDetailsSugarSyncDetails.setButtonReloadEnabled(false);
		}
		// If this is false, the current list is kept and no request is made.
		if (isNewQuery) {
			fileList = Lists.newArrayList();
		}
		setListAdapter(null);
		setScanning(true);
		// Any running worker is stopped and replaced, and the old worker drops its results through
		// the wt != this checks.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		// The list is captured so that each worker fills its own list, even if a later redraw
		// replaces fileList.
		final List<XFile> list = fileList;
		wt = new WorkThread() {
			@Override
			public void run() {
				// A current directory of exactly "/contents" is not fetched, so it shows an empty
				// list.
				if (isNewQuery && !"/contents".equals(currentDir)) {
					try {
						Document doc = getRequest(currentDir);
						if (doc != null) {
							NodeList nl = doc.getDocumentElement().getChildNodes();
							for (int i = 0; i < nl.getLength(); i++) {
								if (wt != this) {
									return;
								}
								Node collection = nl.item(i);
								String name = "", path = "";
								int iconId = 0;
								boolean isDirectory;
								String collectionNodeName = collection.getNodeName();
								// Only collection and receivedShare elements become folders; every
								// other element becomes a file.
								if ("collection".equals(collectionNodeName) || "receivedShare".equals(collectionNodeName)) {
									isDirectory = true;
								} else {
									isDirectory = false;
								}
								NodeList collectionNodeList = collection.getChildNodes();
								for (int j = 0; j < collectionNodeList.getLength(); j++) {
									Node collectionItem = collectionNodeList.item(j);
									String nodeName = collectionItem.getNodeName();
									// If a child has no first child, getFirstChild gives null and
									// the exception ends parsing in the catch block below.
									String nodeValue = collectionItem.getFirstChild().getNodeValue();
									if ("displayName".equals(nodeName)) {
										name = nodeValue;
									} else if ("ref".equals(nodeName) || "sharedFolder".equals(nodeName)) {
										path = nodeValue;
									} else if ("iconId".equals(nodeName)) {
										// One is added so that 0 can mean no icon; for example, an
										// iconId of "0" is stored as 1.
										iconId = Integer.valueOf(nodeValue) + 1;
									}
								}
								if (isDirectory) {
									// Folder paths are made to end in /contents; for example,
									// ".../x" becomes ".../x/contents".
									if (!path.endsWith("/contents")) {
										path += "/contents";
									}
									if (iconId > 0) {
										list.add(new XFile(path + "?start=2", name, 0, iconId));
									} else {
										list.add(new XFile(path, name, 0));
									}
								} else {
									list.add(new XFile(path, name, name));
								}
							}						
						}
					} catch (Exception e) {
						// Entries parsed before the failure stay in the list, and the error is
						// shown once the UI update runs.
						UEH.reportThrowable(e);
						e.printStackTrace();
						wasError = true;
						errorID = R.string.error_sugarsync;
						errorDesc = null;
					}

					if (wt != this) {
						return;
					}
					// Sorting happens before ".." is added, so ".." stays at index 0, which up()
					// checks for.
					Collections.sort(list, xFileComparator);
					
					if (!currentDir.equals(mRoot)) {
						list.add(0, new XFile(currentDir, "..", 9));
						// The current directory is pushed only if it is not already on top, so
						// reloading the same folder does not duplicate it.
						if (!foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
							foldersList.add(new XFile(currentDir, currentDirName, 0));
						}
					}					
				}
				
				if (wt != this) {
					return;
				}
				final Activity activity = getActivity();
				
				// If the activity is gone or finishing, nothing is posted and the scanning state
				// stays on.
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
							if (device != null) {
								String path = "";
								// The caption joins the breadcrumb names with no separator,
								// starting with the root's "/".
								for (int i = 0; i < foldersList.size(); i++) {
									path += foldersList.get(i).name;
								}
								device.setText(path);
							}
							
							BaseAdapter adapter = new FileAdapter(getActivity(), fileList);
							setListAdapter(adapter);
							setScanning(false);
							if (fragmentDetailsSugarSyncDetails != null) {
								fragmentDetailsSugarSyncDetails.setButtonReloadEnabled(true);
							}
							
							if (wasError) {
								if (errorDesc == null) {
									mActivity.showErrorDialog(errorID);
								} else {
									mActivity.showErrorDialog(errorID, errorDesc);
								}
								// The error state is cleared after the dialog so the next redraw
								// starts without it.
								wasError = false;
								errorID = 0;
								errorDesc = null;
							}
						}
					});
				}
			}
		};
		wt.start();
	}
	
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {

		@Override
		public int compare(XFile f1, XFile f2) {
			// Entries with the smaller isFile value sort first; for example, 0 minus 1 gives -1.
			// Ties are ordered by name, ignoring case.
			int res = f1.isFile - f2.isFile;
			if (res == 0) {
				res = f1.name.compareToIgnoreCase(f2.name);
			}
			return res;
		}
		
	};
	
	public void setFilter(int filter) {
		// A new query runs only when the value actually changes.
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
	
}
