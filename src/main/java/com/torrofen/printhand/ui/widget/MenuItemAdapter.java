/*
 * Feeds a list of SortableItem to a ListView as CustomMenuItemView rows, and lets callers remove
 * items or insert them at a given position.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter {

	private Context context;
	/**
	 * This is the caller's list itself, so edits made through this adapter change it.
	 */
	private List<SortableItem> items;

	public MenuItemAdapter(Context context, List<SortableItem> order) {
		this.context = context;
		this.items = order;
	}

	public void removeItem(SortableItem view) {
		items.remove(view);
	}

	public int getCount() {
		return items.size();
	}

	public SortableItem getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes when it moves.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		SortableItem item = items.get(position);
		
		CustomMenuItemView row;
		if (view == null) {
			row = new CustomMenuItemView(context, item);
		} else {
			row = (CustomMenuItemView) view;
			// A reused row must have both its text and its icon reset; for a new row, the
			// constructor sets them from the item.
			row.setText(context.getString(item.getCount()));
			row.setIcon(item.getOrder());
		}
		
		return row;
	}

	public void insertItem(SortableItem item, int position) {
		items.add(position, item);
		this.notifyDataSetChanged();
		
	}
}
