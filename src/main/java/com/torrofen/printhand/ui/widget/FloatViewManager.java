package com.torrofen.printhand.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * The default float View manager for ListView. Simply creates
 * an ImageView to drag. Can set the background color (default is black).
 */
public class FloatViewManager implements DragSortListView.FloatViewListener {

    private Bitmap dragBitmap;
    private ListView listView;
    private int backgroundColor = Color.BLACK;
    private ImageView floatView;
    
    /**
     * @param lv
     * The ListView
     */
    public FloatViewManager(ListView lv) {
        listView = lv;
    }

    /**
     * Set the float View's bg color.
     * @param color
     * 		Background color of float view.
     */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }
    
    @Override
    public View onCreateFloatView(int position) {
        // The position excludes headers. A child that has scrolled off screen yields null, and no
        // float view is made.
        View v = listView.getChildAt(position + listView.getHeaderViewsCount() -
        		listView.getFirstVisiblePosition());

        if (v == null) {
            return null;
        }

        // The pressed state is cleared so the highlight is not copied into the snapshot.
        v.setPressed(false);

        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        v.setDrawingCacheEnabled(true);
        dragBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        // One ImageView is reused for every drag, and only its bitmap and size are replaced.
        if (floatView == null) {
            floatView = new ImageView(listView.getContext());
        }
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(dragBitmap);
        floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

        return floatView;
    }
    
    @Override
    public void onDestroyFloatView(View v) {
        ((ImageView) v).setImageDrawable(null);
        // This assumes onCreateFloatView produced dragBitmap. Recycling it after clearing the
        // image keeps the view from drawing a freed bitmap.
        dragBitmap.recycle();
        dragBitmap = null;

    }
}
