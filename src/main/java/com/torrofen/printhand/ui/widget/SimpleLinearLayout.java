/*
 * Lays out a focusable dashboard button from XML. It reads an icon, text and title from the
 * CheckableLinearLayout styleable, inflates the option button layout, and fills only the parts
 * that were given. setText and setArrow later change the text and the trailing arrow by looking
 * the child views up again.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;

public class SimpleLinearLayout extends LinearLayout {

	private Drawable mIcon;
	private Drawable bg;
	private String mText,mTitle;
	
	public SimpleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		bg = getResources().getDrawable(R.drawable.dashboard_button_bg);
        setFocusable(true);
        setBackgroundDrawable(bg);
        
        // Attributes are read by index within that styleable; any attribute left out yields null,
        // and the matching child then keeps whatever the layout defines.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableLinearLayout, 0, 0);
        this.mIcon = a.getDrawable(1);
        this.mText = a.getString(2);
        this.mTitle = a.getString(3);
    	
    
    	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.option_button, this);
    	if (mIcon!=null) {
    		ImageView item_icon= (ImageView) findViewById(R.id.item_icon);
    		item_icon.setImageDrawable(mIcon);
    	}
    
    	if (mText!=null) {
    		TextView item_text= (TextView) findViewById(R.id.item_text);
    		item_text.setText(mText);
    		
    	}
    	
    	if (mTitle!=null) {
       		TextView item_title= (TextView) findViewById(R.id.item_title);
       		item_title.setText(mTitle);
       		
       	}
        
       
        // Recycled only after all three values are read, because a TypedArray must not be used
        // after recycle.
        a.recycle();
	}
	
	public SimpleLinearLayout(Context context) {
        super(context);
       
    }

	
	/**
	 * Stores the text and writes it straight to the child view; this does not depend on whether
	 * the attribute was set.
	 */
	public void setText(String text) {
		mText = text;
		TextView item_text= (TextView) findViewById(R.id.item_text);
		item_text.setText(mText);
	}
	
	public void setArrow(boolean active) {
		 ImageView item_arrow_icon = (ImageView) findViewById(R.id.item_icon_arrow);
		 // Passing false clears the arrow image instead of changing visibility, so the ImageView
		 // itself stays in the layout.
		 item_arrow_icon.setImageDrawable(active ? getResources().getDrawable(R.drawable.icon_arrow2):null);
	}

}
