/*
 * A list fragment that browses folders of a remote storage account over HTTPS. newInstance picks a
 * device or search subclass and records the folder link in shared static fields. A click either
 * climbs, opens a folder by changing currentDir and calling redraw, or downloads a file.
 * getRequest fetches a folder listing as an XML DOM, and openFile streams a file into the temp
 * directory on a background thread, then opens a preview activity. Both network paths record
 * failures in the wasError/errorID/errorDesc fields, which openFile's final UI-thread step shows
 * and clears. redraw and up do nothing here, so subclasses can override them.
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

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AdvancedSettingsManager;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.widget.FileView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;

public class FragmentExplorerSugarSync extends ListFragment {
	
	/**
	 * Type codes for newInstance: SEARCH builds the search subclass, and DEVICE or any other value
	 * builds the device subclass.
	 */
	public static final int DEVICE = 0;
	public static final int SEARCH = 1;

	
	public static final String[] images = {"jpg", "png", "gif", "bmp", "jpe", "jpeg"};
	public static final String[] docs = {"pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp"};

	static final int MESSAGE_FILE_FOUND = 0;
	static final int MESSAGE_START = 1;
	static final int MESSAGE_FINISH = 2;
	
	/**
	 * These are static, so all instances share them, and each call to newInstance overwrites the
	 * folder of any earlier fragment.
	 */
	protected static String currentDir = "";
	protected static String mRoot = "";
	
	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> foldersList;
	
	protected ActivityBase mActivity;
	/**
	 * Initial filters are copied from FragmentDetailsSugarSyncDetails when the fragment is built,
	 * and onActivityCreated replaces them with saved values after recreation.
	 */
	protected int mFilter = FragmentDetailsSugarSyncDetails.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsSugarSyncDetails.mCurrentFilesTextFilter;

	protected boolean isTablet;
	protected String currentDirName = "/";
	
    /**
     * Error state is filled by getRequest and openFile, and reset to false, 0 and null once
     * openFile's UI step has shown it.
     */
    boolean wasError = false;
	int errorID = 0;
	String errorDesc = null;

	public static FragmentExplorerSugarSync newInstance(int type, String link, boolean isTablet) {
		// Makes both links end in "/contents": a link "X" becomes "X/contents", while "X/contents"
		// is kept unchanged.
		if (link != null && link.endsWith("/contents")) {
			currentDir = link;
			mRoot = link;
		} else {
		currentDir = link + "/contents";
		mRoot =  (link + "/contents");
	}
		FragmentExplorerSugarSync f;
		switch (type) {
		case SEARCH:
			f = new FragmentExplorerSearchSugarSync();
			break;
		case DEVICE:
		default:
			f = new FragmentExplorerDeviceSugarSync();
			break;
		}
		// The arguments keep the raw link without the added suffix, and isTablet() reads
		// "is_tablet" back from them.
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("link", link);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Restores the values onSaveInstanceState stored under the same keys, including the static
		// links, so a recreated fragment returns to the folder it was showing.
		if (savedInstanceState != null) {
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
	
	/**
	 * Only sets the worker's exit flag, so the thread stops when its own code next checks that
	 * flag, not at once.
	 */
	public void destroy() {
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
		}
	}

	/**
	 * Volatile, so a reference assigned on one thread is visible to destroy on another.
	 */
	public volatile WorkThread wt;

	protected class WorkThread extends Thread {
		
		/**
		 * Cooperative stop flag: stopThread sets it, and run code must poll it in order to end.
		 */
		protected boolean exit;

		public void stopThread() {
			this.exit = true;
		}

	}

	protected void redraw(boolean isNewQuery) {
	}

	/**
	 * Shows or hides the activity's R.id.scanning view, and does nothing if the activity is gone
	 * or finishing or its layout has no such view.
	 */
	protected void setScanning(boolean value) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View scanningView = activity.findViewById(R.id.scanning);
		if (scanningView == null) {
			return;
		}
		scanningView.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public boolean up() {
		return false;
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	/**
	 * The adapter keeps the list it is given rather than a copy, so later changes to that list
	 * appear after the adapter is refreshed.
	 */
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
		 * Items of type 1 are drawn disabled and cannot be clicked, while every other type stays
		 * enabled.
		 */
		public boolean isEnabled(int position) {
			XFile item = mItems.get(position);
			
			return item.type != 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String name;
			int type;
			String details;
			
			XFile file = mItems.get(position);
			name = file.name;
			type = file.type;
			details = file.details;
			
			View view;
			// A recycled view is cast to FileView and its name, description and type are reset, so
			// all views this adapter receives must be FileViews.
			if (convertView == null) {
				view = new FileView(mContext, name, type, details);
			} else {
				view = convertView;
				((FileView) view).setName(name);
				((FileView) view).setDescription(details);
				((FileView) view).setType(type);
			}
			// The icon is applied only when iconId is positive.
			if (file.iconId > 0) {
				((FileView) view).setIcon(file.iconId);
			}
			return view;
		}

	}
	
	/**
	 * fileList is indexed by click position, so the list shown must be backed by fileList in the
	 * same order.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile file = fileList.get(position);

		// 9: parent folder entry, 0: folder, anything else: a file to open
		if (file.type == 9) {
			up();
		} else if (file.type == 0) {
			// Opening a folder stores its path as the shared currentDir, and redraw(true) then
			// asks for a fresh listing.
			currentDir = file.path;
			currentDirName = file.name + "/";
			redraw(true);
			

		} else {
			openFile(file);
		}
	}	

    /**
     * Returns the parsed DOM only for a 2xx status, and null otherwise. A 4xx status sets
     * error_http and a 5xx status sets error_sugarsync, both with the server's message. An
     * IOException sets the network error with no description. Any other status, such as 3xx,
     * returns null without setting an error, and other exceptions are reported to UEH only.
     */
    public  Document getRequest(String stringUrl) {
		HttpsURLConnection connection = null;
		Document doc = null;
        try {
            URL url = new URL(stringUrl);
            connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
			connection.setRequestMethod("GET");
			// A token is fetched for every request. Its error is copied onto this fragment and
			// then cleared on the token object, and the request still goes ahead if a token string
			// came back.
			DialogFragmentSugarSyncAuth.SugarSyncAccessToken sugarSyncAcessToken = new DialogFragmentSugarSyncAuth.SugarSyncAccessToken(mActivity);
			String xssync = sugarSyncAcessToken.getAccesToken();
			if (sugarSyncAcessToken.wasError)
			{
				this.wasError = sugarSyncAcessToken.wasError;
				this.errorID = sugarSyncAcessToken.errorID;
				this.errorDesc = sugarSyncAcessToken.errorDesc;
				
				sugarSyncAcessToken.wasError = false;
				sugarSyncAcessToken.errorID = 0;
				sugarSyncAcessToken.errorDesc = null;
			}

			// Without a token, no request is sent and the method returns null.
			if (xssync != null) {
				connection.setRequestProperty("Authorization", xssync);
				int status = connection.getResponseCode();

				if (status >= 200 && status <= 299) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Entity references are left unexpanded while the listing is parsed.
					dbf.setExpandEntityReferences(false);
					
					 //parse using builder to get DOM representation of the XML file
					DocumentBuilder builder = dbf.newDocumentBuilder();
					InputStream in = new BufferedInputStream(connection.getInputStream());
					doc = builder.parse(in);
				} else if (status >= 400 && status <= 499) {
					this.wasError = true;
					this.errorID = R.string.error_http;
					this.errorDesc = connection.getResponseMessage();
				} else if (status >= 500 && status <= 599) {
					this.wasError = true;
					this.errorID = R.string.error_sugarsync;
					this.errorDesc = connection.getResponseMessage();
				}			
				
			}
        } catch (final IOException e) 
		{
			e.printStackTrace();
			this.wasError = true;
			this.errorID = R.string.error_authorization_network;
			this.errorDesc = null;
        } catch (Exception e)
		{
			e.printStackTrace();
			UEH.reportThrowable(e);
		} finally {
            // Disconnecting in finally releases the connection on success, error status and
            // exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return doc;
    }
	
	/**
	 * Shows a loading dialog, then on a new thread downloads the item's "/data" into the temp
	 * directory with percentage progress and starts a preview activity chosen by file type. A
	 * final UI-thread step always closes the dialog and reports any recorded error.
	 */
	private void openFile(final XFile xfile) {
		final ActivityBase activity = (ActivityBase) getActivity();

		activity.alertStatusDialog(getResources().getString(R.string.label_loading), 2);

		Thread thread = new Thread() {
			public void run() {
				// If loading was already cancelled, the download is skipped, but the dialog is
				// still closed by the final runnable.
				if (!activity.cancelLoading) {
					
					HttpsURLConnection connection = null;
					
					try {
						// The canonical path must stay inside the temp directory, so a name such
						// as "../x" is rejected. The trailing separator added to the base stops a
						// sibling such as "tmp2" from passing a check against "tmp".
						File file = new File(PrintHand.getTempDir(true), xfile.name);
						String baseDir = new File(PrintHand.getTempDir(true), ".").getCanonicalPath();
						if (!baseDir.endsWith(File.separator)) {
							baseDir = baseDir + File.separator;
						}
						if (!file.getCanonicalPath().startsWith(baseDir)) {
							throw new IOException("Invalid file name: " + xfile.name);
						}
						BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
						//Open a URL Stream
						URL url = new URL(xfile.path + "/data");
						connection = (HttpsURLConnection)url.openConnection();

					    connection.setConnectTimeout(30 * 1000);
					    connection.setReadTimeout(30 * 1000);
					    connection.setDoInput(true);
					    connection.setUseCaches(false);
					    connection.setAllowUserInteraction(false);
					    connection.setRequestMethod("GET");
					    DialogFragmentSugarSyncAuth.SugarSyncAccessToken sugarSyncAcessToken = new DialogFragmentSugarSyncAuth.SugarSyncAccessToken(mActivity);		   				
		    			connection.setRequestProperty("Authorization", sugarSyncAcessToken.getAccesToken());
		    			
		    			if (sugarSyncAcessToken.wasError)
						{
							FragmentExplorerSugarSync.this.wasError = sugarSyncAcessToken.wasError;
							FragmentExplorerSugarSync.this.errorID = sugarSyncAcessToken.errorID;
							FragmentExplorerSugarSync.this.errorDesc = sugarSyncAcessToken.errorDesc;

							sugarSyncAcessToken.wasError = false;
							sugarSyncAcessToken.errorID = 0;
							sugarSyncAcessToken.errorDesc = null;
						}

						try {				
							int status = connection.getResponseCode();
							
			    			if (status >= 200 && status <= 299) {
								InputStream is = new BufferedInputStream(connection.getInputStream());
								// getContentLength gives -1 when the size is unknown, and then no
								// progress updates are posted.
								int total = connection.getContentLength();
								int totalCopied = 0;
								int copiedInPercentage = 0;
								
								byte[] torrent = new byte[4096];
								int count = 0;
								// Reading stops at end of stream or as soon as cancelLoading is
								// set, and any bytes already written stay in the file.
								while ((count = is.read(torrent)) != -1 && !activity.cancelLoading) {
									fos.write(torrent, 0, count);
									totalCopied += count;
									if (total > 0) {
										// With total 200000 and totalCopied 50000 this gives 25;
										// the multiply is done in long so large files do not
										// overflow.
										int percentage = (int) (totalCopied * 100L / total);
										// Progress is posted only when the percentage rises, so
										// there are at most about 100 UI posts.
										if (percentage > copiedInPercentage) {
											copiedInPercentage = percentage;
											final int progress = percentage;
											activity.runOnUiThread(new Runnable() {
												public void run() {
													activity.updateStatusDialog(progress);
												}
												
											});
										}
									}
									
								}
			    			
								// A cancellation is consumed here by resetting the flag, so the
								// next load starts uncancelled and no preview opens.
								if (activity.cancelLoading) {
									activity.cancelLoading = false;
								} else {
									Intent intent = new Intent();
									// 2: image, 3: PDF
									if (xfile.type == 2) {
										intent.setClass(activity, ActivityPreviewImages.class);
									} else if (AdvancedSettingsManager.useNativePDFRendering() && xfile.type == 3) {
										intent.setClass(activity, ActivityPreviewFilesPDF.class);
										activity.alertStatusDialog(getResources().getString(R.string.label_processing));
									} else {
										intent.setClass(activity, ActivityPreviewFiles.class);
										activity.alertStatusDialog(getResources().getString(R.string.label_processing));						
									}
									// The extras describe the local copy: its title, its absolute
									// path in the temp directory and the source tag "sugarsync".
									intent.putExtra("doc_type", "");
									intent.putExtra("doc_title", xfile.name);	
									intent.putExtra("path", file.getAbsolutePath());	
									intent.putExtra("type", "sugarsync");
									startActivity(intent);

								}
			    			} else if (status >= 400 && status <= 499) {
								wasError = true;
								errorID = R.string.error_http;
								errorDesc = connection.getResponseMessage();
			    			} else if (status >= 500 && status <= 599) {
								wasError = true;
								errorID = R.string.error_sugarsync;
								errorDesc = connection.getResponseMessage();
			    			}
							

						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
		                    wasError = true;
		                    errorID = R.string.error_authorization_network;
		                    errorDesc = null;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
								}
							}
						}
					
					} catch (Exception e)
					{
						e.printStackTrace();
						UEH.reportThrowable(e);
					} finally {
	                    if (connection != null) {
	                        connection.disconnect();
	                    }
	                }
				}
				// Runs on the UI thread after every outcome, including cancellation and
				// exceptions. It closes the dialog, shows the error with a description when one
				// exists, and then resets the error fields.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.stopStatusDialog();
						if (wasError)
	                    {
	                    	if (errorDesc == null) 
	                        {
	                    		activity.showErrorDialog(errorID);
	                        }
	                    	else
							{
	                    		activity.showErrorDialog(errorID, errorDesc);
							}
	            
	                        wasError = false;
	                        errorID = 0;
	                        errorDesc = null;
	                    }						
					}
					
				});
			}
		};
		thread.start();
	}
}
