/*
 * Wraps a CheckedTextView in a themed list row so a list can treat the whole row as Checkable.
 * Check state lives only in the inner text view, and each Checkable method forwards to it. The row
 * takes only its text from the SettingsDialogItem.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class SettingsDialogView extends LinearLayout implements Checkable{

	private CheckedTextView mText;

	
	public SettingsDialogView(Context context, SettingsDialogItem item) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_dialog_item, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		// The id comes from the alertdialogpro library's resources, so the inflated layout must
		// contain a CheckedTextView with that id.
		mText = (CheckedTextView) findViewById(com.alertdialogpro.R.id.text);
		mText.setText(item.getText());
		
		
	}

	public void setText(String s) {
		mText.setText(s);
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
