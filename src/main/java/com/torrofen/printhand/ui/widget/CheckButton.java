package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The check mark on a page of the preview strip: a click turns it on or off before the click
 * listener runs.
 */
public class CheckButton extends CheckBox {

	public CheckButton(Context context) {
		super(context);
	}

	/**
	 * Used when inflated from layout XML, with the attributes given there.
	 */
	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
