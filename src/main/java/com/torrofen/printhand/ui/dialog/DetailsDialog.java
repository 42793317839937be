/*
 * Lets the user pick a storage root and a file filter from two radio groups, then tells the
 * FilesFragment named by parent_id to show that root's directory with the chosen filter. Each
 * radio button's tag holds its index, either into the storage root list or into the file_filters
 * array. The OK handler reads those tags back to map the checked buttons to a root and a filter
 * index.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.FilesFragment;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.LabeledFile;

import java.util.ArrayList;

public class DetailsDialog extends DialogFragment {
	
	private View contentView;
	
	/**
	 * device is matched against the storage root labels and filter against file_filters positions
	 * to decide which buttons start checked; a value that matches nothing leaves that group
	 * unchecked.
	 */
	public static DetailsDialog newInstance(int parentID, String device, int filter) {
		DetailsDialog f = new DetailsDialog();
		Bundle args = new Bundle();
		args.putInt("parent_id", parentID);
        args.putString("device", device);
        args.putInt("filter", filter);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ActivityBase activity = (ActivityBase)getActivity();
		final LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_device_and_filter, null);
		
        String device = getArguments().getString("device");
        int filter = getArguments().getInt("filter");
		   
		// Kept final so the OK listener can turn a checked button's tag back into the same
		// LabeledFile.
		final ArrayList<LabeledFile> roots = AppUtils.getStorageRoots(activity);
		final RadioGroup deviceGroup = (RadioGroup) contentView.findViewById(R.id.radio_group_devices);
		for (int i=0, len=roots.size(); i<len; i++) {
	    	RadioButton listedDevice = createRadioButton(activity);
	    	String label = roots.get(i).label;
	        listedDevice.setText(label);
	        listedDevice.setTag(i);
	        // The button is created without an ID; RadioGroup assigns it a generated one when it
	        // is added, and that ID is what getCheckedRadioButtonId returns later.
	        deviceGroup.addView(listedDevice);
	        if (device.equals(label)) {
	        	listedDevice.setChecked(true);
	        }
		}

		String[] filters = activity.getResources().getStringArray(R.array.file_filters);
		final RadioGroup filterGroup = (RadioGroup) contentView.findViewById(R.id.radio_group_filters);
		for (int i=0, len=filters.length; i<len; i++) {
			RadioButton fileFilter = createRadioButton(activity);
			fileFilter.setText(filters[i]);
			fileFilter.setTag(i);
			filterGroup.addView(fileFilter);
	        if (i == filter) {
	        	fileFilter.setChecked(true);
	        }
		}

		return new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.dialog_choose_title))
			.setView(contentView)
			.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int deviceId = deviceGroup.getCheckedRadioButtonId();
					// getCheckedRadioButtonId gives -1 when nothing is checked; the directory is
					// shown only when both a device and a filter are checked, and otherwise OK
					// just closes.
					if (deviceId >= 0) {
						int pos = (Integer) ((RadioButton)deviceGroup.findViewById(deviceId)).getTag();
						LabeledFile root = roots.get(pos);
						int filterId = filterGroup.getCheckedRadioButtonId();
						if (filterId >= 0) {
							pos = (Integer) ((RadioButton)filterGroup.findViewById(filterId)).getTag();
							((FilesFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"))).showDirectory(root, root.getPath(), pos, null);
						}
					}
					dialog.cancel();
				}
			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.cancel();
				}
			})
			.create();
    }
	
	private RadioButton createRadioButton(ActivityBase activity) {
		return new RadioButton(activity, null);
	}
}
