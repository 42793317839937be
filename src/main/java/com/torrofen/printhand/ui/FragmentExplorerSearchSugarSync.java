/*
 * Searches a remote storage account for files passing a text filter and a type filter, reading XML
 * folder listings through getRequest on a worker thread. Child elements named collection or
 * receivedShare are folders; anything else is treated as a file. A folder's files are checked
 * before its subfolders are searched depth-first. Matches reach the list only through handler
 * messages: 1 at the start, 0 per file and 2 at the end. A restored fragment keeps its list and
 * starts no scan.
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

import com.torrofen.UEH;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentExplorerSearchSugarSync extends FragmentExplorerSugarSync {

	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return container != null ? inflater.inflate(R.layout.list_explorer_search, null) : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (ActivityBase) getActivity();
		
		redraw(savedInstanceState == null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (mActivity == null) mActivity = (ActivityBase) getActivity();
	}

	@Override
	protected void redraw(boolean isNewQuery) {

		final Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
					// The caption is always "/", the display root that the search's path names
					// build on.
					if (device != null) device.setText("/");
				}
			});

		}

		if (isNewQuery) fileList = Lists.newArrayList();

		adapter = new FileAdapter(activity, fileList);
		setListAdapter(adapter);

		// Any running scan is stopped even when no new one is started.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}

		if (isNewQuery) {
			wt = new FragmentExplorerSugarSync.WorkThread() {
				@Override
				public void run() {

					handler.sendEmptyMessage(1);

					Filter filter = new Filter(mFilter, mTextFilter);

					// mRoot is the first request path and "/" is the display prefix; -1 means no
					// depth limit.
					listFiles(mRoot, "/", filter, -1);

					handler.sendEmptyMessage(2);
				}	

				// path is what getRequest fetches and name is this folder's display path. Each
				// subfolder's name is name plus its displayName and a slash, so "/" and "Photos"
				// give "/Photos/".
				public void listFiles(String path, String name, Filter filter, int recurse) {

					try {

						ArrayList<XFile> dirs = Lists.newArrayList();

						boolean dirAdded = false;

						Document doc = getRequest(path);

						NodeList nl = doc.getDocumentElement().getChildNodes();

						for (int i = 0; i < nl.getLength(); i++) {

							Node collection = nl.item(i);
							NodeList collectionNodeList = collection.getChildNodes();

							String fileName = "";
							String fileRef = "";
							int iconId = -1;

							String collectionNodeName = collection.getNodeName();
							boolean isDir = "collection".equals(collectionNodeName) || "receivedShare".equals(collectionNodeName);

							for (int j = 0; j < collectionNodeList.getLength(); j++) {

								// exit is checked for each child element, so a stop takes effect
								// within a single listing.
								if (exit) return;

								Node collectionItem = collectionNodeList.item(j);

								String nodeName = collectionItem.getNodeName();
								// Each child node is expected to have a first child. One without
								// makes getNodeValue throw, and the catch below reports it and
								// ends this folder's listing.
								String nodeValue = collectionItem.getFirstChild().getNodeValue();

								if ("displayName".equals(nodeName)) {
									fileName = nodeValue;
								} else if ("ref".equals(nodeName) || "sharedFolder".equals(nodeName)) {
									fileRef = nodeValue;
								} else if ("iconId".equals(nodeName)) {
									// The stored iconId is one more than the parsed value. It
									// stays -1 only when no iconId element exists, and any parsed
									// value of 0 or more gives iconId > 0.
									iconId = Integer.valueOf(nodeValue);
									iconId++;
								}	
							}

							if (isDir) {

								// Folder refs are pointed at their contents listing, without
								// doubling a suffix that is already present.
								if (!fileRef.endsWith("/contents")) fileRef += "/contents";

								// For example, iconId "0" becomes 1, so "?start=2" is appended;
								// with no iconId element, nothing is appended.
								if (iconId > 0) fileRef += "?start=2";

								// The folder is kept as an XFile whose path is the listing URL and
								// whose name is the display path used below.
								dirs.add(new XFile(fileRef, name + fileName + "/", 0));

							} else {

								if (filter.accept(fileName)) {

									Message msg = new Message();
									msg.what = 0;
									Bundle data = new Bundle();
									// The first match in a folder carries the folder's display
									// path as a heading; later matches pass null.
									data.putStringArray("file", new String[] {fileRef, fileName, dirAdded ? null : name});
									dirAdded = true;
									msg.setData(data);
									handler.sendMessage(msg);

								}

							}
						}

						for (XFile xfile : dirs) {

							if (exit) return;

							// Unlike the local search, a depth of 0 does not stop this loop:
							// siblings are still visited, but none is entered.
							if (recurse < 0 || recurse > 0) {

								listFiles(xfile.path, xfile.name, filter, --recurse);
								recurse++;

							}
						}

					} catch (Exception e) {

						// A failure in fetching or parsing ends only this folder's listing. The
						// exception is logged and reported, and the caller carries on with the
						// next sibling.
						e.printStackTrace();
						UEH.reportThrowable(e);

					}
				}
			};		
			wt.start();
		}
	}

	/**
	 * Handles rows the same way as the local search's adapter: rows of type 1 are disabled, and
	 * recycled views are refilled from the item.
	 */
	protected static class FileAdapter extends BaseAdapter {

		private Context mContext;
		private List<XFile> mItems;

		public FileAdapter(Context context, List<XFile> items) {
			super();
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
			XFile f = mItems.get(position);
			return f.type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			XFile file = mItems.get(position);

			TitledFileView v;

			if (convertView == null) {
				v = new TitledFileView(mContext, file.name, file.type, file.details, file.title);
			} else {
				v = (TitledFileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
				v.setTitle(file.title);
			}

			return v;
		}
	}

	/**
	 * Matches a name against the text, ignoring case, then checks the extension after the last
	 * dot: mode 1 for images, 2 for documents, other modes for both. For example, "scan.JPG" with
	 * empty text passes mode 1 and the default but fails mode 2.
	 */
	private static class Filter {

		int filter;
		String textFilter;

		public Filter(int filter, String textFilter) {
			this.filter = filter;
			this.textFilter = textFilter.toLowerCase();
		}

		public boolean accept(String filename) {

			if (!(textFilter.length() == 0 || filename.toLowerCase().contains(textFilter))) return false;

			switch (filter) {
			case 1:
				int dot = filename.lastIndexOf('.');
				if (dot >= 0) {
					String ext = filename.substring(dot + 1).toLowerCase();
					if (
							"jpg".equals(ext) ||
							"png".equals(ext) ||
							"gif".equals(ext) ||
							"bmp".equals(ext) ||
							"jpe".equals(ext) ||
							"jpeg".equals(ext)
							) {
						return true;
					}
				}
				return false;
			case 2:
				dot = filename.lastIndexOf('.');
				if (dot >= 0) {
					String ext = filename.substring(dot + 1).toLowerCase();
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
				return false;
			default:
				dot = filename.lastIndexOf('.');
				if (dot >= 0) {
					String ext = filename.substring(dot + 1).toLowerCase();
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
				return false;
			}
		}
	};

	/**
	 * Applies worker messages on the handler's thread. Message 0 adds a row from the ref, the name
	 * and a heading or null. Messages 1 and 2 refresh the list and switch the scanning indicator
	 * on or off.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String[] file = msg.getData().getStringArray("file");
				fileList.add(new XFile(file[0], file[1], file[2]));
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				setScanning(true);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				setScanning(false);
				break;
			}
		};

	};

}
