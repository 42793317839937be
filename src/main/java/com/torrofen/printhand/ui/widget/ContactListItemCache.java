package com.torrofen.printhand.ui.widget;

import android.database.CharArrayBuffer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cache of the children views of a list item.
 */
public class ContactListItemCache {
    public View header;
    public TextView headerText;
    public TextView nameView;
    public ImageView nonQuickContactPhotoView;
	/**
	 * The name is copied straight into this buffer; it grows when a name is longer than 128
	 * characters.
	 */
	public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
	public ImageView selectedView;
}
