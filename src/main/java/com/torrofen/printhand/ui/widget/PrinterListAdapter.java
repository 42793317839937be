/*
 * Shows printers as PrinterRowView rows and checks the one equal to the printer manager's current
 * printer. The details, icon and removable options are fixed at construction, and the two-argument
 * constructor leaves all three false. Removable rows other than the current printer get a remove
 * button that deletes the printer from both this list and the manager.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

	protected Context context;
	protected List<Printer> printers;
	private boolean showDetails;
	private boolean showIcon;
	private boolean removable;
	
	public PrinterListAdapter(Context context, List<Printer> printers) {
		this.context = context;
		this.printers = printers;
	}

	public PrinterListAdapter(Context context, List<Printer> printers, boolean showDetails, boolean showIcon, boolean removable) {
		this.context = context;
		this.printers = printers;
		this.showDetails = showDetails;
		this.showIcon = showIcon;
		this.removable = removable;
	}
	
	@Override
	public int getCount() {
		return printers.size();
	}

	@Override
	public Object getItem(int position) {
		return printers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		final Printer printer = printers.get(position);

		PrinterRowView retval;
		
		// A new row takes the printer in its constructor; a recycled row has its name, owner,
		// description and type reset for this printer.
		if (view == null) {
			retval = new PrinterRowView(context, printer, showDetails, showIcon, removable);
		} else {
			retval = (PrinterRowView) view;
			retval.setName(printer.getName());
			retval.setOwnerAndDescription(printer.getOwner(), printer.getDescription());
			retval.setType(printer.getType());
		}
		
		Printer currentPrinter = PrintHand.printerManager.getCurrentPrinter();
		
		boolean checked = currentPrinter != null && currentPrinter.equals(printer);
		retval.setChecked(checked);
		
		retval.setEnabled(true);
		if (removable && !checked) {
			retval.setRemoveable(true);
			// The listener captures this binding's position and printer, and the list is refreshed
			// right after removal so rows are bound again with their new positions.
			retval.setOnRemoveButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					printers.remove(position);
					PrintHand.printerManager.removePrinter(printer);
					notifyDataSetChanged();
				}
			});
		} else {
			retval.setRemoveable(false);
		}
		
		return retval;
	}

}
