/*
 * Base list fragment for browsing a cloud storage service. newInstance picks the search or device
 * subclass and stores the service name and flags as arguments. onCreate uses the service name and
 * its credentials to get a CloudService and sets currentDir to its root. onActivityCreated then
 * replaces the lists, the folder and the filters with any saved state. Tapping a list item moves
 * up a level, opens a folder, or downloads the file to the temp folder and shows it in a preview
 * screen. onDestroy cancels any loading still in progress.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.cloudapi.CloudService;
import com.torrofen.cloudapi.callback.IDownloadFileCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AppCredentialsManager;
import com.torrofen.printhand.ui.widget.TitledFileView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FragmentExplorerCloudService extends ListFragment {

	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> foldersList;
	
	protected CloudService cloudService;
	
	protected XFile currentDir;
	
	protected int mFilter = FragmentDetailsCloudService.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsCloudService.mCurrentFilesTextFilter;
	
	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	private String type;
	
	protected boolean isTablet ;
	protected ActivityBase mActivity;
	
	/**
	 * The argument key "type" holds the fileType string, not the int type. The int is used only to
	 * choose which subclass to create.
	 */
	public static FragmentExplorerCloudService newInstance(int type, boolean authorised, String service, boolean isTablet, String fileType) {
		FragmentExplorerCloudService f;
		switch (type) {
		case SEARCH:
			f = new FragmentExplorerSearchCloudService();
			break;
		default:
			f = new FragmentExplorerDeviceCloudService();
			break;
		}
		Bundle args = new Bundle();
		args.putString("type", fileType);
		args.putBoolean("authorised", authorised);
		args.putBoolean("is_tablet", isTablet);
		args.putString("service", service);
		
		f.setArguments(args);
		return f;
	}
	
	protected boolean isAuthorised() {
		return getArguments().getBoolean("authorised");
	}

	/**
	 * Redraws list view
	 */
	protected void redraw(boolean query) {
	}

	/**
	 * Runs before onActivityCreated, so a saved currentDir found there takes the place of the root
	 * set here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		Bundle args = getArguments();
		type = args.getString("type");
		
		String service = args.getString("service");
		
		cloudService = CloudService.getInstance(service, AppCredentialsManager.getCredentials(service), mActivity);
		// Every instance starts at the root folder of the service.
		currentDir = new XFile(cloudService.getRoot());
	}
	
	protected void setScanning(boolean scanning) {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			View v = activity.findViewById(R.id.scanning);
			if (v != null) {
				v.setVisibility(scanning ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * The base version does nothing and returns false.
	 */
	public boolean up() {
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// State is restored only when the fragment is being recreated. On a first launch the
		// fields keep their initial values.
		if(savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			foldersList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getParcelable("current_dir");
			mFilter = savedInstanceState.getInt("m_filter");
			mTextFilter = savedInstanceState.getString("m_text_filter");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", foldersList);
		outState.putParcelable("current_dir", currentDir);
		outState.putInt("m_filter", mFilter);
		outState.putString("m_text_filter", mTextFilter);
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any download or listing still running for this service when the fragment goes
        // away.
        cloudService.cancelLoading();
    }
	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xfile = fileList.get(position);
		// Type 9 items call up(). Type 0 items become the current folder and trigger a redraw with
		// a fresh query. Every other item is downloaded and opened.
		if (xfile.type == 9) {
			up();
		} else if (xfile.type == 0) {
			currentDir = xfile;
			redraw(true);
		} else {
			openFile(xfile);
		}
	}

	private void openFile(final XFile xfile) {
		final ActivityBase activity = (ActivityBase) getActivity();

		// Cancelling the loading dialog cancels the download in progress.
		activity.alertStatusDialogLoading(new ActivityBase.ICancelCallback() {
			@Override
			public void cancel() {
				cloudService.cancelLoading();
			}
		});

		// Only the last path part of the name is kept, so the file always goes straight into the
		// temp folder. For example, "a/b.pdf" is saved as "b.pdf".
		final File file = new File(PrintHand.getTempDir(true), new File(xfile.name).getName());

		cloudService.downloadFile(xfile.cloudFile, file, new IDownloadFileCallback() {
			@Override
			public void progress(int progress) {
				activity.updateStatusDialog(progress);
			}

			@Override
			public void error(com.torrofen.cloudapi.callback.Error error, CloudException e) {
				activity.stopStatusDialog();
				activity.showErrorDialog(getResources().getString(R.string.error_cloud_service, cloudService.getServiceName()), e.getMessage());
				// An authentication failure logs the user out and tells the parent fragment to
				// show its logged-out UI. This requires the parent to be a
				// FragmentDetailsCloudService.
				if (e instanceof CloudAuthException) {
					cloudService.logout();
					((FragmentDetailsCloudService) getParentFragment()).setLoggedOutUI();
				}
			}

			@Override
			public void end(Result result) {
				activity.stopStatusDialog();
				// A preview is opened only when the result is OK. Any other result just closes the
				// dialog.
				if (result == Result.OK) {
					Intent intent = new Intent();
					if (xfile.type == 2) {
						intent.setClass(activity, ActivityPreviewImages.class);
					} else {
						intent.setClass(activity, ActivityPreviewFiles.class);
					}
					// The label is the service name, then " File ", then the folder part of the
					// path including its trailing slash. For example, "/Docs/a.pdf" gives
					// "/Docs/". A path with no '/' gives lastIndexOf -1, so the folder part is
					// empty.
					intent.putExtra("doc_type", cloudService.getServiceName() + " File " + xfile.path.substring(0, xfile.path.lastIndexOf('/') + 1));
					intent.putExtra("doc_title", xfile.name);
					intent.putExtra("path", file.getAbsolutePath());
					intent.putExtra("type", type);
					startActivity(intent);
				}
			}
		});
	}

	protected static class FileAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<XFile> mItems;
	    
		public FileAdapter(Context context, List<XFile> items) {
			mContext = context;
			mItems = items;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows whose XFile type is 1 are shown but cannot be tapped.
		 */
		public boolean isEnabled(int position) {
			XFile item = mItems.get(position);
			return item.type != 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			XFile file = mItems.get(position);
			TitledFileView v;
			// Recycled rows are cast to TitledFileView and all four fields are set again, so a
			// reused row shows none of its old data.
			if (convertView == null) {
				v = new TitledFileView(mContext, file.name, file.type, file.details, file.title);
			} else {
				v = (TitledFileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
				v.setTitle(file.title);
			}
			return v;
		}

	}

}
