/*
 * Backs a printer-list screen. newInstance picks a subclass from a type string and stores that
 * type and a wizard flag in the fragment arguments. onCreateView inflates the list and routes taps
 * to the overridable onListItemClick and long presses to a context menu. A long press stores the
 * chosen printer and its first transport in ActivityPrinter's static fields, and the menu's
 * driver-selection and rename actions then read them from there. SetupHandler and
 * handlerDriverNotFound turn setup messages into status-dialog updates, driver prompts, analytics
 * events or wizard steps. Both handlers drop messages once the activity is gone or the fragment is
 * detached.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.AlertDialogAd;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.flurry.android.FlurryAgent;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages the main printer screen
 */
public class FragmentPrinterDetails extends FragmentDetails {
    
    public static final String DONT_SHOW_ETHERNET_CHECK_DIALOG = "dont_show_ethernet_check_dialog";
    
    static final int MESSAGE_PRINTERS_FOUND = 0;
    static final int MESSAGE_START = 1;
    static final int MESSAGE_FINISH = 2;
    static final int MESSAGE_ERROR = 3;
        
    /**
     * The msg.what values that handlerDriverNotFound switches on.
     */
    protected static final int DRIVER_GENERIC_FOUND = 0;
    protected static final int DRIVER_NOT_FOUND = 1;
                
    /**
     * Host activity that both handlers use for status dialogs; they ignore messages while it is
     * null or finishing.
     */
    protected ActivityBase mActivity;
    protected View root;
    /**
     * Rows behind the list; onListItemLongClick reads it at the same position as the adapter, so
     * the two must stay in step.
     */
    protected List<IPrinter> printerList;
    protected BaseAdapter adapter;
    protected ListView listView;
    /**
     * When true, both handlers cast mActivity to ActivityWizard and move to wizard steps instead
     * of showing dialogs or finishing the activity.
     */
    protected boolean isWizard;
    /**
     * Passed to printersManager.setup from both the generic-driver dialog and the install-drivers
     * dialog.
     */
    protected BaseSetupPrinterCallback setupPrinterCallback;

    protected static final String PRINTERS = "Printers";
    protected static final String PRINTERS_CLOUD = "cloud";
    protected static final String PRINTERS_LOCAL = "local";
    protected static final String PRINTERS_TYPE = "type";
    protected static final String PRINTERS_WIFI = "WiFi";
    protected static final String PRINTERS_BLUETOOTH = "Bluetooth";
    protected static final String PRINTERS_USB = "USB";
    protected static final String PRINTERS_CONNECTION = "connection";
    protected static final String PRINTERS_PROTOCOL = "protocol";
        
    /**
     * "recent", "cloud", "smb" and "business" each get their own subclass, the four nearby kinds
     * share FragmentPrinterDetailsNearby, and any other value, null included, gets this base
     * class. Both inputs go into the arguments Bundle, which getShownType and isWizard() read
     * back.
     */
    public static FragmentPrinterDetails newInstance(String type, boolean isWizard) {
        FragmentPrinterDetails f;
        if ("recent".equals(type)) {
            f = new FragmentPrinterDetailsRecent();
        } else if ("cloud".equals(type)) {
            f = new FragmentPrinterDetailsCloud();
        } else if ("smb".equals(type)) {
            f = new FragmentPrinterDetailsSMB();
        } else if ("wifi".equals(type) ||
        			"bluetooth".equals(type) ||
        			"usb".equals(type) ||
        			"scanwifi".equals(type)) {
            f = new FragmentPrinterDetailsNearby();
        } else if ("business".equals(type)) {
            f = new FragmentPrinterDetailsBusiness();
        } else {
            f = new FragmentPrinterDetails();
        }
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_wizard", isWizard);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View view = null;
    	// With no container the fragment has no UI, so null is returned and root and listView keep
    	// their old values.
    	if (container != null){
    		this.root = inflater.inflate(R.layout.fragment_printer_details, null);
    		listView = (ListView) root.findViewById(android.R.id.list);
    		listView.setOnItemClickListener(mOnClickListener);
    		listView.setOnItemLongClickListener(mOnLongClickListener);
    		
            TextView text_slogan = (TextView) root.findViewById(R.id.text_slogan);
    		// Bolds the slogan text marked with [b] tokens.
    		spanText(text_slogan);
    		// getCampaignID must not return null here, since equals is called on its result.
    		if (PrintHand.getCampaignID().equals("denovix")) {
            	text_slogan.setVisibility(View.GONE);
    		}
    		view = root;
    	}
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
        
    @Override
    public void onResume() {
    	super.onResume();
    	// Redraws rows from the adapter's current data on each return to the foreground; the
    	// adapter may still be null if no subclass has set it.
    	if (adapter != null) adapter.notifyDataSetChanged();
    }
    
    protected final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// The cast holds because this listener is attached only to listView.
        	FragmentPrinterDetails.this.onListItemClick((ListView) parent, v, position, id);
        }
    };        
    protected final AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        	onListItemLongClick(position);
        	// Returning true consumes the long press, so no ordinary item click follows it.
        	return true;
        }
    };
	protected SetupHandler setupPrinterHandler = new SetupHandler();

	protected Handler handlerDriverNotFound = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the screen is closed or the fragment is detached are
            // dropped, so no dialog is built on a dead activity.
            if (mActivity == null || mActivity.isFinishing() || !isAdded()) return;
        	
            switch (msg.what) {
            
            case DRIVER_GENERIC_FOUND:
            	AlertDialog.Builder ad;
            	// In the wizard the generic-driver choice becomes the choose_driver step rather
            	// than a dialog.
            	if (isWizard) {
            		((ActivityWizard) mActivity).showWizardStep("choose_driver");
                    mActivity.stopStatusDialog();
            	} else {
                	ad = new AlertDialogBuilder(
                			mActivity,
                			getResources().getString(R.string.dialog_generic_driver_found_text),
                            R.string.button_use_generic,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    dialog.cancel();
                                    // Sets up the printer with the defaults stored on long press;
                                    // passes false, whereas the install button in SetupHandler
                                    // passes true.
                                    PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, false, setupPrinterCallback);
                                }
                            }, R.string.button_cancel
                    ).setCancelable(false);
        			// Winchannel builds get no manual driver choice, only the generic driver or
        			// cancel.
        			if (!Company.isWinchannel()) {
        				ad.setNeutralButton(getResources().getString(R.string.button_select_manually),
                            new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                            	selectPrinterDriverManually();
                                dialog.cancel();
                            }
        				});
        			}
                    ad.show();
                    mActivity.stopStatusDialog();
            	}
            	break;
            	
            // Here the wizard flag is not checked, so the dialog appears in the wizard too.
            case DRIVER_NOT_FOUND:
            	new AlertDialogBuilder(
            			mActivity,
            			getResources().getString(R.string.dialog_driver_not_found_text),
            			R.string.button_select_manually,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                            	selectPrinterDriverManually();
                                dialog.cancel();
                            }
                        }, R.string.button_cancel
                )
                .setCancelable(false)
                .show();
                mActivity.stopStatusDialog();

            	break;
            	
            }
        }

    };    
        
	/**
	 * Empty hook for subclasses to handle taps.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
    
    protected void onListItemLongClick(int position) {
    	// Winchannel builds have no context menu on long press.
    	if (Company.isWinchannel()) return; 
    	
		Object printer = adapter.getItem(position); 
		
		// Items that are not IPrinter instances get no menu and leave ActivityPrinter unchanged.
		if (printer instanceof IPrinter) {
			ActivityPrinter.printer = (IPrinter)printer;
			
			int type = ActivityPrinter.printer.getType();
			// Printer types 2 and 5 grey out the manual driver row; renaming is always passed as
			// disabled, so row 1 is greyed and shows its explanatory note.
			showContextMenu(printerList.get(position).getName(), type != 2 && type != 5, false);
			
			List<ITransportType> transportList = ActivityPrinter.printer.getTransportTypeList();
			// An empty or null transport list leaves defaultTransportType at whatever an earlier
			// selection set.
			if (transportList != null && transportList.size() > 0) {
				ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
			}
		}    	
    }
    
    /**
     * Reacts to setup messages: 10 refreshes the list, 11 asks to install drivers, 12 updates
     * progress, 13 shows the processing dialog, 14 handles success, and 15 shows the Result
     * carried in msg.obj.
     */
    protected class SetupHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null || mActivity.isFinishing() || !isAdded()) return;
            
        	switch (msg.what) {
	        	case 10: {
	                mActivity.stopStatusDialog();
	                
	                if (adapter != null) adapter.notifyDataSetChanged();
	        	} break;
	        
	            case 11: {
	        		// No drivers are available, so the wizard moves to its driver step and a
	        		// normal screen offers to install them.
	        		if (isWizard) {
	        			((ActivityWizard) mActivity).showWizardStep("driver", "NO_DRIVER_SELECTION");
	        		} else {
		                String dialog_message = getResources().getString(R.string.dialog_install_drivers_text);
	            		
		                new AlertDialogBuilder(
		                		mActivity, 
		                		dialog_message, 
		                		R.string.button_install,
		                		new DialogInterface.OnClickListener() {
		                            public void onClick(final DialogInterface dialog,
		                                    final int id) {
		                                dialog.cancel();
		        	                    mActivity.alertStatusDialog(mActivity.getResources().getString(R.string.label_processing));
		                                // Reruns setup with true after the user accepts the
		                                // install, showing the processing dialog first.
		                                PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, true, setupPrinterCallback);
		                            }
		                		},
		                		R.string.button_cancel)
		                		.setCancelable(false)
		                		.show();
	        		}
	                // Runs on both branches, so the status dialog closes whether or not the prompt
	                // appears.
	                mActivity.stopStatusDialog();
	            	
	            } break;
	            
	            // progress update
	            case 12: {
	                // Bundle.getInt gives 0 when the "percent" key is missing.
	                mActivity.updateStatusDialog(msg.getData().getInt("percent"));
	            } break;
	            
	            // setup started
	            case 13: {
	                mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
	            } break;

	            // setup finished
	            case 14: {
	                
					// Analytics run only when printersManager has a current printer.
					IPrinter cp = PrintHand.printersManager.getCurrentPrinter();
					if (cp != null) {
					    Hashtable<String, String> evnt_dat= new Hashtable<String, String>();
					    String evnt = checkPrinter(cp);
					    if (evnt.contains(PRINTERS_LOCAL)) {
						    int z = ((TransportType)cp.getTransportTypeList().get(0)).getConnectionString().indexOf("://");
						    if (z > 0) {
						    	evnt_dat.put(PRINTERS_PROTOCOL, ((ITransportType)cp.getTransportTypeList().get(0)).getConnectionString().substring(0, z));
						    }
						    
						    String connection = PRINTERS_WIFI;
						    // Type 1 maps to Bluetooth, 4 to USB, and every other type keeps WiFi.
						    switch (cp.getType()) {
						    case 1:
						    	connection = PRINTERS_BLUETOOTH;
						    	break;
						    case 4:
						    	connection = PRINTERS_USB;
						    	break;
						    }
						    evnt_dat.put(PRINTERS_CONNECTION, connection);
					    }
						FlurryAgent.logEvent(PRINTERS+" "+evnt, evnt_dat);
					    // The same table is emptied and reused so the summary event carries only
					    // the type key.
					    evnt_dat.clear();
						evnt_dat.put(PRINTERS_TYPE, evnt);
						FlurryAgent.logEvent(PRINTERS, evnt_dat);
					}

					if (isWizard) {
						mActivity.stopStatusDialog();
	        			((ActivityWizard) mActivity).showWizardStep("test_print", "NO_DRIVER_SELECTION");
					} else {
					    // These builds show an ad dialog first, and the activity finishes only
					    // after OK is pressed.
					    if (PrintHand.is_hm || PrintHand.is_h2p) {
					        AlertDialogAd pd = new AlertDialogAd(mActivity);
					        pd.ipaperAlert(false, true, false);
					        pd.setCancelable(false);
							pd.setButton(
								AlertDialog.BUTTON_POSITIVE, 
								getResources().getString(R.string.button_ok), 
								new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                	if (adapter != null) adapter.notifyDataSetChanged();
					                    mActivity.stopStatusDialog();
					        			// Result code 1 tells the caller setup succeeded before
					        			// the screen closes.
					        			mActivity.setResult(1);
					        			mActivity.finish();
					                }
								});
					        pd.show();
					    } else {
	                    	if (adapter != null) adapter.notifyDataSetChanged();
			                mActivity.stopStatusDialog();
	        				mActivity.setResult(1);
	        				mActivity.finish();
					    }
					}
	            } break;
	            
	            // setup failed
	            case 15: {
	    				if (adapter != null) adapter.notifyDataSetChanged();
		                mActivity.stopStatusDialog();
	                	// msg.obj must hold a Result for case 15, or the cast throws.
	                	mActivity.showErrorDialog((Result)msg.obj);
	            } break;
	            
	        }
        }

    };
    
	/**
	 * Clears the existing list rather than replacing it, so anything holding the same instance
	 * sees it empty; a new list is made only if none exists yet.
	 */
	protected void printerListClear() {
		if (printerList != null) {
			printerList.clear();
		} else {
			printerList = Lists.newArrayList();
		}
						
	}

	@Override
	public String getShownType() {
		// Throws if the fragment was created without arguments, as newInstance always sets them.
		return this.getArguments().getString("type");
	}
	
	/**
	 * Reads the argument and not the isWizard field, so the two can differ if the field was set
	 * some other way.
	 */
	public boolean isWizard() {
		return getArguments().getBoolean("is_wizard");
	}
	
	public String checkPrinter(IPrinter ps) {
		if (((ITransportType)ps.getTransportTypeList().get(0)).getId().endsWith(".local.") || 
				((ITransportType)ps.getTransportTypeList().get(0)).getId().startsWith("smb://")) {
			return PRINTERS_LOCAL;
		}
		if (((ITransportType)ps.getTransportTypeList().get(0)).getId().endsWith("cloudprint.google.")) {
			return PRINTERS_CLOUD;
		}
		return PRINTERS_LOCAL;
	}
	
	public void selectPrinterDriverManually() {
		
		// Tablets get the driver browser as a dialog fragment, and phones get a full activity.
		if(UIUtils.isTablet(mActivity)) {
			FragmentDriversBrowser browser = FragmentDriversBrowser.newInstance(false, false, false);
			browser.show(getFragmentManager(), "dialog");
		} else {
			startActivity(new Intent().setClass(mActivity, ActivityDriversBrowser.class));
		}
		
	}
	
	/**
	 * Builds a two-row menu where row 0 selects a driver manually and row 1 edits the description.
	 * Disabled rows are greyed and report isEnabled false, so taps on them never reach the click
	 * listener.
	 */
	protected void showContextMenu(String shownName, boolean selectManuallyEnabled, final boolean editDescriptionEnabled) {
		final String[] menuItems = {
				getResources().getString(R.string.button_select_manually),
				getResources().getString(R.string.button_edit_description)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_context_menu, null);
		builder.setView(dialogView);
		builder.setTitle(shownName); 
		
		ListView listView = (ListView) dialogView.findViewById(R.id.list_context_menu);
		
		// This local adapter and the listView above shadow the fields of the same names; only the
		// dialog's list uses them.
		BaseAdapter adapter = new BaseAdapter() {					

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				TextView itemText;
				TextView itemDescription;

				// Reuses convertView when given, inflating a new row only on the first draw.
				if (v == null)
					v = inflater.inflate(R.layout.context_menu_item, null);

				itemText = (TextView) v.findViewById(R.id.item_text);
				itemDescription = (TextView) v.findViewById(R.id.item_description);
				
				itemText.setText(menuItems[position]);
				itemDescription.setText(R.string.label_edit_descr_after_install);
				
				// The note under row 1 explains why editing is unavailable, so it shows only when
				// that row is disabled.
				if (!editDescriptionEnabled && (position == 1)) {
					itemDescription.setVisibility(View.VISIBLE);
				} else {
					itemDescription.setVisibility(View.GONE);
				}
				
				v.setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme?R.drawable.dialog_list_bg:R.drawable.list_bg));
				ColorStateList textColor = getResources().getColorStateList(PrintHand.isBlackTheme?R.color.button_color_dark:R.color.button_color);
				
				if ((!selectManuallyEnabled && position == 0) || (!editDescriptionEnabled && (position == 1))) {
					itemText.setTextColor(getResources().getColor(R.color.button_color_secondary));
				} else {
					itemText.setTextColor(textColor);
				}
				
				return v;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes ListView check isEnabled for each row.
				return false;
			}
			
			@Override
			public boolean isEnabled(int position) {
				return !(!selectManuallyEnabled && position == 0) && !(!editDescriptionEnabled && (position == 1));
				}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return menuItems[position];
			}

			@Override
			public int getCount() {
				return menuItems.length;
			}
		};

		listView.setAdapter(adapter);
		// The dialog is created before the listener so the listener can dismiss it.
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					selectPrinterDriverManually();
					break;
				case 1:
					renamePrinter();
					break;
				}
				// Any tap on an enabled row closes the menu after its action starts.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
    /**
     * Replaces text between [b] tokens with bold spans; the SPANNABLE buffer keeps the spans.
     */
    private void spanText(TextView text_slogan) {
    	CharSequence text = text_slogan.getText();
        text = Utils.setSpanBetweenTokens(text, "[b]", new StyleSpan(Typeface.BOLD));
    	text_slogan.setText(text, TextView.BufferType.SPANNABLE);
	}
    
    /**
     * Shows a text field whose OK button stays disabled while the field is empty, so an empty
     * description is never submitted.
     */
    private void renamePrinter() {
        final EditText editText = new EditText(getActivity());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_edit_description_title);
        builder.setView(editText);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                renamePrinter(editText.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        final AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton, which returns null until then; the watcher
        // and the final disable both rely on this.
        dialog.show();
        editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || s.length() == 0) {
				  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
				  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
				
			}
		});
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
    
    /**
     * Renames the printer chosen by the last long press. The identity check decides whether to
     * save it as the current printer or to save the whole recent list, which now holds the renamed
     * object.
     */
    private void renamePrinter(String name) {
    	IPrinter printer = ActivityPrinter.printer;
    	printer.setDescription(name);
    	if (PrintHand.printersManager.getCurrentPrinter() == printer) {
    		com.torrofen.printservice.util.Utils.saveCurrentPrinter(printer);
    	} else {
    		// Saves a LinkedList copy of printerList, so later changes to printerList do not alter
    		// the list handed over.
    		com.torrofen.printservice.util.Utils.saveRecentPrintersList(new LinkedList<IPrinter>(printerList));
    	}
    }
    
}
