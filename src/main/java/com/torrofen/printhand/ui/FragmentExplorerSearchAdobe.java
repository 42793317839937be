/*
 * Searches Adobe storage assets recursively from the root folder on a worker thread and streams
 * matching files into the list. redraw stops any earlier worker, binds a new adapter to fileList
 * and starts a worker that sends start, found and finish messages to a Handler. Only that Handler
 * appends to fileList and updates the adapter and progress bar. Filter decides a match by
 * case-insensitive name text and file extension.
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

import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSearchAdobe extends FragmentExplorerAdobe {

	private BaseAdapter		adapter;
	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so list
	 * changes and notifyDataSetChanged run there, never on the worker thread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // search started
					adapter.notifyDataSetChanged();
					setScanning(true);
					break;
				case 2: // search finished
					adapter.notifyDataSetChanged();
					setScanning(false);
					break;
				case 0: // file found
					fileList.add((XFile) msg.obj);
					adapter.notifyDataSetChanged();
					break;
			}
		}
		
	};
	
	/**
	 * It returns no view when there is no container to attach to.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		else
			return inflater.inflate(R.layout.list_explorer_search, container, false);
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh creation starts a new search with an empty list. A recreation keeps the existing
		// fileList and searches again.
		redraw(savedInstanceState == null);
	}

	@Override
	protected void redraw(final boolean isNewQuery) {
		final Activity activity = getActivity();
		if (activity != null && (!activity.isFinishing())) {
			activity.runOnUiThread(new Runnable(){

				public void run() {
					TextView caption = (TextView)activity.findViewById(R.id.files_caption_device);
					if (caption != null)
						caption.setText(mRoot);
				}
				
			});
		}
		if (isNewQuery)
			fileList = Lists.newArrayList();
		// The adapter wraps fileList itself, so items the Handler adds appear after
		// notifyDataSetChanged without rebuilding the adapter.
		adapter = new FileAdapter(activity, fileList);
		setListAdapter(adapter);		
		// The earlier search is told to stop before the new worker replaces it, so two workers
		// don't append to the same list.
		if ((wt != null) && (wt.isAlive())) {
			wt.stopThread();
			wt = null;
		}
		
		if (isAuthorised()) {
			wt = new WorkThread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1);
					Filter filter = new Filter(mFilter, mTextFilter);
					// A negative depth means no limit, because only a depth of exactly 0 skips
					// subfolders.
					listFiles(AdobeAssetFolder.getRoot(), filter, -1);
					handler.sendEmptyMessage(2);
				}
				
				public void listFiles(AdobeAssetFolder dir, Filter filter, int recurse) {
					
					try {
						List<AdobeAsset> assets = listAssets(dir);
						ArrayList<AdobeAssetFolder> dirs = Lists.newArrayList();
						boolean dirAdded = false;
						// A folder's files are all posted before any subfolder is entered, so each
						// folder's matches reach the list together.
						for (AdobeAsset asset : assets) {
							if (exit)
								return;
							if (asset instanceof AdobeAssetFolder) {
								dirs.add((AdobeAssetFolder) asset);
							} else {	
								String fname = asset.getName();
								if (filter.accept(fname)) {
		                            Message msg = new Message();
		                            msg.what = 0;
		                            // Only the first matching file in a folder gets the parent
		                            // path, and later matches get null. The folder's path is
		                            // therefore attached once per group.
		                            msg.obj = new XFileAdobe(asset, dirAdded ? null : asset.getParentHref().getPath());
		                            dirAdded = true;
		                            handler.sendMessage(msg);
								}
							}
						}
						for (AdobeAssetFolder newdir : dirs) {
							if (exit)
								return;
							// Only recurse == 0 skips a folder. With 1, the subfolders are listed
							// with 0 and their own children are skipped. With -1 the value keeps
							// falling (-2, -3…) and never reaches 0. The increment after the call
							// restores the value for the next sibling.
							if (recurse > -1 && recurse <= 0)
								continue;
							recurse--;
							listFiles(newdir, filter, recurse);
							recurse++;								
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			};
			wt.start();
		}
	}
	
	protected static class FileAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<XFile> mItems;
		
		public FileAdapter(Context context, List<XFile> items) {
			super();
			this.mContext = context;
			this.mItems = items;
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

		public boolean isEnabled(int position) {
			XFile item = mItems.get(position);
			// type 1 items are not clickable
			return item.type != 1;
		}
		

		/**
		 * Rows are TitledFileView, so a recycled view also needs its title reset, unlike the
		 * OneDrive adapter.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			XFile xfile = mItems.get(position);
			TitledFileView fw;
			if (convertView == null) {
				fw = new TitledFileView(mContext, xfile.name, xfile.type, xfile.details, xfile.title);
			} else {
				fw = (TitledFileView) convertView;
				fw.setName(xfile.name);
				fw.setDescription(xfile.details);
				fw.setType(xfile.type);
				fw.setTitle(xfile.title);
			}		
			return fw;
		}

	}

	/**
	 * Uses the same extension sets as FragmentExplorerOneDrive's images and docs arrays. Any
	 * filter value other than 1 or 2 accepts both sets.
	 */
	private static class Filter {
		
		int	filter;
		String textFilter;
		
		public Filter(int filter, String textFilter) {
			this.filter = filter;
			// The text filter is lowercased once here, and each name is lowercased per call, which
			// makes the match case-insensitive.
			this.textFilter = textFilter.toLowerCase();
		}
		public boolean accept(String filename) {
			boolean result = false;
			// An empty text filter passes every name to the extension check. Otherwise the text
			// may match anywhere in the name, the extension included.
			if (textFilter.length() == 0 || filename.toLowerCase().contains(textFilter)) {
				String ext;
				int dotIndex;
				switch (filter) {
					default: // all supported images and documents
						// The extension is taken after the last dot, so "a.tar.PDF" gives "pdf"
						// and is accepted, while a name with no dot is rejected.
						dotIndex = filename.lastIndexOf('.');
						if (dotIndex >= 0) {
							ext = filename.substring(dotIndex + 1).toLowerCase();
							result = 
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
									"hwp".equals(ext);
						}
						break;
					case 1: // images
						dotIndex = filename.lastIndexOf('.');
						if (dotIndex >= 0) {
							ext = filename.substring(dotIndex + 1).toLowerCase();
							result = 
								"jpg".equals(ext) || 
								"png".equals(ext) || 
								"gif".equals(ext) || 
								"bmp".equals(ext) || 
								"jpe".equals(ext) || 
								"jpeg".equals(ext);
						}
						break;
					case 2: // documents
						dotIndex = filename.lastIndexOf('.');
						if (dotIndex >= 0) {
							ext = filename.substring(dotIndex + 1).toLowerCase();
							result = 
								"pdf".equals(ext) || 
								"doc".equals(ext) || 
								"xls".equals(ext) || 
								"txt".equals(ext) || 
								"ppt".equals(ext) || 
								"docx".equals(ext) || 
								"xlsx".equals(ext) || 
								"pptx".equals(ext) ||
								"hwp".equals(ext);
						}
						break;
				}
			}
			return result;			
		}
	}	
}
