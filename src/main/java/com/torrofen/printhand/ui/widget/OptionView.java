package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;

/**
 * One row of the options screens: the option's name with its current value below. A null value
 * hides the value line.
 */
public class OptionView extends LinearLayout {

	private TextView nameView;
	private TextView valueView;

	/**
	 * Inflated from XML, so the name and value start as the layout gives them.
	 */
	public OptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OptionView(Context context, String name, String value) {
		super(context);
		init(context);
		setName(name);
		setValue(value);
	}

	public OptionView(Context context, Option option) {
		// An option without a value shows its name only.
		this(context, option.getName(), valueName(option.getValue()));
	}

	public OptionView(Context context, PrintOption option) {
		this(context, option.getTitle(), option.getSelectedValue());
	}

	private static String valueName(Parameter value) {
		return value == null ? null : value.getName();
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into this view itself, so the row's texts become its children; the ids below
		// must exist in that layout.
		inflater.inflate(R.layout.row_option, this);
		nameView = (TextView) findViewById(R.id.item_name);
		valueView = (TextView) findViewById(R.id.item_value);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setValue(String value) {
		valueView.setText(value);
		valueView.setVisibility(value == null ? GONE : VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Passed on to both texts so they grey out, since a LinearLayout does not disable its
		// children.
		super.setEnabled(enabled);
		nameView.setEnabled(enabled);
		valueView.setEnabled(enabled);
	}
}
