/*
 * A single bookmark row that inflates row_bookmark into itself and fills title, URL and icon at
 * construction. Its setters let an adapter rebind the same row to another cursor position.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;

public class BookmarkView extends LinearLayout {

	TextView mTitle;
	TextView mUrl;
	ImageView mIcon;

	public  BookmarkView(Context context, String title, String url, Bitmap bitmap) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children here. That is why
		// the following findViewById calls find item_title, item_url and item_icon, and each of
		// those ids must exist in the layout.
		inflater.inflate(R.layout.row_bookmark, this);
		mTitle = (TextView) findViewById(R.id.item_title);
		mTitle.setText(title);
		mUrl = (TextView) findViewById(R.id.item_url);
		mUrl.setText(url);
		mIcon = (ImageView) findViewById(R.id.item_icon);
		mIcon.setImageBitmap(bitmap);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setUrl(String url) {
		mUrl.setText(url);
	}

	/**
	 * A null bitmap clears the icon, which the adapter relies on for rows without a URL.
	 */
	public void setIcon(Bitmap bitmap) {
		mIcon.setImageBitmap(bitmap);
	}

}
