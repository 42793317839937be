/*
 * Shows the Bluetooth step of the wizard and switches between two layouts by adapter state. When
 * Bluetooth is on it shows a list panel with a Bluetooth printer-details child fragment; otherwise
 * it shows status text and a radio choice to enable Bluetooth or open its settings. onResume draws
 * the screen from the current state and registers a receiver for state-change broadcasts, and
 * onPause unregisters it, so updates arrive only while the page is resumed. The receiver compares
 * each new state with oldBluetoothState, which drawScreen keeps current, to choose between a full
 * redraw and a status-text update.
 */
package com.torrofen.printhand.ui.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardBluetooth extends FragmentWizard {

	protected BroadcastReceiver receiver;
	BluetoothAdapter bluetoothAdapter;
	protected int oldBluetoothState;
	/**
	 * Delays the redraw after Bluetooth turns on by 200 ms, and the run checks that the activity
	 * is alive and the fragment still added. Until it runs, oldBluetoothState still holds the
	 * earlier state, so another ON broadcast in that window posts a second redraw.
	 */
	protected Handler switchStatusHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					postDelayed(new Runnable() {
						public void run() {
							if (mActivity != null && !mActivity.isFinishing() && isAdded()) {
								drawScreen(BluetoothAdapter.STATE_ON);
							}
						}
					}, 200);
					break;
				}
			}
		}
	};
	protected View buttonDontSeeMyPrinter;
	protected View radiogroup;
	protected TextView textBluetoothStatus;
	protected TextView textMain;
	protected View listPanel;
	
	/**
	 * Maps adapter states to status strings; Integer.MIN_VALUE is the unknown state, used when
	 * there is no adapter or the broadcast lacks a state extra.
	 */
	protected static SparseIntArray bluetoothStatuses = new SparseIntArray(5);
	static {
		bluetoothStatuses.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_status_enabled);
		bluetoothStatuses.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_status_disabled);
		bluetoothStatuses.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_status_enabling);
		bluetoothStatuses.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_status_disabling);
		bluetoothStatuses.put(Integer.MIN_VALUE, R.string.bluetooth_status_unknown);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);
		// Null on devices without Bluetooth; getBluetoothState then reports Integer.MIN_VALUE.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		buttonDontSeeMyPrinter = root.findViewById(R.id.dont_see_my_printer_button);
		radiogroup = root.findViewById(R.id.radiogroup);
		textBluetoothStatus = (TextView) root.findViewById(R.id.wizard_bluetooth_status_text);
		textMain = (TextView) root.findViewById(R.id.wizard_text);
		listPanel = root.findViewById(R.id.list_panel);
		
		final RadioButton radio_button_switch_bluetooth_on = (RadioButton) root.findViewById(R.id.switch_bluetooth_on);
		final RadioButton radio_button_bluetooth_settings = (RadioButton) root.findViewById(R.id.bluetooth_settings);
		// For this campaign ID the settings option is hidden, leaving only the enable choice.
		if (PrintHand.getCampaignID().equals("enginasion")) {
			radio_button_bluetooth_settings.setVisibility(View.GONE);
		}

        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	if (radio_button_switch_bluetooth_on.isChecked()) {
            		// The enable request is sent only from STATE_OFF; with the adapter on or
            		// absent, Next does nothing for this choice.
            		if (getBluetoothState() == BluetoothAdapter.STATE_OFF) {
            			mActivity.startActivity(Intent.createChooser(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), getResources().getString(R.string.error_open_bluetooth_settings)));
            		}
            	} else if (radio_button_bluetooth_settings.isChecked()) {
        			mActivity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));
            	} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show(); 
            	}
            }
        });
        
        buttonDontSeeMyPrinter.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				mActivity.showWizardStep(PAGE_BLUETOOTH_NO_PRINTER);
			}
		});
        
        buttonBack.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	goBack();
            }
        });
        
        // Example: off, then turning on, then on. TURNING_ON with old OFF takes the last branch,
        // shows the enabling status and stores TURNING_ON; ON with old TURNING_ON goes to
        // switchStatusHandler for the delayed full redraw. Leaving ON redraws at once, restoring
        // the radio choice.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { 
            	String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (state == BluetoothAdapter.STATE_ON && oldBluetoothState != BluetoothAdapter.STATE_ON) {
                    	switchStatusHandler.sendEmptyMessage(0);
                    } else if (state != BluetoothAdapter.STATE_ON && oldBluetoothState == BluetoothAdapter.STATE_ON) {
                    	drawScreen(state);
                    }  else {
                    	drawBluetoothStatus(state);
                    	oldBluetoothState = state;
                    	
                    }
                } 
            } 
        };
		
		return root;
		
	}
	
	/**
	 * Reports only ON, OFF or Integer.MIN_VALUE; the turning states reach the screen only through
	 * the receiver.
	 */
	private int getBluetoothState() {
		int mode;
		if (bluetoothAdapter == null) {
			mode = Integer.MIN_VALUE;
		} else if (bluetoothAdapter.isEnabled()) {
			mode = BluetoothAdapter.STATE_ON;
		} else {
			mode = BluetoothAdapter.STATE_OFF;
		}
		return mode;
	}
	
	/**
	 * Records the state first so the receiver compares later broadcasts against it. With Bluetooth
	 * on, each call puts a new Bluetooth details fragment in the container.
	 */
	private void drawScreen(int bluetoothState) {
		oldBluetoothState = bluetoothState;
		boolean isActivated = bluetoothState == BluetoothAdapter.STATE_ON;
		
		textStep.setText("#2.2");
		textMain.setText(getResources().getString(isActivated ? R.string.wizard_text_bluetooth : R.string.wizard_text_no_bluetooth));
		drawBluetoothStatus(bluetoothState);
		textBluetoothStatus.setVisibility(isActivated ? View.GONE : View.VISIBLE);
		radiogroup.setVisibility(isActivated ? View.GONE : View.VISIBLE);
		buttonNext.setVisibility(isActivated ? View.GONE : View.VISIBLE);
		buttonDontSeeMyPrinter.setVisibility(isActivated ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isActivated ? View.VISIBLE : View.GONE);
		
		if (isActivated) {
			FragmentPrinterDetails details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			FragmentPrinterDetails details2 = FragmentPrinterDetails.newInstance("bluetooth", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, details2);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	/**
	 * The state must be a key of bluetoothStatuses.
	 */
	private void drawBluetoothStatus(int bluetoothState) {
		textBluetoothStatus.setText(mActivity.getString(bluetoothStatuses.get(bluetoothState)));
	}

	/**
	 * Draws before registering so the screen matches the state at resume; later changes come from
	 * the receiver.
	 */
	@Override
	public void onResume() {
        super.onResume();
        drawScreen(getBluetoothState());
        mActivity.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	/**
	 * Balances the registration in onResume, so the receiver must still be set here.
	 */
	@Override
	public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(receiver);
	}
	
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
	}
	
}
