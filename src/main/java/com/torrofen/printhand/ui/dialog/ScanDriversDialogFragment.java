/*
 * Offers scan drivers for installation in a dialog. onCreateView loads the drivers with
 * SaneDriver.loadAll on a background thread and posts the resulting items to a main-thread
 * Handler, which fills the shared driverItems list that both the adapter and the OK result use.
 * With driversMissing false, the dialog lists the drivers as check boxes with a running size
 * total; with it true, it shows only a message and keeps just the basic drivers, all selected. OK
 * sends the list to the target fragment through onActivityResult with result code 1, so a target
 * fragment must be set before showing.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.internaldrivers.SaneDriver;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScanDriversDialogFragment extends DialogFragment{

	/**
	 * Chooses the message-only mode over the selectable list; it is read in both onCreateDialog
	 * and the load handler, so it must be set before the dialog is created.
	 */
	boolean driversMissing = false;
	
	TextView messageView = null;

	/**
	 * Running size in kilobytes of the selected drivers: seeded with the basic drivers' sizes when
	 * the list loads, then adjusted as unlocked rows are ticked.
	 */
	int selectedSizeKb = 0;

	/**
	 * Set in onCreateDialog and read in updateSizeText to reach string resources.
	 */
	volatile Activity activity;
	
	ArrayList<DriverItem> driverItems;
	
	DriverListAdapter adapter = null;
	
	public static ScanDriversDialogFragment newInstance() {
		ScanDriversDialogFragment f = new ScanDriversDialogFragment();
		return f;
	}

	private void updateSizeText() {
		// kilobytes to megabytes, rounded down to two decimals
		float sizeMb = (int) ((float) selectedSizeKb / 10.24f);
		// For example, 1536 KB gives 1536 / 10.24 = 150 after truncation, then 1.50 MB; 1000 KB
		// gives 97.65, truncated to 97, then 0.97 MB.
		sizeMb = ((float) sizeMb)/100f;
		messageView.setText(String.format(activity.getResources().getString(R.string.label_choose_scan_drivers),sizeMb));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		activity = getActivity();
		
		AlertDialog.Builder builder;
		
		if (driversMissing) {
			driverItems = new ArrayList<ScanDriversDialogFragment.DriverItem>();
			builder = new AlertDialog.Builder(activity).setMessage(R.string.dialog_install_scan_drivers_text);
		} else {
			View view = View.inflate(activity, R.layout.dialog_fragment_choose_scan_drivers, null);
			driverItems = new ArrayList<ScanDriversDialogFragment.DriverItem>();
			ListView listview = (ListView) view.findViewById(android.R.id.list);
			adapter = new DriverListAdapter(activity, driverItems);
			listview.setAdapter(adapter);
			builder = new AlertDialog.Builder(activity).setView(view);
			messageView = (TextView) view.findViewById(R.id.textMessage);
			messageView.setText(String.format(view.getResources().getString(R.string.label_choose_scan_drivers),0f));
		}
		
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				
				Intent i = new Intent();
				// The whole list goes out, unselected and locked items included, with each item
				// carrying its own selected flag.
				i.putExtra("backends_data", new DriverListHolder(driverItems));
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, i);
				
			}
		});
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				
			}
		});
		
		return builder.create();
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Created on the main thread, so its messages are handled there and the list and adapter
		// change only on the UI thread. A DialogFragment builds its dialog before its view, so
		// driverItems and adapter already exist when a message arrives.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					try {
						List<DriverItem> driverItems2 = (List<DriverItem>) msg.obj;
						for (DriverItem driverItem : driverItems2) {
							// In message-only mode only basic drivers are kept, forced to
							// selected, and the size total is left alone.
							if (driversMissing) {
								if (driverItem.getDriver().isBasic()) {
									driverItem.setSelected(true);
									driverItems.add(driverItem);
								}
								continue;
							}
							// Only basic drivers count toward the initial total, even though
							// installed drivers also start selected.
							if (driverItem.getDriver().isBasic()) {
								selectedSizeKb += driverItem.getDriver().getSize();
							}
							driverItems.add(driverItem);
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateSizeText();
				}
			}
			
		};
		
		final Activity context = getActivity();
		new Thread() {
			
			@Override
			public void run() {
				
				// If loading throws IOException, no message is sent and the list stays empty.
				try {
					
					// Basic or already installed drivers start selected and are locked, so their
					// rows are disabled; the others start unselected, as the size total has them.
					List<SaneDriver> drivers = SaneDriver.loadAll(context);
					
					List<DriverItem> driverItems2 = new ArrayList<ScanDriversDialogFragment.DriverItem>();
					for (SaneDriver driver : drivers) {
						DriverItem item = new DriverItem(driver);
						if (driver.isBasic() || PrintHand.printService.isLibraryInstalled(driver)) {
							item.setSelected(true);
							item.setLocked(true);
						} else {
							item.setLocked(false);
						}
						driverItems2.add(item);
					}
					Message msg = new Message();
					msg.obj = driverItems2;
					handler.sendMessage(msg);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}.start();
		
		// The dialog's content comes from onCreateDialog; this override is there to start the
		// load.
		return super.onCreateView(inflater, container, savedInstanceState);
		
	}
	
	private class DriverListAdapter extends ArrayAdapter<DriverItem> {
		
		private final Context context;
		private final ArrayList<DriverItem> items;

		public DriverListAdapter(Context context, ArrayList<DriverItem> items) {
			super(context, R.layout.row_backend, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Each call inflates a fresh row, so the listener below always binds to this
		    // position's item.
		    rowView = inflater.inflate(R.layout.row_backend, parent, false);
		    
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox_backend_name);
			checkBox.setText(items.get(position).getDriver().getLibName());
			checkBox.setChecked(items.get(position).isSelected());
			checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Basic drivers never change the selection or the total; locked rows are also
					// disabled below, so their check box takes no clicks.
					if (!items.get(position).getDriver().isBasic()) {
					
						items.get(position).setSelected(checkBox.isChecked());
						
						if (checkBox.isChecked()) {
							
							selectedSizeKb += items.get(position).getDriver().getSize();
							
						} else {
							
							selectedSizeKb -= items.get(position).getDriver().getSize();
							
						}
						
						updateSizeText();
						
					}
					
				}
			});
		    
			TextView textView = (TextView) rowView.findViewById(R.id.textLibrarySize);
			textView.setText(String.format(rowView.getResources().getString(R.string.settings_library_size_kb),items.get(position).getDriver().getSize()));
			
			// Locked items, whether basic or already installed, are shown greyed out.
			if (!items.get(position).isLocked()) {
				checkBox.setEnabled(true);
				textView.setEnabled(true);
			} else {
				checkBox.setEnabled(false);
				textView.setEnabled(false);
			}
		    
		    return rowView;
		    
		}
		
	}
	
	/**
	 * Pairs a driver with its selection and lock flags; locked items keep whatever selection they
	 * were given at load.
	 */
	public static class DriverItem {
		
		SaneDriver driver;
		
		boolean selected = false;
		boolean locked = false;

		public DriverItem(SaneDriver driver) {
			this.driver = driver;
		}
		
		public void setSelected(boolean value) {
			this.selected = value;
		}
		
		public void setLocked(boolean value) {
			this.locked = value;
		}
		
		public boolean isLocked() {
			return this.locked;
		}
		
		public SaneDriver getDriver() {
			return this.driver;
		}
		
		public boolean isSelected() {
			return this.selected;
		}
		
	}

	/**
	 * Wraps the item list so it can travel as a Serializable Intent extra under backends_data.
	 */
	public class DriverListHolder implements Serializable {
		
		List<DriverItem> item;
		
		public DriverListHolder(List<DriverItem> item) {
			this.item = item;
		}

		public List<DriverItem> getItems() {
			return item;
		}
	
	}

}
