/*
 * Builds the scan-settings screen for the current scanner. newInstance packs the document type,
 * wizard flag and option list into the fragment arguments and marks the fragment as scanning.
 * initUI rebuilds every row from the current printer's scan options: "mode" and "resolution" go in
 * the printer section, and "depth" plus a scan-path row go in the driver section. Each row's
 * listener opens a single-choice dialog; a choice is stored on the printer or in shared
 * preferences, sets static refresh flags on ActivityPreview, and calls initUI again so the rows
 * show the new values.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.printerparameters.IScannerOptionValue;
import com.torrofen.printservice.core.scan.IScannerOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scan settings for SANE devices
 */
public class FragmentOptionsScanSane extends FragmentOptions {

	private static final int FILE_SELECT_CODE = 0;
	/**
	 * Filled by initUI when a scan option with id "depth" is found; while it is null, no bit-depth
	 * row is added to the driver section.
	 */
	IScannerOption bitDepthOption = null;
	
	/**
	 * Creates the fragment for scan options
	 * @param type document type, or "wizard" to run in wizard mode
	 * @param optionsList options passed to the fragment
	 * @return the new fragment
	 */
	public static FragmentOptionsScanSane newInstance(
			String type,
			ArrayList<XOption> optionsList) {

		FragmentOptionsScanSane f = new FragmentOptionsScanSane();

		Bundle args = new Bundle();
		// "wizard" is never stored as a type: newInstance("wizard", list) stores type null and
		// is_wizard true, while any other string is stored as is with no is_wizard entry.
		if ("wizard".equals(type)) {
			type = null;
			args.putBoolean("is_wizard", true);
		}
		args.putString("type", type);
		args.putParcelableArrayList("options", optionsList);
		f.setArguments(args);

		// Set on the instance rather than in the arguments; the listeners below read it to choose
		// the scan getters and setters over the print ones.
		f.isScan = true;

		return f;
	}

	/**
	 * Initialize UI
	 */
	@Override
	public void initUI(){
		// One try covers the whole build, so any exception is logged and reported and leaves the
		// views built only up to the failing step.
		try {
			
			TextView tv = (TextView)root.findViewById(R.id.label_fo_device_options);
			tv.setText(R.string.label_scanner_options);
			
			ViewGroup doc_opts = (ViewGroup)root.findViewById(R.id.document_options_caption);
			doc_opts.setVisibility(View.GONE);
			
			ViewGroup printer_options_holder = (ViewGroup) root.findViewById(R.id.printer_options);
			// Clearing both the views and the list first lets initUI be called again after every
			// dialog choice without doubling rows.
			printer_options_holder.removeAllViews();
			printerParameterList.clear();
			
			IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
				// In wizard mode the row naming the current printer and its owner is left out.
				if (!isWizard()) {
					OptionView optionButton = new OptionView(mActivity, printer.getName(), printer.getOwner());
					printer_options_holder.addView(optionButton);
					
				}
				// The cast requires the current printer to be a Printer; any other type throws and
				// lands in the outer catch.
				Printer pp = (Printer) printer;
			
				
				List<IScannerOption> scanopts = pp.getScanOptions();
				
				// Only these ids go to the printer section, and they keep the order getScanOptions
				// returns, not the order of this array.
				String opts_needed[] = { "mode", "resolution"};
				Set<String> opts_set = new HashSet<String>(Arrays.asList(opts_needed));
				
				 
				if (scanopts != null) {
					for (IScannerOption sopt : scanopts) {
						if (opts_set.contains(sopt.getId())) { 
							printerParameterList.add(sopt);
						}
						else if (sopt.getId().equals("depth")) {
							bitDepthOption = sopt;
						}	
						 
					}
				}
				else {
					Log.d("FragmentOptionsScanSane","scan opts null");
				}
					
				
			}
			else {
				// Without a current printer, a single "no printer" row is shown with a
				// PrinterListener attached.
				Log.d("FragmentOptionsScanSane","printer null");
				OptionView optionButton = new OptionView(mActivity, mActivity.getResources().getString(R.string.label_no_printer),null);
				optionButton.setOnClickListener(new PrinterListener());
				printer_options_holder.addView(optionButton);
			}
			
			// Rows are built after the loop, so with no printer or null scan options the list is
			// empty and no option rows are added.
			int len = printerParameterList.size();
			for (int i = 0; i < len; i++) {
				IPrinterOption option = printerParameterList.get(i);
				OptionView optionButton = new OptionView(getActivity(), option);
				optionButton.setOnClickListener(new AdvancedParameterListener(option));
				printer_options_holder.addView(optionButton);
			}
			
			ViewGroup driver_options_holder = (ViewGroup) root.findViewById(R.id.driver_options);
			driver_options_holder.removeAllViews();
			
			if (bitDepthOption != null) {
				OptionView bitDepthOptionButton = new OptionView(getActivity(), bitDepthOption);
				bitDepthOptionButton.setOnClickListener(new AdvancedParameterListener(bitDepthOption));
				driver_options_holder.addView(bitDepthOptionButton);
			}
			
			// The document list is cleared here and not refilled by this method.
			documentParameterList.clear();
			// The scan path is shown as a one-entry value map under key 0, with index 0 selected,
			// so the row displays PrintHand.getScanPath().
			SparseArray<String> vals = new SparseArray<String>();
			vals.put(0, PrintHand.getScanPath());
			XOption parameter = new XOption("scan_path", mActivity.getResources().getString(R.string.label_scan_path), vals);
			parameter.setValue(0);
			OptionView optionButton = new OptionView(mActivity, parameter);
			optionButton.setOnClickListener(new PathParameterListener(parameter));
			driver_options_holder.addView(optionButton);
			
			TextView label_document_options = (TextView)root.findViewById(R.id.label_document_options);
			// INVISIBLE keeps the layout space, unlike the GONE used for the caption above.
			label_document_options.setVisibility(View.INVISIBLE);
			
			tv = (TextView)root.findViewById(R.id.label_advanced_options);
			
			ViewGroup document_options_holder = (ViewGroup) root.findViewById(R.id.document_options);
			document_options_holder.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			Log.d("FragmentOptionsScanSane","InitUI exception");
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Listener that opens the folder picker for the scan path
	 */
	protected class PathParameterListener implements View.OnClickListener {

		private XOption option;

		public PathParameterListener(XOption option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			// Opens the folder picker with no extras through startActivity, so no result is
			// delivered back to this fragment.
			Intent intent = new Intent(mActivity, FileDialogActivity.class);
			startActivity(intent); 
		}
	}
	
	
	/**
	 * Listener of changing option
	 */
	protected class XOptionAdvancedParameterListener implements
			View.OnClickListener {

		private XOption option;

		public XOptionAdvancedParameterListener(XOption option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			SparseArray<String> valuesMap = option.getValues();
			BaseAdapter adapter = new DocumentValueAdapter(
					mActivity, valuesMap, option.getSelectedValue());
			AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
					.setTitle(getResources().getString(
							R.string.label_options_choose_value));
			// -1 leaves no item checked; the adapter gets the selected value for display.
			adb.setSingleChoiceItems(adapter,
				-1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,	int which) {
						try {
							
								option.setValue(which);
								
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getActivity().getApplicationContext());
								SharedPreferences.Editor editor = prefs.edit();

								// Serializes the document options as name;id pairs with no
								// trailing separator. For example, A with id 3 and B with id 1
								// give "A;3;B;1". An empty list makes get(-1) throw, which the
								// empty catch swallows.
								String selectedOptions = "";
								for (int i = 0; i < documentParameterList
										.size() - 1; i++) {
									selectedOptions = selectedOptions
											+ documentParameterList.get(i).getName() + ";"
											+ (documentParameterList.get(i)).getSelectedValueId()
											+ ";";
								}
								selectedOptions = selectedOptions
										+ documentParameterList.get(
												documentParameterList.size() - 1).getName()
										+ ";"
										+ (documentParameterList
												.get(documentParameterList.size() - 1)).getSelectedValueId();
								
								Log.d("FragmentOptionsScanSane", "doctype:" + getDocumentType() + " option:" + selectedOptions);
								// Stored under the document type as the key, so each type keeps
								// its own selection string.
								editor.putString(getDocumentType(), selectedOptions);
								editor.commit();
								
								// If the host is the preview, onResume is called to apply the
								// change at once; otherwise a flag asks for an options refresh
								// later.
								ActivityPreview.refreshPreview = true;
								if (mActivity instanceof ActivityPreview) {
									mActivity.onResume();
								} else {
									ActivityPreview.refreshOptions = true;
								}
							
							
						} catch (Exception e) {
						}
						// Placed after the try, so the rows are redrawn and the dialog closed even
						// when saving failed.
						initUI();
						dialog.dismiss();
					}
				});
			adb.show();
		}
	}
	
	
	/**
	 * Listener of changing printer advanced option
	 */
	protected class AdvancedParameterListener implements View.OnClickListener {

		private IPrinterOption option;

		public AdvancedParameterListener(IPrinterOption option) {
			this.option = option;
		}

		@Override
		public void onClick(final View view) {			
			final Printer currentPrinter = (Printer) PrintHand.printersManager
					.getCurrentPrinter();
			if (currentPrinter != null) {
				final List<IPrinterOptionValue> valuesList = currentPrinter
						.getOptionValuesList(option);
				
				// Looks up the print-side value first and falls back to the scan value with the
				// same id.
				IPrinterOptionValue opt_value = currentPrinter.getOptionValue(option);
				
				if (opt_value == null) {
					opt_value = currentPrinter.getScanOptionValue(option.getId());
				}
				
				BaseAdapter adapter = new ParameterValueAdapter(
						mActivity, valuesList, opt_value.getId());
				AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
						.setTitle(getResources().getString(
								R.string.label_options_choose_value));
				adb.setSingleChoiceItems(
						adapter,
						-1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									IPrinterOptionValue currOptionValue;
															
									// Reads the current value again at click time so it is
									// compared against what the printer holds now.
									if (!isScan) {
										currOptionValue = currentPrinter
												.getOptionValue(option);
									}
									else {
										currOptionValue = currentPrinter
												.getScanOptionValue(option.getId());
									}
									
									// A value is written only when the choice differs; picking the
									// current value just redraws the rows.
									if (!currOptionValue
											.equals(valuesList.get(which))) {
										if (!isScan) {
											currentPrinter.setOptionValue(
													option,
													valuesList.get(which));
										}
										else {
											// The scan setter takes an IScannerOptionValue, so the
											// list entries for a scan option are cast to it.
											currentPrinter.setScanOption(option.getId(),(IScannerOptionValue) valuesList.get(which));
										}
										/**
										 * In print settings activity - we
										 * should send refresh signal.
										 */
										if (!isScan) {
											// For printing, options whose id contains "paper" also
											// flag the preview and photo options for refresh, and
											// outside the preview they apply changeOptions
											// straight away.
											if (option.getId().contains("paper")) {
												ActivityPreview.refreshPreview = true;
												ActivityPreview.refreshPhotoOptions = true;
												if (mActivity instanceof ActivityPreview) {
													mActivity.onResume();
												} else {
													changeOptions(currentPrinter);
													ActivityPreview.refreshOptions = true;
												}
											}
											else {
												if (!(mActivity instanceof ActivityPreview)) {
													ActivityPreview.refreshOptions = true;
												}
											}
										}
										/**
										 * When scanning - only request an
										 * options refresh outside the preview.
										 */
										else {
											// For scanning, no preview refresh is flagged; only
											// the options refresh, and only when the host is not
											// the preview.
											if (!(mActivity instanceof ActivityPreview)) {
												ActivityPreview.refreshOptions = true;
											}
										}

									}
								} catch (Exception e) {
								}
								// Runs whether or not the value changed or an exception occurred,
								// so the rows always show the printer's current state.
								initUI();
								dialog.dismiss();
							}
						});
				adb.show();
			}
		}
	}	
	
}
