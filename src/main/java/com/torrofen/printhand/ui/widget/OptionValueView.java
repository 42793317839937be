/*
 * Displays one printer option value as a list row from the parameter_value layout, with a name and
 * a check mark that is visible only when selected. One constructor takes the name from an
 * IPrinterOptionValue and the other from a plain string. Both inflate the layout, apply the theme
 * background and minimum height, and then call setChecked so the mark matches the initial
 * selection. The class does not implement Checkable, so list choice modes do not drive it, and
 * callers set the state through setChecked.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.IPrinterOptionValue;

public class OptionValueView extends LinearLayout {

	private boolean isChecked;

	private TextView mName;
	private ImageView mChecked;

	public OptionValueView(Context context, IPrinterOptionValue optionValue, boolean selected) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(optionValue.getName());

		mChecked = (ImageView)findViewById(R.id.item_checked);
		setChecked(selected);
	}
	
	public OptionValueView(Context context, String optionValue, boolean selected) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(optionValue);

		mChecked = (ImageView)findViewById(R.id.item_checked);
		setChecked(selected);
	}

	public void setName(String name) {
		mName.setText(name);
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
		// Unchecked rows remove the mark with GONE, so it takes no width.
		mChecked.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

}
