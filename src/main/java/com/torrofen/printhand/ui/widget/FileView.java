/*
 * Builds one explorer row from the row_explorer layout, with a name, an optional description line
 * and a type icon. The setters let a caller reuse the row for another file.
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

public class FileView extends LinearLayout {
	
	TextView mName;
	TextView mDescription;
	ImageView mType;

	public FileView(Context context, String name, int type, String description) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_explorer, this);
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(name);
		
		mDescription = (TextView) findViewById(R.id.item_details);
		if (description != null) {
			mDescription.setText(description);
		} else {
			mDescription.setVisibility(View.GONE);
		}
		
		mType = (ImageView) findViewById(R.id.item_icon);
		// Types at or past the end of XFile.RES_IDS fall back to the folder icon, so with five ids
		// a type of 7 shows a folder.
		mType.setImageResource(type < XFile.RES_IDS.length ? XFile.RES_IDS[type] : R.drawable.icon_folder);
	}
	
	public void setDescription(String description) {
		// Visibility is set again here because the constructor or an earlier call may have hidden
		// the line.
		if (description != null) {
			mDescription.setText(description);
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
	
	public void setIcon(int resId) {  
		mType.setImageResource(R.drawable.icon_folder);
	} 
}
