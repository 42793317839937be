/*
 * Builds a file row from row_titled_file with a name, optional details, an icon looked up in
 * FileEntry.ICON_IDS and an optional title above it. The constructor finds each child view once,
 * so the setters can change them later.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;

public class FileEntryView extends LinearLayout {

	TextView nameView;
	TextView detailsView;
	TextView titleView;
	View titleHolderView;
	ImageView iconView;
	
	public FileEntryView(Context context, String name, int iconId, String description, String title) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_titled_file, this);
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		detailsView = (TextView) findViewById(R.id.item_details);
		if (description != null) { detailsView.setText(description); } else { detailsView.setVisibility(GONE); }
		iconView = (ImageView) findViewById(R.id.item_icon);
		iconView
				.setImageResource(
						(iconId < FileEntry.ICON_IDS.length) ? FileEntry.ICON_IDS[iconId] : R.drawable.icon_folder);
		titleView = (TextView) findViewById(R.id.item_title);
		titleHolderView = findViewById(R.id.item_title_holder);
		// Delegates to setTitle, so a null title hides the title holder from the start, exactly as
		// a later call would.
		setTitle(title);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setDescription(String description) {
		if (description != null) {
			detailsView.setText(description);
			// Reshows the details line in case a previous null description hid it.
			detailsView.setVisibility(VISIBLE);
		} else {
			detailsView.setVisibility(GONE);
		}
	}
	
	public void setType(int iconId) {
		iconView
				.setImageResource(
						(iconId < FileEntry.ICON_IDS.length) ? FileEntry.ICON_IDS[iconId] : R.drawable.icon_folder);
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// The whole holder is hidden for a null title, not just the text; an empty string still
		// counts as a title and keeps it shown.
		titleHolderView.setVisibility(title == null ? GONE : VISIBLE);
	}
	
}
