/*
 * File browser list. redraw lists mDir on a background WorkThread, filtering with XFileFilter. It
 * sorts the entries, puts a ".." entry first whenever mDir is not mRoot, and posts a FileAdapter
 * to the UI thread. Tapping a readable directory makes it current, copies it to
 * FragmentDetailsFiles.mCurrentDir and redraws. Each redraw tells the previous thread to stop
 * through its exit flag. The thread checks that flag while listing and again before publishing.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.FileView;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListFragmentScan extends ListFragment {
	
	/**
	 * These static filter values are copied once when the fragment is created. Later changes in
	 * FragmentDetailsFiles do not reach this instance.
	 */
	protected int mFilter = FragmentDetailsFiles.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsFiles.mCurrentFilesTextFilter;
	
	protected String mDir = "/";
	protected String mRoot = "/";
	
	protected ArrayList<XFile> fileList;
	
	public volatile WorkThread wt;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xfile = fileList.get(position);
		File file = new File(xfile.path);
		// Files and unreadable directories do not navigate. The ".." entry carries the parent
		// path, so tapping it moves up one level.
		if (file.isDirectory() && file.canRead()) {
			mDir = xfile.path;
			FragmentDetailsFiles.mCurrentDir = mDir;
			redraw();
		} 
		super.onListItemClick(l, v, position, id);
	}
	
	public String getmDir(){
		return mDir;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The scan path is set before super runs and before the first listing.
		mDir = PrintHand.getScanPath();
		super.onActivityCreated(savedInstanceState);
		redraw();
	}
	

	protected void redraw() {
		final ArrayList<XFile> list = Lists.newArrayList();
		// fileList is the same list the thread fills, so clicks index into exactly what is shown.
		// Clearing the adapter empties the view while the new listing loads.
		fileList = list;
		setListAdapter(null);
		
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// caption
			TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
			if (device != null) {
				device.setText(FragmentDetailsFiles.mCurrentFilesDevice.name + " " + mDir);
			}
		}
		
		// stopThread only sets a flag. The old thread returns at its next check of exit instead of
		// being interrupted.
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
			wt = null;
		}
		
		wt = new WorkThread() {

			@Override
			public void run() {
				File f = new File(mDir);

				File[] dir_list = new File(mDir).listFiles(new XFileFilter(mFilter, mTextFilter));
				// listFiles returns null when mDir cannot be listed. In that case the list stays
				// empty and no adapter is set.
				if (dir_list == null) {
					return; 
				}

				int size = dir_list.length;
				for (int i = 0; i < size; i++){
					File current = dir_list[i];
					if(current.isDirectory()) {
						list.add(new XFile(current.getPath(), current.getName(), 0));
					} else {
						list.add(new XFile(current.getPath(), current.getName(), 1,
								current.length(), Utils.formatDate(current.lastModified(), getActivity())));
					}
					if (exit) {
						return;
					}
				}
				// Sorting happens before ".." is inserted, so ".." always stays at the top.
				Collections.sort(list, xFileComperator);
				
				// entry leading to the parent directory
				if (!mDir.equals(mRoot)) {
					list.add(0, new XFile(f.getParent(), "..", 9));
				}

				if (!exit) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							BaseAdapter adapter = new FileAdapter(getActivity(), list);
							setListAdapter(adapter);
						}
						
					});
					
				}
			}
		};
		wt.start();
	}
	
	protected class WorkThread extends Thread {
		
		/**
		 * stopThread sets this from the UI thread, and run polls it.
		 */
		protected boolean exit;

		public WorkThread() {
		}

		public void stopThread() {
			exit = true;
		}

	}
	
	Comparator<XFile> xFileComperator = new Comparator<XFile>() {

		@Override
		public int compare(XFile f1, XFile f2) {
			// Entries with the smaller isFile value come first. Ties compare names ignoring case,
			// so "a.txt" sorts before "B.txt".
			int res = f1.isFile - f2.isFile;
			if (res == 0) {
				res = f1.name.compareToIgnoreCase(f2.name);
			}
			return res;
		}
	};
	
	private static class XFileFilter implements FileFilter {

		int filter;
		String textFilter;
		
		public XFileFilter(int filter, String textFilter) {
			this.filter = filter;
			this.textFilter = textFilter;
		}

		@Override
		public boolean accept(File file) {
			boolean accepted = false;
			// Readable directories pass regardless of the type and text filters, so navigation
			// keeps working. For files, an empty text filter accepts any name; otherwise the name
			// must contain it (case-sensitive).
			if (file.isDirectory()) {
				accepted = file.canRead();
			} else if (file.canRead() && (textFilter.length() == 0 || file.getName().contains(textFilter))) {
				// 1: images only, 2: documents only, otherwise any file
				if (filter == 1) {
					String name = file.getName();
					// The extension is the lowercased text after the last dot, so "Photo.JPG"
					// gives "jpg". A name with no dot, or ending in a dot, is rejected by filters
					// 1 and 2.
					int dot = name.lastIndexOf('.');
					if (dot >= 0) {
						String ext = name.substring(dot + 1).toLowerCase();
						if ("jpg".equals(ext)
								|| "png".equals(ext)
								|| "gif".equals(ext)
								|| "bmp".equals(ext)
								|| "jpe".equals(ext)
								|| "jpeg".equals(ext)) {
							accepted = true;
						}
					}
				} else if (filter == 2) {
					String name = file.getName();
					int dot = name.lastIndexOf('.');
					if (dot >= 0) {
						String ext = name.substring(dot + 1).toLowerCase();
						if ("pdf".equals(ext)
								|| "doc".equals(ext)
								|| "xls".equals(ext)
								|| "txt".equals(ext)
								|| "ppt".equals(ext)
								|| "docx".equals(ext)
								|| "xlsx".equals(ext)
								|| "pptx".equals(ext)
								|| "hwp".equals(ext)) {
							accepted = true;
						}
					}
				} else {
					accepted = true;
				}
			}
			return accepted;
		}

	}
	
	public static class FileAdapter extends BaseAdapter {

		private Context mContext;
		private List<XFile> mItems;

		public FileAdapter(Context context, List<XFile> dataset) {
			mContext = context;
			mItems =  dataset;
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
			// Entries of type 1 are disabled rows, so list clicks on them are ignored.
			return f.type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			XFile file = mItems.get(position);
			FileView v;
			// A recycled FileView is updated in place with the new name, details and type.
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
