/*
 * A selectable list row showing one option name, with a check mark that appears when the row is
 * selected. Both constructors inflate the same layout, theme-dependent background and minimum
 * height. They differ only in whether the name comes from a Parameter or from a plain string. Each
 * constructor ends by calling setChecked, so the icon matches the initial state.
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
import com.torrofen.printservice.Parameter;

public class ParameterValueView extends LinearLayout {
	
	private boolean checked;
	private ImageView checkedIcon;
	private TextView nameView;

	public ParameterValueView(Context context, Parameter value, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(value.getName());
		
		checkedIcon = (ImageView) findViewById(R.id.item_checked);
		
		// Called only after checkedIcon is found, because setChecked dereferences it.
		setChecked(checked);
	}
	
	public ParameterValueView(Context context, String value, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(value);
		
		checkedIcon = (ImageView) findViewById(R.id.item_checked);
		
		setChecked(checked);
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		// GONE rather than INVISIBLE, so an unchecked row gives the icon's space back to the rest
		// of the layout.
		checkedIcon.setVisibility(this.checked ? View.VISIBLE : View.GONE);
	}
	
	public void setName(String value) {
		nameView.setText(value);
	}
}
