/*
 * Builds one menu row from a SortableItem by inflating an icon-and-text layout into itself. It
 * implements Checkable by handing each call to the inner CheckedTextView, so a ListView in a
 * choice mode can set and read the row's check state directly.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class CustomMenuItemView extends LinearLayout implements Checkable {

	private ImageView iconView;
	private CheckedTextView textView;
	
	public CustomMenuItemView(Context context, SortableItem item) {
		super(context);
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.custom_menu_item, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		textView = (CheckedTextView) findViewById(R.id.text);
		// getCount() is passed to TextView.setText(int), so it must be a string resource id;
		// MenuItemAdapter resolves the same value with getString when it reuses rows.
		textView.setText(item.getCount());

		iconView = (ImageView) findViewById(R.id.item_icon);
		// getOrder() must be a drawable resource id.
		iconView.setImageResource(item.getOrder());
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

	public void setIcon(int icon) {
		iconView.setImageResource(icon);
	}

	public void setText(String string) {
		textView.setText(string);
	}

}
