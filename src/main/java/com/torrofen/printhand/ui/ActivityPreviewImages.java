package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.rendering.RenderingImages;
import com.torrofen.printservice.IPage;

import java.util.ArrayList;

/**
 * Preview and print of images: gallery ids ("image_id"), web addresses ("image_url"), one file
 * ("path") or the images another app sends (ACTION_SEND, ACTION_SEND_MULTIPLE, ACTION_VIEW).
 */
public class ActivityPreviewImages extends ActivityPreviewRendered {

	/**
	 * Adapts RenderingImages to PageSource; the scan preview reuses it for its scanned files.
	 */
	static class Renderer extends RenderingImages implements PageSource {

		Renderer(Context context) {
			super(null, context);
		}

		@Override
		public IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
			return createPage(pageNum, paperWidth, paperHeight, hRes, vRes);
		}

		@Override
		public IPage previewPage(int pageNum, int width, int height, int quality) {
			return createPreviewPage(pageNum, width, height, quality);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		ArrayList<Long> ids = (ArrayList<Long>) intent.getSerializableExtra("image_id");
		ArrayList<String> urls = (ArrayList<String>) intent.getSerializableExtra("image_url");
		ArrayList<String> paths = null;
		ArrayList<Uri> uris = null;
		// Precedence: "path" wins, then ACTION_SEND_MULTIPLE, then a single EXTRA_STREAM, then the
		// intent's data URI. Gallery ids and URLs are read regardless of these.
		if (intent.getStringExtra("path") != null) {
			paths = new ArrayList<String>();
			paths.add(intent.getStringExtra("path"));
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			uris = new ArrayList<Uri>();
			uris.add((Uri) intent.<Parcelable>getParcelableExtra(Intent.EXTRA_STREAM));
		} else if (intent.getData() != null) {
			uris = new ArrayList<Uri>();
			uris.add(intent.getData());
		}
		Renderer renderer = new Renderer(this);
		renderer.setData(ids != null, ids, paths, urls, uris);
		source = renderer;
		// the picture's options (size, orientation, margins ...) are the ones the options screen offers
		for (XOption option : renderer.getOptions()) {
			PrintOption offered = new PrintOption(option.getId(), option.getLabel(), option.getOptions());
			// The option starts from the rendering's current choice; applyAppRestrictions copies
			// the user's pick back.
			offered.selectKey(option.getSelectedKey());
			options.add(offered);
		}

		// The page count follows the same source the rendering takes first: ids, then URLs, then
		// paths, then URIs, and 0 when none is given.
		int count = ids != null ? ids.size() : urls != null ? urls.size() : paths != null ? paths.size() : uris != null ? uris.size() : 0;
		String title = intent.getStringExtra("doc_title");
		showPages(count, intent.getStringExtra("doc_type") != null ? intent.getStringExtra("doc_type") : "",
				title != null ? title : "", getString(R.string.label_n_images, count));
	}

	/** The values chosen on the options screen go back to the rendering. */
	@Override
	protected void applyAppRestrictions() {
		super.applyAppRestrictions();
		for (PrintOption option : options) {
			for (XOption own : ((Renderer) source).getOptions()) {
				// Options are matched by id; an option with no counterpart in the rendering is
				// left alone.
				if (own.getId().equals(option.getKey())) {
					own.setValue(option.getSelectedKey());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set by the printer chooser: the pages are laid out again for the new printer's paper.
		if (imagesReloadPending) {
			// The flag is cleared before redrawing so a later resume does not lay the pages out
			// again.
			imagesReloadPending = false;
			dismissDialogs();
		}
	}
}
