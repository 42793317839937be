/*
 * Lists the current printer's scanner settings in the shared options layout: only the "mode" and
 * "resolution" scan options become printer options, a "depth" option is shown separately beside
 * the scan-path row, and the document options area is hidden. Tapping an option opens a
 * single-choice dialog of its values; picking a different value stores it on the printer, sets
 * PreviewActivityBase flags and redraws the whole list by calling refreshOptions again.
 * newInstance sets usePrinterParameterSet, so instances it creates read and write values as
 * printer parameters keyed by option ID.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crash.CrashReporter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.core.scan.ScanDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanOptionsFragment extends OptionsFragment {

	/**
	 * Assigned only when a "depth" option is seen, so a later refresh without one keeps the
	 * earlier value.
	 */
	ScanDevice depthOption = null;
	
    /**
     * A "wizard" context becomes a null type plus the is_wizard flag; any other context is stored
     * as the type.
     */
    public static ScanOptionsFragment newInstance(String context, ArrayList<PrintOption> options) {
        ScanOptionsFragment f = new ScanOptionsFragment();

        Bundle args = new Bundle();
        if ("wizard".equals(context)) {
        	context = null;
        	args.putBoolean("is_wizard", true);
        }
        args.putString("type", context);
        args.putParcelableArrayList("options", options);
        f.setArguments(args);
        
        // Set on the instance rather than in the arguments, and makes OptionClickListener use the
        // parameter getters and setters.
        f.usePrinterParameterSet = true;
        
        return f;
    }
    
    /**
     * Update and show the options in the user interface
     */
    @Override
	public void refreshOptions() {
    	// The whole rebuild sits in one try block; an exception is logged and reported, leaving
    	// whatever views were already added.
    	try {
    		((TextView) rootView.findViewById(R.id.label_fo_device_options)).setText(R.string.label_scanner_options);
    		((ViewGroup) rootView.findViewById(R.id.document_options_caption)).setVisibility(View.GONE);
    		
    		ViewGroup container = null;
    		
    		// printer options
			container = (ViewGroup) rootView.findViewById(R.id.printer_options);
			container.removeAllViews();
			// Cleared so repeated refreshes do not add the same options twice.
			printerOptions.clear();

    		Printer printer = PrintHand.printerManager.getCurrentPrinter();
            if (printer != null) {
                // The printer name row is left out in the wizard.
                if (!isWizard()) {
	                // printer name
	                LinearLayout option = new OptionView(activity, printer.getName(), printer.getOwner());
	                container.addView(option);
                }
                
                // The cast requires the current printer to be the libpack Printer type, which
                // supplies the scan options.
                com.torrofen.printservice.libpack.Printer p = (com.torrofen.printservice.libpack.Printer) printer;
	                
                List<ScanDevice> scanOptions = p.getScanOptions();

                // options groups
                String[] groups = {"mode", "resolution"};
        		
                // Only options whose ID is in this set appear in the printer section, in the order
                // the printer lists them.
                Set<String> allowed = new HashSet<String>(Arrays.asList(groups));
                
                if (scanOptions != null) {
	                for (ScanDevice so : scanOptions) {
	                	if (allowed.contains(so.getId())) {
	                		printerOptions.add(so);
	                	} else if (so.getId().equals("depth")) {
	                		depthOption = so;
	                	}
	                }//for scanOptions
                } else {
                	Log.d("FragmentOptionsScanSane", "scan opts null");
                }//scanOptions is null
                
            } else {
            	Log.d("FragmentOptionsScanSane", "printer null");

                // Without a printer a single row is shown and its click goes to
                // ResetFlagsClickListener.
                LinearLayout option = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
                option.setOnClickListener(new ResetFlagsClickListener());
                container.addView(option);
            }
           
            int size = printerOptions.size();
            for(int i=0; i<size; i++) {
            	Option o = printerOptions.get(i);
            	LinearLayout option = new OptionView(getActivity(), o);
            	option.setOnClickListener(new OptionClickListener(o));
            	container.addView(option);
            }
            
            container = (ViewGroup) rootView.findViewById(R.id.driver_options);
            container.removeAllViews();
            
            //depth option
            if(depthOption != null){
            	LinearLayout o = new OptionView(getActivity(), depthOption);
            	o.setOnClickListener(new OptionClickListener(depthOption));
            	container.addView(o);
            }
            
            documentOptions.clear();           
            
            //scan path option
	        SparseArray<String> choices2 = new SparseArray<String>();
	        // The scan path becomes a one-choice option with key 0 selected, so the row shows the
	        // current path.
	        String path = PrintHand.getScanPath();
			choices2.put(0, path);
			PrintOption scanpathOption = new PrintOption("scan_path", activity.getResources().getString(R.string.label_scan_path), choices2);
			scanpathOption.selectKey(0);
            LinearLayout option = new OptionView(activity, scanpathOption);
            option.setOnClickListener(new ScanPathClickListener(scanpathOption));
            container.addView(option);

            TextView do_title = (TextView) rootView.findViewById(R.id.label_document_options);
            // INVISIBLE hides the title but keeps its space in the layout, unlike GONE.
            do_title.setVisibility(View.INVISIBLE);
            TextView ao_title = (TextView) rootView.findViewById(R.id.label_advanced_options);
        	
            container = (ViewGroup) rootView.findViewById(R.id.document_options);
            container.setVisibility(View.INVISIBLE);

    	} catch (Exception e) {
    		Log.d("FragmentOptionsScanSane", "InitUI exception");
    		CrashReporter.reportException(e);
    		e.printStackTrace();
    	}
    }
    
    protected class OptionClickListener implements View.OnClickListener {
    	private Option option;
      	public OptionClickListener(Option option) {
    		this.option = option;
    	}
    	public void onClick(View view) {
    		final com.torrofen.printservice.libpack.Printer printer = 
    				(com.torrofen.printservice.libpack.Printer) PrintHand.printerManager.getCurrentPrinter();
    		// With no current printer the tap does nothing.
    		if (printer == null) return;
    		final List<Parameter> options = printer.getOptionValues(option);

    		// selected options
    		Parameter selected = printer.getOptionValue(option);
    		// Falls back to the parameter value so the dialog can mark the current choice either
    		// way.
    		if (selected == null) selected = printer.getParameterValue(option.getId());
    		// With neither value the dialog opens with no row checked.
	    	final OptionValueAdapter adapter = new OptionValueAdapter(activity, options, selected != null ? selected.getId() : null);	
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
	        	.setTitle(getResources().getString(R.string.label_options_choose_value))
		        ;
	        // -1 leaves the builder with no preselected row; the adapter receives the selected
	        // value's ID instead.
	        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	try {
                        Parameter newOption;
						// The current value is read through the same path that will be written, so
						// the comparison matches what is stored.
						if (!usePrinterParameterSet) {
		    				newOption = printer.getOptionValue(option);
		    			} else {
		    				newOption = printer.getParameterValue(option.getId());
		    			}			    		
		        		// Nothing is written or flagged when the same value is picked again.
		        		if (newOption == null || !newOption.equals(options.get(item))) {
		        			if (!usePrinterParameterSet) {
			    				printer.setOptionValue(option, options.get(item));
			    			} else {
			    				printer.setParameterValue(option.getId(), options.get(item));
			    			}
		        			
		     				// The paper handling runs only when usePrinterParameterSet is false,
		     				// so instances from newInstance take the else branch.
		     				if (!usePrinterParameterSet && option.getId().contains("paper")) {
		     					
		     					// Flags on PreviewActivityBase tell the preview to reload; inside
		     					// a preview activity onResume is called directly.
		     					PreviewActivityBase.reloadPending = true;
		     					PreviewActivityBase.extraStateFlag = true;
		     					
		     					if (activity instanceof PreviewActivityBase) {
		     						activity.onResume();
		     					} else {
			     					updatePaperOptions(printer);
				        			PreviewActivityBase.setupPending = true;
		     					}
		     					
		     				} else {
		        				if (!(activity instanceof PreviewActivityBase)) {
		        					PreviewActivityBase.setupPending = true;
		        				}
		     				}
		        		}
			    	} catch (Exception e) {
                        /* NOP */
                    }
		        	// The list is rebuilt even when the update threw, showing whatever value was
		        	// stored.
		        	refreshOptions();
			    	dialog.dismiss();
			    }
			});
	        builder.show();
		}
    }
    
    protected class ScanPathClickListener implements View.OnClickListener {
    	/**
    	 * The option argument is not kept.
    	 */
    	public ScanPathClickListener(PrintOption option) {

    	}
  	
    	public void onClick(View view) {
        	// Opens the file dialog with no extras; the path shown is reread from
        	// PrintHand.getScanPath on the next refresh.
        	Intent intent = new Intent(activity, FileDialogActivity.class);
        	startActivity(intent);
    	}
    }
}
