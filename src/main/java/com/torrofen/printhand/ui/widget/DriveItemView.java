/*
 * Builds one explorer row by inflating row_explorer into itself and filling a name, an optional
 * details line and an icon chosen from FileEntry.ICON_IDS; the setters later update the same three
 * child views.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;

public class DriveItemView extends LinearLayout {
	
	TextView nameView, detailsView;
	ImageView iconView;
	
	public DriveItemView(Context context, String name, int iconId, String description) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_explorer, this); 
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		
		detailsView = (TextView) findViewById(R.id.item_details);
		// A null description hides the details line with GONE, so it takes no space in the row.
		if (description != null) {
			detailsView.setText(description);
		} else {
			detailsView.setVisibility(GONE);
		}
		
		iconView = (ImageView) findViewById(R.id.item_icon);
		
		// iconId indexes FileEntry.ICON_IDS; any value at or past the array's length falls back to
		// the folder icon.
		iconView.setImageResource((iconId < FileEntry.ICON_IDS.length) ? FileEntry.ICON_IDS[iconId] : R.drawable.icon_folder);
		
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setDescription(String description) {
		if (description != null) {
			detailsView.setText(description);
			// VISIBLE is set again because an earlier null description may have left the line
			// GONE.
			detailsView.setVisibility(VISIBLE);
		} else {
			detailsView.setVisibility(GONE);
		}
	}
	
	public void setType(int iconId) {
		iconView.setImageResource((iconId < FileEntry.ICON_IDS.length) ? FileEntry.ICON_IDS[iconId] : R.drawable.icon_folder);
	}
	
	public void setIcon(int iconId) {
		iconView.setImageResource(R.drawable.icon_folder);
	}

}
