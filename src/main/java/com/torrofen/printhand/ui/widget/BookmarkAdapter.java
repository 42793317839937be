/*
 * Feeds bookmark rows from a cursor into BookmarkView rows. newView builds a row already filled
 * from the current cursor position, and bindView refills a recycled row with a title, a URL and an
 * icon decoded from a blob column.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class BookmarkAdapter extends CursorAdapter {

	private Context mContext;

	/**
	 * The Constructor
	 * 
	 * @param context
	 *            The context
	 * @param c
	 *            The cursor from which to get the data.
	 */
	public BookmarkAdapter(Context context, Cursor c) {
		// Passing true asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = cursor.getString(1);
		String url = cursor.getString(2);
		Bitmap bitmap = null;
		// The icon blob is read and decoded only for a non-empty URL. Otherwise the bitmap stays
		// null and the icon is cleared, so a recycled row never keeps the previous row's icon.
		if (url != null && url.length() != 0) {
			byte[] data = cursor.getBlob(3);
			if (data != null)
				bitmap = new BitmapDrawable(BitmapFactory.decodeByteArray(data,
						0, data.length)).getBitmap();
		}
		// This cast holds because newView creates only BookmarkView rows.
		BookmarkView ll = (BookmarkView) view;
		ll.setTitle(name);
		ll.setUrl(url);
		ll.setIcon(bitmap);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// newView reads title, URL and icon from columns 0, 1 and 2, one index lower than bindView
		// does.
		String name = cursor.getString(0);
		String url = cursor.getString(1);
		Bitmap bitmap = null;
		if (url != null && url.length() != 0) {
			byte[] data = cursor.getBlob(2);
			if (data != null)
				bitmap = new BitmapDrawable(BitmapFactory.decodeByteArray(data,
						0, data.length)).getBitmap();
		}
		return new BookmarkView(mContext, name, url, bitmap);
	}

}
