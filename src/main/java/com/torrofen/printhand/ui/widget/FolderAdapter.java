/*
 * Shows one folder level of a flat pool of XEntry items as a list, with subfolders ahead of files.
 * Callers fill the pool with addData, then call changeFolder to rebuild the visible entries from
 * it and notify observers. The pool changes silently, so changeFolder must run again after it
 * changes. The chain vector records the path of opened folders.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrofen.printhand.XEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FolderAdapter implements ListAdapter {

	/**
	 * Every known entry from all folders; entries holds only the rows of the current folder.
	 */
	private volatile Vector<XEntry> data;
	private Vector<XEntry> entries;
	private List<DataSetObserver> observers = null;
	private Context mContext;
	public Vector<XEntry> chain;

	public FolderAdapter(Context context) {
		mContext = context;
		data = new Vector<XEntry>();
		chain = new Vector<XEntry>();
		entries = new Vector<XEntry>();
		changeFolder(null);
	}

	/**
	 * Lists the given names as root folders, in the order given.
	 */
	public FolderAdapter(Context context, List<String> names) {
		this(context);
		for (String name : names) {
			addData(new XEntry(name, "folder", name));
		}
		// The constructor it delegates to already built an empty root listing, so the root is
		// rebuilt here once the names are added.
		changeFolder(null);
	}

	public void changeFolder(XEntry folder) {

		// If the target is the folder below the current one in the chain, the call is a step up
		// and the last element is popped. Otherwise the target is pushed unless it is already
		// last. Passing null returns to the root and empties the chain.
		if (folder != null) {
			if (chain.size() > 1 && chain.get(chain.size() - 2) == folder) {
				chain.remove(chain.size() - 1);
			} else if (chain.size() == 0 || folder != chain.lastElement()) {
				chain.add(folder);
			}
		} else {
			chain.clear();
		}

		entries.clear();
		if (folder != null) {
			entries.add(new XEntry("", "folder", ".."));
		}
		
		// Folders go in at this moving index and files at the end, so each group keeps pool order.
		// The pool [fileA, folderB, folderC] lists as [folderB, folderC, fileA], with ".." in
		// front below the root.
		int folderIndex = entries.size();
		
		for (int i = 0; i < data.size(); i++) {
			XEntry entry = data.get(i);
			// Inside a folder, an entry matches when one of its folder_ids equals the folder's id.
			// At the root, only entries with no folder_ids match.
			if (entry.folder_ids != null && folder != null) {
				for (int j = 0; j < entry.folder_ids.size(); j++) {
					if (entry.folder_ids.get(j).equals(folder.id)) {
						if ("folder".equals(entry.type)) {
							entries.add(folderIndex, entry);
							folderIndex++;
						} else {
							entries.add(entry);
						}
					}
				}
			} else if (entry.folder_ids == null && folder == null) {
				if ("folder".equals(entry.type)) {
					entries.add(folderIndex, entry);
					folderIndex++;
				} else {
					entries.add(entry);
				}
			}
		}
		fireOnChanged();
	}
	
	public void clearData() {
		data.clear();
	}
	
	public void addData(XEntry entry) {
		data.add(entry);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {

		// A row can be picked only if it is a folder or has a url.
		return ("folder".equals(entries.get(position).type) || (entries.get(position).url != null));

	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for positions past the end instead of reading the list.
		return entries.size() <= position ? 0 : entries.get(position).id.hashCode() << (position + 16);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		XEntry entry = entries.get(position);
		if (convertView == null) {
			v = new GDocView(mContext, entry.title, entry.type_rid);
		} else {
			// A recycled row is relabelled and given a new icon, because it still shows the entry
			// it was built for.
			v = (GDocView)convertView;
			((GDocView)v).setName(entry.title);
			((GDocView)v).setResId(entry.type_rid);
		}
		// The tag carries the row position, so click handlers can find the entry.
		v.setTag(position);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return entries.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer list is created on the first registration, and an observer already listed
		// is not added twice.
		if (observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}

	/**
	 * Observers are told only here, so pool changes stay unseen until this runs, usually through
	 * changeFolder.
	 */
	public void fireOnChanged() {
		if (observers != null) {
			int l = observers.size();
			for (int i = 0; i < l; i++) {
				observers.get(i).onChanged();
			}
		}
	}

}
