/*
 * One page thumbnail in a horizontal preview strip: a paper frame sized to the rendered bitmap, a
 * surface that draws it, a page label and, outside scan mode, a check button. setPage hands the
 * page to RenderDispatcher and cancels the earlier render when the item is reused for another
 * page. A bitmap of a new size only records new layout parameters, which take effect when
 * applyPendingLayout is called later. Check clicks are forwarded to a HorizontalListView parent.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.RenderDispatcher;
import com.torrofen.printhand.RenderTask;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Page;

public class PagePreviewItem extends LinearLayout implements Checkable {
	private CheckButton checkButton;
	private PageSurfaceView surfaceView;
	private TextView pageNumView;
	/**
	 * -1 means no page is assigned yet; initViews does not set this field, only setPage does.
	 */
	private int pageNum = -1;
	private int totalPages;
	private RenderTask renderHandle;
	private ViewGroup paperLayout;
	private ViewGroup.LayoutParams pendingLayoutParams;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private String scanTitle = "";
	public boolean scanMode;

	public PagePreviewItem(Context context, int pageNum, int totalPages, int viewWidth, int viewHeight, boolean scanMode, String title) {
		super(context);
		this.scanMode = scanMode;
		// scanMode and scanTitle must be set before initViews, which reads both.
		this.scanTitle = title;
		initViews(context, pageNum, totalPages, viewWidth, viewHeight);
	}
	
	public void applyPendingLayout() {
		if (pendingLayoutParams != null) {
			int oldLeft = this.getLeft();
			int oldWidth = paperLayout.getWidth();
			int oldHeight = paperLayout.getHeight();
			if (oldWidth != pendingLayoutParams.width || oldHeight != pendingLayoutParams.height) {
				paperLayout.setLayoutParams(pendingLayoutParams);
				// When the item sits partly past the left edge, it is shifted by the old width
				// minus the old height; a 300-wide, 400-high frame moves 100 px left.
				if (oldLeft < 0) {
					offsetLeftAndRight(oldWidth - oldHeight);
				}
			}
			// Cleared even when the sizes already matched, so the same parameters are not applied
			// again.
			pendingLayoutParams = null;
			
		}
		surfaceView.invalidate();
	}

	public int getPageNum() {
		return pageNum;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}	

	public int getViewWidth() {
		return viewWidth;
	}

	@Override
	public boolean isChecked() {
		return checkButton.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		checkButton.setChecked(checked);
	}
	
	public void setPreviewBitmap(Bitmap previewBitmap) {
		ViewGroup.LayoutParams params = paperLayout.getLayoutParams();
		if (params.width != previewBitmap.getWidth() || params.height != previewBitmap.getHeight()) {
			params.width = previewBitmap.getWidth();
			params.height = previewBitmap.getHeight();
			
			// The frame's own parameter object is changed in place and only remembered here;
			// applyPendingLayout later compares it with the measured size.
			pendingLayoutParams = params;
		}
		surfaceView.setPreviewBitmap(previewBitmap);
	}
	
	public void setScanTitleString(String title) {
		scanTitle = title;
	}

	@Override
	public void toggle() {
		checkButton.toggle();
	}

	private void initViews(Context context, int pageNum, int totalPages, int viewWidth, int viewHeight) {
		this.totalPages = totalPages;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_preview, this);
		
		paperLayout = (ViewGroup) findViewById(R.id.item_paper);
		ViewGroup.LayoutParams params = paperLayout.getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		paperLayout.setLayoutParams(params);
		
		surfaceView = (PageSurfaceView) findViewById(R.id.item_surface);
		surfaceView.setDrawingCacheEnabled(false);
		
		checkButton = (CheckButton) findViewById(R.id.check_button);
		
		if (scanMode) {
			checkButton.setVisibility(View.INVISIBLE);
		} else {
			checkButton.setChecked(false);
			checkButton.setOnClickListener(clickListener);
		}
		
		pageNumView = (TextView) findViewById(R.id.item_page_num);
		if (scanMode) {
			pageNumView.setText(scanTitle);
		} else {
			String label = getResources().getString(R.string.label_of_pages);
			// pageNum is zero-based, so page 0 of 5 fills the label's placeholders with 1 and 5.
			pageNumView.setText(String.format(label, pageNum + 1, totalPages));
		}
	}
	
	public void setPage(Page page, int pageNum) {
		// No cancel on the first assignment or when the same page is set again, but a new render
		// starts in every case.
		if (this.pageNum != -1 && this.pageNum != pageNum) {
			RenderDispatcher.cancelTask(renderHandle, this.pageNum);
		}
		this.pageNum = pageNum;
		renderHandle = RenderDispatcher.startRender(this, page);
		if (scanMode) {
			pageNumView.setText(scanTitle);
		} else {
			String label = getResources().getString(R.string.label_of_pages);
			pageNumView.setText(String.format(label, pageNum + 1, totalPages));
		}
	}
	
	public void refreshPreview() {
		surfaceView.reset();
		surfaceView.invalidate();
	}

	/**
	 * Field initialisers run before the constructor body, so this listener already exists when
	 * initViews attaches it.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewParent parent = getParent();
			if (parent != null && parent instanceof HorizontalListView) {
				((HorizontalListView) parent).onPageChecked(PagePreviewItem.this, pageNum);
			}
		}
	};
}
