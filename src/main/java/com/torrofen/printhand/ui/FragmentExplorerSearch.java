/*
 * Searches a local directory tree on a worker thread for files whose names pass a text filter and
 * a type filter, and lists each match as soon as it is found. The thread never touches the list
 * itself. It posts messages to handler: what 1 at the start, 0 for each match and 2 at the end.
 * handleMessage then appends to fileList and refreshes the adapter. The search root is read in
 * onCreateView, so redraw relies on that having run first.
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

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSearch extends FragmentExplorer {

	private BaseAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (container != null) {
			view = inflater.inflate(R.layout.list_explorer_search, null);
			// mRoot is set only when there is a container; otherwise it keeps its earlier value.
			mRoot = FragmentDetailsFiles.mCurrentFilesDevice.getPath();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		redraw();
	}

	@Override
	protected void redraw() {
		// Each redraw starts from an empty list and a new adapter, so the results of an earlier
		// search are dropped.
		fileList = Lists.newArrayList();
		adapter = new FileAdapter(getActivity(), fileList);
		setListAdapter(adapter);
		
		// A scan that is still running is stopped first, so two scans do not run at once.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		wt = new WorkThread() {
			@Override
			public void run() {
				
				handler.sendEmptyMessage(1);
				
				FilenameFilter filter = new XFileNameFilter(mFilter, mTextFilter);
				
				// A recurse of -1 places no limit on depth.
				listFiles(new File(mRoot), filter, -1);
				
				handler.sendEmptyMessage(2);
			}	

			// Checks this directory's files before descending, then recurses depth-first. A
			// negative recurse is unlimited. A positive n allows n more levels: each call passes
			// one less and restores it for the next sibling. At 0, no subdirectory is entered.
			public void listFiles(File directory, FilenameFilter filter, int recurse) {
				
				// File.listFiles returns null for a path it cannot list, and such a directory is
				// skipped.
				File[] entries = directory.listFiles();
				
				if (entries != null) {
					
					ArrayList<File> dirs = Lists.newArrayList();
					
					boolean dirAdded = false;
					
					for (File entry : entries) {
						// exit is polled for each entry, so a stopped scan returns quickly.
						if (exit) return;
						
						if (entry.isDirectory()) {
							dirs.add(entry);
						} else {
							
							String fname = entry.getName();
							
							if (filter.accept(directory, fname)) {
								
								Message msg = new Message();
								msg.what = 0;
								Bundle data = new Bundle();
								// Only the first match in a directory carries the directory path,
								// which becomes a heading; later matches pass null.
								data.putStringArray("file", new String[] {entry.getPath(), fname, dirAdded ? null : directory.getPath()});
								dirAdded = true;
								msg.setData(data);
								handler.sendMessage(msg);
								
							}
						}
					}
					
					for (File entry : dirs) {
						// Once exit is set or the depth is used up, the rest of this directory's
						// subfolders are skipped.
						if (!exit && (recurse < 0 || recurse > 0)) {
							listFiles(entry, filter, --recurse);
							recurse++;
						} else {
							return;
						}
					}
				}
			}
		};		
		wt.start();
	}

	/**
	 * Reads the shared list directly, so an add followed by notifyDataSetChanged shows the new
	 * row.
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
			// Rows of type 1 are shown but cannot be selected.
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
				// Recycled rows are refilled field by field; every row comes from this adapter, so
				// the cast holds.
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
	 * A name passes if it contains the filter text, ignoring case, and its extension after the
	 * last dot belongs to the set for the mode: 1 for images, 2 for documents, and any other mode
	 * for both. For example, "Report.PDF" with text "rep" passes mode 2 and fails mode 1. A name
	 * with no dot always fails, and an empty text matches every name.
	 */
	private static class XFileNameFilter implements FilenameFilter {
		
		int filter;
		String textFilter;

		public XFileNameFilter(int filter, String textFilter) {
			super();
			this.filter = filter;
			this.textFilter = textFilter.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String filename) {
			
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
	 * Applies the worker's messages on the handler's thread. Message 0 adds a row from the path,
	 * the name and a heading or null. Messages 1 and 2 refresh the list and turn the scanning
	 * indicator on or off.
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
