/*
 * Base list screen for browsing a cloud account whose folder listings come over HTTP as XML.
 * newInstance sets the static currentDir and rootDir and picks a subclass by type; loadDocument
 * fetches and parses a listing with the stored token, recording failures in the hasError,
 * errorResId and errorMessage fields that DownloadDoneRunnable later shows and clears. A click
 * goes back, enters a folder through reload, or hands the entry to a DownloadThread. Lists, paths
 * and filters survive recreation through onSaveInstanceState and onActivityCreated.
 */
package com.torrofen.printhand.ui;

import androidx.fragment.app.ListFragment;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import app.crash.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.widget.DriveItemView;

public class FileBrowserFragment3 extends ListFragment {

	private final static String[] VALID_IMAGE_EXT= { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	private final static String[] VALID_DOCUMENTS_EXT= { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };
	/**
	 * Static, so every instance and subclass shares one current folder, overwritten by newInstance
	 * and by restored state.
	 */
	protected static String currentDir = "";
	protected static String rootDir = "";

	public volatile CancellableThread scanThread;
	protected ArrayList<FileEntry> fileList;
	protected ArrayList<FileEntry> folderList;
	/**
	 * Seeded from CloudStorageFragment3's static values at construction, then replaced by saved
	 * state if present.
	 */
	protected int filter = CloudStorageFragment3.filterType;
	protected String textFilter = CloudStorageFragment3.filterText;

	protected String currentDirName = "/";
	

	/**
	 * Written both here and by DownloadThread on its background thread; DownloadDoneRunnable shows
	 * and resets them.
	 */
	boolean hasError = false;
	int errorResId = 0;
	String errorMessage = null;
	
	protected ActivityBase activity;
	
	public static FileBrowserFragment3 newInstance(int type, String link, boolean is_tablet) {
		
		// A link already ending in "/contents" is used as is; otherwise the suffix is added, so
		// "x" becomes "x/contents", and the root takes the same value.
		if (link != null && link.endsWith("/contents")) {
			currentDir = link;
			rootDir = link;
		} else {
			currentDir = link + "/contents";
			rootDir = currentDir;
		}
		
		FileBrowserFragment3 dashboardFragment;
		
		// Type 1 yields a SearchFragment; any other value yields a LocalExplorerFragment.
		switch (type) {
			case 1:
				dashboardFragment = new SearchFragment();
				break;
			default:
				dashboardFragment = new LocalExplorerFragment();
				break;
		}
		
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("link", link);
		args.putBoolean("is_tablet", is_tablet);
		dashboardFragment.setArguments(args);
		
		return dashboardFragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keys match those written in onSaveInstanceState; restoring also overwrites the shared
		// static paths.
		if (savedInstanceState != null && savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			folderList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			rootDir = savedInstanceState.getString("m_root");
			currentDirName = savedInstanceState.getString("current_dir_name");
			filter = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		}
	}
	
	/**
	 * Returns the parsed XML at url, or null when no token is available, on any non-2xx status, or
	 * on failure. 4xx sets error_http and 5xx error_sugarsync with the server's message, while
	 * other statuses such as 3xx set no error. IO failures set error_authorization_network; other
	 * exceptions are only sent to the crash reporter.
	 */
	public Document loadDocument(String url) {
		Document doc = null;
		HttpURLConnection con = null;
		
		try {
			URL u = new URL(app.common.net.ServiceHost.resolve(url));
			con = (HttpURLConnection) u.openConnection();
 
			con.setConnectTimeout(30*1000);
			con.setReadTimeout(30*1000);

		    con.setDoInput(true);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			
			con.setRequestMethod("GET");

			SugarSyncAuthDialog.SugarSyncTokens sst = new SugarSyncAuthDialog.SugarSyncTokens(activity);
			String authHeader = sst.getAccessToken();
			if (sst.hasError) {
				hasError = sst.hasError;
				errorResId = sst.errorRes;
				errorMessage = sst.errorMessage;
				sst.hasError = false;
				sst.errorRes = 0;
				sst.errorMessage = null;
			}
			// With no token no request is sent and null is returned.
			if (authHeader != null) {
				con.setRequestProperty("Authorization", authHeader);

				int status = con.getResponseCode();

				if (status >= HttpURLConnection.HTTP_OK && status <= 299) {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new BufferedInputStream(con.getInputStream()));
				} else if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status <= 499) {
					hasError = true;
					errorResId = R.string.error_http;
					errorMessage = con.getResponseMessage();
				} else if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR && status <= 599) {
					hasError = true;
					errorResId = R.string.error_sugarsync;
					errorMessage = con.getResponseMessage();
				}
			}
		} catch (IOException e) { 
			e.printStackTrace();
			hasError = true;
			errorResId = R.string.error_authorization_network;
			errorMessage = null;
		} catch (Exception e) { 
			e.printStackTrace();
			CrashReporter.reportException(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		
		return doc;
	}
	
	/**
	 * cancel only raises a flag; nothing interrupts the thread, so its run loop must check
	 * cancelled to stop.
	 */
	protected class CancellableThread extends Thread {
		
		protected boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", folderList);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", rootDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filter);
		outState.putString("m_text_filter", textFilter);
	}
	
	/**
	 * Skips the update when the fragment is detached or its activity is finishing.
	 */
	protected void showScanning(boolean show) {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			View view = activity.findViewById(R.id.scanning);
			if (view != null) {
				view.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	public void cancelScan() {
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.cancel();
		}
	}
	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Positions index fileList directly, so the rows shown must be fileList in the same order.
    	FileEntry fileEntry = fileList.get(position);
    	int type = fileEntry.fileType;
    	
    	// Type 9 goes back, type 0 opens a folder by reloading with a new currentDir and name, and
    	// every other type is downloaded.
    	if (type == 9) {
    		handleBackPress();
    	} else if (type == 0) {
			currentDir = fileEntry.path;
			currentDirName = fileEntry.name + "/";
			reload(true);
    	} else {
    		startDownload(fileEntry);
    	}
    }

	private void startDownload(FileEntry fileEntry) {
		ActivityBase activity = (ActivityBase) getActivity();
		// The cancellable progress display is shown before the thread starts so its progress and
		// done runnables have something to update.
		activity.showProgressWithCancel(getResources().getString(R.string.label_loading), 2);
		new DownloadThread(this, activity, fileEntry).start();
	}

    /**
     * In this class nothing is handled and false is returned; reload likewise does nothing here.
     */
    public boolean handleBackPress() {
    	return false;
    }
       
    protected void reload(boolean scan) {
    	
    }

	protected static class FileListAdapter extends BaseAdapter {
		
		private Context context;
		private List<FileEntry> items;
		
		public FileListAdapter(Context context, List<FileEntry> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows of fileType 1 cannot be clicked.
			return items.get(position).fileType != 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DriveItemView itemView;
			FileEntry item = items.get(position);
			// A recycled row is cast to DriveItemView and refilled; the icon is set only when
			// pageCount is positive.
			if (convertView == null) {
				itemView = new DriveItemView(context, item.name, item.fileType, item.details);
			} else {
				itemView = (DriveItemView) convertView;
				itemView.setName(item.name);
				itemView.setDescription(item.details);
				itemView.setType(item.fileType);
			}
			if (item.pageCount > 0) {
				itemView.setIcon(item.pageCount);
			}
			return itemView;
		}
	}

}
