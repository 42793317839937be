/*
 * Shows a print-options dialog with page-mode radios, an odd/even spinner, a copies stepper and a
 * reverse-order box, and hands the choices to the hosting PreviewActivityBase on OK. newInstance
 * stores three settings in the fragment arguments. onCreateDialog reads them back, wires every
 * control, builds the AlertDialog and finally calls updateControls, which needs all view fields
 * already set. The OK handler turns the checked radio into mode 0, 1 or 2 for printPages, passing
 * range text only for mode 2.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PreviewActivityBase;

import app.crash.CrashReporter;

public class PrintRangeDialog extends androidx.fragment.app.DialogFragment {

	private int pagesAllowed;
	private View dialogView;
	private boolean somePagesSelected;
	private boolean printRangeEnabled;
	
	private RadioButton allPagesRadio;
	private RadioButton selectedPagesRadio;
	private RadioButton rangeRadio;
	private Spinner oddEvenSpinner;
	private EditText copiesInput;
	private EditText pageRangeInput;
	private CheckBox reverseOrderBox;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialogView = getActivity().getLayoutInflater().
				inflate(R.layout.dialog_fragment_pages, null);
		somePagesSelected = getArguments().getBoolean("some_pages_selected");
		printRangeEnabled = getArguments().getBoolean("print_range_enabled");
		pagesAllowed = getArguments().getInt("pages_allowed");
		// A limit of zero or less leaves the pages-allowed label as the layout defines it, while a
		// positive limit makes it visible with the number filled in.
		if (pagesAllowed > 0) {
			TextView pagesAllowedLabel = (TextView)dialogView.findViewById(R.id.pages_allowed);
			pagesAllowedLabel.setVisibility(View.VISIBLE);
			pagesAllowedLabel.setText(getString(R.string.label_pages_allowed, new Object[]{pagesAllowed}));
		}
		copiesInput = (EditText)dialogView.findViewById(R.id.print_copies);
		// Removing the key listener and setting input type 0 stop typing into the copies field, so
		// only the plus and minus buttons change it, and each parses the current text as an
		// integer.
		copiesInput.setKeyListener(null);
		copiesInput.setInputType(0);
		Button btn = (Button)dialogView.findViewById(R.id.print_copies_plus);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int copies = Integer.parseInt(copiesInput.getText().toString());
				// Copies are capped at 10: at 10 a press rewrites the same value.
				if (copies<10) copies++;
				copiesInput.setText(String.valueOf(copies));
			}
		});
		btn = (Button)dialogView.findViewById(R.id.print_copies_minus);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int copies = Integer.parseInt(copiesInput.getText().toString());
				// The lower bound is 1, so at 1 a press leaves the count unchanged.
				if (copies>1) copies--;
				copiesInput.setText(String.valueOf(copies));
			}
		});
		pageRangeInput = (EditText)dialogView.findViewById(R.id.print_pages);
		// Typing or tapping in the range field selects the range radio, and returning false lets
		// the EditText still handle the key.
		pageRangeInput.setOnKeyListener(new View.OnKeyListener()	{
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				((RadioButton)dialogView.findViewById(R.id.print_range)).setChecked(true);
				return false;
			}
		});
		pageRangeInput.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View v) {
				((RadioButton)dialogView.findViewById(R.id.print_range)).setChecked(true);
			}
		});
		allPagesRadio = (RadioButton)dialogView.findViewById(R.id.print_all);
		selectedPagesRadio = (RadioButton)dialogView.findViewById(R.id.print_selected);
		rangeRadio = (RadioButton)dialogView.findViewById(R.id.print_range);
		oddEvenSpinner = (Spinner)dialogView.findViewById(R.id.print_odd_even);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.print_odd_even,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		oddEvenSpinner.setAdapter(adapter);
		reverseOrderBox = (CheckBox)dialogView.findViewById(R.id.reverse_order);
		Dialog dialog = new AlertDialog.Builder(getActivity()).
				setTitle(getResources().getString(R.string.label_print_options)).
				setView(dialogView).
				setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PreviewActivityBase activity = (PreviewActivityBase)getActivity();
						try {
							int copies = Integer.parseInt(copiesInput.getText().toString());
							boolean allPages = allPagesRadio.isChecked();
							boolean reverseOrder = reverseOrderBox.isChecked();
                            // getActivity() is null once the fragment is detached, and then
                            // nothing is printed. Any exception, such as a non-numeric copies
                            // value, is reported and nothing is printed.
                            if (activity != null) {
								// 0 = all pages, 1 = selected pages, 2 = page range
								if (allPages) {
									activity.printPages(0, null,
											oddEvenSpinner.getSelectedItemPosition(), copies,
											reverseOrder);
								} else if (selectedPagesRadio.isChecked()) {
									activity.printPages(1, null,
											oddEvenSpinner.getSelectedItemPosition(), copies,
											reverseOrder);
								} else {
									// The range text is passed exactly as typed, and this dialog
									// does not check it.
									activity.printPages(2,
											pageRangeInput.getText().toString(),
											oddEvenSpinner.getSelectedItemPosition(), copies,
											reverseOrder);
								}
							}
						} catch (Exception e) {
CrashReporter.reportException(e);e.printStackTrace();
						}
					}
				}).
				setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).
				create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.rangeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Calling both focus methods moves focus to the range field whether or not the
				// device is in touch mode.
				if (isChecked) {
					pageRangeInput.requestFocus();
					pageRangeInput.requestFocusFromTouch();
				} else {
					// When another radio takes the check, focus moves to the dialog view and the
					// soft keyboard is hidden, and failures there are only printed and reported.
					dialogView.requestFocus();
					try {
						InputMethodManager methodManager = (InputMethodManager)
								getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (methodManager != null) {
							methodManager.hideSoftInputFromWindow(dialogView.getWindowToken(),
									(InputMethodManager.HIDE_NOT_ALWAYS));
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrintHand.errorReporter.reportException(e);
					}
				}
			}
		});
		// This must come after all the findViewById calls above, since updateControls reads the
		// radios and the range field.
		updateControls(somePagesSelected, printRangeEnabled);
		return dialog;
	}
	
	/**
	 * The bundle keys must match those read in onCreateDialog, because a missing key reads back as
	 * false or 0.
	 */
	public static PrintRangeDialog newInstance(boolean somePagesSelected,
			boolean printRangeEnabled, int pagesAllowed) {
		PrintRangeDialog d = new PrintRangeDialog();
		Bundle bundle = new Bundle();
        bundle.putBoolean("some_pages_selected", somePagesSelected);
        bundle.putBoolean("print_range_enabled", printRangeEnabled);
        bundle.putInt("pages_allowed", pagesAllowed);
        d.setArguments(bundle);
		return d;
	}
	
	/**
	 * The selected-pages radio is disabled when nothing is selected, falling back to all pages if
	 * it was checked. If it was disabled while pages are selected, it is re-enabled and checked.
	 */
	private void updateControls(boolean somePagesSelected, boolean printRangeEnabled) {
		this.somePagesSelected = somePagesSelected;
		if (!somePagesSelected) {
			selectedPagesRadio.setEnabled(false);
			if (selectedPagesRadio.isChecked()) {
				allPagesRadio.setChecked(true);
			}
		} else {
			if (!selectedPagesRadio.isEnabled()) {
				selectedPagesRadio.setEnabled(true);
				selectedPagesRadio.setChecked(true);
			}
		}
		// A checked range radio with an empty field would send an empty range to printPages, so
		// all pages is checked instead.
		if (rangeRadio.isChecked() && "".equals(pageRangeInput.getText().toString())) {
			allPagesRadio.setChecked(true);
		}
		// When ranges are disabled, both the radio and its field are disabled and the field cannot
		// take focus.
		rangeRadio.setEnabled(printRangeEnabled);
		pageRangeInput.setEnabled(printRangeEnabled);
		pageRangeInput.setFocusable(printRangeEnabled);
		pageRangeInput.setFocusableInTouchMode(printRangeEnabled);
	}
	
	
}
