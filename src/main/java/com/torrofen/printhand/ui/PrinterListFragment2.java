/*
 * Lists the recently used printers followed by the current printer and lets the user pick one for
 * a context menu or start its setup. onCreateView inflates the layout and attaches the inherited
 * click and long-click listeners. It also builds the driver callback around the inherited message
 * handler. onActivityCreated then fills the list, so it relies on rootView and listView already
 * being set. selectPrinter records the chosen printer and its first device in static fields of
 * ActivityPrinter, while onPrinterClick shows a progress message and starts printer setup.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.Printer;

import java.util.List;

public class PrinterListFragment2 extends PrinterDetailsFragment {

	/**
	 * Kept so onActivityCreated can switch between the empty-state text and the list after the
	 * view is built.
	 */
	private View rootView;
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }
		rootView = inflater.inflate(R.layout.fragment_printer_details_recent, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		activity = (ActivityBase) getActivity();
		// Setup results from onPrinterClick come back through this callback to the inherited
		// messageHandler.
		driverCallback = new BaseSetupPrinterCallback(messageHandler);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The current printer goes last, after the recent ones, so list positions match the
		// adapter order used by selectPrinter and onPrinterClick.
		List<Printer> recent = PrintHand.printerManager.getRecentPrinters();
		// A new list is built on each activity creation, so printers and the adapter share one
		// order from the moment the adapter is made.
		printers = ListUtils.newArrayList();
		printers.addAll(recent);
		Printer temp = PrintHand.printerManager.getCurrentPrinter();
		if (null != temp) printers.add(temp);
		
		// Two recent printers and no current printer give size 2, so the list is shown; with none
		// at all, the empty text shows and no adapter is set.
		if (printers.size() > 0) {
			androidx.fragment.app.FragmentActivity activity = getActivity();
			adapter = new PrinterListAdapter(activity, printers, false, false, true);
			rootView.findViewById(R.id.text_empty).setVisibility(View.GONE);
			rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
		} else {
			rootView.findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
			rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void selectPrinter(int position) {
		// Position indexes both the adapter and printers, because the adapter was built from
		// printers in the same order; a non-Printer item does nothing.
		Object item = adapter.getItem(position);
		if (item instanceof Printer) {
			Printer printer = (Printer) item;
			ActivityPrinter.selectedPrinter = printer;
			int type = ActivityPrinter.selectedPrinter.getType();
			
			// The second menu argument is false only for printer types 2 and 5.
			showContextMenu(printers.get(position).getName(), type != 2 && type != 5, true);
			
			List<DiscoveredDevice> deviceList = ActivityPrinter.selectedPrinter.getDevices();
			// Only the first device is preselected; a null or empty device list leaves
			// selectedDevice at its previous value.
			if (null != deviceList && deviceList.size() > 0) ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDevices().get(0);
		}
	}
	
	@Override
	public void onPrinterClick(ListView parent, View view, int position, long id) {
		activity.showProgressMessage(getResources().getString(R.string.label_processing));
		// The printer is stored before setup starts, and the progress message stays until the
		// handler reacts to the callback.
		ActivityPrinter.selectedPrinter = printers.get(position);
		PrintHand.printerManager.setupPrinter(ActivityPrinter.selectedPrinter, true, driverCallback);
	}

}
