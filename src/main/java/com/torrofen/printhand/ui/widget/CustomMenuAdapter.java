/*
 * Adapts a caller-supplied list of CustomMenu entries to CustomMenuView rows, building a row for
 * each new slot and rebinding text and icon on recycled ones. getItems returns that same list, and
 * insert and remove edit it in place.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class CustomMenuAdapter extends BaseAdapter {

	private Context mContext;
	private List<CustomMenu> mItems;

	public CustomMenuAdapter(Context context, List<CustomMenu> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public CustomMenu getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CustomMenu customMenu = mItems.get(position);

		CustomMenuView v;
		if (convertView == null) {
			v = new CustomMenuView(mContext, customMenu);
		} else {
			v = (CustomMenuView) convertView;

			v.setText(mContext.getString(customMenu.getTextResId()));
			v.setIcon(customMenu.getIconResId());
		}

		return v;
	}

	public List<CustomMenu> getItems() {
		return mItems;
	}

	public void remove(CustomMenu item) {
		// Unlike insert, this sends no notifyDataSetChanged, so the list redraws only when a later
		// change notifies.
		mItems.remove(item);
	}

	public void insert(CustomMenu item, int to) {
		mItems.add(to, item);
		this.notifyDataSetChanged();
	}
}
