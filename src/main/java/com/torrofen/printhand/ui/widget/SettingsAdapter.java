/*
 * Supplies CheckableItem names to a ListView as SettingsItemView rows, and reuses a recycled row
 * by changing only its text.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SettingsAdapter extends BaseAdapter {

	private Context context;
	private List<CheckableItem> items;

	public SettingsAdapter(Context context, List<CheckableItem> dialogItems) {
		this.context = context;
		this.items = dialogItems;
	}

	public int getCount() {
		return items.size();
	}

	public CheckableItem getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CheckableItem item = items.get(position);
		
		SettingsItemView row;
		if (convertView != null) {
			row = (SettingsItemView) convertView;
			// Only the name is copied to a reused row; the item's checked flag is not read here,
			// so the row's check state comes from its own setChecked calls.
			row.setText(items.get(position).getName());
		} else {
			row = new SettingsItemView(context, item );
		}
		return row;
	}

}
