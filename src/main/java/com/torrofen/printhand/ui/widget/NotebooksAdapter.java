/*
 * Lists XFile entries as NoteView rows over a mutable list supplied by the caller, and expands or
 * collapses groups of entries in that list in place. Rows of type 1 are disabled, and type 13 rows
 * are indented.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.XFile;

import java.util.List;

public class NotebooksAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<XFile> mItems;

	public NotebooksAdapter(Context context, List<XFile> items) {
		mContext = context;
		this.mItems = items;
	}
	
	/**
	 * Collapses when every given item is already in the list, and otherwise inserts all of them at
	 * position. It returns true for a collapse and false for an expand, and notifies the list in
	 * both cases.
	 */
	public boolean expandCollapse(int position, List<XFile> items) {
		boolean collapse = mItems.containsAll(items);
		if (collapse) {
			mItems.removeAll(items);
		} else {
			mItems.addAll(position, items);
		}
		notifyDataSetChanged();
		return collapse;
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
		return !(f.type == 1);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final XFile file = mItems.get(position);
		
		NoteView v;
		if (convertView == null) {
			v = new NoteView(mContext, file.name, file.type, file.details);
		} else {
			v = (NoteView) convertView;
			v.setName(file.name);
			v.setDescription(file.details);
			v.setType(file.type);
		};
		// Padding is set on every bind because a recycled row may still carry the 20-pixel indent
		// from a type 13 row.
		if (file.type == 13) {
			v.setLeftMargin(20);
		} else {
			v.setLeftMargin(0);
		}
		return v;
	}

}
