/*
 * Browses a folder tree fetched through loadFiles and keeps a breadcrumb stack in folderItems,
 * which starts with a root entry. refreshList loads the current folder on a background LoadThread.
 * That thread hands its results to the UI thread only while it is still the latest one started.
 * Back navigation pops the breadcrumb and reloads the folder above.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.ListUtils;

import app.crash.CrashReporter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorerFragment extends FileBrowserFragment2 {
	
	boolean loadFailed = false;
	private ActivityBase activity3;
	
	/**
	 * The breadcrumb starts with the root entry, whose name "/" begins the caption text.
	 */
	public FileExplorerFragment() {
		this.folderItems = ListUtils.newArrayList();
		this.folderItems.add(new FileEntry("root", "/", 0));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (activity3 == null) {
			activity3 = (ActivityBase) getActivity();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity3 = (ActivityBase) getActivity();
		// A fresh start loads the folder; after a state restore, only the adapter is rebuilt from
		// the existing fileItems.
		refreshList(savedInstanceState == null);
	}

	@Override
	protected void refreshList(boolean scan) {

		// Reload in the parent is disabled while loading and turned back on once the list is
		// shown.
		final CloudStorageFragment2 cloudFragment = (CloudStorageFragment2) getParentFragment();
		if (cloudFragment != null) {
			cloudFragment.setReloadEnabled(false);
		}

		// When scan is false the old fileItems are kept, and the thread skips loading and only
		// rebuilds the adapter.
		if (scan) {
			fileItems = ListUtils.newArrayList();
		}
		setListAdapter(null);

		// Replacing loadThread makes any earlier thread stale, and the identity checks below then
		// discard that thread's results.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}

		// Without an access token nothing is loaded and the list stays empty.
		if (accessToken == null) {
			return;
		}
		
		setScanningVisible(true);

		final boolean clear = scan;
		final List<FileEntry> items = fileItems;
		loadThread = new LoadThread() {
			
			public void run() {

				if (clear) {
					try {
						items.addAll(loadFiles(currentDir));
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
						loadFailed = true;
					}

					Collections.sort(items, entryComparator);

					// A newer refresh has started, so this thread's results are dropped before
					// they can change the breadcrumb.
					if (loadThread != this) {
						return;
					}

					// The ".." entry is added after sorting so it stays first, and
					// handleBackPressed relies on that to know a parent exists. The folder is
					// pushed onto the breadcrumb only if it is not already on top, so a reload
					// does not push it twice.
					if (!"root".equals(currentDir)) {
						items.add(0, new FileEntry(currentDir, "..", 9));
						if (!folderItems.get(folderItems.size() - 1).path.equals(currentDir)) {
							folderItems.add(new FileEntry(currentDir, currentDirName, 0));
						}
					}
				}

				final Activity activity = getActivity();
				final Object self = this;
				
				if (activity == null || activity.isFinishing()) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (loadThread != self) {
							return;
						}

						TextView tv = (TextView) activity.findViewById(R.id.files_caption_device);
						if (tv != null) {
							String text = "";
							// The caption is the breadcrumb names joined with no separators,
							// starting with "/" followed by each folder name.
							for (int i = 0; i < folderItems.size(); i++) {
								text += folderItems.get(i).name;
							}
							tv.setText(text);
						}

						FileListAdapter adapter = new FileListAdapter(activity3, fileItems);
						setListAdapter(adapter);
						setScanningVisible(false);
						if (cloudFragment != null) {
							cloudFragment.setReloadEnabled(true);
						}
						// A load error is reported once, and the flag is reset so the next
						// successful load does not report it again.
						if (loadFailed) {
							activity3.showErrorResource(R.string.error_gdrive);
							loadFailed = false;
						}

					}
				});

			}
		};
		loadThread.start();

	}

	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		// Back is handled only inside a subfolder, which the leading ".." entry marks; the root
		// entry is never popped.
		if (fileItems.size() > 0 && fileItems.get(0).name.equals("..")) {
			handled = true;
			if (folderItems.size() > 1) {
				folderItems.remove(folderItems.size() - 1);
			}
			currentDirName = folderItems.get(folderItems.size() - 1).name;
			currentDir = folderItems.get(folderItems.size() - 1).path;
			refreshList(true);
		}
		return handled;
	}
	
	public boolean isRoot() {
		return "root".equals(currentDir);
	}

	Comparator<FileEntry> entryComparator = new Comparator<FileEntry>() {
		
		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			// A lower isFile value sorts first, so 0 comes before 1; ties are ordered by name,
			// ignoring case.
			int type = lhs.isFile - rhs.isFile;
			return type == 0 ? lhs.name.compareToIgnoreCase(rhs.name) : type;
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_explorer, null);

		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A released back key is handled only away from the root; at the root it is left
				// to the activity.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isRoot()) {
						return handleBackPressed();
					}
				}
				return false;
			}
		});
		
		return rootView;
	}

}
