/*
 * Browses a Google Drive account as a list and opens a picked file for preview. Folder listings
 * come from the Drive v2 files endpoint, which is paged and retried once with a fresh token on an
 * authorization failure. A picked file is downloaded on a WorkThread into the temp directory, and
 * a preview activity chosen by content type is then started. accessToken, the current folder, the
 * filters and fileList are shared between the UI thread and the worker. onActivityCreated must run
 * first, because it loads the tokens that every request sends.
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
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AdvancedSettingsManager;
import com.torrofen.printhand.ui.widget.FileView;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentExplorerGDrive extends ListFragment {
	
	protected static final String ROOT = "root";

	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	protected boolean isTablet;
	
	protected ArrayList<XFile> fileList;
	protected ArrayList<XFile> foldersList;
	
	/**
	 * Starts from the static filters in FragmentDetailsGDrive, so a new explorer opens with the
	 * filter last chosen there; a restored state overrides both values.
	 */
	protected int mFilter = FragmentDetailsGDrive.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsGDrive.mCurrentFilesTextFilter;
	
	protected String currentDir = ROOT;
	protected String currentDirName = "/";
	/**
	 * Volatile because the worker thread sets it to null when it finishes, while the UI thread
	 * reads it in destroy and openFile.
	 */
	public volatile WorkThread wt;
	
	ActivityBase mActivity;
	
	/**
	 * Always builds a FragmentExplorerDeviceGDrive and keeps every input in the arguments Bundle,
	 * so the values survive fragment recreation.
	 */
	public static FragmentExplorerGDrive newInstance(int type, String accountName, String token, String refreshToken, boolean isTablet) {
		FragmentExplorerGDrive f = new FragmentExplorerDeviceGDrive();
		
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("account_name", accountName);
		args.putString("access_token", token);
		args.putString("refresh_token", refreshToken);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		
		return f;
	}
	
	String accessToken;
	protected String getAccountName() {
		return getArguments().getString("account_name");
	}
	
	String refreshToken;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Tokens are copied out of the arguments here, not at construction, so no request can be
		// sent before this point; a refreshed token later replaces only the field, not the
		// argument.
		accessToken = getArguments().getString("access_token");
		refreshToken = getArguments().getString("refresh_token");
		
		mActivity = (ActivityBase) getActivity();
		// Restores the browsing state under the same keys that onSaveInstanceState writes;
		// changing a key on one side alone would silently reset the folder to root.
		if (savedInstanceState != null) {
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
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", foldersList);
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", mFilter);
		outState.putString("m_text_filter", mTextFilter);
	}
	
	/**
	 * Only raises the thread's exit flag; it neither joins nor interrupts the thread.
	 */
	public void destroy() {
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
		}
	}
	
	/**
	 * Does nothing in this class; the folder click still calls it after moving currentDir.
	 */
	protected void redraw(final boolean isNewQuery) {
		
	}
	
	protected void setScanning(boolean show) {
		Activity activity = getActivity();
		// Returns early once the fragment is detached or the activity is finishing, because a late
		// call from a worker callback would otherwise touch a dead view hierarchy.
		if (activity == null || activity.isFinishing()) return;
		View v = activity.findViewById(R.id.scanning);
		if (v != null) {
			v.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	public boolean up() {
		return false;
	}
	
	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	/**
	 * Types are read by value: 9 goes up a level, 0 enters the folder whose path is its Drive id,
	 * and any other type is downloaded.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xfile = fileList.get(position);
		if (xfile.type == 9) {
			// "up" entry
			up();
		} else if (xfile.type == 0) {
			// folder
			currentDir = xfile.path;
			currentDirName = xfile.name + "/";
			redraw(true);
		} else {
			openFile(xfile);
		}
	}
	
	private void openFile(final XFile xfile) {
		// Stops a running worker first, so only one download owns wt and the status dialog at a
		// time.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		mActivity.alertStatusDialog(getResources().getString(R.string.label_loading), 2);
		
		wt = new WorkThread() {
			public void run() {
				InputStream is;
				BufferedOutputStream os;
				HttpTransportBase httpTransport;
				
				String adress = xfile.path;

				httpTransport = HttpTransportBase.getTransport(getActivity());				
				
				try {
					httpTransport.setTimeout(15000);
					httpTransport.addRequestProperty("Authorization", "Bearer " + accessToken);
					httpTransport.addRequestProperty("User-Agent", ActivityBase.getUserAgent());
					
					httpTransport.get(adress);
					httpTransport.getResponse();
					
					if (httpTransport.isHttpOk()) {
						String contentType = httpTransport.getContentType();
						int contentLength = httpTransport.getContentLength();
						int total = 0;
						// Keeps only the last path segment of the title, then compares canonical
						// parents so the written file cannot land outside the temp directory; a
						// mismatch throws and is reported as an internal error.
						File doc_file = new File(PrintHand.getTempDir(true), new File(xfile.name).getName());
						File doc_dir = doc_file.getParentFile();
						File doc_canonical_dir = doc_file.getCanonicalFile().getParentFile();
						if (doc_dir == null || doc_canonical_dir == null || !doc_canonical_dir.equals(doc_dir.getCanonicalFile())) {
							throw new IOException("Invalid file name: " + xfile.name);
						}
						os = new BufferedOutputStream(new FileOutputStream(doc_file));

						byte[] buf = new byte[4096];
						int bytesRead;
						int lastProgressPercent = 0, progressPercent = 0;
						is = httpTransport.getInputStream();
						// The loop also ends when the activity's cancelLoading flag is set,
						// leaving a partly written file that is not opened.
						while ((bytesRead = is.read(buf)) != -1 && !mActivity.cancelLoading) {
							os.write(buf, 0, bytesRead);
							total += bytesRead;
							if (contentLength > 0) {
								// The dialog updates only when the whole percent rises; for
								// example, with contentLength 10000, reads of 4096 bytes give 40,
								// then 81, then 100.
								progressPercent = total * 100 / contentLength;
								if (progressPercent > lastProgressPercent) {
									lastProgressPercent = progressPercent;
									final int percent = progressPercent;
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											mActivity.updateStatusDialog(percent);
										}
									});
								}
							}
						}
						os.close();
						
						if (mActivity.cancelLoading) {
							// The flag is cleared here so that the next download is not cancelled
							// at once.
							mActivity.cancelLoading = false;
						} else {
							Intent i = new Intent();
							// Images and, when native rendering is enabled, PDFs get dedicated
							// previews; any other type goes to the general file preview.
							if (contentType.startsWith("image/")) {
								i.setClass(mActivity, ActivityPreviewImages.class);
							} else if (AdvancedSettingsManager.useNativePDFRendering() && contentType.equalsIgnoreCase("application/pdf")) {
								i.setClass(mActivity, ActivityPreviewFilesPDF.class);
							} else {
								i.setClass(mActivity, ActivityPreviewFiles.class);
							}
							i.putExtra("type", "google_docs");
							i.putExtra("doc_title", xfile.name);
							i.putExtra("doc_type", "Google Drive File");
							i.putExtra("path", doc_file.getAbsolutePath());
							// An empty download is treated as a load error instead of opening an
							// empty preview.
							if (doc_file.length() > 0) {
								startActivity(i);
							} else {
								wasError = true;
								errorID = R.string.error_cant_load_document;
							}
						}
					} else {
						wasError = true;
						errorID = R.string.error_http;
						errorDesc = httpTransport.getResponseCode()  + ". " + httpTransport.getResponseMessage();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					wasError = true;
					errorID = R.string.error_internal;
					errorDesc = ex.getMessage();
				} finally {
					if ( httpTransport != null )  httpTransport.disconnect();
				}
				// The field is cleared before the UI callback, so isAlive checks and destroy then
				// see no worker.
				wt = null;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mActivity.stopStatusDialog();
						// errorDesc is reset after being shown so that a later error without
						// detail does not reuse the old text.
						if (wasError) {
							if (errorDesc == null) {
								mActivity.showErrorDialog(errorID);
							} else {
								mActivity.showErrorDialog(errorID, errorDesc);
								errorDesc = null;
							}
							wasError = false;
						}
					}
				});
			}
		};
		wt.start();
		
	}
	
	/**
	 * Error state written by the worker thread and read in the UI runnable it posts.
	 */
	boolean wasError = false;
	String errorDesc = null;
	int errorID;
	
	/**
	 * Collects every non-trashed item of all result pages into one Vector. Failures do not throw:
	 * they append an XFile whose name holds the message, so callers may get partial results
	 * followed by an error row.
	 */
	protected Vector<XFile> getFilesList(String folderId) {
		
		Vector<XFile> fileList = new Vector<XFile>();

		String pageToken = null;
		boolean reauth = false;

		HttpsURLConnection connection = null;

		try {

			// The loop repeats while a next page exists or a token refresh is pending; continue
			// jumps to that condition, and because pageToken is unchanged, the same page is
			// requested again.
			do {
				String urlStr = "https://www.googleapis.com/drive/v2/files?";
				if (pageToken != null)
					urlStr += "pageToken=" + pageToken + '&';
				String filterQuery = getFilterQuery(folderId, mFilter, mTextFilter);
				// The fields parameter limits each item to the members that XFile(JSONObject) and
				// the trash check read.
				urlStr += filterQuery + "&maxResults=500&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";
				URL url = new URL(urlStr);
				
				connection = (HttpsURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setAllowUserInteraction(false);
				connection.setRequestMethod("GET");
				
				connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent", ActivityBase.getUserAgent() + " (gzip)");
				int responseCode = connection.getResponseCode();
				if (responseCode != 200) {
					boolean expired = false;
					// A 401 or a response message of "Token expired" counts as an expired token;
					// any other non-200 response adds one error row and stops paging.
					if ("Token expired".equalsIgnoreCase(connection.getResponseMessage()) || responseCode == 401) {
						expired = true;
					}
					
					if (expired) {
						// Expired access token? update it and retry
						if (reauth) {
							// Failed second time - to avoid loop
							fileList.add(new XFile("", mActivity.getResources().getString(R.string.label_error)+ " " + responseCode + ": " + connection.getResponseMessage(), ""));
							break;
						}
						
						reauth = true;
						// Without a refresh token, the cached token is invalidated and a new one
						// is taken from GoogleAuthUtil for read-only Drive scope; otherwise the
						// OAuth2 refresh flow supplies it.
						if (refreshToken == null) {
							GoogleAuthUtil.invalidateToken(mActivity, accessToken);
							accessToken = GoogleAuthUtil.getToken(
									mActivity,
									getAccountName(),
									"oauth2:https://www.googleapis.com/auth/drive.readonly");
						} else {
							accessToken = OAuth2.getGoogleAccessToken(refreshToken);
						}
						
						setNewAccessToken(accessToken);
						// retry
						continue;
					} else {
						fileList.add(new XFile("", mActivity.getResources().getString(R.string.label_error)+ " " + responseCode + ": " + connection.getResponseMessage(), ""));
						break;
					}
				}
				// A successful response resets the retry guard, so a later page may refresh once
				// again.
				reauth = false;
				
				InputStream is;
				
				is = new GZIPInputStream(connection.getInputStream());

				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				JSONObject json = new JSONObject(sb.toString());
				JSONArray data = json.getJSONArray("items");
				for (int i = 0; i < data.length(); i++) {
					JSONObject d = data.getJSONObject(i);
					// The trashed label is compared as the string "false", so an item whose label
					// is missing throws a JSONException and aborts the whole listing.
					if ("false".equals(d.getJSONObject("labels").getString("trashed"))) {
						// skipping trashed items, add only non trashed
						
						// apply the text filter to titles as well
						if (mTextFilter != null && mTextFilter.length() > 0 &&
								!d.getString("title").toLowerCase().contains(mTextFilter)) {
							continue;
						} else {
							fileList.add(new XFile(d));
						}
				
					}
				}

				try {
					// Drive omits nextPageToken on the last page; getString then throws, which
					// ends the loop.
					pageToken = json.getString("nextPageToken");
				} catch (JSONException e) {
					pageToken = null;
				}
			} while (pageToken != null || reauth);

		} catch (Exception e) {
			// Any exception, including JSON errors, becomes a single network-error row appended
			// after the items already gathered.
			fileList.add(new XFile("", mActivity.getResources().getString(R.string.error_network), ""));
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return fileList;
	}

	private void setNewAccessToken(String newAccessToken) {
		// The parent fragment keeps the refreshed token; without a parent, only this fragment's
		// field changes.
		FragmentDetailsGDrive f = (FragmentDetailsGDrive) getParentFragment();
		if (f != null)
			f.setNewAccessToken(newAccessToken);
	}

	/**
	 * Builds the q parameter already URL-encoded. For parent "root", typeFilter 0 and no text, the
	 * result is q=('root'+in+parents). A text filter searches the full text of non-folders instead
	 * of one folder, and a type filter then adds +and+.
	 */
	private String getFilterQuery(String parent, int typeFilter, String textFilter) throws UnsupportedEncodingException {
		String query = "q=";
		String andAnd = "";
		if (textFilter != null && textFilter.length() > 0) {
			query += "(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'" + URLEncoder.encode(textFilter, "UTF-8") + "')";
			andAnd = "+and+";
		} else if (typeFilter == 0) {
			query += "('" + parent + "'+in+parents)";
		}
		// Without a text filter, andAnd is empty, so a type filter searches the whole drive rather
		// than the current folder.
		if (typeFilter == 1) {
			// pictures
			query += andAnd + "(mimeType+%3D+'application%2Fvnd.google-apps.drawing'+or+mimeType+%3D+'application%2Fvnd.google-apps.photo'+or+mimeType+contains+'image')";
		} else if (typeFilter == 2) {
			// documents
			query += andAnd + "(mimeType+%3D+'application%2Fpdf'+or+mimeType+%3D+'application%2Fmsword'+or+mimeType+contains+'document'+or+mimeType+%3D+'application%2Fvnd.ms-excel'+and+mimeType+!%3D+'application%2Fvnd.google-apps.form'+or+mimeType+contains+'sheet'+or+mimeType+%3D+'text%2Fplain'+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'or+mimeType+contains+'presentation')";
		}

		return query;
	}

	/**
	 * Shows the shared XFile list directly, so changes to that list appear after
	 * notifyDataSetChanged.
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
			return (item.type != 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile item = mItems.get(position);
			
			FileView v = null;
			if (convertView == null) {
				v = new FileView(mContext, item.name, item.type, item.details);
			} else {
				v = (FileView) convertView;
				v.setName(item.name);
				v.setDescription(item.details);
				v.setType(item.type);
			}
			return v;
		}
		
	}
	
	/**
	 * exit is only a flag for run bodies to check; stopThread itself does not interrupt the
	 * thread.
	 */
	protected class WorkThread extends Thread {
		protected boolean exit;
		public void stopThread() {
			exit = true;
		}
	}
}
