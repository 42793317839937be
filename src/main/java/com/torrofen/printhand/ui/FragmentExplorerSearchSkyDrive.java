/*
 * Searches the whole drive from the root on a WorkThread, making blocking get calls, and sends
 * each match to the UI thread through a Handler. The Handler is the only code that appends to
 * fileList and refreshes the adapter. At each level the walk reports that folder's matching files
 * before it descends into the subfolders it collected. It checks the exit flag between entries and
 * between subfolders, so stopThread takes effect at the next check. Only the first match in each
 * folder carries the folder path, which this file's TitledFileView adapter shows as a title.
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

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.TitledFileView;
import com.torrofen.printhand.util.Lists;
import com.microsoft.live.LiveOperation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentExplorerSearchSkyDrive extends FragmentExplorerSkyDrive {
	
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates it, so
	 * handleMessage runs there and not on the worker thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_FILE_FOUND:
				String[] file = msg.getData().getStringArray("file");
				// The array holds path, name, and the folder path or null, in the order the worker
				// packs them.
				fileList.add(new XFile(file[0], file[1], file[2]));
				adapter.notifyDataSetChanged();
				break;
				
			case MESSAGE_START:
				adapter.notifyDataSetChanged();
				setScanning(true);
				break;
				
			case MESSAGE_FINISH:
				adapter.notifyDataSetChanged();
				setScanning(false);
				break;
			}
		};
	};
	
	private BaseAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		
		// Inflated with a null parent, so the container's layout params are not applied.
		View list = inflater.inflate(R.layout.list_explorer_search, null);
		return list;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// super restores the saved lists before redraw uses them.
		redraw(savedInstanceState == null);
	}
	
	@Override
	protected void redraw(boolean isNewQuery) {
		// The search list is not per folder, so the caption is always "/".
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView device = (TextView) activity.findViewById(R.id.files_caption_device);
					if (device != null) {
						device.setText("/");
					}
				}
			});
		}
		
		if (isNewQuery) {
			fileList = Lists.newArrayList();
		}
		// The adapter and the list are replaced on every call; handleMessage always notifies the
		// newest adapter.
		adapter = new FileAdapter(activity, fileList);
		setListAdapter(adapter);
		
		// fill list
		if (isNewQuery && isAuthorised()) {
			
			// Kept in wt so that destroy() can stop the walk.
			wt = new WorkThread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MESSAGE_START);
					Filter filter = new Filter(mFilter, mTextFilter);
					// A depth of -1 means no limit: the test recurse <= -1 stays true as the value
					// goes down to -2, -3 and so on.
					listFiles(ROOT, "/", filter, -1);
					handler.sendEmptyMessage(MESSAGE_FINISH);
				}
				
				public void listFiles(String dir, String dirName, Filter filter, int recurse) {
					try {
						// A blocking call, made on the worker thread and never on the UI thread.
						LiveOperation operation = getClient().get(dir + "/files");
						JSONObject result = operation.getResult();
						
						JSONArray data = result.getJSONArray("data");
						if (data.length() > 0) {
							ArrayList<XFile> dirs = Lists.newArrayList();
							boolean dirAdded = false;
							for (int i = 0; i < data.length(); i++) {
								if (exit) {
									return;
								}
								JSONObject entry = data.getJSONObject(i);
								String name = entry.getString("name");
								String path = entry.getString("id");
								String type = entry.getString("type");
								
				                if (FragmentExplorerDeviceSkyDrive.TYPE_FOLDER.equals(type) || "album".equals(type)) {
				                    // A child's label is the parent's label plus its name and "/";
				                    // for example, "/" and "Docs" give "/Docs/".
				                    dirs.add(new XFile(path, dirName + name + "/", 0));
				                    continue;
				                }
				                if (filter.accept(name)) {
									Message msg = new Message();
									msg.what = MESSAGE_FILE_FOUND;
									Bundle bundle = new Bundle();
									// dirAdded ensures that only the first match in this folder
									// carries dirName; later matches get null.
									bundle.putStringArray("file", new String[] { path, name, dirAdded ? null : dirName });
									dirAdded = true;
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							}
							
							for (XFile xfile : dirs) {
								if (exit) {
									return;
								}
								if (recurse <= -1 || recurse > 0) {
									// The budget goes down for the child call and is restored
									// afterwards, so every sibling starts with the same budget. A
									// start of 2 allows two levels below the root.
									recurse--;
									listFiles(xfile.path, xfile.name, filter, recurse);
									recurse++;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			};
			wt.start();
		}
	}
	
	/**
	 * Filter value 1 accepts image extensions only, 2 accepts document extensions only, and any
	 * other value accepts both. An empty text filter matches every name.
	 */
	private static class Filter {
		
		int filter;
		String textFilter;
		
		public Filter(int filter, String textFilter) {
			this.filter = filter;
			// textFilter must not be null. For example, with the text "rep", "Report.PDF" passes
			// the text test, and its extension "pdf" then passes filters 0 and 2.
			this.textFilter = textFilter.toLowerCase();
		}
		
		public boolean accept(String filename) {
			if (textFilter.length() == 0 || filename.toLowerCase().contains(textFilter)) {
				switch (filter) {
				case 1:
					// The extension is whatever follows the last dot, so "a.tar.gz" gives "gz"; a
					// name with no dot is always rejected.
					int dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String ext = filename.substring(dot + 1).toLowerCase();
						for (String image : FragmentExplorerSkyDrive.images) {
							if (image.equals(ext)) {
								return true;
							}
						}
					}
					break;
				case 2:
					dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String ext = filename.substring(dot + 1).toLowerCase();
						for (String doc : FragmentExplorerSkyDrive.docs) {
							if (doc.equals(ext)) {
								return true;
							}
						}
					}
					break;
				default:
					dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String ext = filename.substring(dot + 1).toLowerCase();
						for (String image : FragmentExplorerSkyDrive.images) {
							if (image.equals(ext)) {
								return true;
							}
						}
						for (String doc : FragmentExplorerSkyDrive.docs) {
							if (doc.equals(ext)) {
								return true;
							}
						}
					}
					break;
				}
			}
			return false;			
		}
	}
	
	/**
	 * Takes the place of the base class's FileAdapter inside this class. It draws rows as
	 * TitledFileView so that the folder title can be shown.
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
			XFile item = mItems.get(position) ;
			// Rows of type 1 cannot be clicked.
			return item.type != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			XFile file = mItems.get(position);
			
			TitledFileView v;
			if (convertView == null) {
				v = new TitledFileView(mContext, file.name, file.type, file.details, file.title);
			} else {
				// The cast holds because this adapter creates every row view for its list.
				v = (TitledFileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
				v.setTitle(file.title);
			}

			return v;
		}
	}
}
