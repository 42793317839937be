/*
 * Offers a test print on the current printer as a wizard step and reports the job's progress.
 * testPrint makes sure a printer exists and that the link its type needs (Wi-Fi or Bluetooth) is
 * on, then hands printJobListener to TestPagePrinter. The listener turns each callback into a
 * numbered message on messageHandler, which drives the host activity's progress display and, on
 * finish, moves to "print_result" carrying this step's value. On each resume, a type 12 printer
 * connects its first transport on a worker thread and jumps to "wifidirect_enable" when that fails
 * with "wifi p2p disabled".
 */
package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.TestPagePrinter;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;

import app.crash.CrashReporter;
import app.common.WifiSettingsLauncher;

public class TestPrintWizardFragment extends WizardStepFragment {

        /**
         * Maps message codes to activity calls: 1 shows a processing message, 2 ends the job and
         * moves on, 3 and 6 read "pageNum" (3 also reads "percent") from the data Bundle, 4 and 5
         * toggle the running flag, and 0 hides progress. The codes must match those sent by
         * printJobListener; any other code is ignored.
         */
        private Handler messageHandler = new Handler() {
                public void handleMessage(Message message) {
				switch (message.what) {
					case 1:
						activity.showProgressMessage(getResources().getString(R.string.label_processing));
						break;
					case 2:
						activity.hideProgress();
						// Forwards this step's own value, so a value such as "NO_DRIVER_SELECTION"
						// still reaches the print result step after the test print.
						activity.showStepWithValue("print_result", getValue());
						break;
					case 3:
						activity.showPageProgress(message.getData().getInt("pageNum"), message.getData().getInt("percent"));
						break;
					case 4:
						activity.setPrintJobRunning(true);
						break;
					case 5:
						activity.setPrintJobRunning(false);
						break;
					case 6:
						activity.showPreparingPage(message.getData().getInt("pageNum"));
						break;
					case 0:
						activity.hideProgress();
						break;
				}
                }
        };

	/**
	 * Listener for receiving notifications of updates in print job status
	 */
	private PrintListener printJobListener = new PrintListener() {
		
		@Override
		public void start() {
			// Callbacks never touch views directly; each one posts a message and leaves the UI
			// work to messageHandler.
			messageHandler.sendEmptyMessage(1);
		}

		@Override
		public boolean needCancel() {
			// Always false, so the wizard never asks a running test job to stop.
			return false;
		}
		@Override
		public void finishingPrintJob() {
			messageHandler.sendEmptyMessage(5);
		}
		@Override
		public void finish(OperationStage operationStage, int promt, int operationStatus) {
			// The finish arguments are ignored: every outcome, failed or not, sends code 2 and
			// moves to the result step.
			messageHandler.sendEmptyMessage(2);
		}

		@Override
		public void preparePage(int pageNum) {
			Message message = messageHandler.obtainMessage();
			Bundle b = new Bundle();
			// Page numbers are shifted to start at 1 for display, so a callback for page 0 shows
			// page 1.
			b.putInt("pageNum", pageNum + 1);
			message.setData(b);
			message.what = 6;
			messageHandler.sendMessage(message);
		}
		@Override
		public void sendingPage(int pageNum, int percent) {
			try {
				Message message = messageHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("pageNum", pageNum + 1);
				b.putInt("percent", percent);
				message.setData(b);
				message.what = 3;
				messageHandler.sendMessage(message);
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}

		@Override
		public void startingPrintJob() {
			messageHandler.sendEmptyMessage(4);
		}
	};
	
	/**
	 * This method check is there enabled connection for specific type of printing service
	 * @param connectionType - Printer type from custom set of types
	 * @return true or false pending results
	 */
	private boolean checkConnection(int connectionType) {
		// printer types 9, 0 and 10 need Wi-Fi
		if ((connectionType == 9 || connectionType == 0 
				|| connectionType == 10) && 
				!AppUtils.isWifiAvailable(activity)) {
			// The dialog can't be dismissed by tapping outside it, and OK opens the Wi-Fi
			// settings. The method returns false at once without waiting for the user, so no test
			// print starts and the user must press Next again.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.label_wifi_required))
	        .setCancelable(false)
	        .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
					WifiSettingsLauncher.openWifiSettings(activity, 0);
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            }
	        });
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
		// printer type 1 needs Bluetooth
		if (connectionType == 1 && 
				!AppUtils.isBluetoothEnabled(activity) ) {
			// This dialog offers only Cancel; turning Bluetooth on is left to the user.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.label_bluetooth_required))
	        .setCancelable(false)
	        .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            }
	        });
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
		// Any other type passes, and so do types 9, 0, 10 and 1 when their link is already on.
		return true;
	}

	/**
	 * This method starts test print job
	 */
	private void testPrint ( ) {
		final Printer printer = PrintHand.printerManager.getCurrentPrinter();
		// With no current printer, Next does nothing and shows no message.
		if(printer == null ) return;
		if(!checkConnection(printer.getType())) return;
		TestPagePrinter testPagePrinter = new TestPagePrinter() ;
		testPagePrinter.printTestPage(printer, printJobListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Printer printer = PrintHand.printerManager.getCurrentPrinter();
		// This runs on every resume, including the return from Wi-Fi settings, so a type 12
		// printer gets a new connection attempt each time the step is shown.
		if ((printer != null) && (printer.getType() == 12)) {
			activity.showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int exceptionOccured = 0;
					try {
						((com.torrofen.printservice.libpack.Printer) printer).connectFirstTransport();
					} catch (Exception e) {
						// Only the exact message "wifi p2p disabled" counts as the disabled case;
						// any other exception is printed and the step stays.
						if ("wifi p2p disabled".equals(e.getMessage()))
							exceptionOccured = 1;
						else
							e.printStackTrace();
					}
					activity.hideProgress();
					if (exceptionOccured != 0) {
						// Navigation is posted to the UI thread because this code runs on the
						// worker thread.
						activity.runOnUiThread(new Runnable() {
							public void run() { activity.showStep("wifidirect_enable"); }
						});
					}
				}
			}).start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);
		
		stepText.setText("#4.3");
		
		final RadioButton skip = (RadioButton) contentView.findViewById(R.id.skip);
		final RadioButton printTest = (RadioButton) contentView.findViewById(R.id.print_test);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (skip.isChecked()) {
					TestPrintWizardFragment.this.activity.showStep("finish");
				} else if (printTest.isChecked()) {
					testPrint();
				} else {
					Toast.makeText(TestPrintWizardFragment.this.activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		OptionsFragment optionsFragment = (OptionsFragment) getParentFragmentManager().findFragmentById(R.id.options);
		// Builds a new OptionsFragment for the "wizard" context with ContextType.IMAGES; the
		// transaction below puts it into the parent manager's options container, replacing
		// whatever was there.
		optionsFragment = OptionsFragment.newInstance("wizard", null, ContextType.IMAGES);
		
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		ft.replace(R.id.options, optionsFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Unlike the USB and Wi-Fi Direct steps, which use commitAllowingStateLoss, this is a
		// plain commit, which throws if the parent manager has already saved its state.
		ft.commit();

		return contentView;
	}
}
