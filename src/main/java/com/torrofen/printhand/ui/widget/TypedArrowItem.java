/*
 * A file-list row that adds an arrow whose visibility depends on the item type and whose selected
 * state doubles as the row's checked state.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.widget.Checkable;
import android.widget.ImageView;

import com.torrofen.printhand.premium.R;

public class TypedArrowItem extends DriveItemView implements Checkable {
	
	ImageView arrowView;
	
	public TypedArrowItem(Context context, String name, int type,
			String details) {
		super(context, name, type, details);
		arrowView = (ImageView) findViewById(R.id.item_arrow);
		// Types up to 10 have no arrow, type 11 shows it, others keep its space
		if (type <= 10) {
			arrowView.setVisibility(ImageView.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(ImageView.VISIBLE);
		} else {
			arrowView.setVisibility(ImageView.INVISIBLE);
		}
	}

	@Override
	public boolean isChecked() {
		// The check state is not stored separately; it is the arrow view's selected flag.
		return arrowView.isSelected();
	}

	@Override
	public void setChecked(boolean checked) {
		arrowView.setSelected(checked);		
	}
	
	public void setLeftMargin(int margin) {
		// Sets left padding on the icon rather than a margin, and sets its other three paddings to
		// zero.
		iconView.setPadding(margin, 0, 0, 0);
	}

	@Override
	public void setType(int type) {
		super.setType(type);
		// Re-applies the constructor's arrow rule, which a recycled row needs when its type
		// changes.
		if (type <= 10) {
			arrowView.setVisibility(ImageView.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(ImageView.VISIBLE);
		} else {
			arrowView.setVisibility(ImageView.INVISIBLE);
		}
	}

	@Override
	public void toggle() {		
		arrowView.setSelected(!isChecked());
	}
}
