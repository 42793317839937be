/*
 * Adapts a list of file entries to TypedArrowItem rows and reuses recycled rows by rewriting their
 * name, details and type. The adapter holds the caller's list itself, so changes made through
 * toggleItems show up in that list too.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.FileEntry;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {

	private Context context;
	private List<FileEntry> items;

	public ItemListAdapter(Context context, List<FileEntry> items) {
		this.context = context;
		this.items = items;
	}

	public boolean toggleItems(int location, List<FileEntry> items) {
		// Expands or collapses a run of entries. If all of them are present they are removed;
		// otherwise all are inserted at location. For example, [A,B] toggled at 1 with [C,D]
		// becomes [A,C,D,B] and returns false, and toggling again gives [A,B] and returns true.
		boolean out = this.items.containsAll(items);
		if (out) {
			this.items.removeAll(items);
		} else {
			this.items.addAll(location, items);
		}
		notifyDataSetChanged();
		return out;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever toggleItems inserts or removes entries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileEntry item = items.get(position);
		if (convertView == null) {
			convertView = new TypedArrowItem(context, item.name, item.fileType, item.details);
		} else {
			((TypedArrowItem) convertView).setName(item.name);
			((TypedArrowItem) convertView).setDescription(item.details);
			((TypedArrowItem) convertView).setType(item.fileType);
		}
		// Items of type 13 are indented
		if (item.fileType == 13) {
			((TypedArrowItem) convertView).setLeftMargin(20);
		} else {
			((TypedArrowItem) convertView).setLeftMargin(0);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return items.get(position).fileType != 1;
	}
}
