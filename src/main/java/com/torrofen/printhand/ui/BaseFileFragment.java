package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.widget.FileEntryView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the local file lists of the files pane: a folder listing (DEVICE) or a search under the
 * selected device (SEARCH), filtered by the pane's filter and search text. A folder opens in place,
 * a file opens its preview.
 */
public class BaseFileFragment extends ListFragment {

	/**
	 * Type values for newInstance. Any value other than SEARCH gives a LocalFileFragment.
	 */
	public static final int DEVICE = 0;
	public static final int SEARCH = 1;

	public volatile LoadThread loadThread;

	protected ArrayList<FileEntry> fileList;

	/**
	 * The filter is copied from FilesFragment's static fields once, when the fragment is
	 * constructed.
	 */
	protected int filterType = FilesFragment.filterIndex;
	protected String nameFilter = FilesFragment.filterText;

	protected String currentPath = "/";
	protected String rootPath = "/";

	public static BaseFileFragment newInstance(int type) {
		BaseFileFragment f;
		switch (type) {
		case SEARCH:
			f = new FileSearchFragment();
			break;
		default:
			f = new LocalFileFragment();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	/**
	 * Stops the running load before the list is replaced.
	 */
	public void onRefresh() {
		// cancel() only sets a flag the thread has to check, and this does not wait for the thread
		// to end.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.cancel();
		}
	}

	protected void loadFileList() {
	}

	protected void startSearch() {
	}

	protected void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	protected void onLoadingChanged(boolean loading) {
		Activity activity = getActivity();
		// The callback can arrive after the fragment is detached or while the activity closes. The
		// indicator may also be missing from the layout.
		if (activity != null && !activity.isFinishing()) {
			View v = activity.findViewById(R.id.scanning);
			if (v != null) {
				v.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The click position indexes fileList, so the adapter must be built over that same list.
		FileEntry entry = fileList.get(position);
		File file = new File(entry.path);
		if (file.isDirectory()) {
			// A folder that cannot be read is ignored, and the current path stays as it was.
			if (file.canRead()) {
				currentPath = entry.path;
				FilesFragment.selectedPath = currentPath;
				loadFileList();
			}
		} else {
			Intent intent = new Intent();
			ActivityBase activity = (ActivityBase) getActivity();
			// Images go to the image preview. A ".pdf" file, matched in any letter case, gets the
			// PDF preview only while the custom render library is in use. Everything else gets the
			// generic file preview.
			if (entry.fileType == FileEntry.TYPE_IMAGE) {
				intent.setClass(activity, ActivityPreviewImages.class);
			} else if (PrintPrefs.usesCustomRenderLib() && entry.path.toLowerCase().endsWith(".pdf")) {
				intent.setClass(activity, ActivityPreviewFilesPDF.class);
			} else {
				intent.setClass(activity, ActivityPreviewFiles.class);
			}
			intent.putExtra("path", entry.path);
			intent.putExtra("type", "files");
			startActivity(intent);
		}
	}

	protected static class FileListAdapter extends BaseAdapter {
		private Context context;
		private List<FileEntry> items;

		public FileListAdapter(Context context, List<FileEntry> items) {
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
			// Ids are list positions, so they change whenever the list changes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry entry = items.get(position);
			FileEntryView v;
			// A recycled row is updated in place through its setters. A new row takes the same
			// values through its constructor.
			if (convertView == null) {
				v = new FileEntryView(context, entry.name, entry.fileType, entry.details, null);
			} else {
				v = (FileEntryView) convertView;
				v.setName(entry.name);
				v.setDescription(entry.details);
				v.setType(entry.fileType);
			}
			return v;
		}
	}

	protected class LoadThread extends Thread {
		protected volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}
	}

}
