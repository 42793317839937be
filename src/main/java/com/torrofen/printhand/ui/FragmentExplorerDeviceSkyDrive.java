/*
 * Browses the drive one folder at a time, fetching each listing asynchronously from
 * "<currentDir>/files", turning the JSON entries into XFile rows and showing them through the
 * inherited FileAdapter. foldersList is a stack of visited folders that starts with the root. A
 * finished non-root listing pushes its folder, while up() pops the stack and lists the folder
 * below; the Back key calls up(). Each new query installs a fresh fileList, and the listing
 * callback does nothing unless fileList is still that list, so an older reply cannot overwrite a
 * newer one.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.Lists;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentExplorerDeviceSkyDrive extends FragmentExplorerSkyDrive {
	
	public static final String TYPE_FILE = "file";
	/**
	 * Value of an entry's "type" that marks a folder; entries of type "album" are handled the same
	 * way here and in the search fragment.
	 */
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_ITEMS = "entries";
	public static final String TYPE_ITEM_COLLECTION = "item_collection";
	public static final String TYPE_ITEM_COUNT = "total_count";
	
	private ActivityBase mActivity;

	public FragmentExplorerDeviceSkyDrive() {
		// The bottom of the stack is always the root entry named "/"; setAdapter joins the names
		// of all stack entries into the caption.
		foldersList = Lists.newArrayList();
		foldersList.add(new XFile(ROOT, "/", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment with no container shows no UI, so no list view is inflated.
		if (container == null) {
			return null;
		}
		isTablet = isTablet();

		View list = inflater.inflate(R.layout.list_explorer, container, false);
		list.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only on key release and only below the root; at the root the key is left
				// to the default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !isRoot()) {
					return up();
				}
				return false;
			}
		});
		return list;
	}
	
	public void setFilter(int filter) {
		// A new listing is started only when the value really changes.
		if (mFilter != filter) {
			mFilter = filter;
			redraw(true);
		}
	}
	
	public void setTextFilter(String textFilter) {
		// mTextFilter must not be null here; a null argument compares unequal and also starts a
		// new listing.
		if (!mTextFilter.equals(textFilter)) {
			mTextFilter = textFilter;
			redraw(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		// super runs first so that saved lists are restored before redraw; a restored fragment
		// only redisplays them, and only a fresh one queries the drive.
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
		return ROOT.equals(currentDir);
	}
	
	@Override
	public boolean up() {
		// Works only when the first row is "..", which redraw adds only to non-root listings. For
		// example, with stack [/, Docs/, Work/] it pops Work/ and lists Docs/.
		boolean res = false;
		if (fileList.size() > 0) {
			XFile xfile = fileList.get(0);
			if (xfile.name.equals("..")) {
				// Never pops the root entry, so the stack is never empty.
				if (foldersList.size() > 1) {
					foldersList.remove(foldersList.size() - 1);
				}
				currentDirName = foldersList.get(foldersList.size() - 1).name;
				currentDir = foldersList.get(foldersList.size() - 1).path;
				redraw(true);
				res = true;
			}
		}
		return res;
	}

	@Override
	protected void redraw(boolean isNewQuery) {
		
		try {
	
			// The parent may be null, so every later use of it is guarded.
			final FragmentDetailsSkyDrive fragmentDetailsSkyDrive = (FragmentDetailsSkyDrive) this.getParentFragment();
		
			if (isNewQuery) {
				
				if (fragmentDetailsSkyDrive != null) {
					fragmentDetailsSkyDrive.setButtonReloadEnabled(false);
					
				}
				
				// The new list instance also identifies this query to its callback.
				fileList = Lists.newArrayList();
				
				setListAdapter(null);
				
			} else {
			
				// Redisplays the current fileList without querying.
				setAdapter();
				
			}
	
			if (isNewQuery && isAuthorised()) {
			
				setScanning(true);
				
				// The list of this query; a newer query replaces fileList.
				final ArrayList<XFile> list = fileList;
				
				getClient().getAsync(currentDir + "/files", new LiveOperationListener() {
					
					@Override
					public void onComplete(LiveOperation operation) {
						// A replaced listing leaves the newer list and the folder stack alone.
						if (fileList != list) return;
						setScanning(false);
						try {
							JSONArray data = operation.getResult().getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject entry = data.getJSONObject(i);
								String name = entry.getString("name");
								String path = entry.getString("id");
								String type = entry.getString("type");
								// Folders and albums get the numeric constructor; other entries
								// use the constructor that takes the name as its third argument.
								if (TYPE_FOLDER.equals(type) || "album".equals(type)) {
									fileList.add(new XFile(path, name, 0));
								} else {
									fileList.add(new XFile(path, name, name));
								}
							}
						} catch (Exception e) {
							UEH.reportThrowable(e);
							e.printStackTrace();
							mActivity.last_error = mActivity.getResources().getString(R.string.error_skydrive);
						}
						// The list is sorted before ".." is inserted, so ".." always stays at
						// index 0, where up() looks for it.
						Collections.sort(fileList, xFileComparator);
						if (!isRoot()) {
							fileList.add(0, new XFile(currentDir, "..", 9));
							// The folder is pushed only if it is not already on top, so reloading
							// the same folder does not push it twice.
							if (!foldersList.get(foldersList.size() - 1).path.equals(currentDir)) {
								foldersList.add(new XFile(currentDir, currentDirName, 0));
							}
						}
						
						// UI work is posted only while the activity is alive; otherwise the parsed
						// list is kept but not shown.
						if (mActivity != null && !mActivity.isFinishing()) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									setAdapter();
									setScanning(false);
									if (fragmentDetailsSkyDrive != null) {
										fragmentDetailsSkyDrive.setButtonReloadEnabled(true);
									}
									if (mActivity.last_error != null) {
										mActivity.showErrorDialog();
									}
								}
							});							
						}
					}
					
					@Override
					public void onError(LiveOperationException exception, LiveOperation operation) {
						setScanning(false);
						if (fragmentDetailsSkyDrive != null) {
							fragmentDetailsSkyDrive.setButtonReloadEnabled(true);
						}
						mActivity.last_error = exception.getMessage();
						if (mActivity.last_error != null) {
							mActivity.showErrorDialog();
						}
					}
				});
			}
		} catch (Exception e) {
			mActivity.last_error = getString(R.string.error_skydrive);
			if (mActivity.last_error != null) {
				mActivity.showErrorDialog();
			}
		}
	}
	
	/**
	 * Joins the stack names into the caption. Names are stored with a trailing slash, so "/",
	 * "Docs/" and "Work/" give "/Docs/Work/".
	 */
	private void setAdapter() {
		TextView device = (TextView) mActivity.findViewById(R.id.files_caption_device);
		if (device != null) {
			String path = "";
			for (int i = 0; i < foldersList.size(); i++) {
				path += foldersList.get(i).name;
			}
			device.setText(path);
		}
		
		// Uses the base class's FileAdapter, which draws rows with FileView, because this class
		// declares no adapter of its own.
		BaseAdapter adapter = new FileAdapter(mActivity, fileList);
		setListAdapter(adapter);
	}
	
	Comparator<XFile> xFileComparator = new Comparator<XFile>() {
		
		@Override
		public int compare(XFile first, XFile second) {
			// Rows are ordered by their isFile values first and by case-insensitive name only when
			// those values are equal.
			int res = first.isFile - second.isFile;
			if (res == 0) {
				res = first.name.compareToIgnoreCase(second.name);
			}
			return res;
		}
	};

}
