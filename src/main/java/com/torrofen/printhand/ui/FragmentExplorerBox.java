/*
 * Base list fragment for browsing a Box account through its REST API. The factory picks a search
 * or device subclass and stores the type, tablet flag and OAuth tokens in the arguments.
 * getRequest adds a bearer header, refreshes the tokens once on a 401, pushes new tokens to the
 * parent FragmentDetailsBox, and shows error dialogs for 4xx and 5xx answers. A folder click
 * stores the row's path in currentDir and calls redraw, a no-op here. A file click streams the
 * content on a new thread into the temp directory and then opens a preview activity.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class FragmentExplorerBox extends ListFragment {

	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	public static final String URL_FOLDERS = "https://api.box.com/2.0/folders";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_ITEMS = "entries";
	public static final String TYPE_ITEM_COUNT = "total_count";
	public static final String TYPE_ITEM_COLLECTION = "item_collection";
	public static final int LIMIT = 300;
	
	public static final String[] images = new String[] { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	public static final String[] docs = new String[] { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };

	protected int mFilter = FragmentDetailsBox.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsBox.mCurrentFilesTextFilter;

	/**
	 * Holds a path built from folder ids, with "/0" as the root. A folder click sets it to the
	 * row's path.
	 */
	protected String currentDir = "/0";
	protected String mRoot = "/0";
	protected String currentDirName = "/";
	protected boolean wasError = false;

	protected boolean isTablet;

	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> foldersList;
	/**
	 * Replaced at runtime by setNewTokens after a refresh.
	 */
	protected String refreshToken;
	protected String accessToken;
	protected ActivityBase mActivity;

	/**
	 * SEARCH gives the search subclass, and any other value gives the device subclass. The tokens
	 * from the arguments are copied into fields in onActivityCreated.
	 */
	public static FragmentExplorerBox newInstance(int type, String accessToken, String refreshToken, boolean isTablet) {
		FragmentExplorerBox f;
		switch (type) {
		case SEARCH:
			f = new FragmentExplorerSearchBox();
			break;
		case DEVICE:
		default:
			f = new FragmentExplorerDeviceBox();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("is_tablet", isTablet);
		args.putString("box_access_token", accessToken);
		args.putString("box_refresh_token", refreshToken);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tokens are read from the arguments here and, after recreation, from the saved state,
		// so a token refreshed at runtime is kept.
		mActivity = (ActivityBase) getActivity();
		accessToken = getArguments().getString("box_access_token");
		refreshToken = getArguments().getString("box_refresh_token");
		if (savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			foldersList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			mRoot = savedInstanceState.getString("m_root");
			currentDirName = savedInstanceState.getString("current_dir_name");
			mFilter = savedInstanceState.getInt("m_filter");
			mTextFilter = savedInstanceState.getString("m_text_filter");
			accessToken = savedInstanceState.getString("box_access_token", accessToken);
			refreshToken = savedInstanceState.getString("box_refresh_token", refreshToken);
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
		outState.putString("box_access_token", accessToken);
		outState.putString("box_refresh_token", refreshToken);
		super.onSaveInstanceState(outState);
	}

	protected boolean isAuthorised() {
		// Both tokens are required. A refresh keeps them non-null only when the pair it returns
		// holds non-null values.
		return accessToken != null && refreshToken != null;
	}

	public void destroy() {
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
		}
	}

	protected void redraw(boolean isNewQuery) {
		// do nothing
	}

	public volatile WorkThread wt;
	static final int MESSAGE_FILE_FOUND = 0;
	static final int MESSAGE_START = 1;
	static final int MESSAGE_FINISH = 2;

	protected void setScanning(boolean isScanning) {
		Activity a = getActivity();
		if (a == null || a.isFinishing()) {
			return;
		}
		View v = a.findViewById(R.id.scanning);
		if (v != null) {
			v.setVisibility(isScanning ? View.VISIBLE : View.GONE);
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
		ArrayList<XFile> list = fileList;
		XFile xfile = list.get(position);
		if (xfile.type == 9) {
			// go up
			up();
		} else if (xfile.type == 0) {
			// The row's path is stored as is and not combined with its name. For example, a folder
			// named "Docs" gives currentDirName "Docs/".
			currentDir = xfile.path;
			currentDirName = xfile.name + "/";
			redraw(true);
		} else {
			openFile(xfile);
		}
	}

	/**
	 * Returns the response body on a 200 and null in every other case, including exceptions. For
	 * example, a first 401 refreshes the tokens and loops once with the new bearer header. A 200
	 * on that pass returns the body, while a second 401 shows an error dialog and stops.
	 */
	protected String getRequest(String url) {
		HttpTransportBase httpTransport = HttpTransportBase.getTransport(getActivity());
		boolean reauthed = false;
		String responseString = null;
		while (true) {
			// retry only once, right after the tokens were refreshed
			boolean retry = false;
			try {
				httpTransport.addRequestProperty("Authorization", "Bearer " + accessToken);
				httpTransport.get(url);
				httpTransport.getResponse();
				int statusCode = httpTransport.getResponseCode();
				// A success clears the flag, so a later 401 gets its own refresh.
				if (statusCode == 200) {
					reauthed = false;
					responseString = httpTransport.getResponseData();
				} else if (statusCode == 401) {
					if (reauthed) {
						mActivity.runOnUiThread(new Runnable() {

							public void run() {
								mActivity.showErrorDialog(R.string.error_http, httpTransport.getResponseMessage());
							}
						});
						break;
					} else {
						Pair<String, String> tokens = OAuth2.getBoxNewAccessAndRefreshToken(refreshToken);
						// If the refresh fails the old tokens stay, and the one retry will then
						// hit the second-401 branch.
						// The pair holds the refresh token first and the access token second.
						if (tokens != null) {
							setNewTokens(tokens.second, tokens.first);
						}
						reauthed = true;
						retry = true;
					}
				} else if (statusCode > 401 && statusCode <= 499) {
					mActivity.runOnUiThread(new Runnable() {

						public void run() {
							mActivity.showErrorDialog(R.string.error_http, httpTransport.getResponseMessage());
						}
					});
				} else if (statusCode >= 500 && statusCode <= 599) {
					// Server errors use the Box-specific message.
					mActivity.runOnUiThread(new Runnable() {

						public void run() {
							mActivity.showErrorDialog(R.string.error_box, httpTransport.getResponseMessage());
						}
					});
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {
				// Only unexpected exception types are reported. Protocol and I/O failures return
				// null silently.
				UEH.reportThrowable(e);
				e.printStackTrace();
			} finally {
				// Runs on every pass, including the one that breaks out after a second 401.
				if (httpTransport != null) {
					httpTransport.disconnect();
				}
				// Only the pass right after a refresh sets retry, so there are at most two
				// requests.
				if (!retry) {
					break;
				}
			}
		}
		return responseString;
	}

	/**
	 * Keeps the parent FragmentDetailsBox holding the same tokens. The cast assumes the parent is
	 * a FragmentDetailsBox, and a fragment without a parent only updates its own fields.
	 */
	private void setNewTokens(String newAccessToken, String newRefreshToken) {
		accessToken = newAccessToken;
		refreshToken = newRefreshToken;
		FragmentDetailsBox fragmentDetailsBox = (FragmentDetailsBox) getParentFragment();
		if (fragmentDetailsBox != null) {
			fragmentDetailsBox.setNewTokens(newAccessToken, newRefreshToken);
		}
	}

	/**
	 * Streams the file content on a new thread into a temp file, then opens the preview. A failure
	 * closes the dialog and shows an error.
	 */
	private void openFile(final XFile xfile) {
		final ActivityBase a = (ActivityBase) getActivity();
		a.alertStatusDialog(getResources().getString(R.string.label_loading));
		Thread t = new Thread() {

			public void run() {
				// The row's path is used as the file id in the content URL.
				String adress = "https://api.box.com/2.0/files/" + xfile.path + "/content";
				HttpTransportBase httpTransport = HttpTransportBase.getTransport(getActivity());
				try {
					httpTransport.addRequestProperty("Authorization", "Bearer " + accessToken);
					httpTransport.get(adress);
					httpTransport.getResponse();
					// Any non-200 status becomes an IOException and takes the error path.
					if (httpTransport.getResponseCode() != 200) {
						throw new IOException(httpTransport.getResponseMessage());
					}

					// A length of zero or less means no progress updates are sent.
					int tz = httpTransport.getContentLength();
					File file = getTempFile(xfile.name);
					FileOutputStream os = new FileOutputStream(file);
					InputStream is = httpTransport.getInputStream();

					byte[] buf = new byte[4096];
					int cz = 0, lpr = 0;
					int z;
					while ((z = is.read(buf)) != -1) {
						os.write(buf, 0, z);
						cz += z;
						if (tz > 0) {
							// For example, with tz 10000, chunks of 4096 give 40, then 81, then
							// 100. An update is posted only when the percentage rises.
							int pr = cz * 100 / tz;
							if (pr > lpr) {
								lpr = pr;
								a.runOnUiThread(new Runnable() {
									public void run() {
										a.updateStatusDialog(pr);
									}
								});
							}
						}
					}

					os.close();

					Intent intent = new Intent();

					if (xfile.type == 2) {

						intent.setClass(a, ActivityPreviewImages.class);

					} else {
						intent.setClass(a, ActivityPreviewFiles.class);
						// Posted to the UI thread from the worker thread.
						a.runOnUiThread(new Runnable() {
							public void run() {
								a.alertStatusDialog(getResources().getString(R.string.label_processing));
							}
						});
					}

					intent.putExtra("doc_type", "");
					intent.putExtra("doc_title", xfile.name);
					intent.putExtra("path", file.getAbsolutePath());
					intent.putExtra("type", "box");

					startActivity(intent);

					a.stopStatusDialog();

				} catch (ClientProtocolException e) {
					// Both failure kinds set wasError, and the final UI post reports it.
					wasError = true;
				} catch (IOException e) {
					wasError = true;
				} finally {
					if (httpTransport != null) {
						httpTransport.disconnect();
					}
				}
				// Runs after both success and failure. It closes the dialog and shows the error
				// once, clearing wasError.
				a.runOnUiThread(new Runnable() {
					public void run() {
						a.stopStatusDialog();
						if (wasError) {
							a.showErrorDialog(R.string.error_box);
							wasError = false;
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Keeps only the last name component and throws an IOException carrying the name when the
	 * canonical parent is not the temp directory, as it is for "..".
	 */
	private static File getTempFile(String name) throws IOException {
		File file = new File(PrintHand.getTempDir(true), new File(name).getName());
		File dir = file.getParentFile();
		if (dir == null || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
			throw new IOException(name);
		}
		return file;
	}

	/**
	 * stopThread only sets exit and never interrupts the thread.
	 */
	protected class WorkThread extends Thread {
		protected boolean exit;

		public void stopThread() {
			this.exit = true;
		}
	}

	/**
	 * Adapts a list of XFile rows to FileView items. The item id is the position.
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

		@Override
		public boolean isEnabled(int position) {
			XFile f = mItems.get(position);
			// Type 1 rows are disabled, so clicks on them never reach onListItemClick.
			return f.type != 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FileView v;
			XFile file = mItems.get(position);
			// Recycled views are assumed to be FileView instances and are updated in place.
			if (convertView == null) {
				v = new FileView(mContext, file.name, file.type, file.details);
			} else {
				v = (FileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
			}
			return v;
		}

	}

}
