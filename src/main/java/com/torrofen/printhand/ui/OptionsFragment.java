/*
 * Builds an options screen with three groups of rows: options of the current printer, document
 * options passed in through the fragment arguments, and rows for the printer's driver and
 * transport. refreshOptions clears every group and rebuilds it from PrintHand.printerManager's
 * current printer and the "options" argument. Each row's click listener opens an AlertDialog with
 * a single-choice list backed by one of the inner adapters. A choice is written to the printer or
 * to the default SharedPreferences, sets static flags on PreviewActivityBase, and then calls
 * refreshOptions. The listeners index printerOptions and documentOptions by row position, so those
 * lists must stay in step with the rows built in the same refresh.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.Printer;

import app.crash.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class OptionsFragment extends Fragment {
	
	/**
	 * Hosting activity, assigned in onResume; refreshOptions and every listener use it, so they
	 * depend on onResume having run first.
	 */
	ActivityBase activity;
	
	/**
	 * Printer options in the same order as their rows; PrinterOptionClickListener reads this list
	 * by the index it was given when the row was built.
	 */
	List<Option> printerOptions = ListUtils.newArrayList();
	/**
	 * Document options in row order, copied from argumentOptions on each refresh outside wizard
	 * mode; DocumentOptionClickListener reads it by index.
	 */
	List<PrintOption> documentOptions = ListUtils.newArrayList();
	/**
	 * List read from the "options" argument; updatePaperOptions adds or removes the scale and
	 * show-margins options in it.
	 */
	List<PrintOption> argumentOptions;
	
	ViewGroup rootView;
	
	/**
	 * When true, values are read and written with get/setParameterValue keyed by option id instead
	 * of get/setOptionValue; newInstance leaves it false.
	 */
	boolean usePrinterParameterSet = false;
	/**
	 * Driver name seen on the previous onResume; it stays null until a resume finds a printer, so
	 * the first such resume never counts as a change.
	 */
	private String lastPrinterName;
	
	/**
	 * Falls back to ContextType.DEFAULT when there are no arguments or no "context_type" entry.
	 */
	public ContextType getContextType() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return ContextType.DEFAULT;
		}
		ContextType result = (ContextType) bundle.get("context_type");
		return result != null ? result : ContextType.DEFAULT;
	}
	
	/**
	 * Returns null without arguments; newInstance also stores null here for the "wizard" type, and
	 * refreshOptions treats a null type as wizard mode.
	 */
	public String getType() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return null;
		}
		return bundle.getString("type");
	}
	
	/**
	 * True only when newInstance was given the type "wizard"; it hides the printer-name row.
	 */
	public boolean isWizard() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return false;
		}
		return bundle.getBoolean("is_wizard");
	}

	/**
	 * Tablets show DriversBrowserFragment as a dialog and phones start ActivityDriversBrowser;
	 * DriverSelectClickListener fills ActivityPrinter's static fields before calling this.
	 */
	private void openDriverPicker() {
		if (DeviceUtils.isTablet(activity)) {
			DriversBrowserFragment driversBrowserDialog = DriversBrowserFragment.newInstance(false, false, true);
			driversBrowserDialog.show(getFragmentManager(), "dialog");
		} else {
			startActivity(new Intent().setClass(activity, ActivityDriversBrowser.class));
		}
	}
	
	/**
	 * The "wizard" type becomes the is_wizard flag plus a null type, e.g. newInstance("wizard",
	 * list, ctx) stores is_wizard true and type null. Any other type is stored unchanged, and
	 * is_wizard is then absent and reads as false.
	 */
	public static OptionsFragment newInstance(String type, ArrayList<PrintOption> options, ContextType contextType) {
		OptionsFragment fragment = new OptionsFragment();
		Bundle bundle = new Bundle();
		if ("wizard".equals(type)) {
			bundle.putBoolean("is_wizard", true);
			type = null;
		}
		bundle.putString("type", type);
		bundle.putParcelableArrayList("options", options);
		bundle.putSerializable("context_type", contextType);
		fragment.setArguments(bundle);
		fragment.usePrinterParameterSet = false;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so its params are set here: full width, height
		// wrapping its content.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_options, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(params);
		return rootView;
	}
	
	/**
	 * Rebuilds all three groups from scratch on every call. Any exception is reported to
	 * CrashReporter, and the groups after the failing step are not rebuilt.
	 */
	public void refreshOptions() {
		try {
			ViewGroup printerOptionsViewgroup = (ViewGroup) rootView.findViewById(R.id.printer_options);
			printerOptionsViewgroup.removeAllViews();
			printerOptions.clear();
			// getCurrentPrinter may return null, and that leads to a single "no printer" row
			// instead of the printer's rows.
			com.torrofen.printservice.libpack.Printer printer = (com.torrofen.printservice.libpack.Printer) PrintHand.printerManager.getCurrentPrinter();

			if (printer != null) {

				// Outside wizard mode the first row shows the printer's name and owner; tapping it
				// opens the printer chooser.
				if (!isWizard()) {
					LinearLayout view = new OptionView(activity, printer.getName(), printer.getOwner());
					view.setOnClickListener(new ResetFlagsClickListener());
					printerOptionsViewgroup.addView(view);
				}

				// Options come for this fragment's context type; a null list leaves printerOptions
				// empty, so only the name row appears.
				List<Option> optionsList = printer.getOptionsFor(getContextType()).getOptions();
				if (optionsList != null) {
					printerOptions.addAll(optionsList);
				}

			} else {
				LinearLayout view = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
				view.setOnClickListener(new ResetFlagsClickListener());
				printerOptionsViewgroup.addView(view);
			}
			int size = printerOptions.size();
			// Row i gets a listener holding i, which matches printerOptions index i.
			for (int i = 0; i < size; i++) {
				Option option = printerOptions.get(i);
				LinearLayout view = new OptionView(getActivity(), option);
				view.setOnClickListener(new PrinterOptionClickListener(i));
				printerOptionsViewgroup.addView(view);
			}

			// Wizard mode here comes from a null type, which newInstance produces for "wizard" or
			// for a null type passed in.
			boolean isWizard = getType()==null;

			ViewGroup documentOptionsViewgroup = (ViewGroup) rootView.findViewById(R.id.document_options);
			if (isWizard) {
				// In wizard mode only the caption view is removed from rootView; the document
				// options group is not cleared.
				rootView.removeView(rootView.findViewById(R.id.document_options_caption));
			} else {
				documentOptionsViewgroup.removeAllViews();
				documentOptions.clear();
				// argumentOptions is assigned here, and this is the list that updatePaperOptions
				// later edits.
				argumentOptions = getArguments().getParcelableArrayList("options");
				if (argumentOptions != null && argumentOptions.size()>0) {
					// A non-empty list hides the "no options" text; a missing or empty list shows
					// it.
					rootView.findViewById(R.id.text_no_options).setVisibility(View.GONE);
					documentOptions.addAll(argumentOptions);
					size = documentOptions.size();
					for (int i = 0; i < size; i++) {
						PrintOption option = documentOptions.get(i);
						LinearLayout view = new OptionView(activity, option);
						view.setOnClickListener(new DocumentOptionClickListener(i));
						documentOptionsViewgroup.addView(view);
					}
				} else {
					rootView.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
				}
			}

			ViewGroup driverOptionsViewgroup = (ViewGroup) rootView.findViewById(R.id.driver_options);
			driverOptionsViewgroup.removeAllViews();
			View captionView = rootView.findViewById(R.id.driver_options_caption);

			// Driver and protocol rows appear only when a printer exists and its getType() is
			// neither 2 nor 5; otherwise the caption is hidden and the emptied group stays empty.
			if (printer != null && printer.getType() != 2 && printer.getType() != 5) {
				captionView.setVisibility(View.VISIBLE);

				// The driver row opens the driver picker, and the protocol row below it opens the
				// transport dialog.
				LinearLayout driver_name_view = new OptionView(activity, getString(R.string.label_driver), printer.getDriverName());
				driver_name_view.setOnClickListener(new DriverSelectClickListener());
				driverOptionsViewgroup.addView(driver_name_view);

				LinearLayout driverView = new OptionView(activity, getString(R.string.printer_manual_setup_printer_protocol), printer.getTransportName());
				driverView.setOnClickListener(new DriverInstallClickListener());
				driverOptionsViewgroup.addView(driverView);
			} else {
				captionView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			CrashReporter.reportException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Rows for a printer option's values; a row is checked when its Parameter id equals
	 * selectedId, so a null selectedId leaves every row unchecked. Recycled views get their name
	 * and check state set again.
	 */
	public class OptionValueAdapter extends BaseAdapter {
		
		private Context context;
		private List<Parameter> options;
		private String selectedId;
		
		public OptionValueAdapter(Context c, List<Parameter> options, String selectedId) {
			this.context = c;
			this.options = options;
			this.selectedId = selectedId;
		}

		public int getCount() {
			return options.size();
		}

		public Object getItem(int position) {
			return options.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Parameter option = options.get(position);
			
			ParameterValueView view;
			if (convertView == null) {
				view = new ParameterValueView(context, option, option.getId().equals(selectedId));
			} else {
				view = (ParameterValueView) convertView;
				view.setName(option.getName());
				view.setChecked(option.getId().equals(selectedId));
			}
			
			return view;
		}
		
	}

	/**
	 * Opens a value dialog for the document option at a fixed row position, stores every document
	 * option's selection in preferences, and flags the preview.
	 */
	protected class DocumentOptionClickListener implements View.OnClickListener {
		private int position;		
		
		public DocumentOptionClickListener(int position) {
			this.position = position;
		}
		
		public void onClick(View v) {
			final PrintOption option = documentOptions.get(position);

			// Choices come as a SparseArray, which StringChoiceAdapter reads by position.
			SparseArray<String> values = option.getChoices();
			
			StringChoiceAdapter adapter = new StringChoiceAdapter(activity, values, option.getSelectedValue());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
			// Passing -1 preselects nothing in the dialog; the checked look comes from the
			// adapter. which is the tapped row's position.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						option.selectKey(which);

						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// stored as "id;value;id;value..." under the document type key
						String result = "";
						// Every option except the last is written with a trailing ";", then the
						// last without one; for two options titled A with key 1 and B with key 3
						// the string is "A;1;B;3". The list is non-empty here because a row was
						// tapped.
						for(int i = 0; i < documentOptions.size()-1; i++) {
							result += documentOptions.get(i).getTitle() + ";" + documentOptions.get(i).getSelectedKey() + ";";
						}
						result += documentOptions.get(documentOptions.size()-1).getTitle() + ";" + documentOptions.get(documentOptions.size()-1).getSelectedKey();
						// The preference key is getType(), the document type given to newInstance.
						editor.putString(getType(), result);
						editor.apply();

                        // reloadPending is raised for any host; a preview host also gets onResume
                        // called at once, while any other host raises setupPending instead.
                        PreviewActivityBase.reloadPending=true;
						if (activity instanceof PreviewActivityBase) {
							activity.onResume();
						} else {
                            PreviewActivityBase.setupPending=true;
						}
					} catch (Exception e) {
					}
					// Runs outside the try, so the rows are rebuilt even when storing the choice
					// threw.
					refreshOptions();
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	
	/**
	 * Opens a dialog of the printer's values for one printer option and writes the chosen
	 * Parameter back to the current printer.
	 */
	protected class PrinterOptionClickListener implements View.OnClickListener {
	
		private int position;		
		
		public PrinterOptionClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			final Option option = printerOptions.get(position);
			final com.torrofen.printservice.libpack.Printer printer = (com.torrofen.printservice.libpack.Printer) PrintHand.printerManager.getCurrentPrinter();
			if (printer != null) {
			
				// The shown selection is the option value, falling back to the parameter value
				// stored under the option id.
				final List<Parameter> values = printer.getOptionValues(option);
				Parameter selectedValueObject = printer.getOptionValue(option);
				if (selectedValueObject == null) {
					selectedValueObject = printer.getParameterValue(option.getId());
				}
				// With neither value the dialog opens with no row checked.
				String selectedValue = selectedValueObject != null ? selectedValueObject.getId() : null;
				
				// The adapter checks rows by id, so selectedValue is the id of the current
				// Parameter.
				OptionValueAdapter adapter = new OptionValueAdapter(activity, values, selectedValue);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						try {
							Parameter previous;
							// The previous value is read from the same store the write below will
							// use.
							if (usePrinterParameterSet) {
								previous = printer.getParameterValue(option.getId());
							} else {
								previous = printer.getOptionValue(option);
							}
							// A write happens only when nothing was set or a different value was
							// picked; picking the current value just refreshes and closes.
							if (previous == null || !previous.equals(values.get(which))) {
										Parameter currentValue = printer.getOptionValue(option);
										if (!usePrinterParameterSet) {
											printer.setOptionValue(option, values.get(which));
										} else {
											printer.setParameterValue(option.getId(), (values).get(which));
										}
										// An option whose id contains "paper" sets reloadPending
										// and printerCheckPending. A preview host is resumed; any
										// other host gets its document options adjusted by
										// updatePaperOptions, and setupPending is set. For other
										// options, only non-preview hosts get setupPending.
										if (!usePrinterParameterSet && option.getId().contains("paper")) {
                                            PreviewActivityBase.reloadPending=true;
                                            PreviewActivityBase.printerCheckPending=true;
                                            if (activity instanceof PreviewActivityBase) {
												activity.onResume();
											}
											else { updatePaperOptions(printer); PreviewActivityBase.setupPending=true;}
										} else if (!(activity instanceof PreviewActivityBase)){
                                            PreviewActivityBase.setupPending = true;
                                        }
								}
						} catch (Exception e) {
						}
						refreshOptions();
						dialog.dismiss();
					}
				});
				builder.show();
				
			}
			
		}
		
	}
	
	/**
	 * If the paper's image area does not contain the whole sheet from (0,0) to paper width and
	 * height, the scale and show-margins options are added, once, with presence checked through
	 * scaleOption. If the area covers the whole sheet, both are removed. For example, an image
	 * area inset from a 600 by 840 sheet fails contains(0,0,600,840), so both are added. Nothing
	 * changes while argumentOptions is null.
	 */
	public void updatePaperOptions(Printer printer) {
               	try {
			if (argumentOptions!=null) {
				if (!printer.getPaper().getImageArea().contains(0,0, printer.getPaper().getPaperWidth(), printer.getPaper().getPaperHeight())) {
					if (!argumentOptions.contains(PreviewActivityBase.scaleOption)) {
						argumentOptions.add(PreviewActivityBase.scaleOption);
						argumentOptions.add(PreviewActivityBase.showMarginsOption);
					}
				} else {
						if (argumentOptions.contains(PreviewActivityBase.scaleOption)) {
								argumentOptions.remove(PreviewActivityBase.scaleOption);
								argumentOptions.remove(PreviewActivityBase.showMarginsOption);
						}
				}
			}
		} catch (Exception e) {
			CrashReporter.reportException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Lists the printer's transports; choosing one passes its position to setTransport and closes
	 * the dialog without waiting for setTransport's listener to report completion.
	 */
	protected class DriverInstallClickListener implements View.OnClickListener {

		public void onClick(View v) {
			final Printer printer = PrintHand.printerManager.getCurrentPrinter();
			if (printer != null) {
				DriverListAdapter adapter = new DriverListAdapter(activity, printer.getTransports(), printer.getTransportName());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						printer.setTransport(which, new DriverInstallListener() {

							@Override
							public void start() {
							}

							@Override
							public void onComplete(final OperationStage status) {
								// runOnUiThread runs the view rebuild and handlePrintError on the
								// UI thread, whichever thread the completion callback arrives on.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshOptions();
										activity.handlePrintError(status);
									}
								});
							}

							@Override
							public void libraryPackInstallationProcess(int 
							rez) {
							}
						});

						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Rows for transports; a row is checked when its device name equals selectedName, the
	 * printer's current transport name.
	 */
	public class DriverListAdapter extends BaseAdapter {

		private Context context;
		private List<DiscoveredDevice> drivers;
		private String selectedName;

		public DriverListAdapter(Context c, List<DiscoveredDevice> drivers, String selectedName) {
			this.context = c;
			this.drivers = drivers;
			this.selectedName = selectedName;
		}

		public int getCount() {
			return drivers.size();
		}

		public Object getItem(int position) {
			return drivers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DiscoveredDevice driver = drivers.get(position);
			String driverName = driver.getName();

			ParameterValueView view;
			if (convertView == null) {
				view = new ParameterValueView(context, driverName, driverName.equals(selectedName));
			} else {
				view = (ParameterValueView) convertView;
				view.setName(driverName);
				view.setChecked(driverName.equals(selectedName));
			}

			return view;
		}

	}
	
	/**
	 * Rows for document option choices. values.get(position) looks up by key, so row i shows the
	 * choice stored under key i. A row is checked when its text equals selectedValue.
	 */
	public class StringChoiceAdapter extends BaseAdapter {
		
		private Context context;
		private SparseArray<String> values;
		private String selectedValue;
		
		public StringChoiceAdapter(Context c, SparseArray<String> values, String selectedValue) {
			this.context = c;
			this.values = values;
			this.selectedValue = selectedValue;
		}

		public int getCount() {
			return values.size();
		}

		public Object getItem(int position) {
			return values.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			String value = values.get(position);
			
			ParameterValueView view;
			if (convertView == null) {
				view = new ParameterValueView(context, value, value.equals(selectedValue));
			} else {
				view = (ParameterValueView) convertView;
				view.setName(value);
				view.setChecked(value.equals(selectedValue));
			}
			
			return view;
		}
		
	}

	/**
	 * Passes the printer and its current transport to ActivityPrinter's static fields before
	 * opening the picker.
	 */
	protected class DriverSelectClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Printer printer = PrintHand.printerManager.getCurrentPrinter();
			if (printer != null) {
				ActivityPrinter.printer = printer;
				List<DiscoveredDevice> drivers = printer.getTransports();
				String driverName = printer.getTransportName();
				DiscoveredDevice selectedDriver = null;
				// The loop keeps the last device whose name matches the transport name; with no
				// match selectedDevice is null.
				for (DiscoveredDevice driver : drivers) {
					if (driver.getName().equals(driverName)) {
						selectedDriver = driver;
					}
				}
				ActivityPrinter.selectedDevice = selectedDriver;
				openDriverPicker();
			}
		}

	}

	/**
	 * Opens the printer chooser and raises the reload, setup, state and printer-check flags on
	 * PreviewActivityBase.
	 */
	protected class ResetFlagsClickListener implements View.OnClickListener {
		public void onClick(View v) {
			activity.getConfigHelper().showPrinterChooser(null,false);
			PreviewActivityBase.reloadPending=true;
            PreviewActivityBase.setupPending=true;
                        PreviewActivityBase.stateFlag=true;
                        PreviewActivityBase.printerCheckPending=true;
					PreviewActivityBase.printerCheckPending=true;
		}
	}
	
	/**
	 * Assigns activity before anything else uses it. A changed driver name sets reloadPending: a
	 * preview host on a phone is resumed, a preview host on a tablet gets only the flag, and other
	 * hosts get setupPending.
	 */
	@Override
	public void onResume() { 
		super.onResume();
                activity = (ActivityBase) getActivity();
                Printer printer = PrintHand.printerManager.getCurrentPrinter();
                if (printer != null) {
                    String printerName = printer.getDriverName();
                        if (lastPrinterName!=null && !lastPrinterName.equals(printerName)) {
                            PreviewActivityBase.reloadPending=true;
                            if (activity instanceof PreviewActivityBase) {
								if (!DeviceUtils.isTablet(activity)) {
									activity.onResume();
								}
                            } else {
                                PreviewActivityBase.setupPending=true;
                            }                        
                        }
                        lastPrinterName = printerName;
                }

		// The rows are not rebuilt while the activity is still on its splash stage.
		if (activity != null && !activity.startingSplash) {
			refreshOptions();
		}
	}

}
