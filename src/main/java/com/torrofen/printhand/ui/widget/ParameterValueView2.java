/*
 * Inflates a parameter-value row with a name and a check image, and shows the image only while the
 * value is checked.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class ParameterValueView2 extends LinearLayout {

	private ImageView checkView;
	private TextView nameView;
	
	/**
	 * Mirrors the visibility of checkView and is set only through setChecked.
	 */
	private boolean checked; 
	
	public ParameterValueView2(Context context, String name, boolean checked) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.parameter_value, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		// The text color comes from a color state list chosen by PrintHand.darkTheme when the row
		// is built.
		nameView.setTextColor(getResources().getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color));

		checkView = (ImageView) findViewById(R.id.item_checked);
		// checkView must be found before this call, because setChecked uses it.
		setChecked(checked);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// GONE rather than INVISIBLE, so an unchecked row reserves no space for the image.
		checkView.setVisibility(this.checked ? View.VISIBLE : View.GONE);
		
	}

	public void setName(String name) {
		nameView.setText(name);
		
	}
	
	

}
