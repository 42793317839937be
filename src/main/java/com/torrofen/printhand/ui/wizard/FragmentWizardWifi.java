/*
 * Drives the Wi-Fi or SMB printer-search step of the wizard. When Wi-Fi is enabled, or the user
 * has tapped the in-text link that sets useEthernet, it shows a child FragmentPrinterDetails list.
 * Otherwise it shows the Wi-Fi status and radio options to turn Wi-Fi on or open the system
 * settings. A receiver, registered only between onResume and onPause, watches Wi-Fi state
 * broadcasts and compares them with oldWiFiState so that only crossings into or out of the enabled
 * state redraw the whole screen. A crossing into enabled goes through switchStatusHandler, which
 * keeps polling until Utils.isWifiActivated2 agrees.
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
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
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

import com.torrofen.UEH;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.util.Utils;

public class FragmentWizardWifi extends FragmentWizard {

	protected TextView textMain;
	protected View buttonDontSeeMyPrinter;
	protected TextView textWiFiStatus;
	protected View radiogroup;
	protected View listPanel;
	protected BroadcastReceiver receiver;
	protected String[] wifiStatuses;
	/**
	 * The WifiManager state the screen was last drawn or updated for; the receiver compares each
	 * new state with it to tell a real transition from a repeat.
	 */
	protected int oldWiFiState; 
	protected boolean isSMB;
	/**
	 * Once set by the link in the not-activated text, drawScreen treats the screen as activated
	 * whatever the Wi-Fi state is, and nothing here clears it again.
	 */
	protected boolean useEthernet;
	
	/**
	 * Message 0 starts a poll: every 200 ms it re-sends 0 while Utils.isWifiActivated2 is false,
	 * then draws the enabled screen. For example, if that check turns true 500 ms later, the third
	 * run draws the screen.
	 */
	protected Handler switchStatusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				postDelayed(new Runnable() {
					public void run() {
						// The loop stops without drawing once the activity is finishing or the
						// fragment is detached, so no view is touched after the fragment leaves.
						if (mActivity != null && !mActivity.isFinishing() && isAdded()) {
							if (!Utils.isWifiActivated2(mActivity)) { 
								sendEmptyMessage(0);
							} else {
								drawScreen(WifiManager.WIFI_STATE_ENABLED);
							}
						}
					}
				}, 200);
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);
		wifiStatuses = getResources().getStringArray(R.array.wifi_statuses);
		// The type string picks the variant, and every SMB/Wi-Fi choice below follows from this
		// flag.
		isSMB = "smb".equals(getType());
		
		buttonDontSeeMyPrinter = root.findViewById(R.id.dont_see_my_printer_button);
		radiogroup = root.findViewById(R.id.radiogroup);
		textWiFiStatus = (TextView) root.findViewById(R.id.wizard_wifi_status_text);

		TextView textTitle = (TextView) root.findViewById(R.id.wizard_step_title);
		final RadioButton radio_button_switch_wifi_on = (RadioButton) root.findViewById(R.id.switch_wifi_on);
		final RadioButton radio_button_wifi_settings = (RadioButton) root.findViewById(R.id.wifi_settings);

		textTitle.setText(isSMB ? R.string.wizard_title_smb : R.string.wizard_title_wifi);
		
		textMain = (TextView) root.findViewById(R.id.wizard_text);
		listPanel = (View) root.findViewById(R.id.list_panel);

		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (radio_button_switch_wifi_on.isChecked()) {
					// setWifiEnabled is tried only from the DISABLED state, so during enabling,
					// disabling or unknown states this option does nothing. The screen is not
					// redrawn here but by the receiver when the state broadcast arrives.
					if (getWiFiState() == WifiManager.WIFI_STATE_DISABLED) {
						try {
							WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
							wifi.setWifiEnabled(true);
						} catch (SecurityException e) {
							mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							e.printStackTrace();
							UEH.reportThrowable(e);
						}
					}
				} else if (radio_button_wifi_settings.isChecked()) {
					mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
		buttonDontSeeMyPrinter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.showWizardStep(isSMB ? "smb_no_printer" : "wifi_no_printer");
			}
		});
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A change into enabled is deferred to the polling handler, and a change out of
				// enabled redraws at once. Any other change only updates the status line and
				// records the new state.
				int wifiState = getWiFiState();
				if (wifiState == WifiManager.WIFI_STATE_ENABLED && oldWiFiState != WifiManager.WIFI_STATE_ENABLED) {
					switchStatusHandler.sendEmptyMessage(0);
				} else if (wifiState != WifiManager.WIFI_STATE_ENABLED && oldWiFiState == WifiManager.WIFI_STATE_ENABLED) {
					drawScreen(wifiState);
				}else{
					drawWifiStatus(wifiState);
					oldWiFiState = wifiState;
				}
			}
		};
		
		return root;
	}
	
	private int getWiFiState() {
		final WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		return wifi.getWifiState();
	}
	private void drawScreen(int wifiState) {
		// Stored first so the ethernet link's click handler can redraw with the same state later.
		oldWiFiState = wifiState;
		boolean isActivated = false;
		if (useEthernet) isActivated = true;
		if (wifiState == WifiManager.WIFI_STATE_ENABLED) isActivated = true;

		textStep.setText(isSMB ? "#2.4" : "#2.1");
		// Picks one of four texts from isSMB and isActivated.
		String str = getResources().getString(
				isSMB ? 	isActivated ? R.string.wizard_text_smb : R.string.wizard_text_no_smb :
							isActivated ? R.string.wizard_text_wifi : R.string.wizard_text_no_wifi );
		CharSequence spanString;
		if (isActivated) {
			spanString = str; 
		} else {
			MovementMethod m = textMain.getMovementMethod();
			// Taps on a ClickableSpan only arrive when a LinkMovementMethod is set, and it is
			// installed once rather than on every redraw.
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				textMain.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// the text between the "***" tokens becomes a link that switches to ethernet mode
			spanString = Utils.setSpanBetweenTokens(str, "***",
					new ForegroundColorSpan(0xff4444ff),
					new UnderlineSpan(),
					new ClickableSpan() {
						public void onClick(View view) {
							useEthernet = true;
							// Redrawing with the stored state now yields isActivated true, because
							// useEthernet overrides the Wi-Fi check.
							drawScreen(oldWiFiState);
						}
					}
			);
			
		}
		textMain.setText(spanString, TextView.BufferType.SPANNABLE);
		drawWifiStatus(wifiState);

		// The two layouts are complementary: status, radios and Next appear only while not
		// activated, and the no-printer button and list only when activated.
		textWiFiStatus.setVisibility(!isActivated ? View.VISIBLE : View.GONE);
		radiogroup.setVisibility(!isActivated ? View.VISIBLE : View.GONE);
		buttonNext.setVisibility(!isActivated ? View.VISIBLE : View.GONE);
		buttonDontSeeMyPrinter.setVisibility(isActivated ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isActivated ? View.VISIBLE : View.GONE);
		
		// The details child is replaced on every activated draw. commitAllowingStateLoss lets the
		// commit go ahead even when the draw comes from a delayed handler or broadcast after the
		// state was saved.
		if (isActivated) {
			FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			details = FragmentPrinterDetails.newInstance(isSMB ? "smb" : "wifi", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		}
	}
	private void drawWifiStatus(int wifiState) {
		// The array is indexed directly by the WifiManager state constant, so its entries must
		// follow the order of those constants.
		textWiFiStatus.setText(wifiStatuses[wifiState]);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The screen is drawn from the current state before registering, so any change made while
		// paused is shown. WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the
		// current state at once, and since it matches oldWiFiState it only updates the status
		// text.
		drawScreen(getWiFiState());
		mActivity.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the receiver is never left registered while the
		// fragment is paused.
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
	}

}
