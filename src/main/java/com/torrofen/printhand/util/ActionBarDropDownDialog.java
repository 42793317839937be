/*
 * Places the inherited list at a chosen point by setting its margins, moving it left where needed
 * so it stays within the container, and lets callers supply its adapter.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class ActionBarDropDownDialog extends ActionBarDialog {
	
	public ActionBarDropDownDialog(Context context) {
		super(context);
	}
	
	public void setPosition(int x, int y, int containerWidth) {
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)listView.getLayoutParams();
			// For example, with containerWidth 480, width 300, getDIP(6) giving 9 and x 250 after
			// this shift, 550 exceeds 489, so x becomes 189.
			x -= Utils.getDIP(8);
			// Keep the list from running past the right edge of the container
			if (x + params.width > Utils.getDIP(6) + containerWidth) {
				x = containerWidth - params.width + Utils.getDIP(6);
			}
			params.leftMargin = x;
			params.topMargin = y;
		}
	}
	
	/**
	 * listView is set in onCreate, so this must be called after the dialog is created.
	 */
	public void setAdapter(BaseAdapter adapter) {
		listView.setAdapter(adapter);
	}

}
