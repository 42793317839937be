/*
 * Shows contact list options: a with-phones check box and radio groups for sort order and display
 * order. When OK is pressed, it passes the chosen values to the ContactsFragment named by
 * parent_id. A negative order argument hides that group and its label, and the OK handler then
 * reports -1 for it instead of reading the group. Radio button tags hold indexes into the
 * sort_order and display_order string arrays, so the values passed back are those indexes.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.util.DeviceUtils;

public class DisplayOptionsDialogFragment extends DialogFragment {
	
	private View contentView;
	
	/**
	 * Pass -1 for sortOrder or displayOrder to leave that choice out; a non-negative value is the
	 * index of the button that starts checked.
	 */
	public static DisplayOptionsDialogFragment newInstance(int parentID, boolean withPhones, int sortOrder, int displayOrder) {
		DisplayOptionsDialogFragment f = new DisplayOptionsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("parent_id", parentID);
        args.putBoolean("with_phones", withPhones);
        args.putInt("sort_order", sortOrder);
        args.putInt("display_order", displayOrder);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ActivityBase activity = (ActivityBase)getActivity();
		final LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_display_options, null);
		
        boolean withPhones = getArguments().getBoolean("with_phones");
        int sortOrder = getArguments().getInt("sort_order");
        int displayOrder = getArguments().getInt("display_order");
		   		
		final CheckBox withPhonesBox = (CheckBox) contentView.findViewById(R.id.check_box_with_phones);
		withPhonesBox.setText(R.string.label_with_phones);
		withPhonesBox.setChecked(withPhones);
		// On Kindle Fire devices the with-phones option is hidden, but OK still reads the box,
		// which keeps the value passed in.
		if (DeviceUtils.isKindleFire()) {
			contentView.findViewById(R.id.textview_with_phones).setVisibility(View.GONE);
			withPhonesBox.setVisibility(View.GONE);
		}
		
        final RadioGroup sortGroup = (RadioGroup) contentView.findViewById(R.id.radio_group_sort_order);
		// For example, sortOrder -1 hides the group, and on OK sortOrder stays -1 because the same
		// argument is checked again.
		if (sortOrder < 0) {
			contentView.findViewById(R.id.textview_sort_order).setVisibility(View.GONE);
			sortGroup.setVisibility(View.GONE);
		} else {
			String[] sortOrders = activity.getResources().getStringArray(R.array.sort_order);
			for (int i=0, len=sortOrders.length; i<len; i++) {
				RadioButton sort = createRadioButton(activity);
				sort.setText(sortOrders[i]);
				sort.setTag(i);
				sortGroup.addView(sort);
		        if (i == sortOrder) {
		        	sort.setChecked(true);
		        }
			}
		}
		
        final RadioGroup displayGroup = (RadioGroup) contentView.findViewById(R.id.radio_group_display_order);
		if (displayOrder < 0) {
			contentView.findViewById(R.id.textview_display_order).setVisibility(View.GONE);
			displayGroup.setVisibility(View.GONE);
		} else {
			String[] displayOrders = activity.getResources().getStringArray(R.array.display_order);
			for (int i=0, len=displayOrders.length; i<len; i++) {
				RadioButton display = createRadioButton(activity);
				display.setText(displayOrders[i]);
				display.setTag(i);
				displayGroup.addView(display);
		        if (i == displayOrder) {
		        	display.setChecked(true);
		        }
			}
		}

		return new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.dialog_choose_title))
			.setView(contentView)
			.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The fragment is looked up at click time from the ID in the arguments, so it
					// must still be in the fragment manager then.
					ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
					boolean withPhones = withPhonesBox.isChecked();
					int sortOrder = -1;
					// The argument, not the group's visibility, decides whether the group is read;
					// this relies on the passed index having matched a button, so that one is
					// checked.
					if (getArguments().getInt("sort_order") >= 0) {
						int sortOrderId = sortGroup.getCheckedRadioButtonId();
						sortOrder = (Integer) ((RadioButton)sortGroup.findViewById(sortOrderId)).getTag();
					}
					int displayOrder = -1;
					if (getArguments().getInt("display_order") >= 0) {
						int displayOrderId = displayGroup.getCheckedRadioButtonId();
						displayOrder = (Integer) ((RadioButton)displayGroup.findViewById(displayOrderId)).getTag();
					}
					contactsFragment.applyOptions(withPhones, sortOrder, displayOrder);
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
	
	/**
	 * Built with a null attribute set, so the button takes the default radio button style; its ID
	 * comes from the RadioGroup when it is added.
	 */
	private RadioButton createRadioButton(ActivityBase activity) {
		return new RadioButton(activity, null);
	}

}
