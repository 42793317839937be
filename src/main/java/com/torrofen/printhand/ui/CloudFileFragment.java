/*
 * Browses the folders of a cloud service as a file list. onLoadingChanged(true) empties fileList,
 * asks cloudService to list currentDir, and collects each item as it arrives. onFinished then
 * sorts the items, puts a ".." entry first below the root, pushes currentDir onto folderList, and
 * calls updateViews to show the adapter. folderList is a stack of visited folders that starts with
 * the root; onBackPressed pops it and lists again. The parent fragment is cast to
 * CloudStorageFragment, and its reload button is disabled while a listing runs.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.ListUtils;

import java.util.Collections;
import java.util.Comparator;

public class CloudFileFragment extends FileListFragment {

	/**
	 * Runs once a listing has finished, or directly when the old fileList is reused; the adapter
	 * is only set while the activity is alive and not finishing.
	 */
	private void updateViews() {
		CloudStorageFragment cloudWorker = (CloudStorageFragment) getParentFragment();

		Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
			if (caption != null) {
				caption.setText(currentDir.path);
			}

			setListAdapter(new FileListAdapter(getActivity(), fileList));
			showScanning(false);			
			if (cloudWorker != null) {
				cloudWorker.setReloadEnabled(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity == null) {
			activity = (ActivityBase)getActivity();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a fresh start lists the folder again; after a restore the kept fileList is just
		// shown through updateViews.
		onLoadingChanged(savedInstanceState == null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeding the stack with the root lets onBackPressed always find a folder to return to.
		folderList = ListUtils.newArrayList();
		folderList.add(new FileEntry(cloudService.getRoot()));
	}

	@Override
	protected void onLoadingChanged(boolean cloudChanged) {

		CloudStorageFragment cloudWorker = (CloudStorageFragment) getParentFragment();
		if (cloudWorker != null) {
			cloudWorker.setReloadEnabled(false);
		}
		if (cloudChanged) {
			fileList = ListUtils.newArrayList();
		}
		setListAdapter(null);
		// When not authorised, the method returns with an empty list and no adapter, and reload
		// stays disabled.
		if (!isAuthorised()) {
			return;
		}
		showScanning(true);

		if (cloudChanged) {
			cloudService.list(currentDir.cloudFile, new CloudListListener() {

				@Override
				public void onItem(CloudFile cloudFile) {
					// Items are appended as they arrive; they are sorted only once, in onFinished.
					fileList.add(new FileEntry(cloudFile));
				}

				@Override
				public void onError(CloudErrorType errorType, CloudException ex) {
					ex.printStackTrace();
					if (isAdded()) {
						activity.showErrorMessage(
								getResources().getString(R.string.error_cloud_service, cloudService.getName()),
								ex.getMessage()
								);
					}
					// An auth failure logs the service out and makes the parent fragment ask for
					// login again.
					if (ex instanceof CloudAuthException) {
						cloudService.logout();
						CloudStorageFragment cloudWorker = (CloudStorageFragment) getParentFragment();
						cloudWorker.resetLogin();
					}
				}

				@Override
				public void onFinished(CloudListResult result) {
					Collections.sort(fileList, fileComparator);
					// The ".." entry is added after sorting so it always stays at index 0; its
					// path is currentDir itself, and onBackPressed uses folderList instead.
					if (!currentDir.equals(new FileEntry(cloudService.getRoot()))) {
						// 9 marks the parent directory entry
						fileList.add(0, new FileEntry(
								currentDir.path,
								"..",
								9)
								);
						// This check keeps a reload of the same folder from pushing it twice; for
						// example, listing /a twice leaves folderList as [root, /a].
						if (!folderList.get(folderList.size() - 1).equals(currentDir)){
							folderList.add(currentDir);
						}
					}
					updateViews();
				}

			});
		} else {
			updateViews();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Example: folderList [root, /a, /a/b] with currentDir /a/b pops to [root, /a] and lists
		// /a; onFinished then sees /a already on top and does not push it again.
		if (fileList.size() > 0 && fileList.get(0).name.equals("..")) {
			if (folderList.size() > 1) {
				folderList.remove(folderList.size() - 1);
			}
			this.currentDir = folderList.get(folderList.size() - 1);
			onLoadingChanged(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Entries with lower isFile values come first; ties are ordered by name, ignoring case, so a
	 * folder "B" sorts before the file "a.txt".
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

	public boolean isAtRoot() {
		// Compares by FileEntry.equals against a new entry built from the service root.
		return new FileEntry(cloudService.getRoot()).equals(currentDir);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		isTablet();

		View rootView = inflater.inflate(R.layout.list_explorer, container, false);

		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Back is handled, and only below the root; returning false
				// otherwise lets the activity handle Back.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (!isAtRoot()) {
							return onBackPressed();
						}
					}
				}
				return false;
			}

		});

		return rootView;
	}

}
