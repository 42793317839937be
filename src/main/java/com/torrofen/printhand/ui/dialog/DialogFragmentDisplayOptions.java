/*
 * Shows contact display options, a "with phones" check box plus optional sort-order and
 * display-order radio groups, and sends the result to a FragmentDetailsContacts located by the id
 * passed to newInstance. A negative sort_order or display_order hides that group, and the OK
 * handler then reports -1 for it. Radio buttons are tagged with their index in the string array,
 * and the checked button's tag is the value reported.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.FragmentDetailsContacts;
import com.torrofen.printhand.util.UIUtils;

public class DialogFragmentDisplayOptions extends DialogFragment {

	private View root;

	/**
	 * Values go in the arguments Bundle, which the fragment framework keeps across re-creation,
	 * and onCreateDialog reads them from there.
	 */
	public static DialogFragmentDisplayOptions newInstance(int parent_id, boolean with_phones, int sort_order, int display_order) {
		DialogFragmentDisplayOptions f = new DialogFragmentDisplayOptions();
		Bundle args = new Bundle();
		args.putInt("parent_id", parent_id);
		args.putBoolean("with_phones", with_phones);
		args.putInt("sort_order", sort_order);
		args.putInt("display_order", display_order);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ActivityBase activity = (ActivityBase) getActivity();

		root = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_display_options, null);
		RadioButton b;

		final boolean with_phones = getArguments().getBoolean("with_phones");
		final int sort_order = getArguments().getInt("sort_order");
		final int display_order = getArguments().getInt("display_order");

		final CheckBox with_phones_box = (CheckBox) root.findViewById(R.id.check_box_with_phones);
		with_phones_box.setText(R.string.label_with_phones);
		with_phones_box.setChecked(with_phones);

		// When UIUtils.isKindleFire() is true the box and its caption are hidden, but OK still
		// reads the box, so the value passed in is reported unchanged.
		if (UIUtils.isKindleFire()) {
			root.findViewById(R.id.textview_with_phones).setVisibility(View.GONE);
			with_phones_box.setVisibility(View.GONE);
		}

		final RadioGroup sort_order_holder = (RadioGroup) root.findViewById(R.id.radio_group_sort_order);
		// A negative value means this option is not offered: its caption and group are hidden and
		// no buttons are built.
		if (sort_order < 0) {
			root.findViewById(R.id.textview_sort_order).setVisibility(View.GONE);
			sort_order_holder.setVisibility(View.GONE);
		} else {
			String[] _sort_order = activity.getResources().getStringArray(R.array.sort_order);
			for (int i = 0; i < _sort_order.length; i++) {
				b = newRadioButtonInstance(activity);
				b.setText(_sort_order[i]);
				b.setTag(i);
				sort_order_holder.addView(b);
				// A button is checked by index match, so a sort_order beyond the array leaves none
				// checked; display order below works the same way.
				b.setChecked( i == sort_order );
			}
		}

		final RadioGroup display_order_holder = (RadioGroup) root.findViewById(R.id.radio_group_display_order);		
		if (display_order < 0) {
			root.findViewById(R.id.textview_display_order).setVisibility(View.GONE);
			display_order_holder.setVisibility(View.GONE);
		} else {
			String[] _display_order = activity.getResources().getStringArray(R.array.display_order);
			for (int i = 0; i < _display_order.length; i++) {
				b = newRadioButtonInstance(activity);
				b.setText(_display_order[i]);
				b.setTag(i);
				display_order_holder.addView(b);
				b.setChecked( i == display_order );
			}
		}

		return new AlertDialog.Builder(activity)
		.setTitle(getResources().getString(R.string.dialog_choose_title))
		.setView(root)
		.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentDetailsContacts parent_fragment = (FragmentDetailsContacts) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));

				boolean _with_phones = with_phones_box.isChecked();

				// -1 remains when the group was hidden. The test reads the argument again, and it
				// gives the same value as the captured sort_order.
				int _sort_order = -1; 
				if ( getArguments().getInt("sort_order") >= 0 ) {
					int i = sort_order_holder.getCheckedRadioButtonId();
					// The checked id maps back to an index through the button's tag; for example,
					// the third entry reports 2.
					_sort_order = (Integer) ((RadioButton) sort_order_holder.findViewById(i)).getTag();
				}

				int _display_order = -1;
				if ( getArguments().getInt("display_order") >= 0 ) {
					int i = display_order_holder.getCheckedRadioButtonId();
					_display_order = (Integer) ((RadioButton) display_order_holder.findViewById(i)).getTag();
				}

				// All three values go out in one call, with -1 for any group that was hidden.
				parent_fragment.changeDisplayOptions(_with_phones, _sort_order, _display_order);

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

	private RadioButton newRadioButtonInstance(ActivityBase activity) {
		return UIUtils.isHoneycomb() ?
				new RadioButton(activity, null) :
					new RadioButton(activity, null, R.attr.dialogRadioButton);
	}

}
