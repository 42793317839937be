/*
 * Feeds page previews from an ItemProvider, which supplies a Page for each position, while the
 * item count and cell size are fixed at construction. A new PagePreviewItem is built with its
 * position, the total count, the cell size, the select mode and the label. A recycled item only
 * has its scan mode refreshed before setPage binds the page.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printservice.Page;

public class ItemListAdapter2 extends BaseAdapter {
	
	private Context context;
	private ItemProvider items;
	private int columnWidth;
	private int rowHeight;
	/**
	 * getCount returns this value and never asks the provider, so it must match the positions the
	 * provider can serve.
	 */
	private int count;
	
	public boolean multiSelect = false;

	/**
	 * Only the seven-argument constructor sets this; otherwise every new preview gets an empty
	 * label.
	 */
	private String label = "";

	public ItemListAdapter2(Context context, ItemProvider items, int itemsCount, int columnWidth, int rowHeight, String label, boolean multiSelect) {
		this.multiSelect = multiSelect;
		this.label = label;
		init(context, items, itemsCount, columnWidth, rowHeight);
	}

	public ItemListAdapter2(Context context, ItemProvider items, int itemsCount, int columnWidth, int rowHeight) {
		init(context, items, itemsCount, columnWidth, rowHeight);
	}
	
	public int getItemHeight() {
		return rowHeight;
	}
	
	public int getItemWidth() {
		return columnWidth;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Page getItem(int position) {
		return items.get(position);
	}

	/**
	 * Positions are used as ids and reported as stable, which holds only while the set of pages
	 * stays the same.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PagePreviewItem retval;
		if (convertView == null) {
			retval =  new PagePreviewItem(context, position, getCount(), columnWidth, rowHeight, multiSelect, label);
		} else {
			retval = (PagePreviewItem) convertView;
			retval.scanMode = multiSelect;
		}
		retval.setPage(getItem(position), position);
		return retval;
	}
	
	private void init(Context context, ItemProvider items, int itemsCount, int columnWidth, int rowHeight) {
		this.context = context;
		this.items = items;
		this.count = itemsCount;
		this.columnWidth = columnWidth;
		this.rowHeight = rowHeight;
	}

	public interface ItemProvider {
		
		public Page get(int position);
		
	}
}
