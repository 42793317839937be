/*
 * Inflates a printer row with a name, a line joining description and owner, a type icon, a check
 * marker and a remove button. The addMargin flag turns on dialog mode, which uses the dialog
 * background and the small icon table; otherwise the theme picks the background and the large
 * icons are used. Setters let MixedListAdapter refill a reused row from another Printer, and
 * setChecked and setRemoveable show or hide the marker and the button.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Printer;

public class PrinterRowView extends LinearLayout {
	
	/**
	 * Both icon tables have fourteen entries, so a printer type maps to the same slot in each.
	 */
	static final int[] printerIcons = new int[] {
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_bt,
		R.drawable.icon_printer2_cloud,
		R.drawable.icon_printer2_smb,
		R.drawable.icon_printer2_usb,
		R.drawable.icon_printer2_ph,
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_wf,
		R.drawable.icon_printer2_business,
		R.drawable.icon_printer2_scan,
		R.drawable.icon_printer2_mfp,
		R.drawable.icon_printer2,
		R.drawable.icon_printer2_wifi_direct,
		R.drawable.icon_spot
	};
	
	static final int[] smallPrinterIcons = new int[] {
		R.drawable.icon_wifi_s,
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
		R.drawable.icon_pdf_s,
		R.drawable.icon_wifi_direct_s,
		R.drawable.icon_spot_s
	};
			
	TextView nameView;
	LinearLayout checkedView;
	TextView ownerView;
	ImageView iconView;
	LinearLayout removeButton;
	
	/**
	 * Set from addMargin in the constructor and read by setType to choose the small table.
	 */
	boolean dialogMode;
	
	public PrinterRowView(Context context, Printer printer) {
		this(context, printer, false, false, false);
	}
	
	public PrinterRowView(Context context, Printer printer, boolean addMargin, boolean checked, boolean removable) {
		super(context);
		
		// This must be set before setType runs below, or the first icon would come from the large
		// table.
		dialogMode = addMargin;

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.row_printer, this);
		
		setBackgroundDrawable(getResources().getDrawable(addMargin ? R.drawable.dialog_list_bg : (PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg)));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(printer.getName());
		// The checked argument only changes the name color; only setChecked controls whether the
		// check marker is visible.
		if (checked) {
			nameView.setTextColor(getResources().getColorStateList(R.color.button_color));
		} else if (addMargin) {
			nameView.setTextColor(getResources().getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color));
		}
		
		ownerView = (TextView) findViewById(R.id.item_owner);
		// ownerView has to be assigned before this call, because setOwnerAndDescription writes
		// into it; the same applies to iconView and setType.
		setOwnerAndDescription(printer.getOwner(), printer.getDescription());
		
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType(printer.getType());
		
		removeButton = (LinearLayout) findViewById(R.id.bt_remove_recent_printer);
		
		checkedView = (LinearLayout) findViewById(R.id.item_checked);
	}
	
	public void setChecked(boolean checked) {
		checkedView.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setOwnerAndDescription(String owner, String description) {
		// Blank means null or only whitespace. For example, description "Laser" with owner
		// "office" gives "Laser, office", a blank description gives "office", and both blank hides
		// the line.
		boolean ownerIsNull = (owner == null || owner.trim().length() == 0) ? true : false;
		boolean descIsNull = (description == null || description.trim().length() == 0) ? true : false;
		
		ownerView.setText(
			  (descIsNull ? "" : description)
			+ ((descIsNull || ownerIsNull) ? "" : ", ")
			+ (ownerIsNull ? "" : owner));

		// GONE takes the empty line out of the layout instead of leaving a gap.
		ownerView.setVisibility((ownerIsNull && descIsNull) ? View.GONE : View.VISIBLE);
	}
	
	public void setOnRemoveButtonClickListener(View.OnClickListener listener) {
		removeButton.setOnClickListener(listener);
	}
	
	public void setRemoveable(boolean removable) {
		removeButton.setVisibility(removable ? View.VISIBLE : View.GONE);
	}
	
	public void setType(int type) {
		if (dialogMode) {
			// Types past the end use the fallback icon; for example, type 3 gives icon_smb_s here
			// or icon_printer2_smb below, and type 20 falls back in either table.
			iconView.setImageResource(type < smallPrinterIcons.length ? smallPrinterIcons[type] : R.drawable.icon_printer2_s);			
		} else {
			iconView.setImageResource(type < printerIcons.length ? printerIcons[type] : R.drawable.icon_printer2);
		}
	}
}
