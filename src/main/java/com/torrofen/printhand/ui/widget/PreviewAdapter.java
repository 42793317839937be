/*
 * Feeds a fixed number of PageView rows to a list, fetching each page through an IPageGetter at
 * bind time. New rows get the width, height, scan flag and title stored here. Recycled rows get
 * the current scan settings and are rebound with setPage, which starts that page's render. The
 * page count is set only at construction, and no method here changes it.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printservice.IPage;

public class PreviewAdapter extends BaseAdapter {
	/**
	 * Supplies the page for a position and is called from getItem once for each getView.
	 */
	public interface IPageGetter {
		IPage get(int position);
	}

	public boolean scanPreview = false;

	private Context context;
	private IPageGetter pageGetter;

	private String scanTitleString = "";

	private int pages;
	private int width;
	private int height;

	public PreviewAdapter(Context context, IPageGetter pageGetter, int pages, int width, int height) {
		baseInit(context, pageGetter, pages, width, height);
	}

	public PreviewAdapter(Context context, IPageGetter pageGetter, int pages, int width, int height,
						  String scanTitleString, boolean scanPreview) {

		this.scanPreview = scanPreview;
		this.scanTitleString = scanTitleString;
		baseInit(context, pageGetter, pages, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void baseInit(Context context, IPageGetter pageGetter, int pages, int width, int height) {
		this.context = context;
		this.pageGetter = pageGetter;
		this.pages = pages;
		this.width = width;
		this.height = height;
	}

	@Override
	public int getCount() {
		return pages;
	}

	@Override
	public IPage getItem(int position) {
		return pageGetter.get(position);
	}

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
		PageView view = null;
		if (convertView == null) {
			view = new PageView(context, position, getCount(), width, height, scanPreview, scanTitleString);
		} else {
			view = (PageView) convertView;
			// A recycled view keeps its original button visibility; the flag and title updated
			// here are read by setPage.
			view.scanPreview = scanPreview;
			view.setScanTitleString(scanTitleString);
		}
		view.setPage(getItem(position), position);
		return view;
	}

	/**
	 * Affects only rows bound after this call. It does not notify the list, so visible rows keep
	 * their old title until they are rebound.
	 */
	public void setScanTitleString(String scanTitleString) {
		this.scanTitleString = scanTitleString;
	}
}
