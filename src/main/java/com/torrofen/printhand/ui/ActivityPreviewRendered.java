package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the previews whose pages come from a renderer (RenderingImages, RenderingFiles)
 * or from lines of text (calendar, call log, contacts): the pages are handed to PreviewActivityBase
 * as Page objects.
 */
abstract class ActivityPreviewRendered extends PreviewActivityBase {

	/** What a renderer gives: a page at print size, or a preview thumbnail. */
	interface PageSource {
		IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes);

		IPage previewPage(int pageNum, int width, int height, int quality);
	}

	protected PageSource source;

	@Override
	protected void isCracked() {
	}

	@Override
	protected void sendCampaignStats() {
		applyAppRestrictions();
		dismissDialogs();
	}

	@Override
	protected Page renderPage(int pageNum, int width, int height, int quality) {
		// Until a subclass sets source, every page is null.
		return source == null ? null : wrap(source.previewPage(pageNum, width, height, quality));
	}

	@Override
	protected Page renderPageWithOptions(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
		return source == null ? null : wrap(source.page(pageNum, paperWidth, paperHeight, hRes, vRes));
	}

	/**
	 * Adapts an IPage to the Page that PreviewActivityBase draws; a null page stays null.
	 */
	protected Page wrap(final IPage page) {
		if (page == null) {
			return null;
		}
		return new Page() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				return page.getBitmapFragment(rect);
			}

			@Override
			public Picture getPicture() {
				return page.getPicture();
			}
		};
	}

	/** Shows count pages with the title lines of both preview dashboards. */
	protected void showPages(int count, String prefix, String name, String description) {
		// maxPages is set before the dashboards are bound so both show the new count.
		maxPages = count;
		bindPreviewGroup((ViewGroup) findViewById(R.id.preview_dashboard_h), prefix, name, description);
		bindPreviewGroup((ViewGroup) findViewById(R.id.preview_dashboard_v), prefix, name, description);
		dismissDialogs();
	}

	/**
	 * Lays lines of text out on pages: as many lines as fit the paper height at 12 points, with
	 * half an inch of margin.
	 */
	static class TextPages implements PageSource {

		/**
		 * The text is 12 pt on a 14 pt line pitch. Example: Letter at 792 pt holds (792 - 72) / 14
		 * = 51 lines.
		 */
		private static final int LINE_PT = 14;
		private static final int MARGIN_PT = 36;
		private final List<String> lines;
		private final int linesPerPage;

		TextPages(List<String> lines, int paperWidthPt, int paperHeightPt) {
			this.lines = lines;
			// At least one line per page, even when the paper is shorter than the two margins.
			this.linesPerPage = Math.max(1, (paperHeightPt - 2 * MARGIN_PT) / LINE_PT);
		}

		int getPageCount() {
			// Rounds up, and an empty list still gives one blank page. Example: 120 lines at 51
			// per page gives 3 pages.
			return Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
		}

		List<String> getPageLines(int pageNum) {
			// A page past the end gives an empty list, not an exception. The copy keeps callers
			// off a view of lines.
			int from = Math.min(lines.size(), pageNum * linesPerPage);
			int to = Math.min(lines.size(), from + linesPerPage);
			return new ArrayList<String>(lines.subList(from, to));
		}

		/** Draws one page on a canvas of width x height pixels. */
		void draw(Canvas canvas, int pageNum, int width, int height) {
			canvas.drawColor(Color.WHITE);
			// Only the height sets the scale, from the laid-out height (lines x 14 + 72 pt).
			// Example: 51 lines is 786 pt; at 3300 px that is about 4.2 px per point. Text wider
			// than the sheet is cut off.
			float scale = height / (float) (linesPerPage * LINE_PT + 2 * MARGIN_PT);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(12 * scale);
			// The first baseline sits one line pitch below the top margin.
			float y = (MARGIN_PT + LINE_PT) * scale;
			for (String line : getPageLines(pageNum)) {
				canvas.drawText(line, MARGIN_PT * scale, y, paint);
				y += LINE_PT * scale;
			}
		}

		private IPage render(final int pageNum, final int width, final int height) {
			return new IPage() {
				@Override
				public Bitmap getBitmapFragment(Rect rect) {
					Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					// The whole page is drawn, shifted so the fragment's corner is at 0,0; the
					// bitmap's bounds cut away the rest.
					canvas.translate(-rect.left, -rect.top);
					draw(canvas, pageNum, width, height);
					return bitmap;
				}

				@Override
				public Picture getPicture() {
					Picture picture = new Picture();
					draw(picture.beginRecording(width, height), pageNum, width, height);
					picture.endRecording();
					return picture;
				}
			};
		}

		@Override
		public IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
			return render(pageNum, paperWidth * hRes / 72, paperHeight * vRes / 72);
		}

		@Override
		public IPage previewPage(int pageNum, int width, int height, int quality) {
			return render(pageNum, width, height);
		}
	}

	/** Shows lines of text as pages. */
	protected void showLines(List<String> lines, String name) {
		// Lines are laid out once for the default paper; other paper sizes rescale the same pages
		// by height.
		TextPages pages = new TextPages(lines, defaultPaperWidth, defaultPaperHeight);
		source = pages;
		showPages(pages.getPageCount(), "", name, getString(R.string.label_n_items, lines.size()));
	}
}
