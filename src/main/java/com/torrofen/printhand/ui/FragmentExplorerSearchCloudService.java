/*
 * Searches a cloud service breadth-first from its root, using the service's asynchronous listFiles
 * with one callback for the whole search. The callback adds matching files to fileList and queues
 * subfolders. On each successful end it lists the next queued folder, until none remain. Each
 * search stores a fresh token in searchToken. Callbacks from an older search see a different token
 * and do nothing, so starting a search abandons the previous one.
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
import com.torrofen.cloudapi.callback.IListFilesCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Filter;
import com.torrofen.printhand.util.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FragmentExplorerSearchCloudService extends FragmentExplorerCloudService {

	private BaseAdapter adapter;
	
	private Object searchToken;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return container == null ? null : inflater.inflate(R.layout.list_explorer_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A restored fragment keeps its list and does not search again.
		redraw(savedInstanceState == null);
	}

	@Override
	protected void redraw(boolean isNewQuery) {
		final CloudFile root = cloudService.getRoot();
		
		final Activity activity = getActivity();
		
		if (activity != null && !activity.isFinishing()) {
			TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
			// Shows the root path up to and including its last slash, so "/a/b" shows "/a/".
			if (device != null) 
				device.setText(root.getPath().substring(0, root.getPath().lastIndexOf('/') + 1));
		}
		
		if (isNewQuery) {
			fileList = Lists.newArrayList();
		}
		adapter = new FileAdapter(activity, fileList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		if (isNewQuery && isAuthorised()) {
			Filter filter = new Filter(mFilter, mTextFilter);
			
			listFiles(root, filter);
		}
		
	}
	
	public void listFiles(CloudFile dir, final Filter filter) {
		
		setScanning(true);
		
		final Object token = new Object();
		searchToken = token;
		
		final Queue<CloudFile> dirs = new LinkedList<CloudFile>();
		
		IListFilesCallback callback = new IListFilesCallback() {
			
			// Reset before each folder is listed, so the first match reported one by one in each
			// folder carries that folder's path as a heading.
			boolean dirAdded = false;
			
			@Override
			public void fileFound(CloudFile file) {
				if (token != searchToken) return;
				if (file.isFile()) {
					if (filter.accept(file.getName())) {
						XFile xFile = new XFile(file);
						if (!dirAdded) {
							xFile.title = file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1);
							dirAdded = true;
						}
						fileList.add(xFile);
						adapter.notifyDataSetChanged();
					}
				} else {
					dirs.add(file);
				}
			}
			
			// Batched results are added without any heading and refreshed once per batch.
			@Override
			public void filesFound(List<CloudFile> files) {
				if (token != searchToken) return;
				for (CloudFile file : files) {
					if (file.isFile()) {
						if (filter.accept(file.getName())) {
							fileList.add(new XFile(file));
						}
					} else {
						dirs.add(file);
					}
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void error(com.torrofen.cloudapi.callback.Error error, CloudException exception) {
				exception.printStackTrace();
				
				mActivity.showErrorDialog(getResources().getString(R.string.error_cloud_service, cloudService.getServiceName()), exception.getMessage());
				
				// Auth failures also log out and switch the parent's UI to logged out; other
				// errors only show the dialog.
				if (exception instanceof CloudAuthException) {
					cloudService.logout();
					((FragmentDetailsCloudService) getParentFragment()).setLoggedOutUI();
				}
			}
			
			@Override
			public void end(Result result) {
				if (token != searchToken) return;
				
				if (result == Result.OK) {
					
					if (!dirs.isEmpty()) {
						dirAdded = false;
						// Reusing this callback keeps the queue, the token and the flag shared
						// across the whole search.
						cloudService.listFiles(dirs.poll(), this);
					} else {
						setScanning(false);
					}
					
				} else {
					// Any other result stops scanning and leaves the queued folders unlisted.
					setScanning(false);
				}
			}
		};
		
		cloudService.listFiles(dir, callback);
		
	}

}
