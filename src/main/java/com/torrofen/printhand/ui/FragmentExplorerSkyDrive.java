/*
 * A base list fragment for the drive, holding the state both subclasses share: current folder,
 * folder stack, listed rows, filters and the worker thread. newInstance picks the browsing or
 * search subclass and stores the type, authorisation and tablet flags as arguments. The base saves
 * this state and restores it when the fragment is recreated. It handles item clicks: type 9 goes
 * up, type 0 opens the folder through redraw(true), and any other row is downloaded to the temp
 * directory and opened in a preview activity. redraw and up do nothing here.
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

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.FileView;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSkyDrive extends ListFragment {
	
	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	/**
	 * The root path of the drive; listings append "/files" and downloads append "/content" to an
	 * item id.
	 */
	protected static final String ROOT = "me/skydrive";
	
	public static FragmentExplorerSkyDrive newInstance(int type, boolean authorised, boolean isTablet) {
		FragmentExplorerSkyDrive fragment;
		// Any unknown type gets the browsing fragment.
		switch (type) {
		case SEARCH:
			fragment = new FragmentExplorerSearchSkyDrive();
			break;
		case DEVICE:
		default:
			fragment = new FragmentExplorerDeviceSkyDrive();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("authorised", authorised);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Lowercase extensions, compared with lowercased extensions by the search filter.
	 */
	public final static String[] images = { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	
	public final static String[] docs = { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };

	LiveConnectClient client;

	/**
	 * Both filters are copied from static fields of FragmentDetailsSkyDrive when the fragment is
	 * constructed.
	 */
	protected int mFilter = FragmentDetailsSkyDrive.mCurrentFilesFilter;
	
	protected String mTextFilter = FragmentDetailsSkyDrive.mCurrentFilesTextFilter;

	protected boolean isTablet;
	
	/**
	 * stopThread only sets a flag, so the thread's run method must check exit itself, as the
	 * search walk does.
	 */
	protected class WorkThread extends Thread {
		protected boolean exit;

		public void stopThread() {
			this.exit = true;
		}
	};

	protected ArrayList<XFile> fileList;
	
	protected ArrayList<XFile> foldersList;
	
	protected String currentDir = ROOT;
	
	protected String currentDirName = "/";

	public volatile WorkThread wt;
	
	protected boolean isAuthorised() {
		// Requires arguments set by newInstance; getArguments() is otherwise null.
		return getArguments().getBoolean("authorised");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before a subclass's redraw runs, because each subclass calls super first.
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			foldersList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			currentDirName = savedInstanceState.getString("current_dir_name");
			mFilter = savedInstanceState.getInt("m_filter");
			mTextFilter = savedInstanceState.getString("m_text_filter");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Storing the lists requires XFile to be Parcelable.
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", foldersList);
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", mFilter);
		outState.putString("m_text_filter", mTextFilter);
	}
	
	protected void redraw(boolean isNewQuery) {
	}
	
	public void destroy() {
		// Only asks the thread to stop and does not wait for it to end.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
		}
	}
	
	protected void setScanning(boolean isScanning) {
		Activity a = getActivity();
		// Does nothing once the fragment has no activity or the activity is finishing.
		if (a != null && !a.isFinishing()) {
			View v = a.findViewById(R.id.scanning);
			if (v != null) {
				v.setVisibility(isScanning ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	public boolean up() {
		return false;
	}

	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	final static int MESSAGE_FILE_FOUND = 0;
	final static int MESSAGE_START = 1;
	final static int MESSAGE_FINISH = 2;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions index fileList directly, because each adapter is built on that same list.
		XFile xfile = fileList.get(position);
		if (xfile.type == 9) {
			up();
		} else if (xfile.type == 0) {
			currentDir = xfile.path;
			// The trailing slash makes the stack names join into a path in the caption.
			currentDirName = xfile.name + "/";
			redraw(true);
		} else {
			openFile(xfile);
		}
	}
	
	protected LiveConnectClient getClient() {
		// Created once and then reused. The parent must be a FragmentDetailsSkyDrive with a
		// session, and the raw certificate stream is given to the client.
		if (client == null) {
			FragmentDetailsSkyDrive fragmentDetailsSkyDrive = (FragmentDetailsSkyDrive) this.getParentFragment();
			InputStream certificate = getResources().openRawResource(R.raw.baltimore_cybertrust);
			client = new LiveConnectClient(fragmentDetailsSkyDrive.getSession(), certificate);
		}
		return client;
	}
	
	private void openFile(final XFile xfile) {
		
		final ActivityBase activity = (ActivityBase) getActivity();
		activity.alertStatusDialog(getResources().getString(R.string.label_loading));
		
		try {
			// Only the last part of the name is kept. The canonical check then rejects any name
			// that would not resolve directly inside the temp directory; for example, ".."
			// resolves to the directory's parent and throws.
			final File file = new File(PrintHand.getTempDir(true), new File(xfile.name).getName());
			if (!file.getCanonicalFile().getParentFile().equals(file.getParentFile().getCanonicalFile())) {
				throw new IOException(xfile.name);
			}
			
			getClient().downloadAsync(xfile.path + "/content", file, new LiveDownloadOperationListener() {
				
				@Override
				public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation) {
					// Percent done, e.g. 1000 total with 250 left gives 75; a total of 0 is
					// not reported.
					if (totalBytes > 0) {
						activity.updateStatusDialog((int) ((totalBytes - bytesRemaining) * 100L / totalBytes));
					}
				}
				
				@Override
				public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
					activity.last_error = exception.getMessage();
					if (activity.last_error != null) {
						activity.showErrorDialog();
					}
				}
				
				@Override
				public void onDownloadCompleted(LiveDownloadOperation operation) {
					// If cancelLoading was set during the download, the flag is reset and no
					// preview is started.
					if (activity.cancelLoading) {
						activity.cancelLoading = false;
					} else {
						Intent intent = new Intent();
						// Type 2 opens the image preview; any other type opens the file preview
						// behind a "processing" status dialog.
						if (xfile.type == 2) {
							intent.setClass(activity, ActivityPreviewImages.class);
						} else {
							intent.setClass(activity, ActivityPreviewFiles.class);
							activity.alertStatusDialog(getResources().getString(R.string.label_processing));
						}
						intent.putExtra("doc_type", "");
						intent.putExtra("doc_title", xfile.name);
						intent.putExtra("path", file.getAbsolutePath());
						intent.putExtra("type", "skydrive");
						startActivity(intent);
					}
					// Runs in both branches, after any preview has been started.
					activity.stopStatusDialog();
				}
			});
		} catch(Exception e) {
			activity.last_error = getString(R.string.error_skydrive);
			if (activity.last_error != null) {
				activity.showErrorDialog();
			}
		}
	}
	
	/**
	 * Draws each row as a FileView; rows of type 1 are disabled.
	 */
	protected static class FileAdapter extends BaseAdapter {

		private Context mContext;
		private List<XFile> mItems;		

		public FileAdapter(Context context, List<XFile> items) {
			mContext = context;
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			XFile item = mItems.get(position) ;
			return item.type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			XFile file = mItems.get(position);
			
			FileView v;
			if (convertView == null) {
				v = new FileView(mContext, file.name, file.type, file.details);
			} else {
				// The cast holds because this adapter creates every row view for its list.
				v = (FileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
			}

			return v;
		}
	}

}
