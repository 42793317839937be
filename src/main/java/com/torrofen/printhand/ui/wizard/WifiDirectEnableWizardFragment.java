/*
 * Asks the user to turn on Wi-Fi Direct and retries the printer connection each time the step
 * resumes. For a type 12 printer, onResume connects the first transport on a worker thread. Only a
 * "wifi p2p disabled" failure keeps this step up; any other outcome moves on to "test_print". Next
 * opens a chooser for the system Wi-Fi settings, and coming back from there resumes the step,
 * which triggers another attempt.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Printer;

public class WifiDirectEnableWizardFragment extends WizardStepFragment {

	@Override
	public void onResume() {
		super.onResume();
		final Printer printer = PrintHand.printerManager.getCurrentPrinter();
		if ((printer != null) && (printer.getType() == 12)) {
			activity.showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					int exceptionOccured = 0;
					try {
						((com.torrofen.printservice.libpack.Printer) printer).connectFirstTransport();
					} catch (Exception e) {
						if ("wifi p2p disabled".equals(e.getMessage()))
							exceptionOccured = 1;
						else
							e.printStackTrace();
					}
					activity.hideProgress();
					// Any other exception leaves the flag at 0, so it also moves on to
					// "test_print", just as a successful connection does.
					if (exceptionOccured == 0) {
						activity.runOnUiThread(new Runnable() {
							public void run() { activity.showStep("test_print"); }
						});
					}
				}
			}).start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_enable);
		
		stepText.setText("#4.5");
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving for the settings screen means this fragment resumes on return, which is
				// what starts the next connection attempt.
				activity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS),
						getResources().getString(R.string.error_open_wifi_settings)));
			}
		});

		return contentView;
	}

}
