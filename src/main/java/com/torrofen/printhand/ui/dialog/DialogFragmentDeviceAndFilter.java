/*
 * Lets the user pick a storage volume and a file filter from two radio groups, then hands the
 * choice to a FragmentDetailsFiles found by the id given to newInstance. The arguments carry the
 * current device name and filter index, so the matching buttons start checked. Each button's tag
 * is its index into the source list, and the OK handler maps the checked button back through that
 * tag.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.FragmentDetailsFiles;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printhand.util.Volume;

import java.util.ArrayList;

public class DialogFragmentDeviceAndFilter extends DialogFragment {

	private View root;

	/**
	 * parent_id is a fragment id that is resolved in this fragment's manager only when OK is
	 * pressed; device is matched by name and filter by index.
	 */
	public static DialogFragmentDeviceAndFilter newInstance(int parent_id, String device, int filter) {
		DialogFragmentDeviceAndFilter f = new DialogFragmentDeviceAndFilter();
		Bundle args = new Bundle();
		args.putInt("parent_id", parent_id);
		args.putString("device",device);
		args.putInt("filter",filter);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ActivityBase activity = (ActivityBase) getActivity();

		root = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_device_and_filter, null);
		RadioButton b;
		String cur_device = getArguments().getString("device");
		int cur_filter = getArguments().getInt("filter");
		
		final ArrayList<Volume> devices = Utils.getDevices(activity);
		final RadioGroup devices_holder = (RadioGroup) root.findViewById(R.id.radio_group_devices);
		// The group gives the buttons their view ids, so the tag, not the id, links a button back
		// to devices. A volume whose name equals cur_device starts checked; with duplicate names
		// each is checked in turn and the group keeps the last.
		for (int i = 0, len = devices.size(); i < len; i++) {
			b = newRadioButtonInstance(activity);
			String name = devices.get(i).name;
			b.setText(name);
			b.setTag(i);
			devices_holder.addView(b);
			if ( cur_device.equals(name) ) {
				b.setChecked(true);
			}
		}

		String[] filters = activity.getResources().getStringArray(R.array.file_filters);
		final RadioGroup filters_holder = (RadioGroup) root.findViewById(R.id.radio_group_filters);
		for (int i = 0, len = filters.length; i < len; i++) {
			b = newRadioButtonInstance(activity);
			b.setText(filters[i]);
			b.setTag(i);
			filters_holder.addView(b);
			// cur_filter is an index into file_filters, and a value outside that range leaves no
			// filter checked.
			if ( i == cur_filter ) {
				b.setChecked(true);
			}
		}		

		return new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.dialog_choose_title))
				.setView(root)
				.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int i = devices_holder.getCheckedRadioButtonId();
						// -1 means nothing is checked. The parent is updated only when both a
						// device and a filter are chosen; otherwise OK just closes the dialog.
						if ( i >= 0 ) {
							int k = (Integer) ((RadioButton) devices_holder.findViewById(i)).getTag();
							final Volume device = devices.get(k);
						
							i = filters_holder.getCheckedRadioButtonId();
							if ( i >= 0 ) {
								final int l = (Integer) ((RadioButton) filters_holder.findViewById(i)).getTag();
								
								FragmentDetailsFiles parent_fragment = (FragmentDetailsFiles) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
								// The path passed along is taken from the chosen volume itself.
								parent_fragment.setDeviceAndFilter(device, device.getPath(), l, null);
							}
						}
						dialog.cancel();
					}
				})
				.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();
	}

	/**
	 * When UIUtils.isHoneycomb() is false the buttons take the app's dialogRadioButton style
	 * attribute; otherwise they use the default style.
	 */
	private RadioButton newRadioButtonInstance(ActivityBase activity) {
		return UIUtils.isHoneycomb() ?
				new RadioButton(activity, null) :
					new RadioButton(activity, null, R.attr.dialogRadioButton);
	}

}
