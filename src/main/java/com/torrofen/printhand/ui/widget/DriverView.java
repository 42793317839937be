/*
 * List row showing a driver name and a type icon; it inflates its layout into itself and applies
 * the theme background and simple list-item height.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class DriverView extends LinearLayout {

    /**
     * Indexed by type: 0 gives the printer icon, 1 the folder icon, and type 2 or above falls back
     * to the printer icon.
     */
    static final int[] TYPE_ICONS = {
        R.drawable.icon_printer2, R.drawable.icon_folder
    };

	TextView mName;
	ImageView mType;

	public DriverView(Context context, CharSequence name, int type) {
		super(context);

		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.row_driver, this);

		setBackgroundDrawable(PrintHand.isBlackTheme?getResources().getDrawable(R.drawable.list_bg_dark):getResources().getDrawable(R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(name);

		mType = (ImageView) findViewById(R.id.item_icon);
		// The same bounds check as setType, so an unknown type shows the printer icon instead of
		// reading past the array.
		mType.setImageResource(type < TYPE_ICONS.length ? TYPE_ICONS[type] : R.drawable.icon_printer2);
	}

	/**
	 * Set the name for this item
	 * @param name to set
	 */
	public void setName(CharSequence name) {
		mName.setText(name);
	}

	/**
	 * Set the type for this item.
	 * @param type to set
	 */
	public void setType(int type) {
		mType.setImageResource(type < TYPE_ICONS.length ? TYPE_ICONS[type] : R.drawable.icon_printer2);
	}
}
