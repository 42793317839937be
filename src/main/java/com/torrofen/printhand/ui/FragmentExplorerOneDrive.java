/*
 * Browses OneDrive through a list fragment and downloads a tapped file into the temp directory
 * before opening a preview activity. newInstance picks the search or device subclass and puts the
 * type, tablet flag and both tokens into the arguments, which onActivityCreated reads back. The
 * listing state (fileList, foldersList, currentDir, mRoot, filters) survives recreation through
 * onSaveInstanceState. getRequest is a blocking authorised GET that refreshes the tokens once on a
 * 401 and posts HTTP error dialogs to the UI thread, so it must be called off the main thread.
 * openFile starts its own thread and reports progress and failure through the activity's status
 * dialog.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.FileView;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class FragmentExplorerOneDrive extends ListFragment {

	final static public int					DEVICE		= 0x00;
	final static public int					SEARCH		= 0x01;
	public final static String[]			images		= new String[] { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	public final static String[]			docs		= new String[] { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };
	/**
	 * These have the same values as the literal message codes that the search fragment's Handler
	 * switches on: 0 for a file found, 1 for start, 2 for finish.
	 */
	static final int						MESSAGE_FILE_FOUND	= 0;
	static final int						MESSAGE_START		= 1;
	static final int						MESSAGE_FINISH		= 2;
	/**
	 * %1$s is the URL-encoded item path, so "/a b.pdf" becomes "/a%20b.pdf" in the request.
	 */
	public final static String				URL_GET_FILE	= "https://api.onedrive.com/v1.0/drive/root:%1$s:/content";
	/**
	 * Asks only for each child's name and folder facet, and %1$s is the folder path, filled in the
	 * same way as for URL_GET_FILE.
	 */
	public final static String				URL_GET_FOLDER	= "https://api.onedrive.com/v1.0/drive/root:%1$s:/children?select=name,folder";

	protected ActivityBase					mActivity;
	/**
	 * Both filters are copied from FragmentDetailsOneDrive's static fields when the fragment is
	 * constructed, and onActivityCreated overwrites them from saved state.
	 */
	protected int 							mFilter = FragmentDetailsOneDrive.mCurrentFilesFilter;
	protected String 						mTextFilter = FragmentDetailsOneDrive.mCurrentFilesTextFilter;
	protected String						mRoot;
	protected String						currentDir;
	/**
	 * It is volatile so that destroy and redraw, running on other threads, see the latest worker
	 * reference.
	 */
	public volatile WorkThread				wt;
	protected ArrayList<XFile>				fileList;
	protected ArrayList<XFile>				foldersList;
	protected String 						currentDirName;
	protected boolean						isTablet;
	protected String 						accessToken;
	protected String 						refreshToken;
	/**
	 * The download thread in openFile sets this flag, and the UI-thread runnable at the end of
	 * that thread reads it and clears it.
	 */
	protected boolean 						wasError = false;

	public FragmentExplorerOneDrive() {
		// The root, the current directory and the display name all start at "/", so a fresh
		// fragment lists the drive root.
		currentDir = mRoot = currentDirName = "/";
	}
	
	/**
	 * SEARCH gives the search subclass and any other type, not just DEVICE, gives the device
	 * subclass. The type is still stored as passed.
	 */
	public static FragmentExplorerOneDrive newInstance(int type, String accessToken, String refreshToken, boolean isTablet) {
		FragmentExplorerOneDrive result = null;
		switch (type) {
			case SEARCH:
				result = new FragmentExplorerSearchOneDrive();
				break;
			case DEVICE:
			default:
				result = new FragmentExplorerDeviceOneDrive();
				break;
		}
		Bundle arguments = new Bundle();
		arguments.putInt("type", type);
		arguments.putBoolean("is_tablet", isTablet);
		arguments.putString("microsoft_access_token", accessToken);
		arguments.putString("microsoft_refresh_token", refreshToken);
		result.setArguments(arguments);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase)getActivity();
		accessToken = getArguments().getString("microsoft_access_token");
		refreshToken = getArguments().getString("microsoft_refresh_token");
		// State is restored only on recreation. A first creation keeps the constructor and field
		// defaults.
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
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", foldersList);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", mRoot);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", mFilter);
		outState.putString("m_text_filter", mTextFilter);
	    super.onSaveInstanceState(outState);
	}	

	/**
	 * Both tokens are needed because getRequest sends the access token and falls back to the
	 * refresh token on a 401.
	 */
	protected boolean isAuthorised() {
		return accessToken != null && refreshToken != null;
	}
	
	/**
	 * This only sets the worker's exit flag. It neither waits for the thread nor interrupts a
	 * blocking request.
	 */
	public void destroy() {
		if ((wt != null) && (wt.isAlive())) {
			wt.stopThread();
		}
	}

	/**
	 * It does nothing here. onListItemClick calls it after changing currentDir, so it has effect
	 * only when a subclass overrides it.
	 */
	protected void redraw(final boolean isNewQuery) {
	}
	
	/**
	 * @param isScanning - if true then show the progress bar else hide it
	 */
	protected void setScanning(boolean isScanning) {
		Activity activity = getActivity();
		if (activity != null && (!activity.isFinishing())) {
			View progbar = activity.findViewById(R.id.scanning);
			if (progbar != null)
				progbar.setVisibility(isScanning ? View.VISIBLE : View.GONE);
		}
	}	
	
	/**
	 * It returns false here. onListItemClick ignores the result.
	 */
	public boolean up() {
		return false;
	}
	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes fileList directly, so the list adapter must be built over this same
		// list in the same order.
		XFile file = fileList.get(position);
		// 9 - "up" item, 0 - folder
		if (file.type == 9) {
			up();
		} else if (file.type == 0) {
			currentDir = file.path;
			// The trailing slash is kept in the display name, so folder "Docs" shows as "Docs/".
			currentDirName = file.name + "/";
			redraw(true);
		} else {
			openFile(file);
		}
	}

	/**
	 * Loops at most twice: a 200 returns the body, and the first 401 refreshes the tokens and
	 * retries. A second 401, a 402–599 code, any other code or an exception yields null. Dialogs
	 * are shown only for 401 and 402–599.
	 */
	protected String getRequest(final String url) {
	    final HttpTransportBase httpTransport = HttpTransportBase.getTransport(getActivity());
	    String response = null;
	    boolean needUpdate = false;
	    do {
	    	// Records whether this pass is already the retry after a refresh, so the refresh is
	    	// tried only once.
	    	final boolean refreshed = needUpdate;
	    	needUpdate = false;
	    	try {
	    		httpTransport.addRequestProperty("Authorization", "Bearer " + accessToken);
	    		httpTransport.get(url);
				httpTransport.getResponse();
				int rc = httpTransport.getResponseCode();
				if (rc == 200) {
					needUpdate = false;
					response = httpTransport.getResponseData();
				} else if (rc == 401) {
		    		if (!refreshed) {
		    			// The pair's second element is stored as the access token and the first as
		    			// the refresh token. The retry happens even when the pair is null, reusing
		    			// the old access token.
		    			Pair<String, String> pair = OAuth2.getMicrosoftNewAccessAndRefreshToken(refreshToken);
		    			if (pair != null) {
			    			setNewTokens(pair.second, pair.first);
		    			}
		    			needUpdate = true;
		    		} else {
		    			// A 401 right after a refresh shows the server message and returns null.
		    			// The finally block still disconnects.
		    			final Runnable task = new Runnable() {
		    				public void run () {
				    			mActivity.showErrorDialog(R.string.error_http, httpTransport.getResponseMessage());
		    				}
		    			};
	    				mActivity.runOnUiThread(task);
						return response;
		    		}
		    	} else if (rc > 401 && rc <= 499) {
	    			final Runnable task = new Runnable() {
	    				public void run () {
			    			mActivity.showErrorDialog(R.string.error_http, httpTransport.getResponseMessage());
	    				}
	    			};
	    			mActivity.runOnUiThread(task);
		    	} else if (rc >= 500 && rc <= 599) {
	    			final Runnable task = new Runnable() {
	    				public void run () {
			    			mActivity.showErrorDialog(R.string.error_skydrive, httpTransport.getResponseMessage());
	    				}
	    			};
	    			mActivity.runOnUiThread(task);
		    	}
	    	} catch (ClientProtocolException e) {
	    	} catch (IOException e) {
	    	} catch (Exception e) {
	   			UEH.reportThrowable(e);
	    		e.printStackTrace();
	    	} finally {
	    		// This runs on every pass, including the early return, so each retry starts on a
	    		// disconnected transport.
	    		if (httpTransport != null)
	    			httpTransport.disconnect();
	    	}
	    } while (needUpdate);
		return response;
	}
	
	/**
	 * Also pushes the new pair to the parent details fragment, when there is one, so it holds the
	 * refreshed tokens too.
	 */
	private void setNewTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		FragmentDetailsOneDrive fragmentDetailsOneDrive = (FragmentDetailsOneDrive)getParentFragment();
		if (fragmentDetailsOneDrive != null)
			fragmentDetailsOneDrive.setNewTokens(accessToken, refreshToken);
	}
	
	/**
	 * Shows the loading dialog, then downloads on a new thread. On success it starts a preview
	 * activity; on any IOException the final UI runnable shows the error dialog.
	 */
	private void openFile(final XFile xfile) {
		final ActivityBase activity = (ActivityBase) getActivity();
		activity.alertStatusDialog(getResources().getString(R.string.label_loading));
		Thread th = new Thread() {
			public void run() {
				String urlStr = null;
				try {
					// URLEncoder turns spaces into "+" and slashes into "%2F", so both are patched
					// back: "/Docs/x y.pdf" becomes "%2FDocs%2Fx+y.pdf", which becomes
					// "/Docs/x%20y.pdf".
					urlStr = String.format(URL_GET_FILE, URLEncoder.encode(xfile.path, "UTF-8").replace("+", "%20").replace("%2F", "/"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			    final HttpTransportBase httpTransport = HttpTransportBase.getTransport(getActivity());
				try {
					httpTransport.addRequestProperty("Authorization", "Bearer " + accessToken);
		    		httpTransport.get(urlStr);
		    		httpTransport.getResponse();
					int rc = httpTransport.getResponseCode();
					
					if (rc == 200) {
						final int total = httpTransport.getContentLength();
		            	// The temp file is named after the item, so opening a same-named file
		            	// again overwrites the earlier copy.
		            	File file = new File(PrintHand.getTempDir(true), xfile.name);
		            	FileOutputStream fos = new FileOutputStream(file);
			            InputStream is = httpTransport.getInputStream();
	
		            	byte[] buffer = new byte[4096];
		            	int count = 0;
		            	int received = 0;
		            	int prev = 0;
		    	        while ((count = is.read(buffer)) != -1) {
		    	        	fos.write(buffer, 0, count);
		    	        	received += count;
		    	        	// Progress is reported only when the length is known. For example,
		    	        	// with total 8000, after the first 4096 bytes the percent is
		    	        	// 4096*100/8000 = 51.
		    	        	if (total > 0) {
		    	        		final int percent = received * 100 / total;
		    	        		// The UI is posted to only when the integer percent rises, so a
		    	        		// download produces at most about 100 dialog updates.
		    	        		if (percent > prev) {
		    	        			prev = percent;
		    		    			activity.runOnUiThread(new Runnable() {
		    		    				public void run () {
		                    				activity.updateStatusDialog(percent);
		    		    				}
		    		    			});
		    	        		}
		    	        	}
		    	        }
		    	        fos.close();
		    		    Intent intent = new Intent();
                        // 2 - image
                        if (xfile.type == 2)
                            intent.setClass(activity, ActivityPreviewImages.class);
                        else {
                            intent.setClass(activity, ActivityPreviewFiles.class);
                            // Non-image files still need processing, so the dialog text changes
                            // before the preview starts; posted, as this is the worker thread.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.alertStatusDialog(getResources().getString(R.string.label_processing));
                                }
                            });
                        }

                        // The type extra "skydrive" and the other extras are what the preview
                        // activities receive with the downloaded file's absolute path.
                        intent.putExtra("doc_type", "");
        		    	intent.putExtra("doc_title", xfile.name);
        		    	intent.putExtra("path", file.getAbsolutePath());
        		    	intent.putExtra("type", "skydrive");
        		    	startActivity(intent);
        		    	activity.stopStatusDialog();
		    		} else {
		    			// A non-200 response is turned into an IOException so it takes the same
		    			// wasError path as a transport failure.
		    			throw new IOException(httpTransport.getResponseMessage());
		    		}
		    	} catch (ClientProtocolException e) {
		    		wasError = true;
		    	} catch (IOException e) {
		    		wasError = true;
		    	} finally {
		    		if (httpTransport != null)
		    			httpTransport.disconnect();
		    	}
	    		// This runs after both success and failure: it dismisses the status dialog, and if
	    		// the download failed it shows the OneDrive error once and clears the flag for the
	    		// next open.
	    		activity.runOnUiThread(
	    			new Runnable() {
	    				public void run() {
	    					activity.stopStatusDialog();
	    					if (wasError) {
	    						activity.showErrorDialog(R.string.error_skydrive);
	    						wasError = false;
	    					}
	    				}
	    			});
			}
		};
		th.start();
	}
	
	/**
	 * Items are shown as FileView rows, and the item id is simply the position.
	 */
	protected static class FileAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<XFile> mItems;
		
		public FileAdapter(Context context, List<XFile> items) {
			super();
			this.mContext = context;
			this.mItems = items;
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
		 * This follows the list's type codes, so type 1 rows render but cannot be clicked.
		 */
		public boolean isEnabled(int position) {
			XFile item = mItems.get(position);
			// type 1 items are not clickable
			return item.type != 1;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			XFile xfile = mItems.get(position);
			FileView fw;
			// A recycled row is reused by resetting its name, details and type, instead of
			// building a new FileView.
			if (convertView == null) {
				fw = new FileView(mContext, xfile.name, xfile.type, xfile.details);
			} else {
				fw = (FileView) convertView;
				fw.setName(xfile.name);
				fw.setDescription(xfile.details);
				fw.setType(xfile.type);        			
			}		
			return fw;
		}

	}	

	/**
	 * The exit flag is only a request: a subclass's run loop must poll it, because stopThread
	 * neither interrupts nor joins.
	 */
	protected class WorkThread extends Thread {
		protected boolean exit = false;
		
		public void stopThread() {
			exit = true;
		}
	}
	
}
