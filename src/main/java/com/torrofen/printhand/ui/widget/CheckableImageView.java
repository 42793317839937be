/*
 * A framed thumbnail tile that shows its check state by swapping a small overlay icon. The
 * inflated layout supplies the item_image and check_image views, and every other method reaches
 * them through the two fields. setChecked is the one place that both stores the flag and redraws
 * the overlay, so toggle and setImage go through it.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class CheckableImageView extends FrameLayout implements Checkable {

	private boolean checked;
	ImageView checkImage, itemImage;

	public CheckableImageView(Context context, boolean checked) {
		super(context);

		Resources res = getResources();
		setBackgroundDrawable(res.getDrawable(PrintHand.darkTheme ? R.drawable.checkable_image_view_dark : R.drawable.checkable_image_view));

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.checkable_image_view, this);

		itemImage = (ImageView) findViewById(R.id.item_image);
		// Placeholder thumbnail, shown until setImage supplies a bitmap.
		itemImage.setImageDrawable(res.getDrawable(R.drawable.thumbnail));

		checkImage = (ImageView) findViewById(R.id.check_image);

		this.checked = checked;
		setChecked(checked);
	}

	public ImageView getImage() {
		return itemImage;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;

		Resources res = getResources();

		checkImage.setImageDrawable(res.getDrawable(checked ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));
	}

	public void setImage(Bitmap image) {
		itemImage.setImageBitmap(image);
		setChecked(checked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
