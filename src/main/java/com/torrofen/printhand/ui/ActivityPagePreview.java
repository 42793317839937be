package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.torrofen.printhand.ui.widget.ZoomImageView;

/**
 * One preview page shown large, with zoom. The preview hands the picture over in
 * PreviewActivityBase.previewPicture and the page index in the "page_num" extra.
 */
public class ActivityPagePreview extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZoomImageView view = new ZoomImageView(this);
		view.setPicture(PreviewActivityBase.previewPicture);
		setContentView(view);
		// page_num counts from 0, so index 0 shows as "1". A missing extra also shows "1".
		getConfigHelper().buildActionBar(String.valueOf(getIntent().getIntExtra("page_num", 0) + 1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The preview asks for a new picture only while none is held.
		if (isFinishing()) {
			PreviewActivityBase.previewPicture = null;
		}
	}
}
