/*
 * Browses a Google Drive account as a list: it pages through the Drive v2 files listing for one
 * folder or a search, getting a new OAuth token when the server rejects the current one. It also
 * downloads a chosen file into the app cache and then opens a preview screen for it. The folder
 * and file lists, the current folder id and name, and the filter settings live in fields and go
 * through the saved instance state bundle. A click goes back, enters a folder, or starts a
 * download on a LoadThread kept in loadThread, which reports progress and errors through the
 * hosting ActivityBase on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.widget.DriveItemView;
import com.torrofen.printhand.util.GoogleAuth;
import com.google.android.gms.auth.GoogleAuthUtil;

import app.common.StorageUtils;
import app.common.net.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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

public class FileBrowserFragment2 extends ListFragment {
	
	/**
	 * Thread type stored in loadThread so that cancelLoading and downloadAndOpen have a cancel()
	 * hook to call on a load that is still running.
	 */
	protected class LoadThread extends Thread {

		public void cancel() {
		}
		
	}
	
	ActivityBase activity;
	
	protected ArrayList<FileEntry> folderItems;
	protected ArrayList<FileEntry> fileItems;
	/**
	 * Defaults are copied from CloudStorageFragment2's static fields when the fragment is built;
	 * onActivityCreated overwrites them when there is saved state.
	 */
	protected int filterType = CloudStorageFragment2.filterType;
	protected String textFilter = CloudStorageFragment2.filterText;
	
	/**
	 * Volatile because the worker thread sets this to null when it finishes, while the UI thread
	 * reads and replaces it.
	 */
	public volatile LoadThread loadThread;
	
    /**
     * Both come from the arguments bundle; loadFiles replaces accessToken when the server rejects
     * it.
     */
    String accessToken, refreshToken;
	/**
	 * Drive accepts "root" as the id of the top folder, so the first listing needs no looked-up
	 * id.
	 */
	protected String currentDir = "root";
	protected String currentDirName = "/";
    
	/**
	 * Stores every value under the keys that onActivityCreated and getAccountName read back; the
	 * object built and returned is a FileExplorerFragment.
	 */
	public static FileBrowserFragment2 newInstance(int category, String accountName, String accessToken, String refreshToken, boolean isTablet) {
		FileExplorerFragment result = new FileExplorerFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("type", category);
		arguments.putString("account_name", accountName);
		arguments.putString("access_token", accessToken);
		arguments.putString("refresh_token", refreshToken);
		arguments.putBoolean("is_tablet", isTablet);
		result.setArguments(arguments);
		return result;
	}

    /**
     * Passes a new token up to the parent CloudStorageFragment2 so it outlives this fragment; does
     * nothing when there is no parent fragment.
     */
    private void updateAccessToken(String token) {
        CloudStorageFragment2 fragment = (CloudStorageFragment2) getParentFragment();
        if (fragment != null) {
            fragment.saveAccessToken(token);
        }
    }
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Needs the arguments bundle set by newInstance; without it getArguments() returns null
        // and this line throws.
        accessToken = this.getArguments().getString("access_token");
        refreshToken = this.getArguments().getString("refresh_token");
		
		activity = (ActivityBase) getActivity();
		
		// restore state
		if (savedInstanceState != null) {
			fileItems = savedInstanceState.getParcelableArrayList("file_list");
			folderItems = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			currentDirName = savedInstanceState.getString("current_dir_name");
			filterType = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		} 
		
	}

    /**
     * Blocking network call, so it must run off the UI thread. Failures are never thrown: they are
     * added as an entry whose name holds the error text, after any entries from earlier pages. The
     * loop runs again while there is a next page token or a token was just refreshed and the same
     * page must be retried.
     */
    protected Vector<FileEntry> loadFiles(String folderId) {
        Vector<FileEntry> files = new Vector<FileEntry>();
        String pageToken = null;
        HttpURLConnection conn = null;
        boolean tokenRefreshed = false;
        try {
            do {
                String url;
                // Later pages put pageToken ahead of the query, and both forms end with a
                // separator for the query that is appended next.
                if (pageToken == null) {
                    url = "https://www.googleapis.com/drive/v2/files?";
                } else {
                    url = "https://www.googleapis.com/drive/v2/files?pageToken=" + pageToken + "&";
                }
                // Asks for up to 500 items a page and only the listed item fields plus
                // nextPageToken.
                url += buildQuery(folderId, filterType, textFilter) +
                        "&maxResults=500" + 
                        "&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";
                conn = (HttpURLConnection) new URL(app.common.net.ServiceHost.resolve(url)).openConnection();
                
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("User-Agent", PrintHand.getUserAgent() + " (gzip)");
                
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    // The 200 body is read as gzip, matching the Accept-Encoding header sent
                    // above.
                    GZIPInputStream input = new GZIPInputStream(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                        
                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Keeps only items whose trashed label reads "false"; getString turns a
                        // JSON boolean false into that string.
                        if (!"false".equals(item.getJSONObject("labels").getString("trashed"))) {
                            continue;
                        }
                        // The filter text is lower-cased and compared against the lower-cased title.
                        // The match therefore ignores case.
                        if (textFilter != null && textFilter.length() > 0) {
                            if (!item.getString("title").toLowerCase().contains(textFilter.toLowerCase())) {
                                continue;
                            }
                        }
                        files.add(new FileEntry(item));
                    }
                    try {
                        // getString throws when the last page has no nextPageToken; the catch sets
                        // null, which ends paging.
                        pageToken = json.getString("nextPageToken");
                    } catch (JSONException e) {
                        pageToken = null;
                    }
                    // Cleared after each successful page so a later 401 can trigger one more
                    // refresh.
                    tokenRefreshed = false;
                } else {
                    // Example: page 1 returns 401, a token is fetched, tokenRefreshed becomes true
                    // and continue retries page 1 with the same pageToken. If page 1 returns 401
                    // again, an error entry is added and the loop stops.
                    if (responseCode == 401 || "Token expired".equalsIgnoreCase(conn.getResponseMessage())) {
                        if (tokenRefreshed) {
                            // still unauthorized after getting new token - give up
                            files.add(new FileEntry("", activity.getResources().getString(R.string.label_error) + " " + responseCode + ": " + conn.getResponseMessage(),
                                    ""));
                            break;
                        }
                        // got error from google saying token expired ?
                        if (refreshToken == null) {
                            // Without a refresh token, the cached token is dropped and a new one
                            // is requested for the account with the read-only Drive scope.
                            GoogleAuthUtil.clearToken(activity, accessToken);
                            accessToken = GoogleAuthUtil.getToken(
                                    activity,
                                    getAccountName(),
                                    "oauth2:https://www.googleapis.com/auth/drive.readonly");
                        } else {
                            accessToken = GoogleAuth.refreshAccessToken(refreshToken, activity);
                        }
                        updateAccessToken(accessToken);
                        tokenRefreshed = true;
                        continue;
                    }
                    files.add(new FileEntry("", activity.getResources().getString(R.string.label_error) + " " + responseCode + ": " + conn.getResponseMessage(),
                            ""));
                    break;
                }
                // paging
            } while (pageToken != null || tokenRefreshed);
        } catch (Exception e) {
            // Any exception, including bad JSON or a failed token fetch, is shown as a network
            // error entry instead of being thrown.
            files.add(new FileEntry("", activity.getResources().getString(R.string.error_network), ""));
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return files;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileItems);
		outState.putParcelableArrayList("folders_list", folderItems);
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filterType);
		outState.putString("m_text_filter", textFilter);
	}
		
	/**
	 * Shows or hides the activity's view with id scanning; does nothing when the fragment is
	 * detached or the activity is finishing.
	 */
	protected void setScanningVisible(boolean visible) {
		Activity parentActivity = getActivity();
		if ((parentActivity != null) && (!parentActivity.isFinishing())) {
			View scanningView = parentActivity.findViewById(R.id.scanning);
			if (scanningView != null) {
				scanningView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void cancelLoading() {
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
		}
	}
	
	protected String getAccountName() {
		return getArguments().getString("account_name");
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes fileItems, so the list's adapter must show fileItems in the same order.
		FileEntry entry = fileItems.get(position);
		// 9: back entry, 0: folder
		switch (entry.fileType) {
		case 9:
			handleBackPressed();
			break;
		case 0:
			// For a folder entry, path holds the Drive folder id, and the name gets a "/" suffix
			// for display.
			currentDir = entry.path;
			currentDirName = entry.name + "/";
			refreshList(true);
			break;
		default:
			downloadAndOpen(entry);
		}
	}

	/**
	 * Any running load is cancelled first, so only one LoadThread is kept at a time.
	 */
	private void downloadAndOpen(final FileEntry entry) {
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}
		
		// The copy loop below stops as soon as activity.scanCanceled becomes true.
		activity.showProgressWithCancel(getResources().getString(R.string.label_loading), 2);
		
		loadThread = new LoadThread() {

			@Override
			public void run() {
				
				// For a file entry, path holds the download URL.
				String url = entry.path;
				
				HttpRequest request = new HttpRequest(getActivity());
				try {
					request.setTimeout(15000);
					request.addHeader("Authorization", "Bearer " + accessToken);
					request.addHeader("User-Agent", PrintHand.getUserAgent());

					request.get(app.common.net.ServiceHost.resolve(url));
					request.fetchResponse();
					if (request.isSuccess()) {
						
						String contentType = request.getContentType();
						int length = request.getContentLength();
						
						File cacheFolder = StorageUtils.getCacheDir(PrintHand.getContext(), true);
						File file = new File(cacheFolder, entry.name);
						// Rejects names that resolve outside the cache folder; for example "../x"
						// fails the prefix check and lands in the catch as an internal error.
						if (!file.getCanonicalPath().startsWith(cacheFolder.getCanonicalPath() + File.separator)) {
							throw new IOException("Invalid file name: " + entry.name);
						}
	
						BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
						byte data[] = new byte[4096];
						int count;
						int total = 0;
						int progress = 0;
						InputStream input = request.getInputStream();
						while ((count = input.read(data)) != -1 && !activity.scanCanceled) {
							output.write(data, 0, count);
							total += count;
							if (0 < length) {
								// Example: length 200000 and total 50000 give 25; a UI update is
								// posted only when the percentage rises, so there are at most 100
								// posts.
								final int percent = total * 100 / length;
								if (progress < percent) {
									progress = percent;
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.updateProgress(percent);
										}
									});
								}
									
							}
						}
						output.close();
						// On cancel the flag is reset so the next download is not cut short; the
						// file written so far stays and no screen is opened.
						if (activity.scanCanceled) {
							activity.scanCanceled = false;
							
						} else {
							Intent intent = new Intent();
							// Images open the image preview, PDFs open the PDF preview only when
							// the custom render library is in use, and everything else opens the
							// generic preview.
							if (contentType.startsWith("image/")) {
								intent.setClass(activity, ActivityPreviewImages.class);
							} else if (PrintPrefs.usesCustomRenderLib() && contentType.equalsIgnoreCase("application/pdf")) {
								intent.setClass(activity, ActivityPreviewFilesPDF.class);
							} else {
								intent.setClass(activity, ActivityPreviewFiles.class);
							}
							intent.putExtra("type", "google_docs");
							intent.putExtra("doc_title", entry.name);
							intent.putExtra("doc_type", "Google Drive File");
							intent.putExtra("path", file.getAbsolutePath());
							
							// An empty download counts as a failure, not a document to open.
							if (file.length() > 0) {								
								startActivity(intent);
							} else {
								hasError = true;
								errorResId = R.string.error_cant_load_document;
							}
						}

					} else {
						hasError = true;
						errorResId = R.string.error_http;
						errorMessage = request.getResponseCode() + ". " + request.getResponseMessage();
					}
				} catch (Exception e) {
					e.printStackTrace();
					hasError = true;
					errorResId = R.string.error_internal;
					errorMessage = e.getMessage();
				} finally {
					request.disconnect();

				}

				// Cleared before the UI work is posted, so a new download can start straight away.
				loadThread = null;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.dismissProgress();
						if (hasError) {
							// An error without a message shows only the resource text; both fields
							// are reset afterwards for the next run.
							if (errorMessage == null) {
								activity.showErrorResource(errorResId);
							} else {
								activity.showErrorWithText(errorResId, errorMessage);
								errorMessage = null;
							}
							hasError = false;
						}
					}
					
				});
				
			}
			
		};
		loadThread.start();		
	}	
	
	/**
	 * Written by the worker thread and read in the UI runnable it posts; they carry the outcome of
	 * one download.
	 */
	String errorMessage = null;
	int errorResId;
	boolean hasError = false;
	
	/**
	 * Builds the q parameter already URL-encoded. With search text it runs a full-text search over
	 * non-folders in the whole drive, with no parent clause; without text, filter 0 limits results
	 * to the children of folderId. Filters 1 and 2 add a mime-type clause joined by op. Example:
	 * empty text and filter 1 give "q=" plus the image clause with no folder limit.
	 */
	private String buildQuery(String folderId, int filter, String text) throws UnsupportedEncodingException {
		
        String query = "q=";
        String op = "";
        if (text != null && text.length() > 0) {
	    	// escape backslashes and quotes for the Drive query string literal
	    	String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
	    	query += "(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'" + URLEncoder.encode(escaped, "UTF-8") + "')";
	    	op ="+and+";
		} else {
			if (filter == 0) {
				query += "('" + folderId + "'+in+parents)";
			}
		}
		
		if (filter == 1) {
			query += op +
					"(mimeType+%3D+'application%2Fvnd.google-apps.drawing'" +
					"+or+mimeType+%3D+'application%2Fvnd.google-apps.photo'" +
					"+or+mimeType+contains+'image')";
		} else if (filter == 2) {
			query += op +
					"(mimeType+%3D+'application%2Fpdf'" +
					"+or+mimeType+%3D+'application%2Fmsword'" +
					"+or+mimeType+contains+'document'" +
					"+or+mimeType+%3D+'application%2Fvnd.ms-excel'" +
					"+and+mimeType+!%3D+'application%2Fvnd.google-apps.form'" +
					"+or+mimeType+contains+'sheet'" +
					"+or+mimeType+%3D+'text%2Fplain'" +
					"+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'" +
					"or+mimeType+contains+'presentation')";
		}
		
		return query;
	}
	
	/**
	 * Adapter over a list of FileEntry that draws each row with DriveItemView.
	 */
	protected static class FileListAdapter extends BaseAdapter {
		
		private Context context;
		private List<FileEntry> items;
		
		public FileListAdapter(Context context, List<FileEntry> items) {
			super();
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
		public boolean isEnabled (int position) {
			// Rows whose fileType is 1 are drawn but cannot be clicked.
			return items.get(position).fileType != 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry entry = items.get(position); 
			DriveItemView result;
			
			// A recycled row is reused by resetting its name, description and type, instead of
			// building a new view.
			if (convertView == null) {
				result = new DriveItemView(context, entry.name, entry.fileType, entry.details);
			} else {
				result = (DriveItemView) convertView;
				result.setName(entry.name);
				result.setDescription(entry.details);
				result.setType(entry.fileType);
			}
			
			return result;
		}


    }

	protected void refreshList(boolean reload) {
	}

	/**
	 * Returns false here; onListItemClick ignores the result.
	 */
	public boolean handleBackPressed() {
		return false;
	}
	
}
