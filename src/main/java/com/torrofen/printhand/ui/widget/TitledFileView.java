/*
 * Builds a file row with an optional section title above it. It inflates the titled file layout,
 * sets the name and a details line, and picks an icon from XFile.RES_IDS by type. The description
 * and title setters both show or hide their views, so an adapter can reuse a row across items with
 * and without them.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;

public class TitledFileView extends LinearLayout {

	TextView mName;
	TextView mDescription;
	ImageView mType;
	TextView mTitle;
	View mTitleHolder;
	
	public TitledFileView(Context context, String name, int type, String description, String title) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_titled_file, this);
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(name);
		
		mDescription = (TextView) findViewById(R.id.item_details);
		// A null description only hides the line; an empty string keeps it visible but blank.
		if (description != null) mDescription.setText(description);
		else mDescription.setVisibility(View.GONE);
		
		mType = (ImageView) findViewById(R.id.item_icon);
		// A type at or beyond the end of XFile.RES_IDS shows the folder icon.
		mType.setImageResource(type < XFile.RES_IDS.length ? XFile.RES_IDS[type] : R.drawable.icon_folder);
		
		mTitle = (TextView) findViewById(R.id.item_title);
		mTitleHolder = findViewById(R.id.item_title_holder);
		
		setTitle(title);		
	}
	
	public void setDescription(String dscription) {
		if (dscription != null) {
			mDescription.setText(dscription);
			// Made visible again explicitly, because a reused row may have had its line hidden by
			// an earlier null.
			mDescription.setVisibility(View.VISIBLE);
		} else {
			mDescription.setVisibility(View.GONE);
		}
	}
	
	public void setName(String name) {
		mName.setText(name);
	}
	
	public void setType(int type) {
		mType.setImageResource(type < XFile.RES_IDS.length ? XFile.RES_IDS[type] : R.drawable.icon_folder);
	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
		// Only null hides the title holder; an empty title still leaves the holder visible.
		mTitleHolder.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

}
