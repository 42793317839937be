/*
 * Runs the wizard step that checks Wi-Fi before looking for a Wi-Fi or SMB printer, and shows the
 * printer list once Wi-Fi is usable. onCreateView wires the buttons and builds a receiver;
 * onResume draws the screen for the current Wi-Fi state and registers that receiver, and onPause
 * unregisters it. The receiver compares each new state with currentState, the last state drawn.
 * When Wi-Fi turns on, messageHandler polls until the connection is ready before redrawing; when
 * it turns off, the screen redraws at once; other changes only update the status line.
 * settingsRequested lets the user go on without Wi-Fi.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;
import app.common.WifiSettingsLauncher;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.AppUtils;

public class WifiWizardFragment extends WizardStepFragment {

	protected View dontSeeButton;
	protected BroadcastReceiver wifiStateReceiver;
	/**
	 * Indexed directly by WifiManager state values, 0 to 4, so the wifi_statuses array needs one
	 * entry for each state, in that order.
	 */
	protected String[] statusTexts;
	protected boolean smbMode;
	protected TextView statusText;
	protected TextView wizardText;
	/**
	 * Set when the user taps the marked link. While it is true, updateForState treats Wi-Fi as
	 * usable whatever the state, and this class never clears it.
	 */
	protected boolean settingsRequested;
	protected View radioGroup;
	protected View listPanel;
	/**
	 * Last Wi-Fi state drawn. It starts at 0, which equals WIFI_STATE_DISABLING, until the first
	 * updateForState in onResume sets it.
	 */
	protected int currentState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);
	
		statusTexts = getResources().getStringArray(R.array.wifi_statuses);
		// Chooses between the SMB and Wi-Fi titles, texts, step numbers and follow-on steps for
		// the whole screen; any value from getType3() other than "smb" means Wi-Fi.
		smbMode = "smb".equals(getType3());
		dontSeeButton = contentView.findViewById(R.id.dont_see_my_printer_button);
		radioGroup = contentView.findViewById(R.id.radiogroup);
		statusText = (TextView) contentView.findViewById(R.id.wizard_wifi_status_text);
		((TextView) contentView.findViewById(R.id.wizard_step_title)).setText(smbMode ? R.string.wizard_title_smb : R.string.wizard_title_wifi);
		wizardText = ((TextView) contentView.findViewById(R.id.wizard_text));
		listPanel = contentView.findViewById(R.id.list_panel);
		
		final RadioButton wifiOnButton = (RadioButton) contentView.findViewById(R.id.switch_wifi_on);
		final RadioButton wifiSettingsButton = (RadioButton) contentView.findViewById(R.id.wifi_settings);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wifiOnButton.isChecked()) {
					// Only a fully disabled radio is switched on. While Wi-Fi is enabling,
					// disabling or already on, this choice does nothing, and the result of
					// enabling arrives later through the receiver.
					if (getWifiState2() == WifiManager.WIFI_STATE_DISABLED) {
						try {
							WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
							wifi.setWifiEnabled(true);
						} catch (SecurityException e) {
							WifiSettingsLauncher.openWifiSettings(activity, 0);
							e.printStackTrace();
							CrashReporter.reportException(e);
						}
					}
				} else
				if (wifiSettingsButton.isChecked()) {
					WifiSettingsLauncher.openWifiSettings(activity, 0);
				} else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		dontSeeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this step for the no-printer help, picking the variant that matches
				// smbMode.
				activity.showWizardStep(smbMode ? "smb_no_printer" : "wifi_no_printer");
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// Handles WIFI_STATE_CHANGED broadcasts while it is registered between onResume and
		// onPause. It reads the live state from WifiManager rather than from the intent extras.
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = getWifiState2();
				// Wi-Fi has just turned on, but the radio may not be connected yet, so
				// messageHandler polls before the screen switches. For example, a change from
				// DISABLED to ENABLED starts the 200 ms polling.
				if (state == WifiManager.WIFI_STATE_ENABLED && currentState != WifiManager.WIFI_STATE_ENABLED) {
					messageHandler.sendEmptyMessage(0);
				} else 
				if (state != WifiManager.WIFI_STATE_ENABLED && currentState == WifiManager.WIFI_STATE_ENABLED) {
					updateForState(state);
				} else {
					showStatus(state);
					currentState = state;
				}
			}
		};
		
		return contentView;
	}
	
	// Polls until the enabled Wi-Fi is actually ready before switching the screen
	protected Handler messageHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Checks again every 200 ms until Wi-Fi is ready, with no retry limit, and stops
				// once the activity is gone or finishing or isAdded() is false.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						if (activity == null || activity.isFinishing() || !isAdded()) return;
						if (!AppUtils.isWifiReady(activity)) {
							sendEmptyMessage(0);
						} else {
							// Redraws for the enabled state only after the readiness check passes;
							// this also records currentState and ends the chain.
							updateForState(WifiManager.WIFI_STATE_ENABLED);
						}
					}
				}, 200);
				break;
			default:
				break;
			}
		};
	};

	
	/**
	 * Redraws the whole step for a Wi-Fi state. good is true when Wi-Fi is enabled or the user
	 * chose to go on anyway. When good is false, the screen shows the prompt with the radio
	 * choices and Next; when true, it shows the printer list with the "don't see my printer"
	 * button.
	 */
	private void updateForState(int state) {
		currentState = state;
		boolean good = settingsRequested || state == WifiManager.WIFI_STATE_ENABLED;
		stepText.setText(smbMode ? "#2.4" : "#2.1");
		
		CharSequence content = getResources().getString(smbMode ? good ? R.string.wizard_text_smb : R.string.wizard_text_no_smb : good ? R.string.wizard_text_wifi : R.string.wizard_text_no_wifi);
		if (!good) {
			MovementMethod mMeth = wizardText.getMovementMethod();
			// A ClickableSpan only receives taps when the view has a LinkMovementMethod. It is set
			// once and kept on later redraws.
			if (mMeth == null || !(mMeth instanceof LinkMovementMethod)) {
				wizardText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// The marked part of the text lets the user continue without enabling Wi-Fi
			content = AppUtils.styleBetweenMarkers(content, "***", new ForegroundColorSpan(0xFF4444FF), new UnderlineSpan(), new ClickableSpan() {
			
				@Override
				public void onClick(View widget) {
					// Redrawing with the same state now gives good, so the printer list appears
					// whatever the Wi-Fi state.
					settingsRequested = true;
					updateForState(currentState);
				}
			});
		}
		wizardText.setText(content, TextView.BufferType.SPANNABLE);
		showStatus(state);
		statusText.setVisibility(good ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(good ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(good ? View.GONE : View.VISIBLE);
		dontSeeButton.setVisibility(good ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(good ? View.VISIBLE : View.GONE);
		// Each redraw with good true puts a new PrinterDetailsFragment for "smb" or "wifi" into
		// the details container, replacing any earlier one, with a fade.
		if (good) {
			PrinterDetailsFragment details = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			details = PrinterDetailsFragment.newInstance(smbMode ? "smb" : "wifi", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	/**
	 * Takes the label straight from statusTexts by state value; for example, WIFI_STATE_ENABLED is
	 * 3 and shows the fourth entry.
	 */
	private void showStatus(int state) {
		statusText.setText(statusTexts[state]);
	}

	private int getWifiState2() {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Drops the receiver once the view is torn down; it is made again in onCreateView() the next time a
		// view is created.
		wifiStateReceiver = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters what onResume() registered, so the two calls must stay paired.
		activity.unregisterReceiver(wifiStateReceiver);
	}


	@Override
	public void onResume() {
		super.onResume();
		
        // Draws the screen for the current state before registering, so it is correct even if no
        // broadcast arrives.
        updateForState(getWifiState2());
		
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        activity.registerReceiver(wifiStateReceiver, intentFilter);
	}
	
}
