/*
 * Holds a contact row's child views, found once in newView, and a reusable 128-character buffer
 * for copying names from the cursor.
 */
package com.torrofen.printhand.ui.widget;

import android.database.CharArrayBuffer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

	public View headerView;
	public TextView headerText;
	public TextView itemName;
	public ImageView itemIcon;
	public ImageView checkedIcon;
	public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
	
}
