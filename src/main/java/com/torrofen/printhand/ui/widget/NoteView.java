/*
 * Adds an arrow icon to FileView rows and uses the arrow's selected state as the Checkable state.
 * The row type decides the arrow: a type of 10 or below removes it, type 11 shows it, and any
 * higher type hides it but keeps its space. The constructor and setType apply the same rule, so
 * recycled rows match freshly built ones.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.torrofen.printhand.dev.R;

public class NoteView extends FileView implements Checkable {
	
	ImageView mArrow;

	public NoteView(Context context, String name, int type, String description) {
		super(context, name, type, description);
		
		mArrow = (ImageView) findViewById(R.id.item_arrow);
		if (type <= 10) {
			mArrow.setVisibility(View.GONE);
		} else if (type == 11) {
			mArrow.setVisibility(View.VISIBLE);
		} else {
			mArrow.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setType(int type) {
		super.setType(type);
		if (type <= 10) {
			mArrow.setVisibility(View.GONE);
		} else if (type == 11) {
			mArrow.setVisibility(View.VISIBLE);
		} else {
			mArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setLeftMargin(int margin) {
		mType.setPadding(margin, 0, 0, 0);
	}

	@Override
	public void setChecked(boolean checked) {
		mArrow.setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return mArrow.isSelected();
	}

	@Override
	public void toggle() {
		mArrow.setSelected(!isChecked());
	}


}
