/*
 * Builds the options screen for printing: rows for the current printer's options, for the
 * document's options and for driver and protocol. Each row opens a dialog to pick a value.
 * newInstance stores the document type, option list and context type in the arguments. initUI
 * rebuilds every row from the printer manager and those arguments; onStart calls it unless a
 * splash is showing. Click listeners hold an index into printerParameterList or
 * documentParameterList, so those lists and the rows are always rebuilt together. After a change,
 * listeners set static refresh flags on ActivityPreview, or call onResume when hosted there, and
 * then call initUI to redraw.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.OptionValueView;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.ISetupPrinterCallback;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.printerparameters.IScannerOptionValue;

import java.util.ArrayList;
import java.util.List;

public class FragmentOptions extends Fragment {

	/**
	 * A type of "wizard" is stored as a null type plus is_wizard. A wizard screen therefore has no
	 * document section, and initUI also leaves out the printer selector row.
	 */
	public static FragmentOptions newInstance(String type, ArrayList<XOption> options, ContextType contextType) {
		FragmentOptions f = new FragmentOptions();

        Bundle args = new Bundle();
        if ("wizard".equals(type)) {
            type = null;
            args.putBoolean("is_wizard", true);
        }
        args.putString("type", type);
        args.putParcelableArrayList("options", options);
        args.putSerializable("context_type", contextType);
        f.setArguments(args);
        
        // isScan is a plain field, not an argument, so it is not kept in the bundle; a fragment
        // rebuilt through the no-argument constructor also starts with false.
        f.isScan = false;

        return f;
    }
	
    /**
     * A null result means there is no document, and initUI then removes the document options
     * caption.
     */
    public String getDocumentType() {
        Bundle args = getArguments();
        return args == null ? null : args.getString("type");
    }

    public boolean isWizard() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("is_wizard");
    }

    /**
     * Falls back to DEFAULT both when there are no arguments and when the bundle holds no
     * context_type entry.
     */
    public ContextType getContextType() {
        Bundle args = getArguments();
        ContextType contextType;
        if (args == null) {
        	contextType = ContextType.DEFAULT;
        } else {
        	contextType = (ContextType) args.get("context_type");
        	if (contextType == null) {
        		contextType = ContextType.DEFAULT;
        	}
        }

        return contextType;
    }
    
	ViewGroup root;
	ActivityBase mActivity;
	/**
	 * Filled by initUI; the position held by each PrinterParameterListener indexes into this list.
	 */
	List<IPrinterOption> printerParameterList = Lists.newArrayList();
	List<XOption> documentParameterList  = Lists.newArrayList();
	/**
	 * Set from the arguments in initUI. changeOptions adds or removes the shared scale option
	 * here, and does nothing while this is still null.
	 */
	List<XOption> options;
	/**
	 * Driver name seen at the previous onStart, used to detect a driver change between visits.
	 */
	private String lastDriver;
	
	boolean isScan = false;
	
	public FragmentOptions() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root gets no layout params from a parent; they are
		// set explicitly below.
		root = (ViewGroup) inflater.inflate(R.layout.fragment_options, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(params);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity = (ActivityBase) getActivity();
		String newDriver;
		IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			newDriver = printer.getDriverName();

			// On the first start lastDriver is null and nothing is refreshed. On a later driver
			// change, a preview host re-runs onResume at once; any other host only flags the
			// preview to refresh its options later.
			if (lastDriver != null && !lastDriver.equals(newDriver)) {
				ActivityPreview.refreshPreview = true;
				if (mActivity instanceof ActivityPreview) {
					mActivity.onResume();
				} else {
					ActivityPreview.refreshOptions = true;
				}
			}
			lastDriver = newDriver;
		}
		// Rows are not built while there is no activity or the splash is still showing.
		if (mActivity != null && !mActivity.splashStarted) {
			initUI();
		}
	}
	
	/**
	 * When the printer's image area does not cover the whole paper rectangle from (0,0) to paper
	 * width and height, the scale option is added to the document options; otherwise it is
	 * removed. For example, margins inset inside the paper make contains false, so scale is added.
	 * The contains checks keep it from appearing twice.
	 */
	public void changeOptions(IPrinter printer) {
		try{
		if(options != null) {
			if(!printer.getContext().getImageArea().contains(0, 0, printer.getContext().getPaperWidth(),
					printer.getContext().getPaperHeight())){
				if(!options.contains(ActivityPreview.scale)){
					options.add(ActivityPreview.scale);
				}
			}
			else {
				if(options.contains(ActivityPreview.scale)){
					options.remove(ActivityPreview.scale);
				}
			}
		}
		}catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Every holder is emptied before it is filled, so calling this again after each change redraws
	 * rows without duplicates.
	 */
	public void initUI() {
		try{
		// header
		{
			// init on-clicks
			PrinterListener printerListener = new PrinterListener();
			ProtocolListener protocolListener = new ProtocolListener();
			DriverListener driverListener = new DriverListener();

			// printer button
			Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();

			ViewGroup printer_options_holder = (ViewGroup) root.findViewById(R.id.printer_options);
			printer_options_holder.removeAllViews();

			// Cleared before refilling so row positions match the indexes captured by the
			// listeners.
			printerParameterList.clear();
		
			if (printer != null) {
				if (!isWizard()) {
					OptionView optionButton = new OptionView(mActivity, printer.getName(), printer.getOwner());
					optionButton.setOnClickListener(printerListener);
					printer_options_holder.addView(optionButton);
				}

				// The option set depends on the context type, so the same printer can show
				// different rows in different contexts.
				List<IPrinterOption> options = printer.getContext(getContextType()).getOptions();
				if (options != null) {
					printerParameterList.addAll(options);
				}
			} else {
				// With no printer, a placeholder row still opens printer setup through the same
				// listener.
				OptionView optionButton = new OptionView(mActivity, mActivity.getResources().getString(R.string.label_no_printer), null);
				optionButton.setOnClickListener(printerListener);
				printer_options_holder.addView(optionButton);
			}

			// Each row's listener captures its index i rather than the option, so it stays valid
			// only until the next initUI rebuilds the list.
			for (int i = 0, len = printerParameterList.size(); i < len; ++i) {
				IPrinterOption parameter = printerParameterList.get(i);
				OptionView optionButton = new OptionView(getActivity(), parameter);
				optionButton.setOnClickListener(new PrinterParameterListener(i));
				printer_options_holder.addView(optionButton);
			}

			// Document parameters (if document)
			boolean nodocument = getDocumentType() == null;
			ViewGroup document_options_holder = (ViewGroup) root.findViewById(R.id.document_options);
			if (nodocument) {
				root.removeView(root.findViewById(R.id.document_options_caption));
			} else {
				document_options_holder.removeAllViews();

				documentParameterList.clear();
				// The document options are read again from the arguments on each call, and the
				// indexes below refer to this copy.
				options = getArguments().getParcelableArrayList("options");
				if (options != null && options.size() > 0) {
					root.findViewById(R.id.text_no_options).setVisibility(View.GONE);
					documentParameterList.addAll(options);

					for (int i = 0, len = documentParameterList.size(); i < len; i++) {
						XOption parameter = documentParameterList.get(i);
						OptionView optionButton = new OptionView(mActivity, parameter);
						optionButton.setOnClickListener(new DocumentParameterListener(i));
						document_options_holder.addView(optionButton);
					}
				} else {
					root.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
				}
			}

			// driver/protocol

			ViewGroup driver_options_holder = (ViewGroup) root.findViewById(R.id.driver_options);
			driver_options_holder.removeAllViews();

			View caption = root.findViewById(R.id.driver_options_caption);

			// The driver and protocol rows appear only for a printer whose type is neither 2 nor 5
			// and only when Company.isWinchannel() is false.
			if ((printer == null) || (printer.getType() == 2) || (printer.getType() == 5) || (Company.isWinchannel())) {
				caption.setVisibility(View.GONE);
			} else {
				caption.setVisibility(View.VISIBLE);
				OptionView driverOptionButton = new OptionView(mActivity, getString(R.string.label_driver), printer.getDriverName());
				driverOptionButton.setOnClickListener(driverListener);
				driver_options_holder.addView(driverOptionButton);

				OptionView protocolOptionButton = new OptionView(mActivity, getString(R.string.printer_manual_setup_printer_protocol), printer.getCurrentTransportTypeName());
				protocolOptionButton.setOnClickListener(protocolListener);
				driver_options_holder.addView(protocolOptionButton);
			}

		}
		}
		catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}

    /**
     * Tablets show the driver browser as a dialog fragment; other devices start it as its own
     * activity.
     */
    private void selectPrinterDriverManually() {
    	if (UIUtils.isTablet(mActivity)) {
    		FragmentDriversBrowser browser = FragmentDriversBrowser.newInstance(false, false, true);
    		browser.show(getFragmentManager(), "dialog");
    	} else {
    		startActivity(new Intent().setClass(mActivity, ActivityDriversBrowser.class));
    	}
    }
    
    ////////////////////////////
	// Classes for Parameters //
	////////////////////////////

	public class ProtocolValueAdapter extends BaseAdapter {

		/**
		 * In the protocol adapter, the row whose transport name equals mCurrent is drawn checked;
		 * a recycled convertView is renamed and rechecked instead of being built again.
		 */
		private Context mContext;
		private List<ITransportType> mItems;
		private String mCurrent;

		public ProtocolValueAdapter(Context context, List<ITransportType> transportTypeList, String current) {
			mContext = context;
			mItems = transportTypeList;
			mCurrent = current;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			String transportTypeName = mItems.get(position).getName();

			OptionValueView v;
			if (convertView == null) {
				v = new OptionValueView(mContext, transportTypeName, transportTypeName.equals(mCurrent));
			} else {
				v = (OptionValueView) convertView;
				v.setName(transportTypeName);
				v.setChecked(transportTypeName.equals(mCurrent));
			}
			
			return v;
		}
	}
	
	/**
	 * Lists the document option's values; the checked row is the value whose text equals the
	 * current selection.
	 */
	public class DocumentValueAdapter extends BaseAdapter {

		private Context mContext;
		private SparseArray<String> mItems;
		private String mCurrent;

		public DocumentValueAdapter(Context context, SparseArray<String> values, String current) {
			mContext = context;
			mItems = values;
			mCurrent = current;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			String parameterValue = mItems.get(position);

			OptionValueView v;
			if (convertView == null) {
				v = new OptionValueView(mContext, parameterValue, parameterValue.equals(mCurrent));
			} else {
				v = (OptionValueView) convertView;
				v.setName(parameterValue);
				v.setChecked(parameterValue.equals(mCurrent));
			}
			
			return v;
		}
	}
	
	/**
	 * Rows show a value's name, but the checked state compares the value's id with mCurrent, so
	 * mCurrent must be an id, not a display name.
	 */
	public class ParameterValueAdapter extends BaseAdapter {

		private Context mContext;
		private List<IPrinterOptionValue> mItems;
		private String mCurrent;

		public ParameterValueAdapter(Context context, List<IPrinterOptionValue> values, String current) {
			mContext = context;
			mItems = values;
			mCurrent = current;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			IPrinterOptionValue parameterValue = mItems.get(position);

			OptionValueView v;
			if (convertView == null) {
				v = new OptionValueView(mContext, parameterValue, parameterValue.getId().equals(mCurrent));
			} else {
				v = (OptionValueView) convertView;
				v.setName(parameterValue.getName());
				v.setChecked(parameterValue.getId().equals(mCurrent));
			}
			
			return v;
		}
	}

	// ------------------ Printer Parameters
	protected class PrinterParameterListener implements View.OnClickListener {
		/**
		 * Index into printerParameterList as it stood when initUI built this row.
		 */
		private int position;

		public PrinterParameterListener(int position) {
			this.position = position;
		}
		
		public void onClick(View view) {
			final IPrinterOption option = FragmentOptions.this.printerParameterList.get(position);
			final Printer currentPrinter = (Printer) PrintHand.printersManager.getCurrentPrinter();
			if(currentPrinter != null){
				final List<IPrinterOptionValue> valuesList = currentPrinter.getOptionValuesList(option);
				IPrinterOptionValue opt_value = currentPrinter.getOptionValue(option);
				// When the printer has no regular value for this option, the current scanner value
				// is used to mark the checked row.
				if(opt_value == null){
					opt_value = currentPrinter.getScanOptionValue(option.getId());
				}
				BaseAdapter adapter = new ParameterValueAdapter(mActivity, valuesList, opt_value.getId());
				AlertDialog.Builder adb = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.label_options_choose_value)); 
				// The dialog's own checked item is -1, so the adapter alone draws which row is
				// checked.
				adb.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							IPrinterOptionValue currOptionValue;
							if (!isScan)
								currOptionValue = currentPrinter.getOptionValue(option);
							else
								currOptionValue = currentPrinter.getScanOptionValue(option.getId());
							// Only a value that differs from the current one is written and
							// flagged; picking the current value just redraws and closes the
							// dialog.
							if (! currOptionValue.equals(valuesList.get(which))) {
								currentPrinter.getOptionValue(option);
								if (!isScan)
									currentPrinter.setOptionValue(option, (IPrinterOptionValue) valuesList.get(which));
								else {
									// set scanner option
									currentPrinter.setScanOption(option.getId(), (IScannerOptionValue) valuesList.get(which));
								}
								if (!isScan) {
									// Options whose id contains "paper" change the page, so the
									// preview and the photo options are rebuilt. Outside the
									// preview, changeOptions also re-checks whether the scale
									// option applies to the new paper.
									if(option.getId().contains("paper")){
										// flag for re-creating document
										ActivityPreview.refreshPreview = true;
										ActivityPreview.refreshPhotoOptions = true;
										if (mActivity instanceof ActivityPreview) {
											mActivity.onResume();
										} else {
											changeOptions(currentPrinter);
											ActivityPreview.refreshOptions = true;
										}
									} else if (!(mActivity instanceof ActivityPreview)) {
										ActivityPreview.refreshOptions = true;
									}
								} else {
									if (!(mActivity instanceof ActivityPreview)) {
										ActivityPreview.refreshOptions = true;
									}
								}
							}
						} catch (Exception e) {
							
						}
						// Redraws the rows even if applying the value threw, so the list shows the
						// printer's actual state.
						initUI();
						dialog.dismiss();
					}
				});
				adb.show();
			}
		}
	}

	// ------------------ Document parameters
	protected class DocumentParameterListener implements View.OnClickListener {
		/**
		 * Index into documentParameterList as it stood when initUI built this row.
		 */
		private int position;

		public DocumentParameterListener(int position) {
			this.position = position;
		}
		
		public void onClick(View v) {
			final XOption option = FragmentOptions.this.documentParameterList.get(position);
			final SparseArray<String> valuesMap = option.getValues();
			BaseAdapter adapter = new DocumentValueAdapter(mActivity, valuesMap, option.getSelectedValue());
			AlertDialog.Builder adb = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.label_options_choose_value));
			adb.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// which is the picked row's position in the dialog, passed to setValue as
						// is.
						option.setValue(which);

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						String selectedOptions = "";

						// All option selections are stored as name;valueId pairs joined by ';'
						// with no trailing separator. For example, options A with id 1 and B with
						// id 3 give "A;1;B;3". The string is saved under the document type as the
						// key.
						for(int i = 0; i < documentParameterList.size() - 1; i++)
							selectedOptions +=  documentParameterList.get(i).getName()+";"+documentParameterList.get(i).getSelectedValueId()+";";
						selectedOptions +=  documentParameterList.get(documentParameterList.size() - 1).getName()+";"+documentParameterList.get(documentParameterList.size() - 1).getSelectedValueId();
						editor.putString(getDocumentType(), selectedOptions);
						// commit writes synchronously, so the saved selection is on disk before
						// the preview is flagged or resumed.
						editor.commit();

						// flag for re-creating document
						ActivityPreview.refreshPreview = true;
						// Any document option change forces the preview to be rebuilt: at once
						// when hosted in the preview, otherwise through the refreshOptions flag.
						if (mActivity instanceof ActivityPreview) {
							mActivity.onResume();
						} else {
							ActivityPreview.refreshOptions = true;
						}
					} catch (Exception e) {
						
					}
					initUI();
					dialog.dismiss();
				}
			});
			adb.show();
		}
		
	}

	// ------------------ Protocol
	protected class ProtocolListener implements View.OnClickListener  {
		/**
		 * Opens a single-choice list of the printer's transport types, with the current one
		 * checked.
		 */
		public void onClick(View view) {
			final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
				BaseAdapter adapter = new ProtocolValueAdapter(mActivity, printer.getTransportTypeList() , printer.getCurrentTransportTypeName());
				AlertDialog.Builder adb = new AlertDialog.Builder(mActivity).setTitle(getResources().getString(R.string.label_options_choose_value)); 
				adb.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The new transport is applied through a callback; the dialog is dismissed
						// right away without waiting for finish.
						printer.setTransport(which, new ISetupPrinterCallback() {
							
							@Override
							public void start() {
							}
							
							@Override
							public void libraryPackInstallationProcess(int percent) {
								
							}
							
							@Override
							public void finish(final Result result) {
								// finish is posted with runOnUiThread, so initUI and the result
								// dialog run on the UI thread whichever thread reports the result.
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										initUI();
										mActivity.showErrorDialog(result);
									}
								});
							}
						});
						dialog.dismiss();
					}
				});
				adb.show();
			}
				
		}
	}
	
	// ------------------ Driver
	protected class DriverListener implements View.OnClickListener {
		/**
		 * Hands the printer and its current transport type to ActivityPrinter through static
		 * fields before opening the driver browser, which picks them up from there.
		 */
		public void onClick(View view) {
			final IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
				ActivityPrinter.printer = printer;
				
				List<ITransportType> transportTypeList = printer.getTransportTypeList();
				String currentTransportTypeName = printer.getCurrentTransportTypeName();
				
				ITransportType transportType = null;
								
				// Matches by name; if several share the name the last one wins, and if none match
				// the default transport type stays null.
				for (ITransportType iTransportType : transportTypeList) {
					if (iTransportType.getName().equals(currentTransportTypeName))
							transportType = iTransportType;
				}
				
				ActivityPrinter.defaultTransportType = transportType;
				selectPrinterDriverManually();
			}
		}
	}

	// ------------------printer change---------------
	protected class PrinterListener implements View.OnClickListener {
		/**
		 * Opens printer setup and at once sets every preview refresh flag without waiting for a
		 * choice. Whatever printer ends up selected, the preview, options, image paper, photo and
		 * paper settings are all rebuilt next time.
		 */
		public void onClick(View view){
			mActivity.getActivityHelper().showSetupPrinterDialog(null, false);
			// flag for re-creating document
			ActivityPreview.refreshPreview = true;
			ActivityPreview.refreshOptions = true;

			// Reset flags so options will be updated 
			ActivityPreview.refreshImagePaperOptions = true;
			ActivityPreview.refreshPhotoOptions = true;
			ActivityPreview.refreshPaperOptions = true;
		}
	}
}
