/*
 * Renders one row in an SMB browse list, built either from an ISmbFile or for the parent-directory
 * entry. Both constructors inflate the same server row layout and apply the theme background. Both
 * then bind through the public setters, which SmbAdapter also calls when it reuses a row for
 * another item.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetailsSMB;
import com.torrofen.printservice.ISmbFile;

public class SmbView extends LinearLayout {

	TextView mName;
	TextView mDescription;
	ImageView mType;

	public SmbView(Context context, ISmbFile smbFile) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_server, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		setName(smbFile.getServer());
		
		mDescription = (TextView) findViewById(R.id.item_description);
		setDescription(smbFile.getPath());
		
		mType = (ImageView) findViewById(R.id.item_icon);
		setType(smbFile.getType());
	}
	
	public SmbView(Context context, FragmentPrinterDetailsSMB.Up up) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_server, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		// The up entry shows ".." with no description line and type code 99, which setType maps to
		// the up icon.
		setName("..");
		
		mDescription = (TextView) findViewById(R.id.item_description);
		setDescription(null);
		
		mType = (ImageView) findViewById(R.id.item_icon);
		setType(99);
	
	}
	
	public void setName(String name) {
		mName.setText(name);
	}
	
	public void setDescription(String description) {
		mDescription.setText(description);
		// Hidden for null or blank text, so the up entry, and any file with an empty path, shows
		// only the name.
		mDescription.setVisibility((description == null || description.trim().length() == 0) ? GONE : VISIBLE);
	}
	
	public void setType(int type) {
		// Code 99 selects icon_up and 4 selects icon_comp; every other code gets icon_workgroup.
		// For example, setType(4) shows icon_comp and setType(0) shows icon_workgroup.
		mType.setImageResource(type == 99 ? R.drawable.icon_up : (type == 4 ? R.drawable.icon_comp : R.drawable.icon_workgroup ) );
	}
	
}
