/*
 * Inflates a list row that shows a name and an icon chosen by type; setName and setType let a
 * reused row show another entry.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class DriverItemView extends LinearLayout {
	
	/**
	 * The icon for each type index: 0 is the printer icon and 1 is the folder icon.
	 */
	static final int[] driverIcons = new int[] {
			  R.drawable.icon_printer2
			, R.drawable.icon_folder
		};
	
	TextView nameView;
	ImageView iconView;
	
	public DriverItemView(Context context, CharSequence name, int type) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.row_driver, this);
		
		// The background follows PrintHand.darkTheme as it is when the row is built, so a later
		// theme change leaves existing rows as they are.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		
		iconView = (ImageView) findViewById(R.id.item_icon);
		// Types past the end of the table fall back to the printer icon; for example, type 1 gives
		// the folder and type 4 gives the printer.
		iconView.setImageResource(type < driverIcons.length ? driverIcons[type] : R.drawable.icon_printer2);
		
	}
	
	public void setName(CharSequence name) {
		nameView.setText(name);
	}
	
	public void setType(int type) {
		iconView.setImageResource(type < driverIcons.length ? driverIcons[type] : R.drawable.icon_printer2);
	}

}
