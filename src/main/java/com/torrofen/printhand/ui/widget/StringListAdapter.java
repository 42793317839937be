/*
 * Adapts a list of strings to list rows. Each row is inflated from a one-line layout or a
 * menu-style layout, and its item_text label is filled with the string at that position. Recycled
 * rows reuse the holder kept in the view tag, so only new rows are inflated.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> items;
	private boolean menuStyle;
	
	static class ItemViewHolder {
	
		public TextView label;
	
		ItemViewHolder(View v, String o) {
			label = (TextView) v.findViewById(R.id.item_text);
			label.setText(o);
		}
	}
	
	public StringListAdapter(Context context, List<String> objects) {
		this(context, objects, false);
	}
	
	public StringListAdapter(Context context, List<String> objects, boolean menuStyle) {
		// Keeps the caller's list reference, so later changes to that list show once the list
		// widget refreshes.
		items = objects;
		inflater = LayoutInflater.from(context);
		this.menuStyle = menuStyle;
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
		// The position also serves as the id, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		
		if (convertView == null) {
			
			v = inflater.inflate(menuStyle ? R.layout.row_menu : R.layout.row_one_line, parent, false);
			
			// The holder caches the label lookup and sets its first text; recycled rows reach it
			// again through getTag.
			v.setTag(new ItemViewHolder(v, items.get(position)));
		} else {
			
			v = convertView;
			ItemViewHolder holder = (ItemViewHolder) v.getTag();
			holder.label.setText(items.get(position));
		}
		
		return v;
	}

}
