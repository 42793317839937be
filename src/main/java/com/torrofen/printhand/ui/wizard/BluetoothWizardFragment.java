/*
 * Step #2.2 either asks the user to turn Bluetooth on or, once it is on, lists Bluetooth printers
 * through a PrinterDetailsFragment in a child container. onCreateView finds the views and builds
 * the state receiver, onResume applies the adapter's current state and registers that receiver,
 * and onPause unregisters it. The receiver keeps bluetoothState and changes the layout only when
 * the state crosses into or out of STATE_ON, with a turn-on applied 200 ms later through
 * stateHandler.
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
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.PrinterDetailsFragment;

public class BluetoothWizardFragment extends WizardStepFragment {
	
	/**
	 * Integer.MIN_VALUE is the key for an unknown state, used when there is no adapter or a
	 * broadcast lacks EXTRA_STATE.
	 */
	protected static SparseIntArray bluetoothStateTexts = new SparseIntArray(5);
	static {
		bluetoothStateTexts.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_status_enabled);
		bluetoothStateTexts.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_status_disabled);
		bluetoothStateTexts.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_status_enabling);
		bluetoothStateTexts.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_status_disabling);
		bluetoothStateTexts.put(Integer.MIN_VALUE, R.string.bluetooth_status_unknown);
	}
	
	private void showStatusText(int state) {
		statusText.setText(activity.getString(bluetoothStateTexts.get(state)));
	}
	
	private void applyState(int state) {
		// Stored first so the receiver compares later broadcasts against the state now on screen.
		bluetoothState = state;
		boolean bluetoothEnabled = state == BluetoothAdapter.STATE_ON;
		
		stepText.setText("#2.2");
		wizardText.setText(getResources().getString(bluetoothEnabled ? R.string.wizard_text_bluetooth : R.string.wizard_text_no_bluetooth));
		
		showStatusText(state);
		
		// When on, the status text, radio group and next button hide while the list panel and the
		// don't-see-my-printer button show; when off it is the reverse.
		statusText.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(bluetoothEnabled ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(bluetoothEnabled ? View.VISIBLE : View.GONE);

		if (bluetoothEnabled) {
			Fragment fragmentDetails = getChildFragmentManager().findFragmentById(R.id.details);
			// Only an empty container or one holding a PrinterDetailsFragment is replaced, so any
			// other fragment placed there stays.
			if (fragmentDetails == null || fragmentDetails instanceof PrinterDetailsFragment) {
				PrinterDetailsFragment detailsFragment = PrinterDetailsFragment.newInstance("bluetooth", true);
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.details, detailsFragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// applyState also runs from broadcasts and a delayed runnable, which can come
				// after the state is saved, so a plain commit could throw.
				transaction.commitAllowingStateLoss();
			}
		}
	}
	
	private int currentAdapterState() {
		// Gives only STATE_ON or STATE_OFF from a present adapter, never a turning state, and the
		// unknown key when the device has no adapter.
		return bluetoothAdapter == null ? Integer.MIN_VALUE : (bluetoothAdapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
	}

	protected BroadcastReceiver stateReceiver;
	
	protected int bluetoothState;
	
	/**
	 * Message 0 applies STATE_ON 200 ms later; the runnable does nothing if the activity is
	 * finishing or the fragment is no longer added.
	 */
	protected Handler stateHandler = new Handler() {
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
						applyState(BluetoothAdapter.STATE_ON);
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
		// The receiver is built in onCreateView() and cleared here, so onCreateView() must run again before the next
		// onResume().
		stateReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registration happens in onResume() and removal here, so the two stay paired across pause and
		// resume.
		activity.unregisterReceiver(stateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied before registering so a change made while paused, such as in system settings,
		// shows at once.
		applyState(currentAdapterState());
		activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	protected View dontSeePrinterButton;
	protected View listPanel;
	protected View radioGroup;
	protected TextView statusText;
	protected TextView wizardText;
	BluetoothAdapter bluetoothAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		dontSeePrinterButton = contentView.findViewById(R.id.dont_see_my_printer_button);
		radioGroup = contentView.findViewById(R.id.radiogroup);
		statusText = (TextView) contentView.findViewById(R.id.wizard_bluetooth_status_text);
		wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		listPanel = contentView.findViewById(R.id.list_panel);
		
		final RadioButton bluetoothOn = (RadioButton) contentView.findViewById(R.id.switch_bluetooth_on);
		final RadioButton settingsOption = (RadioButton) contentView.findViewById(R.id.bluetooth_settings);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bluetoothOn.isChecked()) {
					// The enable request is only sent while the adapter is off; with no adapter
					// the state is unknown and the click does nothing.
					if (currentAdapterState() == BluetoothAdapter.STATE_OFF) {
						activity.startActivity(Intent.createChooser(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), getResources().getString(R.string.error_open_bluetooth_settings)));
					}
				} else if (settingsOption.isChecked()) {
					activity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), getResources().getString(R.string.error_open_bluetooth_settings)));			
				} 
				else {
					Toast.makeText(activity, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		dontSeePrinterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showProgress("bluetooth_no_printer");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
					int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
					
					// Off to on: bluetoothState is not updated here but by applyState when the
					// delayed message runs.
					if (newState == BluetoothAdapter.STATE_ON && bluetoothState != BluetoothAdapter.STATE_ON) {
						stateHandler.sendEmptyMessage(0);
						return;
					}
					
					// On to anything else rebuilds the layout at once, for example STATE_ON to
					// STATE_TURNING_OFF shows the disabled layout with the disabling text.
					if (newState != BluetoothAdapter.STATE_ON && bluetoothState == BluetoothAdapter.STATE_ON) {
						applyState(newState);
						return;
					}
					
					// Same side of STATE_ON, for example STATE_OFF to STATE_TURNING_ON: only the
					// status text changes, from disabled to enabling.
					showStatusText(newState);
					bluetoothState = newState;
				}
			}
		};
		
		return contentView;
	}

}
