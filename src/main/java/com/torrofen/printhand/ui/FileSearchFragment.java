/*
 * Searches the selected device path recursively for files whose names contain a query and whose
 * extension fits an image, document or combined filter, showing matches as they are found.
 * startSearch builds a fresh list and adapter, cancels any running scan and starts a LoadThread.
 * The thread walks the directories and sends messages to messageHandler: 1 at the start, 0 for
 * each match and 2 at the end. The handler adds matches to fileList and toggles the loading state,
 * ignoring messages whose sender is not the current thread.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.FileEntryView;
import com.torrofen.printhand.util.ListUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileSearchFragment extends BaseFileFragment {

	private BaseAdapter adapter;

	@Override
	protected void startSearch() {

		// A new list and adapter per search keep rows from an earlier scan out of the new results.
		fileList = ListUtils.newArrayList();
		adapter = new ResultAdapter(getActivity(), fileList);
		setAdapter(adapter);

		if ((null != loadThread) && loadThread.isAlive()) {
			loadThread.cancel();
			loadThread = null;
		}
		loadThread = new LoadThread() {

			// Lists one folder's matching files before going into its subfolders, so results come
			// folder by folder, depth first.
			public void scanDirectory(File dir, FilenameFilter filter, int maxDepth) {

				File[] files = dir.listFiles();
				if (files != null) {
					ArrayList<File> dirs = ListUtils.newArrayList();
					boolean isFirstFileInFolder = true;
					for (File file : files) {
						// cancelled is checked per entry and per subfolder, so a cancelled scan
						// stops soon even deep in the tree.
						if (cancelled) {
							break;
						}
						if (file.isDirectory()) {
							dirs.add(file);
						} else {
							String fileName = file.getName();
							if (filter.accept(dir, fileName)) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = this;
								Bundle data = new Bundle();
								// Sends the path, the name and, only for the first match in this
								// folder, the folder path; later matches in the same folder send
								// null.
								data.putStringArray("file", new String[] {file.getPath(), fileName, (isFirstFileInFolder) ? dir.getPath() : null});
								isFirstFileInFolder = false;
								msg.setData(data);
								messageHandler.sendMessage(msg);
							}
						}
					}
					for (File sDir : dirs) {
						if (cancelled) {
							break;
						}
						// a negative depth means there is no depth limit
						if ((maxDepth < 0) || (maxDepth > 0)) {
							scanDirectory(sDir, filter, maxDepth - 1);
						}
					}
				}

			}

			@Override
			public void run() {

				// The thread itself is the message object, so the handler can tell which scan sent
				// it.
				messageHandler.obtainMessage(1, this).sendToTarget();
				FilenameFilter filter = new SearchFilter(filterType, nameFilter);
				File dir = new File(currentPath);
				// Passing -1 lets the scan descend without a limit.
				scanDirectory(dir, filter, -1);
				messageHandler.obtainMessage(2, this).sendToTarget();

			}

		};
		loadThread.start();

	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages from a scan that is no longer the current one are dropped.
			if (msg.obj != loadThread) {
				return;
			}
			switch (msg.what) {
			case 0:
				String[] data = msg.getData().getStringArray("file");
				FileEntry fileEntry = new FileEntry(data[0], data[1], data[2]);
				fileList.add(fileEntry);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				onLoadingChanged(true);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				onLoadingChanged(false);
				break;
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		// currentPath is set from the device selected in FilesFragment before onActivityCreated
		// starts the search.
		View view = inflater.inflate(R.layout.list_explorer_search, null);

		currentPath = FilesFragment.selectedDevice.getPath();

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		startSearch();

	}

	private static class SearchFilter implements FilenameFilter {

		int type;
		String query;

		public SearchFilter(int type, String query) {

			this.type = type;
			// The query is lowercased once so matching ignores case; an empty query accepts any
			// name.
			this.query = query.toLowerCase();

		}

		public boolean accept(File dir, String filename) {

			if ((query.length() != 0) && (!filename.toLowerCase().contains(query))) {
				return false;
			}

			switch (type) {
			case 1:
				// The extension is the text after the last dot: "Photo.JPG" gives "jpg" and
				// passes, "notes" has no dot and fails, and "a.tar.gz" gives "gz" and fails.
				int i = filename.lastIndexOf('.');
				if (i < 0) {
					return false;
				}
				String ext = filename.substring(i + 1).toLowerCase();
				if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
					return true;
				}
				return false;
			case 2:
				i = filename.lastIndexOf('.');
				if (i < 0) {
					return false;
				}
				ext = filename.substring(i + 1).toLowerCase();
				if ("pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
					return true;
				}
				return false;
			// Any type other than 1 or 2 accepts the union of the image and document extensions.
			default:
				i = filename.lastIndexOf('.');
				if (i < 0) {
					return false;
				}
				ext = filename.substring(i + 1).toLowerCase();
				if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext) || "pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
					return true;
				}
				return false;
			}

		}

	}

	protected static class ResultAdapter extends BaseAdapter {

		private Context context;
		private List<FileEntry> items;

		public ResultAdapter(Context context, List<FileEntry> items) {

			this.context = context;
			this.items = items;

		}

		public int getCount() {

			return items.size();

		}

		public Object getItem(int position) {

			return items.get(position);

		}

		public long getItemId(int position) {

			// Ids are positions, so they change whenever the list changes.
			return position;

		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			FileEntry item = items.get(position);
			// A recycled row is cast to FileEntryView and refilled with this entry's values.
			if (convertView == null) {
				view = new FileEntryView(context, item.name, item.fileType, item.details, item.subtitle);
			} else {
				view = convertView;
				((FileEntryView) view).setName(item.name);
				((FileEntryView) view).setDescription(item.details);
				((FileEntryView) view).setType(item.fileType);
				((FileEntryView) view).setTitle(item.subtitle);
			}

			return view;

		}

		@Override
		public boolean isEnabled(int position) {

			FileEntry item = items.get(position);
			// Entries of file type 1 are shown but cannot be tapped.
			if (item.fileType == 1) {
				return false;
			}

			return true;

		}

	}

}
