/*
 * Shows one selectable option value as a list row: inflates the parameter value layout, applies
 * the theme background and themed button text colors, and shows a check image when the value is
 * selected. The owner can call setChecked again to move the mark without rebuilding the row.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class SettingValueView extends LinearLayout {

	private TextView mName;
	private ImageView mChecked;
	private boolean isChecked;
	
	public SettingValueView(Context context, String optionValue, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(optionValue);
		ColorStateList colors = getResources().getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color);
		mName.setTextColor(colors);
		
		mChecked = (ImageView) findViewById(R.id.item_checked);
		// Routed through setChecked so the stored flag and the image's visibility start in step.
		setChecked(checked);
	}
	
	public void setName(String s) {
		mName.setText(s);
	}
	
	public void setChecked(boolean checked) {
		isChecked = checked;
		// When unchecked, the check image is removed from the layout (GONE) rather than just made
		// invisible.
		mChecked.setVisibility(isChecked ? VISIBLE : GONE);
	}
}
