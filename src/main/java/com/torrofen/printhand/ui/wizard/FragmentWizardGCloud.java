/*
 * Shows the Google Cloud printer list when the device has an internet connection, and a
 * no-connection screen with a settings shortcut otherwise. The screen is drawn in onResume, and a
 * connectivity receiver registered there and removed in onPause redraws it when the state flips.
 * Going offline redraws at once, while coming online goes through a handler that redraws 200 ms
 * later. oldIsOnline holds the last drawn state and is what the receiver compares against.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.util.Utils;

public class FragmentWizardGCloud extends FragmentWizard {

	protected TextView textOnlineStatus;
	protected TextView textMain;
	protected View buttonSettings;
	protected View buttonDontSeeMyPrinter;
	protected View listPanel;
	protected BroadcastReceiver receiver;
	/**
	 * Starts false, but onResume draws before registering the receiver, so it holds a real value
	 * before any broadcast is handled.
	 */
	boolean oldIsOnline;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);

		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Example: the screen was drawn offline (oldIsOnline false), then the network
				// returns and isOnline is true, so the delayed redraw is queued. oldIsOnline stays
				// false until that redraw runs, so a second broadcast in that window queues
				// another.
				boolean isOnline = isOnline();
				
				if (isOnline && !oldIsOnline) {
					// only online
					switchStatusHandler.sendEmptyMessage(0);
				} else if (!isOnline && oldIsOnline) {
					// only offline
					drawScreen(isOnline);
				} else {
					// State unchanged, so nothing is redrawn.
					oldIsOnline = isOnline;
				}
			}
		};

		buttonSettings = root.findViewById(R.id.settings_button);
		buttonDontSeeMyPrinter = root.findViewById(R.id.dont_see_my_printer_button);
		textOnlineStatus = (TextView) root.findViewById(R.id.wizard_online_status_text);
		textMain = (TextView) root.findViewById(R.id.wizard_text);

		listPanel = root.findViewById(R.id.list_panel);

		buttonSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		buttonDontSeeMyPrinter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.showWizardStep("google_cloud_no_printer");
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return root;
	}
	
	private void drawScreen(boolean isOnline) {
		oldIsOnline = isOnline;

		textStep.setText("#2.5.2");

		textMain.setText(getResources().getString(isOnline ? R.string.wizard_text_google_cloud : R.string.wizard_text_no_internet));
		drawOnlineStatus(isOnline);

		textOnlineStatus.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		buttonSettings.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		buttonDontSeeMyPrinter.setVisibility(isOnline ? View.VISIBLE : View.GONE);

		listPanel.setVisibility(isOnline ? View.VISIBLE : View.GONE);

		// initialize printers list
		if (isOnline) {
			FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			// Every online draw puts a new cloud list fragment into R.id.details, replacing
			// whatever was there.
			FragmentPrinterDetails newDetails = FragmentPrinterDetails.newInstance("cloud", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, newDetails);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	private void drawOnlineStatus(boolean isOnline) {
		int title_res = R.string.label_connectivity_service_off;

		textOnlineStatus.setText(getResources().getString(title_res));
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that creates this fragment; message 0
	 * is the only one acted on.
	 */
	protected Handler switchStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The 200 ms delay can outlive the fragment, so the redraw runs only
							// while the activity is alive and not finishing and this fragment is
							// still attached.
							if (mActivity != null && !mActivity.isFinishing() && isAdded()) {
								drawScreen(isOnline());
							}
						}
					}, 200);
					break;
				default:
					break;
			}
		}
	};

	public boolean isOnline() {
		return Utils.isInternetConnection(mActivity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		drawScreen(isOnline());
		
		// Registered after drawScreen so the receiver compares against the state just drawn;
		// onPause unregisters it, keeping the pair balanced across resume and pause.
		mActivity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
	}
}
