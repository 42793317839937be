/*
 * Base of every wizard step: createStep picks the subclass for a type string and stores type and
 * value as arguments, which getType3 and getValue read back. Subclasses call inflateLayout from
 * onCreateView to get the shared step label, next and back buttons. onCreate caches the host
 * ActivityWizard, and StepHandler turns setup messages into progress updates, step changes and
 * error dialogs on it.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.OperationStage;

public class WizardStepFragment extends Fragment {
	
	/**
	 * Maps a step type string to its fragment. Several types share one class; for example "wifi"
	 * and "smb" both give a WifiWizardFragment. An unknown or null type leaves the fragment null,
	 * and the setArguments(args) call below then throws a NullPointerException.
	 */
	public static WizardStepFragment createStep(String type, String value) {
		WizardStepFragment wizardStepFragment = null;
		if ("connection".equals(type)) {
			wizardStepFragment = new WizardConnectionFragment();
		} else if ("computer".equals(type)) {
			wizardStepFragment = new WizardComputerFragment();
		} else if ("remote".equals(type)) {
			wizardStepFragment = new RemoteWizardFragment();
		} else if ("wifi".equals(type) || "smb".equals(type)) {
			wizardStepFragment = new WifiWizardFragment();
		} else if ("wifi_no_printer".equals(type) || "smb_no_printer".equals(type)) {
			wizardStepFragment = new WizardNoPrinterFragment();
		} else if ("bluetooth".equals(type)) {
			wizardStepFragment = new BluetoothWizardFragment();
		} else if ("bluetooth_no_printer".equals(type)) {
			wizardStepFragment = new BluetoothNoPrinterWizardFragment();
		} else if ("wifidirect".equals(type)) {
			wizardStepFragment = new WifiDirectWizardFragment();
		} else if ("wifidirect_no_printer".equals(type)) {
			wizardStepFragment = new WifiDirectNoPrinterWizardFragment();
		} else if ("usb".equals(type)) {
			wizardStepFragment = new UsbWizardFragment();
		} else if ("usb_no_printer".equals(type)) {
			wizardStepFragment = new UsbNoPrinterWizardFragment();
		} else if ("google_cloud_acc".equals(type)) {
			wizardStepFragment = new WizardGoogleCloudAccountFragment();
		} else if ("google_cloud_no_printer".equals(type)) {
			wizardStepFragment = new WizardGcloudNoPrinterFragment();
		} else if ("google_cloud".equals(type)) {
			wizardStepFragment = new WizardGoogleCloudFragment();
		} else if ("business".equals(type)) {
			wizardStepFragment = new BusinessWizardFragment();
		} else if ("business_no_printer".equals(type)) {
			wizardStepFragment = new BusinessNoPrinterWizardFragment();
		} else if ("choose_driver".equals(type)) {
			wizardStepFragment = new ChooseDriverWizardFragment();
		} else if ("driver".equals(type)) {
			wizardStepFragment = new WizardDriverFragment();
		} else if ("test_print".equals(type)) {
			wizardStepFragment = new TestPrintWizardFragment();
		} else if ("print_result".equals(type)) {
			wizardStepFragment = new PrintResultWizardFragment();
		} else if ("wrong_print".equals(type)) {
			wizardStepFragment = new WrongPrintFragment();
		} else if ("finish".equals(type)) {
			wizardStepFragment = new WizardFinishFragment();
		} else if ("install_our".equals(type)) {
			wizardStepFragment = new WizardInstallOurFragment();
		} else if ("wifidirect_enable".equals(type)) {
			wizardStepFragment = new WifiDirectEnableWizardFragment();
		}
		// The type is always stored, the value only when non-null, so getValue returns null for a
		// step opened without one.
		Bundle args = new Bundle();
		args.putString("type", type);
		if (value != null) {
			args.putString("value", value);
		}
		wizardStepFragment.setArguments(args);
		return wizardStepFragment;
	}

	protected ActivityWizard activity;
	protected StepHandler handler = new StepHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the host is an ActivityWizard; until onCreate runs activity stays null, which
		// the handlers check for.
		activity = (ActivityWizard) getActivity();
	}
	
	public String getType3() {
		// Relies on the arguments bundle that createStep sets.
		return getArguments().getString("type");
	}
	
	public String getValue() {
		return getArguments().getString("value");
	}
	
	protected void goBack() {
		// getFragmentManager() is null once the fragment is detached, so back is then ignored.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}
	
	protected boolean isTypeNotTwo() {
		return PrintHand.printManager.getCurrentPrinter().getType() != 2;
	}

	public View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		// Without a container there is no view to show, so nothing is inflated and the shared view
		// fields are not set.
		if (container == null) {
			return null;
		}
		// Inflating without a parent drops the root's layout parameters, so full-size ones are set
		// explicitly next.
		contentView = inflater.inflate(layoutId, null);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Every step layout is expected to have these ids, since subclasses use stepText,
		// nextButton and backButton without null checks.
		stepText = (TextView) contentView.findViewById(R.id.wizard_step_text);
		nextButton = contentView.findViewById(R.id.next_button);
		backButton = contentView.findViewById(R.id.back_button);
		return contentView;
	}
	
	protected TextView stepText;
	protected View nextButton;
	protected View backButton;
	
	protected View contentView;
	
	protected class StepHandler extends Handler {

		/**
		 * When true, the driver and test print steps open with the value NO_DRIVER_SELECTION;
		 * otherwise with no value.
		 */
		public boolean driverSelected;

		@Override
		public void handleMessage(Message msg) {
			// Messages can come after the wizard is closing, so they are then dropped.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// 10 hides progress, 11 opens the driver step, 12 sets the "percent" progress, 13
			// shows a processing message, 14 opens the test print step and 15 reports an error.
			switch (msg.what) {
			case 10:
				activity.dismissProgress();
				break;
			case 11:
				// The next step is pushed before the progress is dismissed.
				activity.showStepWithValue("driver", driverSelected ? "NO_DRIVER_SELECTION" : null);
				activity.dismissProgress();
				break;
			case 12:
				activity.updateProgress(msg.getData().getInt("percent"));
				break;
			case 14:
				activity.showStepWithValue("test_print", driverSelected ? "NO_DRIVER_SELECTION" : null);
				activity.dismissProgress();
				break;
			case 13:
				activity.showProgressMessage(getResources().getString(R.string.label_processing));
				break;
			case 15:
				activity.dismissProgress();

				// An OperationStage in obj goes to the print error handling; otherwise the
				// "message" string from the data is shown in the driver setup error dialog.
				if (msg.obj instanceof OperationStage) {
					activity.handlePrintError((OperationStage) msg.obj);
				} else {
					activity.showErrorWithText(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	

}
