/*
 * Builds a row for each entry of a mixed list: a PrinterRowView for a Printer, a FileItemView for
 * a Device, and a FileItemView named ".." with type "up" for any other object. A recycled view is
 * reused only when it has the class that entry needs. A printer row is checked when it equals the
 * printer manager's current printer.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.Printer;

import java.util.List;

public class MixedListAdapter extends BaseAdapter {

	private Context context;
	private List<Object> items;

	public MixedListAdapter(Context context, List<Object> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);

		if (item instanceof Printer) {
			Printer printer = (Printer) item;
			// The list mixes row classes, so a recycled FileItemView can arrive here; the class
			// test decides whether to reuse it.
			if (convertView == null || !(convertView instanceof PrinterRowView)) {
				convertView = new PrinterRowView(context, printer);
			} else {
				PrinterRowView printerRowView = (PrinterRowView) convertView;
				printerRowView.setName(printer.getName());
				printerRowView.setOwnerAndDescription(printer.getOwner(), printer.getDescription());
				printerRowView.setType(printer.getType());
			}
			// This runs on every call, for new and reused rows alike, so a stale check mark is
			// cleared; a null current printer leaves every printer row unchecked.
			Printer selectedPrinter = PrintHand.printersManager.getCurrentPrinter();
			((PrinterRowView) convertView).setChecked((selectedPrinter != null) && (selectedPrinter.equals(printer)));

		} else {
			if (item instanceof Device) {
				Device device = (Device) item;
				if (convertView == null || !(convertView instanceof FileItemView)) {
					convertView = new FileItemView(context, device);
				} else {
					FileItemView fileItemView = (FileItemView) convertView;
					fileItemView.setName(device.getName());
					fileItemView.setDescription(device.getDescription());
					fileItemView.setType(device.getType());
				}
			} else {
				if (convertView == null || !(convertView instanceof FileItemView)) {
					convertView = new FileItemView(context);
				} else {
					FileItemView fileItemView = (FileItemView) convertView;
					// Any entry that is neither a Printer nor a Device is shown as the ".." entry,
					// whatever the object is.
					fileItemView.setName("..");
					fileItemView.setDescription(null);
					fileItemView.setType("up");
				}
			}

		}

		return convertView;
	}

}
