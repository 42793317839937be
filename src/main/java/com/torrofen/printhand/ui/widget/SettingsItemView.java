/*
 * Inflates a settings row around a CheckedTextView and implements Checkable by handing each call
 * to it, so a ListView in a choice mode can set and read each row's check state.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class SettingsItemView extends LinearLayout implements Checkable {

	private CheckedTextView textView;
	
	public SettingsItemView(Context context, CheckableItem item) {
		super(context);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.settings_dialog_item, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		textView = (CheckedTextView) findViewById(R.id.text);
		// Only the name is shown; the item's description and checked flag are not applied to the
		// row.
		textView.setText(item.getName());
		
	}

	@Override
	public boolean isChecked() {		
		return textView.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		textView.setChecked(checked);
	}

	@Override
	public void toggle() {
		textView.toggle();
	}

	public void setText(String string) {
		// SettingsAdapter calls this to retitle a recycled row.
		textView.setText(string);			
	}

}
