/*
 * Drives a file-browsing pane that lets the user pick a storage volume, a file-type filter and a
 * search text, then shows a child explorer fragment for that choice. The chosen volume, directory,
 * filter and search text live in static fields, so they outlive any one instance of this fragment.
 * Toolbar buttons, dialogs, the search box and a media broadcast receiver all end in
 * setDeviceAndFilter, which updates that state, refreshes the toolbar and captions, and swaps in a
 * new explorer. onActivityCreated must run before any of these, because it sets mActivity and the
 * device list they read, and onResume registers the receiver that onPause unregisters.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentDeviceAndFilter;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printhand.util.Volume;

import java.util.ArrayList;

/**
 * Flow:<br>
 * 1. On Create<br>
 * 1.1 Set devices from Utils.getDevices to current property.<br>
 * 1.2 Check if current device is among devices. if no - set mCurrentDevice to devices[0]<br>
 * 1.3 Initialize views (Toolbar buttons, content views, search filter).<br>
 * 2. On Resume<br>
 * 2.1 Update devices list from Utils.getDevices(). populate devices holder.<br>
 * 2.2 Set device and filter if current device is not available (ejected media case).<br>
 * 2.3 Register receiver to get device list changes.<br>
 * 3. Set device and filter method<br>
 * 3.1 Reset mCurrentDevice if new device or filter has been introduced.<br>
 * 3.2 Update Toolbar.<br>
 * 3.3 Set captions.<br>
 * 3.4 Reset file list - create new fragment explorer of corresponding type (documents or files) with current device and filter.<br>
 * 4. Destroy<br>
 * 4.1 Clean up content.<br>
 * 5. OnConfigurationChange<br>
 * 5.1 Initialize UI.<br>
 * <br>
 * Clean up content: destroys fragment explorer<br>
 * Set up devices holder: fetches devices entry from Utils.getDevices and populates devices ui holder.<br>
 * Receiver update: repeats step 2.1; on media eject, if there is no current device in list sets devices[0] as current.<br>
 */
public class FragmentDetailsFiles extends FragmentDetails {
	/**
	 * Filter codes are also indexes into the R.array.file_filters strings, so their order must
	 * match that array.
	 */
	static final int FILTER_ALL_FILES = 0;
	static final int FILTER_IMAGES = 1;
	static final int FILTER_DOCUMENTS = 2;

	/**
	 * Static so the selection survives the fragment being rebuilt; FragmentExplorer.newInstance
	 * gets only a type, and the current state is held in these fields.
	 */
	public static int mCurrentFilesFilter = FILTER_ALL_FILES;
	public static String mCurrentFilesTextFilter = "";
	public static Volume mCurrentFilesDevice;
	public static ArrayList<Volume> devices;

	public static String mCurrentDir;

	boolean landscape;
	boolean isTablet;

	View root;
	EditText item_search_text;
	
	/**
	 * Device buttons are matched to volumes by their text, so a volume's name is its key here.
	 */
	ArrayList<CheckableLinearLayout> buttonsDevices = null;
	/**
	 * Each filter button carries its index as an Integer tag, which is compared against
	 * mCurrentFilesFilter to set its checked state.
	 */
	ArrayList<CheckableLinearLayout> buttonsFilters = null;

	private String[] filters;
	ActivityBase mActivity;
	FragmentExplorer fragmentExplorer;

	boolean hasToolbarButton;
	View item_search_button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so no UI is built.
		if (container == null) {
			return null;
		}

		isTablet = isTablet();

		root = inflater.inflate(R.layout.fragment_details_files, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View toolbar_button_device = root.findViewById(R.id.files_toolbar_button_device);
		View toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_filter);
		toolbar_button_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tablets keep separate device and filter dialogs; phones hide the filter button
				// and use one combined dialog from the device button.
				if (isTablet) {
					showChooseDeviceDialog();
				} else {
					showChooseDeviceAndFilterDialog();
				}
			}
		});
		if (isTablet) {
            toolbar_button_filter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showChooseFilterDialog();
				}
			});
		} else {
			toolbar_button_filter.setVisibility(View.GONE);
		}
		
		buttonsDevices = Lists.newArrayList();
		buttonsFilters = Lists.newArrayList();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 4, 10, 4);

		View.OnClickListener buttonsFiltersListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Null volume, dir and search text keep their current values, so only the filter
				// changes; for example, a tap on index 2 switches to documents.
				setDeviceAndFilter(null, null, (Integer) view.getTag(), null);
			}
		};

		filters = getResources().getStringArray(R.array.file_filters);

		LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filters.length; i++) {
			CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");
			button.setLayoutParams(layoutParams);
			files_toolbar_filters_holder.addView(button);
			buttonsFilters.add(button);
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(buttonsFiltersListener);
		}

		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled on key up only: a device explorer below its root goes up a
				// level, and every other case returns false so normal back handling runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (fragmentExplorer instanceof FragmentExplorerDevice) {
						FragmentExplorerDevice explorer = (FragmentExplorerDevice) fragmentExplorer;
						if (!explorer.isRoot()) {
							return explorer.up();
						}
					}
				}
				return false;
			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		
		// Assumes at least one device; if the saved device is absent from the new list, the first
		// device and its root path are used.
		devices = Utils.getDevices(mActivity);
		boolean theSame = false;
		if (mCurrentFilesDevice != null) {
			for (Volume device : devices)
				if (device.equals(mCurrentFilesDevice)) {
					theSame = true;
				}
		}
		if (mCurrentFilesDevice == null || !theSame) {
			mCurrentFilesDevice = devices.get(0);
			mCurrentDir = devices.get(0).getPath();
		}
		
		initUI(getResources().getConfiguration().orientation);

		// On a fresh start a new explorer is created; after a restore the child fragment manager
		// already holds one, so it is only looked up and the labels redrawn.
		if (savedInstanceState == null) {
			setDeviceAndFilter(null, null, -1, null);
		} else {
			fragmentExplorer = (FragmentExplorer) getChildFragmentManager().findFragmentById(R.id.files_list);
			showDeviceAndFilter();
		}
	}

	/**
	 * Rebuilds the device buttons from a fresh device list and checks the one whose name matches
	 * the current device.
	 */
	private void initDevicesHolder() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 4, 10, 4);

		// The list is reloaded here so that mounts or ejects since the last call are shown.
		devices = Utils.getDevices(mActivity);
		View.OnClickListener buttonsDevicesListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = ((CheckableLinearLayout) view).getText();
				int len = devices.size();
				for (int i = 0; i < len; i++) {
					Volume device = devices.get(i);
					if (device.name.equals(name)) {
						// Choosing a device resets the directory to its root, the filter to all
						// files and the search to empty.
						setDeviceAndFilter(device, device.getPath(), FILTER_ALL_FILES, "");
					}
				}
			}
		};

		LinearLayout files_toolbar_devices_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_devices_holder);
		files_toolbar_devices_holder.removeAllViews();
		for (Volume volume : devices) {
			CheckableLinearLayout button = new CheckableLinearLayout(mActivity, 0, volume.name, "files_device");
			button.setLayoutParams(layoutParams);
			files_toolbar_devices_holder.addView(button);
			buttonsDevices.add(button);
			button.setOnClickListener(buttonsDevicesListener);
		}
		
		for (CheckableLinearLayout button : buttonsDevices) {
			button.setChecked(button.getText().equals(mCurrentFilesDevice.name));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initDevicesHolder();

		// Covers media removed while paused: the first available device is chosen and the filter
		// and search are left unchanged.
		if (!devices.contains(mCurrentFilesDevice)) {
			setDeviceAndFilter(devices.get(0), devices.get(0).getPath(), -1, null);
		}
		
        registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so the receiver is only live while the fragment
		// is resumed.
		mActivity.unregisterReceiver(devicesReceiver);
	}

	private void setCaptions(int type) {
		((TextView) root.findViewById(R.id.files_caption_device)).setText(mCurrentFilesDevice.name);
		TextView files_caption_textfilter = (TextView) root.findViewById(R.id.files_caption_textfilter);
		files_caption_textfilter.setText(mCurrentFilesTextFilter);
		
		TextView files_caption_filter = (TextView) root.findViewById(R.id.files_caption_filter);
		files_caption_filter.setText(filters[mCurrentFilesFilter]);
		
		// Type 1 is the filtered or searched listing, so only then are the filter and search-text
		// captions shown.
		if (type == 1) {
			files_caption_filter.setVisibility(View.VISIBLE);
			files_caption_textfilter.setVisibility(View.VISIBLE);
		} else {
			files_caption_filter.setVisibility(View.GONE);
			files_caption_textfilter.setVisibility(View.GONE);
		}
	}

	// 0 - plain device browsing, 1 - filtered/searched listing
	private int getFragmentExplorerType() {
		// For example, all files with search "pdf" gives 1, and all files with empty search gives
		// 0.
		return (mCurrentFilesFilter == FILTER_ALL_FILES && mCurrentFilesTextFilter.length() == 0) ? 0 : 1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initUI(newConfig.orientation);
	}

	private void initUI(int orientation) {
		// The value 2 is Configuration.ORIENTATION_LANDSCAPE, which selects the vertical side
		// toolbar; otherwise the horizontal one is used.
		landscape = orientation == 2;

		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);
		if (landscape) {
			files_toolbar_v.setVisibility(View.VISIBLE);
			files_toolbar_h.setVisibility(View.GONE);
		} else {
			files_toolbar_v.setVisibility(View.GONE);
			files_toolbar_h.setVisibility(View.VISIBLE);
		}
		
		// Each orientation has its own search button and text field, so listeners and the text are
		// rebound to whichever pair is now in use.
		item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		item_search_button.setOnClickListener(buttonSearchListener);
		
		item_search_text = (EditText) root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		item_search_text.setText(mCurrentFilesTextFilter);
		item_search_text.setOnEditorActionListener(searchEditorActionListener);
		item_search_text.setOnKeyListener(searchEditorKeyListener);
		item_search_text.clearFocus();

		//hack to lose focus on edittext
		View tmp_focus = root.findViewById(R.id.tmp_focus);
		tmp_focus.requestFocus();
	}

	public void showChooseDeviceAndFilterDialog() {
		// The dialog gets this fragment's id, plus the current device name and filter to
		// preselect.
		DialogFragmentDeviceAndFilter dialog = DialogFragmentDeviceAndFilter.newInstance(getId(), mCurrentFilesDevice.name, mCurrentFilesFilter);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	public void showChooseDeviceDialog() {
		int len = devices.size();
		String[] deviceNames = new String[len];
		for (int i = 0; i < len; i++) {
			deviceNames[i] = devices.get(i).name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getResources().getString(R.string.label_choose_device));
		builder.setItems(deviceNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item index maps straight to devices because deviceNames was built from the
				// list in the same order.
				Volume device = devices.get(item);
				setDeviceAndFilter(device, device.getPath(), FILTER_ALL_FILES, "");
			}
		});
		builder.show();
	}

	public void showChooseFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.label_choose_filter);
		builder.setItems(filters, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The item index is the filter code, since filters backs both this list and the
				// filter constants.
				setDeviceAndFilter(null, null, item, null);
			}
		});
		builder.show();
	}

	/** Shows the current device and filter in the toolbar and the filter buttons, and the captions. */
	private void showDeviceAndFilter() {
		TextView device_name = (TextView) root.findViewById(R.id.files_toolbar_button_device).findViewById(R.id.files_toolbar_button_device_text);
		device_name.setText(mCurrentFilesDevice.name);

		View toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_filter);
		// When the filter button is missing or hidden, as on phones, its label is looked up inside
		// the device button, which then shows both.
		if (toolbar_button_filter == null || toolbar_button_filter.getVisibility() != View.VISIBLE) {
			toolbar_button_filter = root.findViewById(R.id.files_toolbar_button_device);
		}
		TextView filter_name = (TextView) toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text);
		filter_name.setText(filters[mCurrentFilesFilter]);

		for (CheckableLinearLayout button : buttonsFilters) {
			button.setChecked(((Integer) button.getTag()).intValue() == mCurrentFilesFilter);
		}

		setCaptions(getFragmentExplorerType());
	}

	public void setDeviceAndFilter(Volume volume, String dir, int filter, String search_text) {
		// Calls from dialogs or broadcasts can arrive after the fragment is detached or the
		// activity is finishing; those are dropped before any view is touched.
		if(mActivity == null || mActivity.isFinishing() || !isAdded()){
			return;
		}
		// A null or negative argument means "keep the current value", so callers change only what
		// they pass.
		if (volume != null) mCurrentFilesDevice = volume;
		if (dir != null) mCurrentDir = dir;
		if (filter >= 0) mCurrentFilesFilter = filter;
		if (search_text != null) mCurrentFilesTextFilter = search_text;

		// Keeps the search box in step with the stored text, for example clearing it when a device
		// change passes an empty string.
		item_search_text.setText(mCurrentFilesTextFilter);

		String device = mCurrentFilesDevice.name;
		for (CheckableLinearLayout button : buttonsDevices) {
			button.setChecked(button.getText().equals(device));
		}
		showDeviceAndFilter();

		int type = getFragmentExplorerType();

		// The old explorer gets its own destroy call before the replace transaction swaps it out.
		FragmentExplorer oldExplorer = (FragmentExplorer) getChildFragmentManager().findFragmentById(R.id.files_list);
		if (oldExplorer != null) {
			oldExplorer.destroy();
		}

		// The explorer kind follows the new state: type 0 for plain browsing, 1 for a filtered or
		// searched list.
		fragmentExplorer = FragmentExplorer.newInstance(type);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_list, fragmentExplorer);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public void destroy() {
		// Used to tear down the content: the child explorer is destroyed and removed with no
		// animation.
		Fragment files = getChildFragmentManager().findFragmentById(R.id.files_list);
		if (files != null) {
			((FragmentExplorer) files).destroy();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(files);
			ft.commit();
		}
	}

	private View.OnKeyListener searchEditorKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Both key down and key up of Enter are consumed, but the search runs only on up, so
			// one press gives one search.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					item_search_button.performClick();
				}
				handled = true;
			}
			return handled;
		}
	};

	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// The keyboard's search action runs the same search path as the button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				item_search_button.performClick();
				handled = true;
			}
			return handled;
		}
	};

	private View.OnClickListener buttonSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Hides the soft keyboard first; any exception while doing so is printed and the
				// search still runs.
				View focusedView = getView().findFocus();
				if (focusedView != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Only the search text changes; the device, directory and filter stay as they are.
			setDeviceAndFilter(null, null, -1, item_search_text.getText().toString());
		}
	};

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        // Media mount and eject intents carry a file URI, and an IntentFilter that names no data
        // scheme does not match intents that have data, so the scheme is needed to receive them.
        intentFilter.addDataScheme("file");
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);

        // A new receiver is made at each resume and stored so that onPause can unregister that
        // same object.
        devicesReceiver = new DevicesReceiver();
        mActivity.registerReceiver(devicesReceiver, intentFilter);
    }

    private DevicesReceiver devicesReceiver;

    public class DevicesReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Any mount or eject rebuilds the device buttons so new or removed volumes show at
            // once.
            initDevicesHolder();

            // Only on eject, and only if the current device has gone, does the view switch to the
            // first remaining device; mounts never change the selection.
            if (Intent.ACTION_MEDIA_EJECT.equals(action) && !devices.contains(mCurrentFilesDevice)) {
                setDeviceAndFilter(devices.get(0), devices.get(0).getPath(), -1, null);
            }
        }
    }
}
