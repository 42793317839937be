/*
 * Shows the print-options dialog for a preview screen: page scope (all, selected or range), an
 * odd/even filter, a copies count and reverse order. newInstance packs three flags into the
 * arguments, and onCreateDialog reads them back, wires the views and builds the AlertDialog. It
 * then calls initRadioButons, which needs every view field already assigned. On OK the choices are
 * read from the views and passed in one call to the host ActivityPreview's
 * doPositivePagesDialogClick. Working with the page-range field selects the range option, and the
 * range option's checked state moves focus and the keyboard.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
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

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPreview;

public class DialogFragmentPages extends DialogFragment {
	
	/**
	 * Scope codes sent as the first argument of doPositivePagesDialogClick; only PRINT_RANGE is
	 * sent together with page text.
	 */
	public static final int PRINT_ALL      = 0;
	public static final int PRINT_SELECTED = 1;
	public static final int PRINT_RANGE    = 2;
	
   /**
    * Names for the odd/even filter; the OK handler passes the spinner's selected position directly
    * instead of these constants.
    */
   public static final int PRINT_ALL_IN_RANGE = 0;
   public static final int PRINT_ODD          = 1;
   public static final int PRINT_EVEN         = 2;

	private EditText copiesInput;
	private EditText pagesInput;
	private RadioButton radio_button_print_all;
	private RadioButton radio_button_print_selected;
	private RadioButton radio_button_print_range;
	private Spinner print_odd_even;
	private CheckBox check_box_reverse;
	private View root;
	
	/**
	 * Copies of the arguments; initRadioButons writes some_pages_selected again.
	 */
	private boolean some_pages_selected;
	private boolean printRangeEnabled;
	private int pagesAllowed;
	
	/**
	 * The argument keys written here must match the keys read in onCreateDialog.
	 */
	public static DialogFragmentPages newInstance(boolean some_pages_selected, boolean printRangeEnabled, int pages_allowed) {
		DialogFragmentPages f = new DialogFragmentPages();

		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", some_pages_selected);
		args.putBoolean("print_range_enabled", printRangeEnabled);
		args.putInt("pages_allowed", pages_allowed);
		f.setArguments(args);
		
		return f;
	}


	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		root = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_pages, null);		
		
		some_pages_selected = getArguments().getBoolean("some_pages_selected");
		printRangeEnabled = getArguments().getBoolean("print_range_enabled");
		pagesAllowed = getArguments().getInt("pages_allowed");
		
		// Zero or a negative count leaves the label at its layout visibility; a count of 5, for
		// example, shows the label formatted with 5.
		if (pagesAllowed > 0) {
			TextView tv = (TextView) root.findViewById(R.id.pages_allowed);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.label_pages_allowed, pagesAllowed));
		}

	    copiesInput = (EditText) root.findViewById(R.id.print_copies);
	    // With no key listener and TYPE_NULL the field can't be typed into, so only the plus and
	    // minus buttons change the count.
	    copiesInput.setKeyListener(null); 
	    copiesInput.setInputType(InputType.TYPE_NULL);
       
	    Button bp = (Button) root.findViewById(R.id.print_copies_plus);
	    bp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// parseInt throws NumberFormatException on text that isn't a whole number; the
				// count is capped at 10, so pressing plus at 10 writes 10 again.
				int nc = Integer.parseInt(copiesInput.getText().toString());
				if (nc < 10) {
					nc++;
				}
				copiesInput.setText(String.valueOf(nc));
			}
		});

	    Button bm = (Button) root.findViewById(R.id.print_copies_minus);
	    bm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nc = Integer.parseInt(copiesInput.getText().toString());
				// One copy is the floor, so pressing minus at 1 leaves 1.
				if (nc > 1) {
					nc--;
				}
				copiesInput.setText(String.valueOf(nc));
			}
		});

	    pagesInput = (EditText) root.findViewById(R.id.print_pages);
	    // Any key in the page field selects the range option; returning false lets the EditText
	    // still handle the key itself.
	    pagesInput.setOnKeyListener(new View.OnKeyListener() {
            
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ((RadioButton) root.findViewById(R.id.print_range)).setChecked(true);
            	return false;
            }
        });
	    
	    // Tapping the field also selects range, so editing the pages and choosing range happen
	    // together.
	    pagesInput.setOnClickListener(new View.OnClickListener() {
    		@Override
	    	public void onClick(View v) {
	    		((RadioButton) root.findViewById(R.id.print_range)).setChecked(true);
	    	}
	    });
	    
	    radio_button_print_all = (RadioButton) root.findViewById(R.id.print_all);
	    radio_button_print_selected = (RadioButton) root.findViewById(R.id.print_selected);
	    radio_button_print_range = (RadioButton) root.findViewById(R.id.print_range);
	    
	    print_odd_even = (Spinner) root.findViewById(R.id.print_odd_even);
	    ArrayAdapter<CharSequence> odd_even_adapter = ArrayAdapter.createFromResource(getActivity(), 
	    		R.array.print_odd_even, android.R.layout.simple_spinner_item);
	    odd_even_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    print_odd_even.setAdapter(odd_even_adapter);
	    
	    check_box_reverse = (CheckBox) root.findViewById(R.id.reverse_order);
		
		Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.label_print_options))
				.setView(root)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The host activity must be an ActivityPreview; getActivity()
								// returns null once the fragment is detached, and the check below
								// covers that case.
								ActivityPreview activity = (ActivityPreview) getActivity();
								// Failures in parsing or in the activity callback are reported and
								// printed; the dialog still closes, as it does after any
								// AlertDialog button.
								try {
					        	 int cp = Integer.parseInt(copiesInput.getText().toString());
					        	 boolean all = radio_button_print_all.isChecked();
					        	 boolean reverse_order = check_box_reverse.isChecked();
					       	 
					        	 if (activity != null) {
					        		 // Scope precedence is all, then selected, with range as the
					        		 // fallback, so the page text is sent only when neither of the
					        		 // other two is checked, and it is sent unparsed.
					        		 if (all) {
						        		 	 activity.doPositivePagesDialogClick(PRINT_ALL, null, print_odd_even.getSelectedItemPosition(), cp, reverse_order);
						        	 } else {
						        		 boolean selected = radio_button_print_selected.isChecked();
						        		 if (selected) {
						        			 activity.doPositivePagesDialogClick(PRINT_SELECTED, null, print_odd_even.getSelectedItemPosition(), cp, reverse_order);
						        		 } else {
						        			 activity.doPositivePagesDialogClick(PRINT_RANGE, pagesInput.getText().toString(), print_odd_even.getSelectedItemPosition(), cp, reverse_order);
						        		 }
						        	 }
					        	 }
								} catch (Exception e) {
									UEH.reportThrowable(e);		
									e.printStackTrace();
								}
							}
				}) 
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
				}).create();
			
		// Keeps the keyboard hidden when the dialog opens, even though the page field can take
		// focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    radio_button_print_range.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Checking range moves focus to the page field; requestFocusFromTouch also takes
	        	// focus while the device is in touch mode.
	        	if (isChecked) {
	        		pagesInput.requestFocus();
	        		pagesInput.requestFocusFromTouch();
	        	} else {
	        	    // Unchecking range moves focus back to the root and hides the keyboard through
	        	    // the root's window token; failures are reported and don't interrupt the
	        	    // dialog.
	        	    root.requestFocus();
	        		try {
	        		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		    if (imm != null) {
		        			imm.hideSoftInputFromWindow(root.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        		    }
	        		} catch (Exception ex) {
	        			ex.printStackTrace();
	    				PrintHand.reports.reportThrowable(ex);
	        		}
	        	}
			}
		});
        

		// Runs last because it reads and changes the radio buttons and the page field assigned
		// above.
		initRadioButons(some_pages_selected, printRangeEnabled);
		
		return dialog;
	}
	
	
	private void initRadioButons(boolean some_pages_selected, boolean printRangeEnabled) {
		this.some_pages_selected = some_pages_selected;
		// With no selected pages the "selected" option is disabled, and if it was checked the
		// choice falls back to all.
		if (some_pages_selected == false) {
			radio_button_print_selected.setEnabled(false);
			if (radio_button_print_selected.isChecked()) {
				radio_button_print_all.setChecked(true);
			}
		} else {
			// With selected pages, a disabled option is enabled again and checked; an option that
			// is already enabled keeps its current check state.
			if (radio_button_print_selected.isEnabled() == false) {
				radio_button_print_selected.setEnabled(true);
				radio_button_print_selected.setChecked(true);
			}	
		}
		
		// Range checked with empty text falls back to all; text of only spaces doesn't count as
		// empty.
		if (radio_button_print_range.isChecked() && ("".equals(pagesInput.getText().toString()))) {
			radio_button_print_all.setChecked(true);
		}
		
		// The radio button and the field are enabled together, and the field's focusability
		// follows, so a disabled range can't be focused by touch or keys.
		radio_button_print_range.setEnabled(printRangeEnabled);
		pagesInput.setEnabled(printRangeEnabled);
        pagesInput.setFocusable(printRangeEnabled);
        pagesInput.setFocusableInTouchMode(printRangeEnabled);
	}

}
