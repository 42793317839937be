/*
 * Step #2.7 for business printers needs a network: online, a PrinterDetailsFragment for "business"
 * fills the details container; offline, a status text and a button to the system wireless settings
 * appear. onResume applies the current connectivity and registers a CONNECTIVITY_ACTION receiver
 * that onPause unregisters. Going online is applied 200 ms later through connectivityHandler,
 * going offline right away, and the online field records which layout is showing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.AppUtils;

public class BusinessWizardFragment extends WizardStepFragment {
	
	private void showOnlineStatus(boolean online) {
		onlineStatusText.setText(getResources().getString(R.string.label_connectivity_service_off));
	}
	
	private void applyOnlineState(boolean online) {
		this.online = online;
		
		stepText.setText("#2.7");
		wizardText.setText(getResources().getString(online ? R.string.wizard_text_remote : R.string.wizard_text_no_internet));
		
		showOnlineStatus(online);
		
		// Online shows the list panel and don't-see-my-printer button and hides the status text
		// and settings button; offline is the reverse.
		onlineStatusText.setVisibility(online ? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(online ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(online ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(online ? View.VISIBLE : View.GONE);

		if (online) {
			PrinterDetailsFragment f = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			// The details fragment is replaced each time an online state is applied, so every
			// onResume while online rebuilds the list.
			PrinterDetailsFragment fragmentDetails = PrinterDetailsFragment.newInstance("business", true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, fragmentDetails);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
		}
	}

	protected BroadcastReceiver connectivityReceiver;
	
	boolean online;
	
	/**
	 * The delayed runnable checks connectivity again when it runs, so a connection lost within
	 * those 200 ms applies the offline layout instead.
	 */
	protected Handler connectivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (activity == null || activity.isFinishing() || !isAdded()) {
							return;
						}
						applyOnlineState(isNetworkConnected());
					}
				}, 200);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		connectivityReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume() and unregistered here, so the two calls stay paired.
		activity.unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied before registering so a change made in the wireless settings shows as soon as
		// the step resumes.
		applyOnlineState(isNetworkConnected());
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public boolean isNetworkConnected() {
		return AppUtils.isNetworkConnected(activity);
	}

	protected View dontSeePrinterButton;
	protected View settingsButton;
	protected View listPanel;
	protected TextView onlineStatusText;
	protected TextView wizardText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);
		
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast's extras are not read; the current state is queried instead.
				boolean currentOnline = isNetworkConnected();
				if (currentOnline && !online) {
					connectivityHandler.sendEmptyMessage(0);
				} else if (!currentOnline && online) {
					applyOnlineState(currentOnline);
				} else {
					// No change across online and offline, so only the field is updated and the
					// layout stays.
					online = currentOnline;
				}
			}
		};
		
		settingsButton = contentView.findViewById(R.id.settings_button);
		dontSeePrinterButton = contentView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) contentView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		listPanel = contentView.findViewById(R.id.list_panel);
		
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning from settings resumes this step, and onResume applies the new state.
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		
		dontSeePrinterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showProgress("business_no_printer");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return contentView;
	}

}
