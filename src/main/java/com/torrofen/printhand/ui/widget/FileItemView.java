/*
 * Builds a network browse row from row_server, with the theme's list background and a minimum
 * height. It takes one of two forms: a '..' entry for going up, or a row filled from a Device's
 * name, description and type. Both constructors find each child view before calling the setter
 * that uses it, and setType(String) picks the icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Device;

public class FileItemView extends LinearLayout {
	
	public static class PathHeaderItem {
		
	}

	TextView nameView, descriptionView;
	ImageView iconView;
	
	/**
	 * Initialize with parent path ".."
	 */
	public FileItemView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_server, this); 
		// PrintHand.darkTheme is read once here, so a row keeps the background of the theme in
		// force when it was built.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		nameView = (TextView) findViewById(R.id.item_name);
		setName("..");
		descriptionView = (TextView) findViewById(R.id.item_description);
		// Passing null hides the description line, since the parent entry has none.
		setDescription(null);
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType("up");
	}
	
	public FileItemView(Context context, Device device) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_server, this); 
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		nameView = (TextView) findViewById(R.id.item_name);
		setName(device.getName());
		descriptionView = (TextView) findViewById(R.id.item_description);
		setDescription(device.getDescription());
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType(device.getType());
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
		// Null, empty or whitespace-only descriptions all hide the line; for example '  ' trims to
		// length 0 and is set GONE.
		descriptionView.setVisibility(description == null || description.trim().length() == 0 ? GONE : VISIBLE);
	}

	public void setName(String name) {
		nameView.setText(name);
	}
	
	/** A browse item's type as its jcifs code (Device.getType()): a server or else a workgroup. */
	public void setType(int type) {
		setType(type == jcifs.smb.SmbFile.TYPE_SERVER ? "server" : "workgroup");
	}

	/**
	 * Only 'up' and 'server' pick their own icons, and every other string shows the workgroup
	 * icon; type must not be null, since equals is called on it.
	 */
	public void setType(String type) {
		int iconId = R.drawable.icon_workgroup;
		if (type.equals("up")) {
			iconId = R.drawable.icon_up;
		} else if (type.equals("server")) {
			iconId = R.drawable.icon_comp;
		}
		iconView.setImageResource(iconId);
	}
}
