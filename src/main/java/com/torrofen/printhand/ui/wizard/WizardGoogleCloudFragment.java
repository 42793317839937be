/*
 * Cloud printer step that follows network connectivity. While online it shows the cloud printer
 * list in a child fragment. While offline it shows a no-internet message and a button to wireless
 * settings. onResume refreshes the state and registers a connectivity broadcast receiver, which
 * onPause unregisters. The receiver applies going offline at once, but going online is routed
 * through connectivityHandler, which rechecks 200 ms later and only while the fragment is attached
 * and its activity is not finishing.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.AppUtils;

public class WizardGoogleCloudFragment extends WizardStepFragment {

	protected View settingsButton;
	protected View dontSeePrinterButton;

	protected View listPanel;
	protected BroadcastReceiver connectivityReceiver;
	protected TextView onlineStatusText;
	protected TextView wizardText;
	/**
	 * Message 0 posts a delayed recheck on this same handler, so removeCallbacksAndMessages in
	 * onPause cancels it along with any queued message. Example: an online broadcast at t=0 sends
	 * message 0. At t=200 ms, updateOnlineState runs with a fresh isNetworkConnected result, which
	 * may still be false.
	 */
	protected Handler connectivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						Activity activity = WizardGoogleCloudFragment.this.activity;
						if (activity != null && !activity.isFinishing() && isAdded())
							updateOnlineState(isNetworkConnected());
					}
				}, 200);
			}
		}
	};
	/**
	 * The last state applied or seen by the receiver. It is compared against each broadcast so
	 * that unchanged states cause no visible refresh.
	 */
	boolean online;

	/**
	 * Sets the service-off label text. updateOnlineState decides whether the label is visible.
	 */
	private void showServiceOffStatus (boolean online) {
		Resources res = getResources();
		String statusText = res.getString(R.string.label_connectivity_service_off);
		onlineStatusText.setText(statusText);
	}

	private void updateOnlineState (boolean isOnline) {
		online = isOnline;

		// Each refresh sets the step label and the message text. Online and offline share one
		// layout, and its parts are shown or hidden below.
		stepText.setText("#2.5.2");

		wizardText.setText(getResources().getString(
				isOnline
						? R.string.wizard_text_google_cloud
						: R.string.wizard_text_no_internet
		));

		showServiceOffStatus(isOnline);
		onlineStatusText.setVisibility(!isOnline ? View.VISIBLE : View.GONE);
		settingsButton.setVisibility(!isOnline ? View.VISIBLE : View.GONE);
		dontSeePrinterButton.setVisibility(isOnline ? View.VISIBLE : View.GONE);

		listPanel.setVisibility(!isOnline ? View.GONE : View.VISIBLE);
		// Each online refresh puts a new cloud list in R.id.details, so the list reloads whenever
		// the online state is applied, including on every resume.
		if (isOnline) {
			// отображаем список Google Cloud
			PrinterDetailsFragment details = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			details = PrinterDetailsFragment.newInstance("cloud", true);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.details, details);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared together with the view. The next onCreateView creates a new receiver.
		connectivityReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. The receiver must be registered there before
		// this call runs.
		activity.unregisterReceiver(connectivityReceiver);
		// onResume refreshes the online state again, so pending deferred refreshes can be dropped.
		connectivityHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

	       /*
        * update online | offline state
        */
		updateOnlineState(isNetworkConnected());

		// Registered after the first refresh, so broadcasts are compared against a state that is
		// already up to date.
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public boolean isNetworkConnected() {
		return AppUtils.isNetworkConnected(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);


		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean online = isNetworkConnected();
				// Offline-to-online goes through the delayed handler, and online-to-offline
				// updates at once. An unchanged state only rewrites the field.
				if (online && !WizardGoogleCloudFragment.this.online) {
					connectivityHandler.sendEmptyMessage(0);
					return;
				}
				if (!online && WizardGoogleCloudFragment.this.online) {
					updateOnlineState(online);
					return;
				}
				WizardGoogleCloudFragment.this.online = online;
			}
		};
		settingsButton = contentView.findViewById(R.id.settings_button);
		dontSeePrinterButton = contentView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) contentView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		listPanel = contentView.findViewById(R.id.list_panel);

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showProgress("google_cloud_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return contentView;
	}
}
