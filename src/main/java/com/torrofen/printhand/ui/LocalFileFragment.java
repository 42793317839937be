/*
 * Browses a local storage folder as a list. The root and the starting path come from
 * FilesFragment's static selection. loadFileList reads currentPath on a background LoadThread
 * through FileTypeFilter, sorts folders before files, adds a ".." entry below the root, and sets
 * the adapter on the UI thread. goUp follows the ".." entry and writes the new path back to
 * FilesFragment.selectedPath. A new load cancels any load still running.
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
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.ListUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalFileFragment extends BaseFileFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.list_explorer, container, false);

		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// Back is only used to move up while below the root; at the root it
						// returns false so the activity handles it.
						if (!isAtRootDir()) {
							return goUp();
						}
					}
				}
				return false;
			}

		});

		// Without a selected device the host activity is closed and no view is returned.
		if (FilesFragment.selectedDevice == null) {
			getActivity().finish();
			return null;
		}

		rootPath = FilesFragment.selectedDevice.getPath();
		currentPath = FilesFragment.selectedPath;

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadFileList();
	}

	@Override
	protected void loadFileList() {
		
		// The thread fills its own final list, so an earlier cancelled thread never writes into
		// the list that is now shown.
		final ArrayList<FileEntry> list = ListUtils.newArrayList();
		fileList = list;
		
		setListAdapter(null);
		// Paired with onLoadingChanged(false), which is only called once the adapter has been set.
		onLoadingChanged(true);
		
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
			if (caption != null) {
				caption.setText(FilesFragment.selectedDevice.label + " " + currentPath);
			}
		}

		// cancel only makes the old thread stop at its next check of cancelled, both inside the
		// file loop and before it posts results.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}

		loadThread = new LoadThread() {
			@Override
			public void run() {
				File directory = new File(currentPath);

				File[] files = new File(currentPath).listFiles(new FileTypeFilter(filterType, nameFilter));
				// listFiles returns null when the path can't be listed; then nothing is posted and
				// onLoadingChanged(false) is never called.
				if (files != null) {

					// entry types: 0 = folder, 1 = file, 9 = parent directory
					for (File file : files) {
						if (file.isDirectory()) {
							list.add(new FileEntry(file.getPath(), file.getName(), 0));
						} else {
							list.add(new FileEntry(file.getPath(), file.getName(), 1, file.length(), AppUtils.formatDateTime(file.lastModified(), getActivity())));
						}
						if (cancelled) {
							return;
						}
					}

					Collections.sort(list, fileComparator);

					if (!currentPath.equals(rootPath)) {
						// Example: currentPath /sdcard/Docs under root /sdcard gets a ".." entry
						// whose path is /sdcard.
						list.add(0, new FileEntry(directory.getParent(), "..", 9));
					}

					if (cancelled) {
						return;
					}

					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						// The adapter must be set on the UI thread, so it is posted from the
						// worker thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								FileListAdapter fileListAdapter = new FileListAdapter(getActivity(), list);
								LocalFileFragment.this.setListAdapter(fileListAdapter);
								onLoadingChanged(false);
							}

						});
					}
				}

			}
		};
		loadThread.start();
	}	

	public boolean isAtRootDir() {
		// This is a plain string comparison, so "/sdcard" and "/sdcard/" count as different paths.
		return (rootPath.equals(currentPath));
	}

	public boolean goUp() {
		if (fileList.size() > 0) {
			FileEntry directory = fileList.get(0);
			if (directory.name.equals("..")) {
				File file = new File(directory.path);
				// Moves up only if the parent is a readable folder; otherwise it returns false and
				// Back falls through.
				if (file.isDirectory() && file.canRead()) {
					currentPath = directory.path;
					FilesFragment.selectedPath = currentPath;
					loadFileList();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lower isFile values sort first (folders are 0, files 1), then by name ignoring case; the
	 * ".." entry is added after sorting, so it stays first.
	 */
	Comparator<FileEntry> fileComparator = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry object1, FileEntry object2) {
			int comp = object1.isFile - object2.isFile;
			if (comp == 0) {
				comp = object1.name.compareToIgnoreCase(object2.name);
			}
			return comp;
		}

	};

	private static class FileTypeFilter implements FileFilter {

		int filterType;
		String nameFilter;

		public FileTypeFilter(int fileType, String nameFilter) {
			this.filterType = fileType;
			this.nameFilter = nameFilter;
		}

		// filter types: 1 = images, 2 = documents, anything else accepts all readable files
		@Override
		public boolean accept(File pathname) {
			// Readable folders always pass, even when their names don't match nameFilter, so the
			// user can still move into them.
			if (pathname.isDirectory()) {
				return pathname.canRead();
			} else if (!pathname.canRead()) {
				return false;
			} else if (nameFilter.length() != 0 && !pathname.getName().contains(nameFilter)) {
				return false;
			} else if (filterType == 1) {
				String fileName = pathname.getName();
				// Only the part after the last dot counts and its case is ignored: "Photo.JPG"
				// passes as "jpg", "a.tar.gz" is checked as "gz", and a name with no dot is
				// rejected.
				int i = fileName.lastIndexOf('.');
				if (i >= 0) {
					String suffix = fileName.substring(i + 1).toLowerCase();
					return (
							"jpg".equals(suffix) ||
							"png".equals(suffix) ||
							"gif".equals(suffix) ||
							"bmp".equals(suffix) || 
							"jpe".equals(suffix) || 
							"jpeg".equals(suffix)
							);
				}
				return false;
			} else if (filterType == 2) {
				String fileName = pathname.getName();
				int i = fileName.lastIndexOf('.');
				if (i >= 0) {
					String suffix = fileName.substring(i + 1).toLowerCase();
					return (
							"pdf".equals(suffix) ||
							"doc".equals(suffix) ||
							"xls".equals(suffix) ||
							"txt".equals(suffix) ||
							"ppt".equals(suffix) || 
							"docx".equals(suffix) || 
							"xlsx".equals(suffix) ||
							"pptx".equals(suffix) || 
							"hwp".equals(suffix)
							);
				}
				return false;
			}

			return true;
		}

	}

}
