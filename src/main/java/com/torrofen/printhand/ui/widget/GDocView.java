/*
 * Builds a fixed-size list row from row_explorer, showing a name and an icon resource and keeping
 * the description line hidden. FolderAdapter creates these rows and relabels recycled ones with
 * setName and setResId.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;

public class GDocView extends LinearLayout {
	
	TextView mName;
	ImageView mType;

	public GDocView(Context context, String name, int resId) {	
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_explorer, this);
		// Background and minimum height are set in code, so every row gets the list look.
		setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(name);
		
		TextView description = (TextView) findViewById(R.id.item_details);
		description.setVisibility(View.GONE);

		mType = (ImageView) findViewById(R.id.item_icon);
		mType.setImageResource(resId);
	}
	
	public void setName(String name) {
		mName.setText(name);
	}
	
	public void setResId(int resId) {
		mType.setImageResource(resId);
	}
	
}
