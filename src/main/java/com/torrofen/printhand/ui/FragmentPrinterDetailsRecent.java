/*
 * Lists the recently used printers plus the current printer and sets one up when tapped.
 * onActivityCreated builds the list from PrintHand.printersManager. A tap stores the printer in
 * ActivityPrinter.printer and calls setup with setupPrinterCallback, which is created in
 * onCreateView and reports through setupPrinterHandler. A long press opens the context menu for
 * the item and records its first transport type as the default.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.PrinterAdapter;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ITransportType;

import java.util.List;

public class FragmentPrinterDetailsRecent extends FragmentPrinterDetails {
	
	private View root;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	// A null container means there is no view to show; onActivityCreated then stops after
    	// building the list.
    	if (container == null) {
    		return null;
    	}

		root = inflater.inflate(R.layout.fragment_printer_details_recent, container, false);
		
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(mOnClickListener);
		listView.setOnItemLongClickListener(mOnLongClickListener);

		
		mActivity = (ActivityBase) getActivity();
		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);

		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        List<IPrinter> recentPrinters = PrintHand.printersManager.getRecentPrintersList();
        
        printerList = Lists.newArrayList();
        printerList.addAll(recentPrinters);
        
        IPrinter currentPrinter = PrintHand.printersManager.getCurrentPrinter();
        // The current printer is appended after the recent ones, so it becomes the last row.
        if (currentPrinter != null) {
        	printerList.add(currentPrinter);
        }
		
        if (getView() == null) {
        	return;
        }
        // An empty list shows the empty-text view in place of the list, and no adapter is set.
        if (printerList.size() > 0) {
        	Activity activity = getActivity();
            adapter = new PrinterAdapter(activity, printerList, false, false, true);
            root.findViewById(R.id.text_empty).setVisibility(View.GONE);
            root.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        } else {
            root.findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
            root.findViewById(android.R.id.list).setVisibility(View.GONE);
        }
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
		ActivityPrinter.printer = printerList.get(position);
    	// Setup runs with the stored printer alone; no driver or transport is chosen here.
    	PrintHand.printersManager.setup(ActivityPrinter.printer, true, setupPrinterCallback);	
	}
		
	@Override
	protected void onListItemLongClick(int position) {
		// The Company check ends the long press without a menu.
		if (Company.isWinchannel()) return;
		Object item = adapter.getItem(position);
		if (item instanceof IPrinter) {
			ActivityPrinter.printer = (IPrinter) item;
			int printerType = ActivityPrinter.printer.getType();
			// The second flag is false for printer types 2 and 5.
			showContextMenu(printerList.get(position).getName(), printerType != 2 && printerType != 5, true);
			List<ITransportType> transportList = ActivityPrinter.printer.getTransportTypeList();
			// A printer without transport types leaves the previous default transport in place.
			if (transportList != null && transportList.size() > 0) {
				ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
			}
		}
	}
	
}
