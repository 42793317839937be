/*
 * Lists the children of a OneDrive folder and navigates through them. redraw starts a WorkThread
 * that fetches the current folder from the OneDrive REST API, parses the JSON into XFile entries
 * and sorts them. Unless the folder is the root, it puts a ".." entry first, then hands the list
 * to an adapter on the UI thread. foldersList is a stack of visited folders: redraw pushes onto
 * it, up pops it, and the names of its entries joined together form the path caption. The Back key
 * and any change to the filters lead back to redraw.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentExplorerDeviceOneDrive extends FragmentExplorerOneDrive {
	
	/**
	 * Orders entries by isFile ascending, then by name ignoring case; e.g. two entries with equal
	 * isFile sort as "apple" before "Banana".
	 */
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {
		@Override
		public int compare(XFile f1, XFile f2) {
			int res = f1.isFile - f2.isFile;
			if (res == 0) {
				res = f1.name.compareToIgnoreCase(f2.name);
			}
			return res;
		}
	};

	/**
	 * Seeds the folder stack with the root entry, so foldersList always has a bottom element that
	 * up never removes.
	 */
	public FragmentExplorerDeviceOneDrive() {
		super();
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile("/", "/", 0));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is created.
		if (container == null) return null;
		isTablet = isTablet();
		View v = inflater.inflate(R.layout.list_explorer, container, false);
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only on key release and only below the root; at the root it
				// returns false so the key falls through to the host.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isRoot()) {
						return up();
					}
				}
				return false;
			}
		});
		return v;
	}
	
	public void setFilter(int filter) {
		// An unchanged value returns early so no new request is made.
		if (mFilter == filter) return;
		mFilter = filter;
		redraw(true);
	}
	
	public void setTextFilter(String textFilter) {
		if (mTextFilter.equals(textFilter)) return;
		mTextFilter = textFilter;
		redraw(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh start queries the server; after a state restore the existing fileList is shown
		// again without a request.
		redraw(savedInstanceState == null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mActivity == null) {
			mActivity = (ActivityBase) getActivity();
		}
	}
	
	/**
	 * Both values must be the same string; "/" is root only if mRoot is also "/".
	 */
	public boolean isRoot() {
		return mRoot.equals(currentDir);
	}
	
	@Override
	public boolean up() {
		// A ".." first entry is the sign of being below the root, since redraw adds it only there.
		if (fileList.size() > 0) {
			XFile xfile = fileList.get(0);
			if (xfile.name.equals("..")) {
				// Pops the current folder but keeps the last entry, so the new top is the parent
				// (or the root) and becomes currentDir.
				if (foldersList.size() > 1) {
					foldersList.remove(foldersList.size() - 1);
				}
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
		final FragmentDetailsOneDrive fragmentDetailsOneDrive = (FragmentDetailsOneDrive) getParentFragment();
		if (fragmentDetailsOneDrive != null) fragmentDetailsOneDrive.setButtonReloadEnabled(false);
		// A reload keeps fileList; a new query swaps in a fresh list that the worker fills.
		if (isNewQuery) fileList = Lists.newArrayList();
		// The worker writes into this captured list, so a discarded thread never touches a newer
		// list.
		final List<XFile> files = fileList;
		setListAdapter(null);
		// stopThread only sets a flag. The old thread can keep running, but its results are
		// dropped once wt refers to another thread.
		if(wt != null && wt.isAlive()) { // stopping existing thread if any
			wt.stopThread();
			wt = null;
		}
		if(isAuthorised()) {
			setScanning(true);
			wt = new WorkThread() {
				public void run() {
					final Thread self = this;
					String response;
					JSONObject itemCollection;
					JSONArray items;
					if (isNewQuery) {
						response = null;
						try {
							// The path is URL-encoded with its slashes kept, so "/a b" becomes "/a%20b"
							// in the request; "select" limits each item to its name and folder fields.
							response = getRequest(String.format("https://api.onedrive.com/v1.0/drive/root:%1$s:/children?select=name,folder", URLEncoder.encode(currentDir, "UTF-8").replace("+", "%20").replace("%2F", "/")));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (response != null) {
							try {
								itemCollection = new JSONObject(response);
								items = null;
								try {
									// A reply without a "value" array gives an empty listing, not
									// an error.
									items = itemCollection.getJSONArray("value");
								} catch (JSONException e) {
								}
								if (items != null) {
									for (int i = 0; i < items.length(); i++) {
										JSONObject entry = items.getJSONObject(i);
										String name = entry.getString("name");
										boolean isDirectory = false;
										try {
											// getJSONObject throws when "folder" is absent, so
											// reaching the next line means the item is a folder.
											entry.getJSONObject("folder");
											isDirectory = true;
										} catch (JSONException e) {
										}
										// At the root no extra separator is added; e.g. "/" +
										// "a.pdf" gives "/a.pdf", while "/Docs" + "a.pdf" gives
										// "/Docs/a.pdf".
										String path = currentDir + (isRoot()?"":"/") + name;
										if (isDirectory) {
											files.add(new XFile(path, name, 0));
										} else {
											files.add(new XFile(path, name, name));
										}
									}
								}
							} catch (Exception e) {
								UEH.reportThrowable(e);
								e.printStackTrace();
								wasError = true;
							}
						}
						
						// sorting
						Collections.sort(files, xFileComparator);

						// A newer redraw has replaced wt, so this thread's results are dropped.
						if (wt != self) return;
						if (!currentDir.equals(mRoot)) {
							// Inserted after sorting so ".." stays first, which up relies on.
							files.add(0, new XFile(currentDir, "..", 9));
							// Pushes the folder only if it is not already on top, so a reload does
							// not add it twice.
							if (!foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
								foldersList.add(new XFile(currentDir, currentDirName, 0));
							}
						}
					}
					final Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) return;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, since another redraw may have
							// started while this was queued.
							if (wt != self) return;
							TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
							if (device != null) {
								String path = "";
								for (int i=0; i < foldersList.size(); i++) {
									path = path + foldersList.get(i).name;
								}
								device.setText(path);
							}
							BaseAdapter adapter = new FileAdapter(getActivity(), files);
							setListAdapter(adapter);
							setScanning(false);
							if (fragmentDetailsOneDrive != null) fragmentDetailsOneDrive.setButtonReloadEnabled(true);
							// The error flag is cleared after the dialog so that the next load
							// starts clean.
							if (wasError) {
								mActivity.showErrorDialog(R.string.error_skydrive);
								wasError = false;
							}
						}
					});
				}
			};
			wt.start();
		}
	}

}
