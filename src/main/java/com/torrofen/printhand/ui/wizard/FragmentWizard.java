/*
 * Builds wizard pages from a page-type string and gives them shared plumbing. newInstance maps
 * each PAGE_ constant to a page subclass and stores the type and optional value in the fragment
 * arguments, which getType and getValue read back. Subclasses inflate their layout through
 * createView, which also finds the step label and the Next and Back buttons they wire up. The
 * hosting ActivityWizard is captured in onActivityCreated and used by listeners and by the nested
 * handler. The handler turns numbered status messages into dialog updates or moves to the driver
 * or test-print step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;

public class FragmentWizard extends Fragment {
	
	/**
	 * Set in onActivityCreated and null before that, which is why the handler checks it before
	 * use.
	 */
	protected ActivityWizard mActivity;
	
	/**
	 * For pages that need no extra value; the arguments then hold only the type.
	 */
	public static FragmentWizard newInstance(String type) {
		return newInstance(type, null);
	}

	/**
	 * type must equal one of the PAGE_ constants; any other value leaves f null and setArguments
	 * throws NullPointerException. Several types share one class, e.g. PAGE_WIFI and PAGE_SMB both
	 * build FragmentWizardWifi, which can tell them apart through getType.
	 */
	public static FragmentWizard newInstance(String type, String value) {
		FragmentWizard f = null;
		if (PAGE_CONNECTION.equals(type)) {
			f = new FragmentWizardConnection();
		} else if (PAGE_COMPUTER.equals(type)) {
			f = new FragmentWizardComputer();
		} else if (PAGE_REMOTE.equals(type)) {
			f = new FragmentWizardRemote();
		} else if (PAGE_WIFI.equals(type) || PAGE_SMB.equals(type)) {
			f = new FragmentWizardWifi();
		} else if (PAGE_WIFI_NO_PRINTER.equals(type) || PAGE_SMB_NO_PRINTER.equals(type)) {
			f = new FragmentWizardWifiNoPrinter();
		} else if (PAGE_BLUETOOTH.equals(type)) {
			f = new FragmentWizardBluetooth();
		} else if (PAGE_BLUETOOTH_NO_PRINTER.equals(type)) {
			f = new FragmentWizardBluetoothNoPrinter();
		} else if (PAGE_USB.equals(type)) {
			f = new FragmentWizardUSB();
		} else if (PAGE_USB_NO_PRINTER.equals(type)) {
			f = new FragmentWizardUSBNoPrinter();
		} else if (PAGE_GOOGLE_CLOUD_ACC.equals(type)) {
			f = new FragmentWizardGCloudAcc();
		} else if (PAGE_GOOGLE_CLOUD_NO_PRINTER.equals(type)) {
			f = new FragmentWizardGCloudNoPrinter();
		} else if (PAGE_GOOGLE_CLOUD.equals(type)) {
			f = new FragmentWizardGCloud();
		} else if (PAGE_BUSINESS.equals(type)) {
			f = new FragmentWizardBusiness();
		} else if (PAGE_BUSINESS_NO_PRINTER.equals(type)) {
			f = new FragmentWizardBusinessNoPrinter();
		} else if (PAGE_CHOOSE_DRIVER.equals(type)) {
			f = new FragmentWizardChooseDriver();
		} else if (PAGE_DRIVER.equals(type)) {
			f = new FragmentWizardDriver();
		} else if (PAGE_TEST_PRINT.equals(type)) {
			f = new FragmentWizardTestPrint();
		} else if (PAGE_PRINT_RESULT.equals(type)) {
			f = new FragmentWizardPrintResult();
		} else if (PAGE_WRONG_PRINT.equals(type)) {
			f = new FragmentWizardWrongPrint();
		} else if (PAGE_FINISH.equals(type)) {
			f = new FragmentWizardFinish();
		} else if (PAGE_INSTALL_OUR.equals(type)) {
			f = new FragmentWizardInstallOur();
		}
	
		// Keeping type and value in the arguments Bundle lets them survive the framework
		// recreating the fragment through its no-argument constructor.
		Bundle args = new Bundle();
		args.putString("type", type);
		// A null value is not stored, so getValue returns null for it.
		if (value != null) {
			args.putString("value", value);
		}
		f.setArguments(args);
		
		return f;
	}

	public static final String PAGE_CONNECTION = "connection";
	public static final String PAGE_COMPUTER = "computer";
	public static final String PAGE_REMOTE = "remote";
	public static final String PAGE_WIFI = "wifi";
	public static final String PAGE_WIFI_NO_PRINTER = "wifi_no_printer";
	public static final String PAGE_SMB = "smb";
	public static final String PAGE_SMB_NO_PRINTER = "smb_no_printer";
	public static final String PAGE_BLUETOOTH = "bluetooth";
	public static final String PAGE_BLUETOOTH_NO_PRINTER = "bluetooth_no_printer";
	public static final String PAGE_USB = "usb";
	public static final String PAGE_USB_NO_PRINTER = "usb_no_printer";
	public static final String PAGE_GOOGLE_CLOUD_ACC = "google_cloud_acc";
	public static final String PAGE_GOOGLE_CLOUD_NO_PRINTER = "google_cloud_no_printer";
	public static final String PAGE_GOOGLE_CLOUD = "google_cloud";
	public static final String PAGE_BUSINESS = "business";
	public static final String PAGE_BUSINESS_NO_PRINTER = "business_no_printer";
	public static final String PAGE_CHOOSE_DRIVER = "choose_driver";
	public static final String PAGE_DRIVER = "driver";
	public static final String PAGE_TEST_PRINT = "test_print";
	public static final String PAGE_PRINT_RESULT = "print_result";
	public static final String PAGE_WRONG_PRINT = "wrong_print";
	public static final String PAGE_FINISH = "finish";
	public static final String PAGE_INSTALL_OUR = "install_our";

	public String getType() {
		return getArguments().getString("type");
	}
	
	public String getValue() {
		return getArguments().getString("value");
	}
	
	protected View root;
	protected TextView textStep;
	protected View buttonNext;
	protected View buttonBack;
	/**
	 * Created with the fragment, so it is bound to the Looper of the thread that constructs it; it
	 * handles the numbered messages listed below.
	 */
	protected WizardSetupPrinterHandler setupPrinterHandler = new WizardSetupPrinterHandler();
	
	/**
	 * Subclasses call this first in onCreateView and then use root. With a null container nothing
	 * is inflated, null is returned and root and the button fields stay unset. The layout is
	 * inflated without a parent, so match-parent layout params are set by hand; ids missing from
	 * the layout leave the matching field null.
	 */
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        if (container == null) {
            return null;
        }
        
        root = inflater.inflate(layout, null);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textStep = (TextView) root.findViewById(R.id.wizard_step_text);
		buttonNext = root.findViewById(R.id.next_button);
		buttonBack = root.findViewById(R.id.back_button);
        
        return root;
        
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityWizard) getActivity();
	}
	
	/**
	 * True for every current-printer type except 2; a current printer must be set in the shared
	 * printers manager.
	 */
	protected boolean isNearbyPrinter() {
		IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		return printer.getType() != 2;
	}

	/**
	 * Returns to the previous wizard page; skipped when the fragment is no longer attached to a
	 * manager.
	 */
	protected void goBack() {
		if (getFragmentManager() != null) {
    		getFragmentManager().popBackStack();
    	}
	}

    /**
     * Message codes: 10 closes the status dialog, 11 and 14 open the driver or test-print step and
     * close it, 12 updates progress from the "percent" int in the data Bundle, 13 shows a
     * processing alert, 15 closes the dialog and shows an error.
     */
    protected class WizardSetupPrinterHandler extends Handler {

		/**
		 * When true, the next step is opened with the value NO_DRIVER_SELECTION instead of null.
		 */
		public boolean noDriverSelection;

		@Override
        public void handleMessage(Message msg) {
            // Messages that arrive before onActivityCreated or while the activity is finishing are
            // dropped.
            if ((mActivity != null) && 
            		(!mActivity.isFinishing())) { 
                switch (msg.what) { 
                    case 10:
                    	mActivity.stopStatusDialog();
                    	break;
                    case 11:
                    	mActivity.showWizardStep(PAGE_DRIVER, (noDriverSelection ? "NO_DRIVER_SELECTION" : null));
                    	mActivity.stopStatusDialog();
                    	break;
                    case 12:  // set percent
                        Bundle b = msg.getData();
    					int pos = b.getInt("percent");
                        mActivity.updateStatusDialog(pos);
                        break;
                    case 13:  // alert
                    	mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
                    	break;
                    case 14:  // test_print
                    	mActivity.showWizardStep(PAGE_TEST_PRINT, (noDriverSelection ? "NO_DRIVER_SELECTION" : null));
                    	mActivity.stopStatusDialog();
                    	break;
                    case 15:  // driver setup error
                    	mActivity.stopStatusDialog();
                    	// A Result object in obj takes precedence; otherwise the text comes from
                    	// the "message" string in the data Bundle.
                    	if (msg.obj instanceof Result) {
                    		mActivity.showErrorDialog((Result) msg.obj);
                    	} else {
                    		mActivity.showErrorDialog(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
                    	}
                    	break;
                }
            }
        }
        
    }

}
