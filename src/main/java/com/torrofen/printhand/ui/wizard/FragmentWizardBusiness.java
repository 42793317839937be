/*
 * Shows the business-printing step, which needs an internet connection. When online it shows a
 * list panel with a business printer-details child fragment; otherwise it shows a no-internet
 * text, a status label and a button to the wireless settings. onResume draws from the current
 * connectivity and registers for connectivity broadcasts until onPause. The receiver compares
 * Utils.isInternetConnection with oldIsOnline, which drawScreen keeps current, and redraws only
 * when the value flips.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.util.Utils;

public class FragmentWizardBusiness extends FragmentWizard {

	protected BroadcastReceiver receiver;
	boolean oldIsOnline;
	protected View buttonSettings;
	protected View buttonDontSeeMyPrinter;
	protected TextView textOnlineStatus;
	protected TextView textMain;
	protected View listPanel;
	
	/**
	 * Going online redraws after 200 ms and re-reads connectivity at that moment; the run is
	 * skipped if the activity is finishing or the fragment is detached.
	 */
	protected Handler switchStatusHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					postDelayed(new Runnable() {
						public void run() {
							if (mActivity != null && !mActivity.isFinishing() && isAdded()) {
								drawScreen(isOnline());
							}
						}
					}, 200);
					break;
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);
		
		// Example: with oldIsOnline false, a broadcast that finds the device online posts the
		// delayed redraw; a later one that finds it offline while oldIsOnline is true redraws at
		// once. Broadcasts that do not change the value leave the screen as is.
		receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { 
            	boolean isOnline = isOnline();
                if (isOnline && !oldIsOnline) {
                	switchStatusHandler.sendEmptyMessage(0);
                } else if (!isOnline && oldIsOnline) {
                	drawScreen(isOnline);
                }  else {
                	oldIsOnline = isOnline;
                }
            } 
        };
        
        buttonSettings = root.findViewById(R.id.settings_button);
		buttonDontSeeMyPrinter = root.findViewById(R.id.dont_see_my_printer_button);
		textOnlineStatus = (TextView) root.findViewById(R.id.wizard_online_status_text);
		textMain = (TextView) root.findViewById(R.id.wizard_text);
		listPanel = root.findViewById(R.id.list_panel);

        buttonSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        
        buttonDontSeeMyPrinter.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				mActivity.showWizardStep(PAGE_BUSINESS_NO_PRINTER);
			}
		});
        
        buttonBack.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	goBack();
            }
        });
		
		return root;
		
	}
	
	/**
	 * Records the value first so the receiver measures later changes against it; each online call
	 * puts a new business details fragment in the container.
	 */
	private void drawScreen(boolean isOnline) {
		oldIsOnline = isOnline;
		
		textStep.setText("#2.7");
		textMain.setText(getResources().getString(isOnline ? R.string.wizard_text_business : R.string.wizard_text_no_internet));
		drawOnlineStatus(isOnline);
		textOnlineStatus.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		buttonSettings.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		buttonDontSeeMyPrinter.setVisibility(isOnline ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isOnline ? View.VISIBLE : View.GONE);
		
		if (isOnline) {
			FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			FragmentPrinterDetails details2 = FragmentPrinterDetails.newInstance("business", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, details2);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	/**
	 * The label is visible only while offline, through drawScreen.
	 */
	private void drawOnlineStatus(boolean isOnline) {
		textOnlineStatus.setText(getResources().getString(R.string.label_connectivity_service_off));
	}
	
	/**
	 * Needs mActivity, so it works only after onActivityCreated; onResume and later broadcasts
	 * come after that.
	 */
	public boolean isOnline() {
		return Utils.isInternetConnection(mActivity);
	}

	@Override
	public void onResume() {
        super.onResume();
        // Draws before registering so the screen matches connectivity at resume.
        drawScreen(isOnline());
        mActivity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void onPause() {
        super.onPause();
        // Balances the registration in onResume, so the receiver must still be set here.
        mActivity.unregisterReceiver(receiver);
	}
	
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
	}
	
}
