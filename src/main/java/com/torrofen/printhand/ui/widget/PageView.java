/*
 * Shows one print preview page: a paper frame sized to the given width and height, a
 * PageSurfaceView inside it that draws the bitmap, a page label and a check button. setPage binds
 * a page number and starts a render through RenderManager, stopping the previous render when the
 * number changes. setPreviewBitmap records any size change, and invalidatePageSurfaceView applies
 * it and redraws. In scan preview mode the check button is hidden and the label shows a fixed
 * title instead of a page count. Checkable calls are forwarded to the check button, and its clicks
 * go to a HorizontalListView parent.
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

import com.torrofen.printhand.RenderManager;
import com.torrofen.printhand.RenderTask;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.IPage;

public class PageView extends LinearLayout implements Checkable {

    public boolean scanPreview = false;

    private int width;
    private int height;

    private int totalPages;
    /**
     * Stays -1 until the first setPage, which treats -1 as having no earlier render to stop.
     */
    private int pageNum = -1;

    private ViewGroup.LayoutParams newParams;
    private ViewGroup paperView;
    private PageSurfaceView surfaceView;
    private TextView textView;
    private CheckButton checkButton;
    private RenderTask renderTask;

    private String scanTitleString = "";

    /**
     * A click toggles this page in the enclosing HorizontalListView and does nothing under any
     * other parent. Before setPage has run, the page number passed is -1.
     */
    private OnClickListener onCheckButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewParent parent = getParent();
            if (parent != null && parent instanceof HorizontalListView) {
                ((HorizontalListView)parent).toggleChild(PageView.this, pageNum);
            }
        }};

    public PageView(Context context, int pageNum, int totalPages, int width, int height) {
        super(context);
        initPageView(context, pageNum, totalPages, width, height);
    }

    public PageView(Context context, int pageNum, int totalPages, int width, int height, boolean scanPreview, String scanTitleString) {
        super(context);

        // These are set before initPageView because it reads both to decide the button's
        // visibility and the label text.
        this.scanPreview = scanPreview;
        this.scanTitleString = scanTitleString;

        initPageView(context, pageNum, totalPages, width, height);
    }

    public void setScanTitleString(String title) {
        scanTitleString = title;
    }

    private void initPageView(Context context, int pageNum, int totalPages, int width, int height) {
        this.totalPages = totalPages;
        this.width = width;
        this.height = height;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_preview, this);

        paperView = (ViewGroup)findViewById(R.id.item_paper);
        ViewGroup.LayoutParams params = paperView.getLayoutParams();
        params.width = width;
        params.height = height;
        paperView.setLayoutParams(params);

        surfaceView = (PageSurfaceView)findViewById(R.id.item_surface);
        surfaceView.setDrawingCacheEnabled(false);

        checkButton = (CheckButton)findViewById(R.id.check_button);
        if (scanPreview) {
            checkButton.setVisibility(View.INVISIBLE);
        } else {
            checkButton.setChecked(false);
            checkButton.setOnClickListener(onCheckButtonClickListener);
        }

        textView = (TextView)findViewById(R.id.item_page_num);

        if (scanPreview) {
            textView.setText(scanTitleString);
        } else {
            // The label shows the page as 1-based: pageNum 0 with 12 pages formats 1 and 12 into
            // label_of_pages.
            textView.setText(String.format(getResources().getString(R.string.label_of_pages), (pageNum + 1), totalPages));
        }
    }

    /**
     * Applies a size recorded by setPreviewBitmap once, then redraws. If the frame size differs,
     * it sets the new params. When the view's left edge is below 0, it also shifts the view by the
     * old width minus the old height, so a 300 by 400 frame moves 100 pixels left.
     */
    public void invalidatePageSurfaceView() {
        if (newParams != null) {
            int left = getLeft();
            int pvWidth = paperView.getWidth();
            int pvHeight = paperView.getHeight();
            if (pvWidth != newParams.width || pvHeight != newParams.height) {
                paperView.setLayoutParams(newParams);
                if (left < 0) offsetLeftAndRight(pvWidth - pvHeight);
            }
            newParams = null;
        }
        surfaceView.invalidate();
    }

    public void setPreviewBitmap(Bitmap image) {
        ViewGroup.LayoutParams params = paperView.getLayoutParams();
        // params is the frame's live LayoutParams object and is changed in place here. Calling
        // setLayoutParams to apply the change is left to invalidatePageSurfaceView.
        if (params.width != image.getWidth() || params.height != image.getHeight()) {
            params.width = image.getWidth();
            params.height = image.getHeight();
            newParams = params;
        }
        surfaceView.setPreviewBitmap(image);
    }

    public void setPage(IPage page, int num) {
        // The old render is stopped only when a different page number was bound before. A new
        // render task is started every time.
        if (pageNum != -1 && pageNum != num) {
            RenderManager.stopRender(renderTask, pageNum);
        }
        pageNum = num;
        renderTask = RenderManager.startRender(this, page);

        if (scanPreview) {
            textView.setText(scanTitleString);
        } else {
            textView.setText(String.format(getResources().getString(R.string.label_of_pages), (num + 1), totalPages));
        }
    }

    public int getPageNum() {
        return pageNum;
    }

    public void clear() {
        surfaceView.clearBitmap();
        surfaceView.invalidate();
    }

    /**
     * Returns the size given at construction, not any size a bitmap set later.
     */
    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

    @Override
    public boolean isChecked() {
        return checkButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkButton.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkButton.toggle();
    }

}
