/*
 * Serves a grid of checkable photo thumbnails from an in-memory list of PhotoItem, and each item's
 * checked flag is the selection. Checked ids, names and counts are gathered by scanning the list
 * in order. getView hands thumbnail loading to PrintHand's shared loader.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.PrintHand;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {

	private Context c;
	private volatile ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

	public PhotoGridAdapter(Context c) {
		this.c = c;
	}

	public void addItem(PhotoItem item) {
		items.add(item);
	}

	public int getCheckedCount() {
		int count = 0;
		for (PhotoItem item : items) {
			if (item.checked) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<Long> getCheckedIds() {
		ArrayList<Long> result = new ArrayList<Long>();
		for (PhotoItem item : items) {
			if (item.checked) {
				result.add(item.id);
			}
		}
		return result;
	}

	public ArrayList<String> getCheckedNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (PhotoItem item : items) {
			if (item.checked) {
				result.add(item.name);
			}
		}
		return result;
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
	public long getItemId(int i) {
		// The id is just the position, so it changes when items are added or cleared.
		return i;
	}

	@Override
	public View getView(int positon, View view, ViewGroup parent) {
		CheckableImageView imageView;
		PhotoItem item = items.get(positon);

		if (view == null) {
			// A new view takes its checked state in the constructor; a recycled one is reset with
			// setChecked because it still shows its previous item.
			imageView = new CheckableImageView(c, item.isChecked());
			// Width matches the parent. Height is 100 scaled by AppEnvironment.density and
			// truncated, so a density of 1.5 gives 150 px.
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (100 * AppEnvironment.density)));
			PrintHand.getThumbnailLoader().load(item.getId(), imageView.getImage());
		} else {
			imageView = (CheckableImageView) view;
			// Recycled views are given the new item's id to load, since they may still hold
			// another photo.
			PrintHand.getThumbnailLoader().load(item.getId(), imageView.getImage());
			imageView.setChecked(item.isChecked());
		}

		return imageView;
	}

	public void setAllChecked(boolean value) {
		// Sets every item's flag in place; nothing here notifies the grid's observers.
		for (PhotoItem item : items) {
			item.setChecked(value);
		}
	}

	public void clear() {
		items.clear();
	}

}
