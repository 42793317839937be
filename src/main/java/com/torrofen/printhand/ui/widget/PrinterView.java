/*
 * Builds one list row for a printer: inflates the row layout into itself, picks a background from
 * the dialog flag and the PrintHand theme flag, and fills a name, an owner/description line and a
 * type icon from an IPrinter. The setters let a list adapter reuse the same row for another
 * printer, and they toggle the remove button and the checked marker afterwards. Icon choice
 * depends on the isDialog flag fixed at construction, so a row built for a dialog keeps the dialog
 * icon set.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.IPrinter;

public class PrinterView extends LinearLayout{

	/**
	 * Icons for list rows, indexed by the code from IPrinter.getType(). There are 11 entries, so
	 * type 0 gives the first icon and any type of 11 or more falls back in setType.
	 */
	static final int[] TYPE_ICONS = {R.drawable.icon_printer2_wf, 
									 R.drawable.icon_printer2_bt, 
									 R.drawable.icon_printer2_cloud, 
									 R.drawable.icon_printer2_smb,
									 R.drawable.icon_printer2_usb, 
									 R.drawable.icon_printer2_ph, 
									 R.drawable.icon_printer2_wf, 
									 R.drawable.icon_printer2_wf,
									 R.drawable.icon_printer2_business,
									 R.drawable.icon_printer2_scan,
									 R.drawable.icon_printer2_mfp};

	/**
	 * Small icons for dialog rows, indexed the same way. There are 12 entries, so type 11 maps to
	 * a dialog icon here while the list table falls back for it.
	 */
	static final int[] TYPE_ICONS_DIALOG = {R.drawable.icon_wifi_s, 
										 R.drawable.icon_bluetooth_s, 
										 R.drawable.icon_cloud_s, 
										 R.drawable.icon_smb_s,
										 R.drawable.icon_usb_s, 
										 R.drawable.icon_ph_s, 
										 R.drawable.icon_wifi_s, 
									 	 R.drawable.icon_wifi_s,
									 	 R.drawable.icon_business_s,
									 	 R.drawable.icon_wifi_s,
									 	 R.drawable.icon_wifi_s,
									 	 R.drawable.icon_pdf_s};	
	
	TextView mName;
	TextView mOwner;
	ImageView mType;
	LinearLayout mRemove;
	LinearLayout mChecked;
	TextView mDescription;
	/**
	 * Set once in the constructor and read by setType to choose between the two icon tables.
	 */
	boolean isDialog;
	
	public PrinterView(Context context, IPrinter iPrinter) {
		this( context, iPrinter, false, false, false );
	}
	
	public PrinterView(Context context, IPrinter iPrinter, boolean isDialog, boolean isMenu, boolean isRecent) {
		super(context);
		
		this.isDialog = isDialog;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_printer, this);
		// Dialog rows ignore the theme flag; other rows choose the dark or light list background
		// from PrintHand.isBlackTheme.
		setBackgroundDrawable(getResources().getDrawable(
				isDialog ? R.drawable.dialog_list_bg : (PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg)
				));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		mName = (TextView) findViewById(R.id.item_name);
		mName.setText(iPrinter.getName());
		// Menu rows use the light button colors regardless of theme, dialog rows follow the theme,
		// and plain rows keep the layout's own text color.
		if (isMenu) mName.setTextColor(getResources().getColorStateList(R.color.button_color));
		else if (isDialog) mName.setTextColor(getResources().getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color));
		
		mOwner = (TextView) findViewById(R.id.item_owner);
		setOwner(iPrinter.getOwner(), iPrinter.getDescription());
		
		mType = (ImageView) findViewById(R.id.item_icon);
		setType(iPrinter.getType());
		
		mRemove = (LinearLayout) findViewById(R.id.bt_remove_recent_printer);
		
		mChecked = (LinearLayout) findViewById(R.id.item_checked);
				
	}
		
	public void setName(String name) {
		mName.setText(name);
	}
	
	public void setRemoveable(boolean removeable) {
		mRemove.setVisibility(removeable ? VISIBLE : GONE);
	}
	
	public void setOnRemoveButtonClickListener(View.OnClickListener l) {
		mRemove.setOnClickListener(l);
	}
	
	public void setChecked(boolean checked) {
		mChecked.setVisibility(checked ? VISIBLE : GONE);
	}
	
	public void setOwner(String owner, String description) {
		boolean isEmptyOwner = owner == null || owner.trim().length() == 0;
		boolean isEmptyDescription = description == null || description.trim().length() == 0;
		
		// Joins the two parts with a comma only when both are non-blank: description "Laser" and
		// owner "Office" give "Laser, Office", while "Laser" alone gives "Laser". Blank checks
		// trim, but the text keeps the untrimmed values.
		mOwner.setText((isEmptyDescription ? "" : description) + ((isEmptyDescription || isEmptyOwner) ? "" : ", ") + (isEmptyOwner ? "" : owner));
		// Hides the line when both parts are blank, so the row shows only the name.
		mOwner.setVisibility((isEmptyOwner && isEmptyDescription) ? GONE : VISIBLE);
	}
	
	public void setType(int type) {
		// In a dialog row, type 3 picks TYPE_ICONS_DIALOG[3]; a code past the end of the table
		// shows the generic small printer icon instead.
		if( isDialog ) mType.setImageResource(type < TYPE_ICONS_DIALOG.length ? TYPE_ICONS_DIALOG[type] : R.drawable.icon_printer2_s);
		else mType.setImageResource(type < TYPE_ICONS.length ? TYPE_ICONS[type] : R.drawable.icon_printer2);
	}

}
