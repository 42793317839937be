/*
 * Lists Evernote notebooks and notes as a browsable list and opens a note as HTML in another
 * screen. Loads run on the thread held in loaderThread. loadDirectory starts a DirectoryLoadTask
 * that calls loadEntries to fill fileList. openNote starts a thread that fetches a note, caches
 * its attachments and launches the viewer. Background threads report failures through hasError and
 * errorResId, which the UI-thread step shows and then clears. Stacked notebooks appear under one
 * group header; childMap holds that header's children, which the adapter expands in place, and
 * checked rows are shifted to match.
 */
package com.torrofen.printhand.ui;

import androidx.fragment.app.ListFragment;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.ItemListAdapter;
import com.torrofen.printhand.util.ListUtils;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.StorageUtils;

public class EvernoteBrowserFragment extends ListFragment {

	public static EvernoteBrowserFragment newInstance(boolean isTablet) {
		EvernoteBrowserFragment result = new EvernoteBrowserFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_tablet", isTablet);
		result.setArguments(args);
		return result;
	}
	
	/**
	 * Rows of the current listing; the loader thread writes it and the UI reads it, and each
	 * reload replaces it with a new list.
	 */
	ArrayList<FileEntry> fileList;
	ListView listView;
	ItemListAdapter adapter;
	Parcelable listState;
	/**
	 * Maps a group header's name to its stacked notebook rows (type 13), which are inserted after
	 * the header when it is expanded.
	 */
	private HashMap<String, ArrayList<FileEntry>> childMap;
	ActivityBase activity;
	
	/**
	 * Requires the parent fragment to be an EvernoteFilesFragment holding the session; any other
	 * parent fails the cast.
	 */
	private com.evernote.client.android.EvernoteSession getSession() {
		return ((EvernoteFilesFragment)getParentFragment()).evernoteSession;
	}
	protected class LoaderThread extends Thread {
		
		public void cancel() {
		}
		
	}
	
	final boolean isLoggedIn() {
		return getSession().isLoggedIn();
	}
	
	public volatile LoaderThread loaderThread;
	/**
	 * Error flag and message resource, set on loader threads and shown, then reset, on the UI
	 * thread.
	 */
	boolean hasError = false;
	int errorResId;
	
	/**
	 * With reload true, clears the list, child map and adapter so loadEntries fills them from
	 * empty. With false, no fetch runs and the existing fileList, such as one restored from saved
	 * state, is shown again.
	 */
	protected void loadDirectory(final boolean reload) {
		final EvernoteFilesFragment f = ((EvernoteFilesFragment)getParentFragment());
		if (f != null) {
			// Reload stays disabled until the UI update re-enables it when loading ends.
			f.setReloadEnabled(false);
		}
		
		if (reload) {
			fileList = ListUtils.createList();
			childMap = new HashMap<String, ArrayList<FileEntry>>();
		
			setListAdapter((ListAdapter) null);
		}
		
		setScanningVisible(true);
		
		// A running loader is asked to cancel and dropped before the new one starts.
		if ((loaderThread != null) && (loaderThread.isAlive())) {
			loaderThread.cancel();
			loaderThread = null;
		}
		loaderThread = new DirectoryLoadTask(this, reload, f);
		loaderThread.start();
	}
	
	/**
	 * Does nothing when the fragment is detached, the activity is finishing or the layout lacks
	 * the scanning view.
	 */
	protected void setScanningVisible(boolean visible) {
		Activity a = getActivity();
		if (a == null) return;
		if (a.isFinishing()) return;
		View view = (View)a.findViewById(R.id.scanning);
		if (view == null) return;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void stopLoading() {
		if ((loaderThread != null) && (loaderThread.isAlive())) {
			loaderThread.cancel();
		}
	}
	
	/**
	 * Starts from the parent's static filter; onActivityCreated may overwrite it from saved state.
	 */
	protected String textFilter = EvernoteFilesFragment.textFilter;
	/**
	 * "root" marks the top level; any other value is a notebook guid passed to loadEntries.
	 */
	protected String currentDir = "root";
	protected String currentDirName = "/";
	
	public boolean isAtRoot() {
		return "root".equals(currentDir);
	}
	
	/**
	 * Returns true so the back-key handler can report the event as consumed.
	 */
	public boolean goToRoot() {
		currentDir = "root";
		currentDirName = "/";
		loadDirectory(true);
		return true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (ActivityBase)getActivity();
		
		// A fresh start loads root from the server. A restore takes the list, child map, scroll
		// state, folder and filter from the bundle and only shows them again.
		if (savedInstanceState == null) {
			loadDirectory(true);
		} else {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			childMap = (HashMap<String, ArrayList<FileEntry>>)savedInstanceState.getSerializable("child_map");
			listState = savedInstanceState.getParcelable("list_state");
			currentDir = savedInstanceState.getString("current_dir");
			currentDirName = savedInstanceState.getString("current_dir_name");
			textFilter = savedInstanceState.getString("m_text_filter");
			loadDirectory(false);
		}
	}
	
	/**
	 * At root with no filter, lists notebooks. Otherwise it pages through note metadata, by title
	 * search across notebooks when a filter is set, or within the notebook whose guid is parent.
	 * Any exception appends a network error row instead of propagating, and rows added before the
	 * failure stay.
	 */
	protected void loadEntries(String parent) {
		try {
			String authToken = getSession().getAuthToken();
			if (parent.equals("root") && (textFilter == null || textFilter.length() == 0)) {
				for (Notebook m : getSession().getClientFactory().createNoteStoreClient().getClient().listNotebooks(authToken)) {
					// Notebooks outside a stack become type 12 rows; stacked ones go under a type
					// 11 header named by the stack.
					if (!m.isSetStack()) {
						fileList.add(new FileEntry(m.getGuid(), m.getName(), 12));
					} else {
						// add the group header only once
						String tagGuid = m.getStack();
						// The header keeps the stack name as its name, which the click handler
						// uses as the childMap key.
						FileEntry fileEntry = new FileEntry("", tagGuid, 11);
						if (!fileList.contains(fileEntry))
							fileList.add(fileEntry);
						
						// fill the children map
						if (!childMap.containsKey(tagGuid))
							childMap.put(tagGuid, new ArrayList<FileEntry>(Arrays.asList(new FileEntry(m.getGuid(), m.getName(), 13))));
						else
							childMap.get(tagGuid).add(new FileEntry(m.getGuid(), m.getName(), 13));
					}
				}
			} else {
				NotesMetadataList noteList = null;
				int start = 0;
				NotesMetadataResultSpec filter = new NotesMetadataResultSpec();
				filter.setIncludeTitle(true);
				NoteFilter noteListFilter = new NoteFilter();
				if (textFilter != null && textFilter.length() > 0) {
					// With the filter tax the search words become intitle:tax*, a prefix match on
					// note titles.
					noteListFilter.setWords("intitle:" + textFilter + "*");
				} else {
					noteListFilter.setNotebookGuid(parent);
				}
				// Pages hold up to 10 notes. With 25 matches the calls start at 0, 10 and 20, and
				// the loop ends once start reaches 25.
				do {
					noteList = getSession().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(authToken, noteListFilter, start, 10, filter);
					for (NoteMetadata m : noteList.getNotes()) {
						fileList.add(new FileEntry(m.getGuid(), m.getTitle(), 10));
					}
					
					// move the window up
					start += noteList.getNotesSize();
				} while (noteList.getTotalNotes() > start);
			}
		} catch (Exception e) {
			fileList.add(new FileEntry("", activity.getResources().getString(R.string.error_network), ""));
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("file_list", fileList);
		outState.putSerializable("child_map", childMap);
		// listView comes from onCreateView; its saved state lets a restore reapply the scroll
		// position.
		outState.putParcelable("list_state", listView.onSaveInstanceState());
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putString("m_text_filter", textFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is made, and listView stays unset.
		if (container == null) {
	        return null;
	    }
		ListView mainView = (ListView)inflater.inflate(R.layout.list_explorer, null);
		listView = mainView;
		// Multiple choice keeps checked state per row position, which shiftCheckedItems realigns
		// when a group opens or closes.
		mainView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mainView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on key release. Inside a notebook it returns to root and consumes the
				// event; at root it falls through to default handling.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if (!isAtRoot()) {
						return goToRoot();
					}
				}
				return false;
			}
		});
		return mainView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileEntry f = fileList.get(position);
		
		// Type 9 goes to root, 11 toggles a group, 12 and 13 open a notebook, and anything else,
		// such as type 10 note rows, opens as a note.
		switch (f.fileType) {
		case 9:
			// parent entry
			goToRoot();
			return;
		case 11: {
			// group header: expand or collapse its children
			boolean collapsed = adapter.toggleItems(position + 1, childMap.get(f.name));
			// the user collapsed the tag 
			if (collapsed) {
				// Collapsing moves checks after the header up by the group size; expanding moves
				// them down by it.
				shiftCheckedItems(position, -(childMap.get(f.name).size()));
			} else {
				shiftCheckedItems(position, childMap.get(f.name).size());
			}
			return;
		}
		case 12:
		case 13:
			// container entries are opened as a directory
			currentDir = f.path;
			// From root, a notebook named Work turns "/" into "/Work"; only goToRoot resets it.
			currentDirName = currentDirName + f.name; 
			loadDirectory(true);
			return;
		default:
			openNote(f);
		}
	}
	
	/**
	 * Rebuilds checked positions after rows below fromWhere are inserted or removed. For a header
	 * at 2 with 3 children, expanding moves a check at 3 to 6. Collapsing moves 6 to 3, while a
	 * check on child row 4 would land at 1 and is dropped. Checks at or before the header keep
	 * their index.
	 */
	private void shiftCheckedItems(int fromWhere, int amount) {
		SparseBooleanArray items = listView.getCheckedItemPositions();
		SparseBooleanArray newItems = new SparseBooleanArray();
		
		for (int i = 0; i < items.size(); i++) {
			int index = items.keyAt(i);
			if (index > fromWhere) {
				// rows of a collapsed group are hidden and drop their check
				if (index + amount > fromWhere) {
					newItems.put(index + amount, items.valueAt(i));
				}
			} else {
				newItems.put(index, items.valueAt(i));
			}
		}
		
		// Cleared first so old positions do not stay checked beside the shifted ones.
		listView.clearChoices();
		
		restoreCheckedItems(newItems);
	}
	
	/**
	 * The result is placed inside single-quoted onclick script, so apostrophes, which Uri.encode
	 * keeps, are escaped too. A null value becomes the text null.
	 */
	private static String encodeQueryValue(String value) {
		return Uri.encode(String.valueOf(value)).replace("'", "%27");
	}
	
	private void restoreCheckedItems(SparseBooleanArray items) {
		for (int i = 0; i < items.size(); i++) {
			int index = items.keyAt(i);
			boolean checked = items.valueAt(i);
			listView.setItemChecked(index, checked);
		}
	}
	 
	/**
	 * On a new loader thread, fetches the note and turns its content into HTML, with checkbox
	 * images and cached attachment files. It then starts ActivityEvernoteBrowse with that HTML.
	 * Failures map to a message resource shown after the progress is dismissed.
	 */
	private void openNote(final FileEntry note) {
		activity.showProgressMessage(getResources().getString(R.string.label_loading));
		
		if ((loaderThread != null) && loaderThread.isAlive()) {
			loaderThread.cancel();
			loaderThread = null;
		}
		
		loaderThread = new LoaderThread() {
			
			@Override
			public void run() {
				try {
					String authToken = getSession().getAuthToken();
					NoteStore.Client noteStore = getSession().getClientFactory().createNoteStoreClient().getClient();
					// Fetches the content only; each attachment body is fetched separately below
					// by hash.
					Note noteFull = noteStore.getNote(authToken, note.path, true, false, false, false);
					if (noteFull == null) {
						hasError = true;
						new Exception("data == null").printStackTrace();
						errorResId = R.string.error_evernote;
					} else {
						com.torrofen.printhand.AppEnvironment.forceGarbageCollection();
						File cacheDir = StorageUtils.getCacheDir(PrintHand.getContext(), true);
						String html = noteFull.getContent()
								.replaceAll("<en-todo checked=\"true\"></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>")
								.replaceAll("<en-todo></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");
						if (noteFull.isSetResources()) {
							// Every en-media tag becomes img, so each attachment's hash attribute
							// stays on an img element for the match below.
							html = html.replaceAll("en-media", "img");
							Iterator<Resource> resources = noteFull.getResourcesIterator();
							while (resources.hasNext()) {
								try {
									com.torrofen.printhand.AppEnvironment.forceGarbageCollection();
									
									// The body hash is both the server lookup key and, as hex, the
									// cache file name.
									byte[] hashBytes = resources.next().getData().getBodyHash();
									
									// download the resource into the cache
									Resource resource = noteStore.getResourceByHash(authToken, note.path, hashBytes, true, false, false);
									
									StringBuffer hashSB = new StringBuffer();
									// Two hex digits per byte: byte 0x0A gives "a", padded to
									// "0a".
									for (int i = 0; i < hashBytes.length; i++) {
										String hex = Integer.toHexString(0xFF & hashBytes[i]);
										if (hex.length() == 1) {
											// could use a for loop, but we're only dealing with a single byte
											hex = '0' + hex;
										}
										hashSB.append(hex);
									}
									File attachment = new File(cacheDir, hashSB.toString());
									BufferedOutputStream outputStream = null;
									// A write failure is only logged; the HTML is still rewritten
									// to point at the file.
									byte[] data = resource.getData().getBody();
									try {
										outputStream = new BufferedOutputStream(new FileOutputStream(attachment));
										outputStream.write(data);
									} catch (IOException e) {
										e.printStackTrace();
									} finally {
										// flushing and closing the writer
										if (outputStream != null) {
											try {
												outputStream.flush();
												outputStream.close();
											} catch (Exception e) {
												e.printStackTrace(); 
											}
										}
									}
									
									// replace img location to actual image file
									Pattern p = Pattern.compile("hash=\"" + hashSB + "\"");
									// The hex holds only 0-9 and a-f, so it needs no quoting in
									// the pattern.
									Matcher m = p.matcher(html);
									// find checks the first match, but replaceAll rewrites every
									// img with this hash; resources without attributes are left
									// unchanged.
									if (m.find() && resource.isSetAttributes()) {
										String contentType = resource.getMime();
										// The link target is the cached path, with the file name
										// and MIME type as query parameters.
										Uri uri = Uri.parse(attachment.getAbsolutePath() + "?file_name=" + encodeQueryValue(resource.getAttributes().getFileName()) + "&content_type=" + encodeQueryValue(contentType));
										// Images display and link to the cached file; other types
										// get an icon and the file name, plus a link when this app
										// can handle the type.
										if (contentType.contains("image")) {
											html = m.replaceAll("onclick=\"location='" + uri +"'\" src=\"file://" + attachment.getAbsolutePath() + "\"");
										} else {
											// not an image: show an attachment icon
											int position = m.start();
											html = m.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");
											// get all apps for this file
											Intent intent = new Intent(Intent.ACTION_SEND);
											intent.setType(contentType);
											final PackageManager packageManager = activity.getPackageManager();
											List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
											
											// check if there are some app for this content type in this app
											boolean enabled = false;
											
											for (int i = 0; i < resolveInfos.size(); i++) {
												ResolveInfo info = resolveInfos.get(i);
												// Only activities whose package name begins with
												// this app's package enable the link.
												if (info.activityInfo != null && info.activityInfo.packageName.startsWith(activity.getPackageName())) {
													enabled = true;
													break;
												}
											}
											
											// insert handler
											StringBuilder newHtml = new StringBuilder(html);
											// Text goes after the tag's closing ">" or after a
											// following </img>: for <img ...></img> it lands after
											// </img>.
											int insertPosition = html.indexOf(">", position) + 1;
											if (html.startsWith("</img>", insertPosition)) {
												insertPosition = insertPosition + 6;
											}
											String actionTag = "<a onclick=\"location='" + uri + "'\">";
											if (enabled) {
												newHtml.insert(insertPosition, actionTag);
											}
											String title = "<b>" + TextUtils.htmlEncode(String.valueOf(resource.getAttributes().getFileName())) + "</b>";
											// Offsets grow by the inserted anchor length, so the
											// title follows it and the closing </a> follows the
											// title.
											newHtml.insert(insertPosition + (enabled ? actionTag.length() : 0), title);
											if (enabled) {
												newHtml.insert(insertPosition + actionTag.length() + title.length(), "</a>");
											}
											html = newHtml.toString();
										}
									}
								} catch (OutOfMemoryError e) {
									// skip the resource and go on with the next one
									e.printStackTrace();
								}
							}
						}
						
						// The rewritten HTML and the note name go to ActivityEvernoteBrowse as
						// extras, with type set to evernote.
						Intent intent = new Intent();
						intent.putExtra("evernote_name", note.name);
						intent.putExtra("evernote_content", html);
						intent.putExtra("type", "evernote");
						intent.setClass(activity, ActivityEvernoteBrowse.class);
						startActivity(intent);
					}
				} catch (TTransportException e) {
					// Transport failures map to the network message; other exceptions map to the
					// generic Evernote message.
					hasError = true;
					errorResId = R.string.error_network;
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					// Unlike the per-attachment catch above, running out of memory here stops the
					// note from opening.
					hasError = true;
					errorResId = R.string.error_out_of_memory_page_size_too_large;
					e.printStackTrace();
				} catch (Exception e) {
					hasError = true;
					errorResId = R.string.error_evernote;
					e.printStackTrace();
				}
				
				// Posted on success too, to dismiss the progress shown at the start.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						activity.dismissProgress();
						if (hasError) {
							activity.showErrorResource(errorResId);
						}
						// Reset every time so a later load starts without a stale error.
						hasError = false;
					}
				});
			}
		};
		loaderThread.start();
	}
}
