/*
 * Base list fragment for browsing a Dropbox account. newInstance picks the device or search
 * subclass and stores the login tokens and flags in the arguments. The fragment keeps the
 * navigation state (current folder, root, folder stack, listing, filters) and saves and restores
 * it across recreation. A tap on an item goes up, enters a folder, or downloads the file to the
 * temp directory with a progress dialog and opens a preview. redraw and up do nothing here;
 * subclasses supply the listing logic and run it on a WorkThread.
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.FileView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerDropbox extends ListFragment {

	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	/**
	 * File extensions in lower case, without the dot.
	 */
	public static final String[] images = {"jpg","png","gif","bmp","jpe","jpeg"};
	public static final String[] docs = {"pdf","doc","xls","txt","ppt","docx","xlsx","pptx","hwp"};
	
	static final int MESSAGE_FILE_FOUND = 0;
	static final int MESSAGE_START = 1;
	static final int MESSAGE_FINISH = 2;

	/**
	 * Copied from FragmentDetailsDropbox's static filters when the fragment is constructed.
	 */
	protected int mFilter = FragmentDetailsDropbox.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsDropbox.mCurrentFilesTextFilter;

	protected String currentDir = "/";
	protected String mRoot = "/";
	protected String currentDirName = "/";
	
	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> foldersList;
	
	protected boolean isTablet;
	protected boolean wasError = false;

	protected DropboxAPI<AndroidAuthSession> mDBApi;
	
	/**
	 * volatile so that a thread reading wt sees the thread most recently assigned from another
	 * thread.
	 */
	public volatile WorkThread wt;
		
	public static FragmentExplorerDropbox newInstance(int subclass, boolean isAuthorised, String DropboxTokenKey, String DropboxTokenSecret, boolean isTablet) {
		FragmentExplorerDropbox instance;
		switch (subclass) {
		case SEARCH:
			instance = new FragmentExplorerSearchDropbox();
			break;
		// Because default falls into DEVICE, any value other than SEARCH yields the device
		// explorer, though "type" keeps the value passed in.
		default:
		case DEVICE:
			instance = new FragmentExplorerDeviceDropbox();
			break;	
		}
		Bundle args = new Bundle();
		args.putInt("type", subclass);
		args.putBoolean("authorised", isAuthorised);
		args.putBoolean("is_tablet", isTablet);
		args.putString("DropboxTokenKey", DropboxTokenKey);
		args.putString("DropboxTokenSecret", DropboxTokenSecret);
		instance.setArguments(args);
		return instance;
	}
	
	protected boolean isAuthorised() {
		// Read from the arguments on each call, so the fragment must be created through
		// newInstance or given equal arguments.
		return getArguments().getBoolean("authorised");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The keys must match those written in onSaveInstanceState; on a fresh start the field
		// defaults remain.
		if (savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			foldersList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			mRoot = savedInstanceState.getString("m_root");
			currentDirName = savedInstanceState.getString("current_dir_name");
			mFilter = savedInstanceState.getInt("m_filter");
			mTextFilter = savedInstanceState.getString("m_text_filter");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", foldersList);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", mRoot);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", mFilter);
		outState.putString("m_text_filter", mTextFilter);
	}
	
	public void destroy() {
		// Only raises the exit flag; the thread keeps running until its own code checks it.
		if(wt != null && wt.isAlive()) { // stopping existing thread if any
			wt.stopThread();
		}
	}
	
	protected void redraw(final boolean isNewQuery) {
		
	}
	
	protected void setScanning(boolean isScanning) {
		Activity a = getActivity();
		// Does nothing once the fragment is detached or its activity is finishing.
		if (a == null || a.isFinishing()) return;
		View v = a.findViewById(R.id.scanning);
		if (v != null) {
			v.setVisibility(isScanning?View.VISIBLE:View.GONE);
		}
	}
	
	public boolean up() {
		return false;
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xfile = fileList.get(position);
		// Type 9 is the ".." entry and type 0 a folder; anything else is opened as a file.
		if (xfile.type == 9) {
			up();
		} else if (xfile.type == 0) {
			// Path and name are joined with no separator, so a folder's path must end with "/";
			// e.g. "/Docs/" + "Work" gives "/Docs/Work".
			currentDir = xfile.path + xfile.name;
			currentDirName = xfile.name + "/";
			redraw(true);
		} else {
			openFile(xfile);
		}
	}
	
	private void openFile(final XFile xfile) {
		final ActivityBase activity = (ActivityBase) getActivity();
		activity.alertStatusDialog(getResources().getString(R.string.label_loading), 2);
		Thread t = new Thread() {
            public void run() {
            	// A cancel set before the thread runs skips the download, but the dialog is still
            	// closed below.
            	if (!activity.cancelLoading) {
	            	try {
	            		// The API client is built lazily on first download from the stored token
	            		// pair.
	            		if (mDBApi == null) getAccess();
	            		File f = new File(PrintHand.getTempDir(true), xfile.name);
	            		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
	            		try {
	            			DropboxAPI.DropboxInputStream dbis = mDBApi.getFileStream(xfile.path + xfile.name, null);

	            			int size = (int) dbis.getFileInfo().getFileSize();
	            			int n = 0;
	            			int cur = 0;
	            			int percent = 0;
	            			byte[] b = new byte[4096];
	            			while ((n = dbis.read(b)) != -1) {
	            				// A cancel leaves the partly written temp file and stops reading
	            				// at once.
	            				if (activity.cancelLoading) {
	            					break;
	            				}
	            				bos.write(b, 0, n);
	            				cur += n;
	            				if (size > 0) {
	            					// Progress is a whole percent of the reported size; e.g. size
	            					// 8192 after one 4096-byte read gives 50. An update is posted
	            					// only when the value rises, and a size of 0 gives no
	            					// progress.
	            					final int tmp = cur * 100 / size;
	            					if (tmp > percent) {
	            						percent = tmp;
	            						activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
								            	activity.updateStatusDialog(tmp);
											}
	            						});
	            					}
	            				}
	            			}
	            			dbis.close();
	            		} catch (DropboxException de) {
	            			wasError = true;

	            		} catch (FileNotFoundException fe) {

	            		} catch (IOException ie) {
	            			wasError = true;
	            		} finally {
	            			if (bos != null) {
	            				try {
	            					bos.close();
	            				} catch (IOException e) { /* ignore */ }
	            			}
	            			// The preview opens only when the download finished without an error.
	            			// A cancel instead resets the flag so the next load
	            			// can start.
	            			if (!activity.cancelLoading && !wasError) {
	            				Intent intent = new Intent();
	            				// Type 2 entries open the image preview; other files show a
	            				// processing dialog before the file preview starts.
	            				if (xfile.type == 2) {
	            					intent.setClass(activity, ActivityPreviewImages.class);
	            				} else {
	            					intent.setClass(activity, ActivityPreviewFiles.class);
	                				activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
				            				activity.alertStatusDialog(getResources().getString(R.string.label_processing));
										}
									});
	            				}
	            				intent.putExtra("doc_type", xfile.path);
	            				intent.putExtra("doc_title", xfile.name);
	            				intent.putExtra("path", f.getAbsolutePath());
	            				intent.putExtra("type", "dropbox");
	            				startActivity(intent);
	            			} else {
	            				activity.cancelLoading = false;
	            			}
	            		}
	            	} catch (Exception de) {
	            		wasError = true;
					}
            	}
				// Runs whether the load succeeded, failed or was cancelled, so the status dialog
				// is always dismissed.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.stopStatusDialog();
						// Reset after showing so the next operation starts without the error.
						if (wasError) {
							activity.showErrorDialog(R.string.error_dropbox);
							wasError = false;
						}
					}
				});
			}
        };
        t.start();
	}
	
	/**
	 * Adapts a list of XFile entries into FileView rows; it shows the list it is given rather than
	 * a copy of it.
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
			XFile item = mItems.get(position);
			// Rows of type 1 are shown but cannot be tapped.
			return item.type != 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile f = mItems.get(position);
			// Recycled rows are assumed to be FileView instances and only have their name, details
			// and type updated.
			if (convertView == null) {
				convertView = new FileView(mContext, f.name, f.type, f.details);
			} else {
				((FileView)convertView).setName(f.name);
				((FileView)convertView).setDescription(f.details);
				((FileView)convertView).setType(f.type);
			}
			return convertView;
		}

	}
	
	/**
	 * Carries the exit flag that stopThread raises; a subclass's run method decides when to look
	 * at it.
	 */
	protected class WorkThread extends Thread {
		
		protected boolean exit;
		
		public void stopThread() {
			exit = true;
		}
		
	}
	
	/**
	 * Builds a Dropbox session from the app key pair and the token pair stored in the arguments;
	 * it must run before mDBApi is used.
	 */
	protected void getAccess() {
		AccessTokenPair tokenPair = new AccessTokenPair(getArguments().getString("DropboxTokenKey"),
				getArguments().getString("DropboxTokenSecret"));
		AppKeyPair appKeys = new AppKeyPair(FragmentDetailsDropbox.APP_KEY,
				FragmentDetailsDropbox.APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, FragmentDetailsDropbox.ACCESS_TYPE);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		mDBApi.getSession().setAccessTokenPair(tokenPair);
	}
	
}
