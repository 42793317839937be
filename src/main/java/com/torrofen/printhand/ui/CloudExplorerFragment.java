/*
 * Lists a cloud folder and every folder beneath it into the inherited file list. Only files that
 * pass the parent storage fragment's type and text filter are kept. onLoadingChanged sets the
 * caption, rebuilds the adapter and, when authorised, starts listFolder. listFolder drives one
 * listener through the cloud service, queuing subfolders and listing them one at a time as each
 * listing finishes. Matching files are appended to fileList as they arrive, and the scanning
 * indicator stays on until the queue empties or a listing fails.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.FileTypeFilter;
import com.torrofen.printhand.util.ListUtils;

import java.util.LinkedList;
import java.util.Queue;

public class CloudExplorerFragment extends FileListFragment {

	private BaseAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// A fresh start loads the list anew; a restored one empties the kept fileList and lists
		// the folder again.
		onLoadingChanged(savedInstanceState == null);

	}

	@Override
	protected void onLoadingChanged(boolean isLoading) {
		CloudFile dir = currentDir.cloudFile;
		Activity parentActivity = getActivity();
		if ((null != parentActivity) && !parentActivity.isFinishing()) {
			TextView path = parentActivity.findViewById(R.id.files_caption_device);
			if (path != null) {
				// Shows the folder part of the path up to and including the last slash, so
				// "/Docs/Reports" gives "/Docs/".
				path.setText(dir.getPath().substring(0, dir.getPath().lastIndexOf('/') + 1));
			}
		}
		if (isLoading) {
			// Only a fresh load replaces the list; otherwise the kept list is handed to the new
			// adapter below.
			fileList = ListUtils.newArrayList();
		}
		adapter = new FileListAdapter(parentActivity, fileList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Without authorisation the list is left as it is and nothing is fetched.
		if (isAuthorised()) {
			fileList.clear();
			adapter.notifyDataSetChanged();
			CloudStorageFragment parent = (CloudStorageFragment) getParentFragment();
			listFolder(dir, new FileTypeFilter(parent.filterIndex, parent.filterText));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

        return inflater.inflate(R.layout.list_explorer_search, container, false);

	}

	public void listFolder(CloudFile folder, final FileTypeFilter filter) {

		showScanning(true);

		// Holds subfolders found while listing; they are taken first in, first out, so the crawl
		// goes level by level.
		final Queue queue = new LinkedList();
		CloudListListener listener = new CloudListListener() {

			// Tells whether the folder being listed already has a matching file; only that first
			// file gets the folder path as its subtitle.
			boolean first = false;
			
			@Override
			public void onItem(CloudFile file) {

				if (file.isFile()) {
					if (filter.accepts(file.getName())) {
						FileEntry entry = new FileEntry(file);
						if (!first) {
							first = true;
							entry.subtitle = file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1);
						}
						fileList.add(entry);
						adapter.notifyDataSetChanged();
					}
				} else {
					// Folders are not added to the list; they are only queued to be listed after
					// the current one.
					queue.add(file);
				}

			}

			@Override
			public void onError(CloudErrorType errorType, CloudException e) {

				e.printStackTrace();
				if (isAdded()) {
					activity.showErrorMessage(
							getResources().getString(R.string.error_cloud_service, cloudService.getName()), e.getMessage());
				}
				// An authorisation failure logs the service out and sends the parent back to its
				// login state.
				if (e instanceof CloudAuthException) {
					cloudService.logout();
					((CloudStorageFragment) getParentFragment()).resetLogin();
				}

			}

			@Override
			public void onFinished(CloudListResult result) {

				if (result == CloudListResult.OK) {
					// The same listener is reused for the next queued folder, so first is reset to
					// mark that folder's first matching file.
					if (!queue.isEmpty()) {
						first = false;
						cloudService.list((CloudFile) queue.poll(), this);
					} else {
						showScanning(false);
					}
				} else {
					// A failed listing stops the crawl, and any folders still queued are not
					// listed.
					showScanning(false);
				}

			}

		};

		cloudService.list(folder, listener);

	}

}
