/*
 * Searches a tree of XML folder listings by name on a background thread, starting at
 * FileBrowserFragment3.rootDir and descending into every folder. The thread posts each match to
 * uiHandler, tagged with the thread itself. The handler appends the match to fileList and
 * refreshes the adapter, so results appear while the scan runs. reload cancels a running scan
 * before starting another, and the handler then drops messages from the replaced thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.FileEntryView;
import com.torrofen.printhand.util.ListUtils;

import app.crash.CrashReporter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchFragment extends FileBrowserFragment3 {

	private BaseAdapter adapter;

	/**
	 * A name passes when it contains the filter text, ignoring case, and its extension is in the
	 * mode's set. Mode 1 is images, mode 2 is documents, and any other mode accepts both. For
	 * example, with mode 1 and filter "cat", "Cat.JPG" matches but "cat.pdf" does not.
	 */
	private static class SearchFilter {
		int mode;
		String filter;
		
		public SearchFilter(int mode, String filter) {
			this.mode = mode;
			// Lowercased once here, so filter must not be null.
			this.filter = filter.toLowerCase();
		}
		
		public boolean matches(String name) {
			
			// An empty filter skips the name test, so only the extension decides.
			if (filter.length() != 0) {
				String nameLC = name.toLowerCase();
				if (!nameLC.contains(filter)) {
					return false;
				}
			}
			switch (mode) {
				// any other mode: images and documents
				default: {
					// The extension is taken after the last dot, so "a.tar.pdf" gives "pdf". A
					// name with no dot never matches.
					int dotIndex = name.lastIndexOf('.');
					if (dotIndex >= 0) {
						String ext = name.substring(dotIndex+1).toLowerCase();
						if (
								"jpg".equals(ext) || 
								"png".equals(ext) || 
								"gif".equals(ext) || 
								"bmp".equals(ext) || 
								"jpe".equals(ext) || 
								"jpeg".equals(ext) || 
								"pdf".equals(ext) || 
								"doc".equals(ext) || 
								"xls".equals(ext) || 
								"txt".equals(ext) || 
								"ppt".equals(ext) ||
								"docx".equals(ext) ||
								"xlsx".equals(ext) ||
								"pptx".equals(ext) ||
								"hwp".equals(ext)
								) {
						return true;
						}
					}
					break;
				}
				// images only
				case 1: {
					int dotIndex = name.lastIndexOf('.');
					if (dotIndex >= 0) {
						String ext = name.substring(dotIndex+1).toLowerCase();
						if (
								"jpg".equals(ext) || 
								"png".equals(ext) || 
								"gif".equals(ext) || 
								"bmp".equals(ext) || 
								"jpe".equals(ext) || 
								"jpeg".equals(ext)) {
						return true;
						}
					}
					break;
				}
				// documents only
				case 2: {
					int dotIndex = name.lastIndexOf('.');
					if (dotIndex >= 0) {
						String ext = name.substring(dotIndex+1).toLowerCase();
						if (
								"pdf".equals(ext) || 
								"doc".equals(ext) || 
								"xls".equals(ext) || 
								"txt".equals(ext) || 
								"ppt".equals(ext) ||
								"docx".equals(ext) ||
								"xlsx".equals(ext) ||
								"pptx".equals(ext) ||
								"hwp".equals(ext)
								) {
						return true;
						}
					}
					break;
				}
			}
			return false;
		}
	}

	/**
	 * Holds the very list passed in, so entries added to fileList appear after
	 * notifyDataSetChanged.
	 */
	protected static class SearchResultAdapter extends BaseAdapter {
		private List<FileEntry> items;
		
		private Context context;
		
		public SearchResultAdapter(Context context, List<FileEntry> list) {
			this.context = context;
			this.items = list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// folder entries are not selectable
			return (items.get(position).fileType != 1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry item = items.get(position);
			
			// A recycled row is updated in place rather than rebuilt.
			if (convertView == null) {
				convertView = new FileEntryView(context, item.name, item.fileType, item.details, item.subtitle);
			} else {
				convertView = (FileEntryView)convertView;
				((FileEntryView)convertView).setName(item.name);
				((FileEntryView)convertView).setDescription(item.details);
				((FileEntryView)convertView).setType(item.fileType);
				((FileEntryView)convertView).setTitle(item.subtitle);
			}			

			return convertView;
		}
	}
	
	/**
	 * what 0 appends one match from a [path, name, caption] array. what 1 shows the scanning state
	 * and what 2 hides it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Messages left over from a scan that a newer search replaced are dropped.
			if (scanThread != null && msg.obj != scanThread) {
				return;
			}
			switch (msg.what) {
				case 0 : {
					String[] strs = msg.getData().getStringArray("file");
					fileList.add(new FileEntry(strs[0], strs[1], strs[2]));
					adapter.notifyDataSetChanged();
					break;
				}
				case 1 : {
					adapter.notifyDataSetChanged();
					showScanning(true);
					break;
				}
				case 2 : {
					adapter.notifyDataSetChanged();
					showScanning(false);
					break;
				}
			}
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity == null) {
			activity = (ActivityBase) getActivity();
		}
	}

	@Override
	protected void reload(boolean forceReload) {
		Activity a = getActivity();
		if (a != null && !a.isFinishing()) {
			final Activity host = a;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView caption = (TextView) host.findViewById(R.id.files_caption_device);
					if (caption != null) {
						caption.setText("/");
					}
				}
			});
		}
		
		if (forceReload) {
			fileList = ListUtils.newArrayList();
		}
		
		adapter = new SearchResultAdapter(a, fileList);

		setListAdapter(adapter);
		
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.cancel();
			scanThread = null;
		}

		if (forceReload) {
			scanThread = new FileBrowserFragment3.CancellableThread() {
	
				// Loads one listing. Children named collection or receivedShare are folders and
				// every other child is a file. Matching files are posted first, and folders are
				// searched after the loop. recursionLevel -1 means unlimited depth. A positive
				// value counts down, so 1 searches the children but not the grandchildren.
				public void searchFolder(String path, String caption, SearchFilter filter, int recursionLevel) {
					try {
						ArrayList<FileEntry> folders = ListUtils.newArrayList();
						
						Document doc = loadDocument(path);
						Element root = doc.getDocumentElement();
						NodeList files = root.getChildNodes();
						boolean hadMatch = false;
						for (int i=0; i<files.getLength(); i++) {
							Node file = files.item(i);
							NodeList params = file.getChildNodes();
							boolean isFolder = ("collection".equals(file.getNodeName())
									|| "receivedShare".equals(file.getNodeName()));
							Integer iconId = -1;
							String href = "";
							String name = "";
							for (int j=0; j<params.getLength(); j++) {
								if (cancelled) {
									return;
								}
								Node param = params.item(j);
								String paramName = param.getNodeName();
								// A parameter with no text child throws here. The catch below
								// reports it and ends this folder's search.
								String paramValue = param.getFirstChild().getNodeValue();
								if ("displayName".equals(paramName)) {
									name = paramValue;
								} else if ("ref".equals(paramName) || "sharedFolder".equals(paramName)) {
									href = paramValue;
								} else if ("iconId".equals(paramName)) {
									// Stored one higher, so any parsed value of 0 or more is
									// positive and -1 means none. For example, "0" becomes 1,
									// which adds "?start=2".
									iconId = Integer.valueOf(paramValue) + 1;
								}
							}
							if (!isFolder) {
								if (filter.matches(name)) {
									Message m = new Message();
									m.what = 0;
									m.obj = this;
									Bundle b = new Bundle();
									// only the first match in a folder carries the folder caption
									b.putStringArray("file", new String[]{href, name, hadMatch ? null : caption});
									m.setData(b);
									uiHandler.sendMessage(m);
									hadMatch = true;
								}
							} else {
								if (!href.endsWith("/contents")) {
									href += "/contents";
								}
								if (iconId > 0) {
									href += "?start=2";
								}
								// The caption builds the path shown to the user: "/" plus "Docs"
								// plus "/" gives "/Docs/".
								FileEntry fe = new FileEntry(href, caption + name + "/", 0);
								folders.add(fe);
							}
						}
						
						for (FileEntry folder : folders) {
							if (cancelled) {
								return;
							}
							if (recursionLevel <= -1 || recursionLevel > 0) {
								searchFolder(folder.path, folder.name, filter, recursionLevel-1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
				}

				@Override
				public void run() {
					// Brackets the scan with messages 1 and 2 that carry this thread, so a
					// replaced scan cannot toggle the scanning state.
					uiHandler.obtainMessage(1, this).sendToTarget();
					SearchFilter filterObj = new SearchFilter(filter, textFilter);
					searchFolder(FileBrowserFragment3.rootDir, "/", filterObj, -1);
					uiHandler.obtainMessage(2, this).sendToTarget();
				}
				
			};
	
			scanThread.start();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        
        View v = inflater.inflate(R.layout.list_explorer_search, null);

        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        activity = (ActivityBase) getActivity(); 
        
        // Starts a fresh scan only on a first creation. A restored instance rebinds the adapter
        // without scanning.
        reload(savedInstanceState == null);
    }

}
