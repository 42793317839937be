/*
 * Checkable menu row that inflates its layout into itself, applies the theme's list background and
 * minimum height, and shows a CustomMenu's text and icon. Checked state lives in the
 * CheckedTextView, so a ListView in choice mode checks and unchecks the row through the delegating
 * methods.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class CustomMenuView extends LinearLayout implements Checkable {

	private CheckedTextView mText;
	private ImageView mIcon;

	public CustomMenuView(Context context, CustomMenu customMenu) {
		super(context);

		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.custom_menu_item, this);

		// The dark background is used when the global black-theme flag is set, otherwise the light
		// one.
		setBackgroundDrawable(PrintHand.isBlackTheme?getResources().getDrawable(R.drawable.list_bg_dark):getResources().getDrawable(R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		// The text view is found by an id from the alertdialogpro library's resources, so the
		// inflated layout must use that id.
		mText = (CheckedTextView) findViewById(com.alertdialogpro.R.id.text);
		mText.setText(customMenu.getTextResId());

		mIcon = (ImageView) findViewById(R.id.item_icon);
		mIcon.setImageResource(customMenu.getIconResId());
	}

	/**
	 * Set the text for this item.
	 * @param text to set
	 */
	public void setText(String text) {
		mText.setText(text);
	}

	/**
	 * Set the icon for this item
	 * @param iconResId to set
	 */
	public void setIcon(int iconResId) {
		mIcon.setImageResource(iconResId);
	}

	@Override
	public boolean isChecked() {
		return mText.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		mText.setChecked(checked);
	}

	@Override
	public void toggle() {
		mText.toggle();
	}
}
