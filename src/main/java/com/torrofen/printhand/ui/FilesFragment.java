/*
 * Shows a file browser screen with a toolbar of storage roots, a toolbar of type filters and a
 * search box, above a child list fragment. The chosen root, path, filter index and search text
 * live in static fields, so they outlive any one instance of this fragment. Every change goes
 * through showDirectory. It updates only the arguments that are given, syncs the captions and the
 * checked buttons, and then swaps in a new BaseFileFragment built from the computed filter mode.
 * onCreateView must run before the other methods, because it fills filterNames and the button
 * lists they read. The media receiver is registered in onResume and unregistered in onPause.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.DetailsDialog;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.LabeledFile;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.PermissionUtils;

import java.util.ArrayList;

public class FilesFragment extends DetailsFragment {

	/**
	 * Device buttons in the toolbar holder. The list is created in onCreateView, and loadDevices
	 * appends to it. showDirectory matches these buttons by label text to set the checked state.
	 */
	ArrayList<DashboardButton> deviceButtons;
	/**
	 * One button per entry of filterNames, in the same order. Each button's tag holds its index.
	 */
	ArrayList<DashboardButton> filterButtons;
	
	/**
	 * Storage roots shared by all instances. Each loadDevices call replaces it with a fresh
	 * AppUtils.getStorageRoots result.
	 */
	public static ArrayList<LabeledFile> devices;
	
	/**
	 * Current root. Code here indexes devices.get(0) as a fallback, so at least one root must
	 * exist.
	 */
	public static LabeledFile selectedDevice;
	public static String selectedPath;
	/**
	 * Index into filterNames. Index 0 with empty filterText is the only case that gives filter
	 * mode 0.
	 */
	public static int filterIndex = 0;
	public static String filterText = "";
	
	private String[] filterNames;
	View rootView;
	ActivityBase activity;
	View searchButton;
	EditText searchBox;
	/**
	 * Last list fragment created by showDirectory. The back-key handler inspects it.
	 */
	BaseFileFragment currentListFragment;
	
	boolean landscape;
	/**
	 * Set from isTablet. When true, the device button opens a chooser and the filter button is
	 * shown. Otherwise the device button opens the details dialog and the filter button is hidden.
	 */
	boolean filtersEnabled;
	
	/**
	 * Shows the vertical toolbar in landscape and the horizontal one otherwise. It rebinds
	 * searchButton and searchBox to the views inside the visible toolbar. The two boxes are
	 * separate views, so listeners and text must be moved on every orientation change.
	 */
	private void applyOrientation(int orientation) {
		landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);

		if (landscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
		}

		searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		
		searchBox = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		// Copies the stored search text into the newly visible box, which may never have held it.
		searchBox.setText(filterText);
		searchBox.setOnEditorActionListener(editorActionListener);
		searchBox.setOnKeyListener(searchKeyListener);
		searchBox.clearFocus();

		// Parks focus on a helper view so the search box does not take focus after rotation.
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}

	/**
	 * Writes the device, text and filter captions. The filter and text captions are shown only in
	 * filter mode 1.
	 */
	private void updateCaptions(int filterMode) {
		TextView c;
		c = (TextView) rootView.findViewById(R.id.files_caption_device);
		c.setText(selectedDevice.label);
		
		c = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		c.setText(filterText);

		c = (TextView) rootView.findViewById(R.id.files_caption_filter);
		c.setText(filterNames[filterIndex]);
		
		if (filterMode == 1) {
			rootView.findViewById(R.id.files_caption_filter).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.files_caption_textfilter).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.files_caption_filter).setVisibility(View.GONE);
			rootView.findViewById(R.id.files_caption_textfilter).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 0 only when no type filter and no text are set. For example, index 0 with text "inv"
	 * gives 1, and index 2 with empty text gives 1.
	 */
	private int computeFilterMode() {
		int filterMode;
		if (filterIndex == 0) {
			filterMode = (filterText.length() == 0) ? 0 : 1;
		} else {
			filterMode = 1;
		}
		return filterMode;
	}
	
	/**
	 * Re-reads the storage roots and rebuilds the device toolbar from them, then checks the button
	 * whose label equals the current root's label.
	 */
	private void loadDevices() {
		int dp4 = 4;
		int dp10 = 10;
		
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	params.setMargins(dp10, dp4, dp10, dp4);

		devices = AppUtils.getStorageRoots(activity);
		
		// Finds the device by comparing labels with the button text. Each match opens that root at
		// its own path, with filter index 0 and empty text.
		OnClickListener deviceClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String deviceName = ((DashboardButton) v).getText();
				int n = devices.size();
				for (int i=0; i<n; i++) {
					LabeledFile device = devices.get(i);
					if (device.label.equals(deviceName)) {
						showDirectory(device, device.getPath(), 0, "");
					}
				}
			}
		};
		
		 
		LinearLayout list = (LinearLayout) rootView.findViewById(R.id.files_toolbar_devices_holder);
		// Clears the holder so repeated calls from onResume and the media receiver do not stack
		// duplicate views.
		list.removeAllViews();
       	for (LabeledFile device : devices) {
           	final LinearLayout button = new DashboardButton(activity, 0, device.label, "files_device");

           	button.setLayoutParams(params);

           	list.addView(button);

           	deviceButtons.add((DashboardButton) button);

       		button.setOnClickListener(deviceClickListener);
        }
        
       	for (DashboardButton button : deviceButtons) {
    		button.setChecked(((String) (((DashboardButton) button).getText())).equals(selectedDevice.label));
    	}
	}

	/**
	 * Enter clicks the search button only on key-up. It returns true for both down and up, so the
	 * box never receives the Enter itself.
	 */
	private OnKeyListener searchKeyListener = new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_ENTER) {
	        	if (event.getAction() == KeyEvent.ACTION_UP) {
		            searchButton.performClick();
	        	}
	            return true;
	        }
	        return false;
		}
	};

	/**
	 * The keyboard's search action takes the same route as the search button.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

    /**
     * Hides the soft keyboard from whichever view has focus, then runs the search. Any exception
     * while hiding the keyboard is printed and ignored, so the search still runs.
     */
    private OnClickListener searchClickListener = new OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		
			try {
				View currentFocus = getView().findFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

    		// Passes only the text. Null arguments and index -1 keep the current root, path and
    		// filter.
    		showDirectory(null, null, -1, searchBox.getText().toString());
    	}
    };
	
	private MediaReceiver mediaReceiver;
	
	/**
	 * Listens for media mount and eject. The data scheme is added because these broadcasts carry a
	 * file URI, and an IntentFilter without a scheme does not match intents that have data.
	 */
	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addDataScheme("file");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		
		mediaReceiver = new MediaReceiver();
		
		activity.registerReceiver(mediaReceiver, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pairs with registerMediaReceiver in onResume, so the receiver is active only while this
		// fragment is resumed.
		activity.unregisterReceiver(mediaReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Storage may have changed while paused, so the toolbar is rebuilt. If the selected root
		// is gone, the first root is shown with the filter settings kept.
		loadDevices();

		// refresh current list
		if (!devices.contains(selectedDevice)) {
			LabeledFile device = devices.get(0);
			String path = devices.get(0).getPath();
			showDirectory(device, path, -1, null);
		}

		// register receiver
		registerMediaReceiver();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    	// Resolves the host activity first, because loadDevices and showDirectory both use it.
    	activity = (ActivityBase) getActivity();

    	devices = AppUtils.getStorageRoots(activity);
    	
        boolean foundSelected = false;
    	// Keeps the static selection across instances when some current root has the same label.
    	// Otherwise it falls back to the first root and that root's path.
    	if (selectedDevice != null) {
    		for (LabeledFile device : devices) {
    			if (device.hasSameLabel(selectedDevice)) {
    				foundSelected = true;
    			}
    		}
    	}
    	
        if ((selectedDevice == null) || (!foundSelected)) {
        	selectedDevice = devices.get(0);
        	selectedPath = devices.get(0).getPath();
        }

        // Must run before showDirectory, which writes into searchBox, and searchBox is bound here.
        applyOrientation(getResources().getConfiguration().orientation);
        
        // On a fresh start, redraws the UI from the stored state without changing it. Restored
        // instances skip this step.
        if (savedInstanceState == null) {
        	showDirectory(null, null, -1, null);
        }

        // permission check
		if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// read external storage permission already granted
			loadFiles();
		} else {
			// request read external storage permission
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
		}

    }

	/**
	 * Re-runs the toolbar swap, because rotation may arrive here without the view being rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		applyOrientation(newConfig.orientation);
    }
	
	/**
	 * Every mount or eject rebuilds the device toolbar. Only an eject that removes the selected
	 * root moves the selection to the first root.
	 */
	public class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			loadDevices();
			
			if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
				if (!devices.contains(selectedDevice)) {
					LabeledFile device = devices.get(0);
					String path = devices.get(0).getPath();
					showDirectory(device, path, -1, null);
				}
			}
		}

	}

	@Override
	public void onRefresh() {
		// The list fragment is told to refresh first. The detach and attach then rebuild its view.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.files_list);
		if (f != null) {
			((BaseFileFragment)f).onRefresh();
			// Detach and attach go in separate transactions: in one they cancel out and the
			// list's view and load are not made again.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.detach(f);
			ft.commit();
			ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.attach(f);
			ft.commit();
		}
	}

	/**
	 * Runs once read permission is known to be granted. It shows the first root and resets root
	 * and path, but keeps the filter index and text.
	 */
	void loadFiles() {
		loadDevices();
		showDirectory(devices.get(0), devices.get(0).getPath(), -1, null);
	}

	public void showDetailsDialog() {
		// Passes this fragment's id together with the current root label and filter index.
		DetailsDialog dialog = DetailsDialog.newInstance(getId(), selectedDevice.label, filterIndex);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

    /**
     * Dialog items follow the order of devices, so the clicked position indexes devices directly.
     * Picking a root resets the filter to index 0 and clears the text.
     */
    public void showDeviceChooser() {
    	int n = devices.size();
    	final String[] items = new String[n];
    	for (int i=0; i<n; i++) {
    		items[i] = devices.get(i).label;
    	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(getResources().getString(R.string.label_choose_device));
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    	    	LabeledFile device = devices.get(item);
    			String path = devices.get(item).getPath();
    			showDirectory(device, path, 0, "");
    		}
    	}).show();
    }
    
    /**
     * The dialog position equals a filterNames index. Only the filter changes.
     */
    public void showFilterChooser() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.label_choose_filter);
    	builder.setItems(filterNames, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    			showDirectory(null, null, item, null);
    		}
    	}).show();
    }

    /**
     * Builds the root view and wires the toolbar buttons. It also creates the filter buttons once,
     * tagging each with its index. It returns null when there is no container, and then no other
     * setup here happens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        filtersEnabled = isTablet();

        rootView = inflater.inflate(R.layout.fragment_details_files, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    	View deviceButton = rootView.findViewById(R.id.files_toolbar_button_device);
    	View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter);
    	
    	deviceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (filtersEnabled) {
					showDeviceChooser();
				} else {
					showDetailsDialog();
				}
			}
		});

    	if (filtersEnabled) {
    		filterButton.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				showFilterChooser();
    			}
    		});
    	} else {
    		// With the filter button gone, showDirectory looks for the filter caption inside the
    		// device button instead.
    		filterButton.setVisibility(View.GONE);
    	}
    	
    	// fill-in toolbars
        deviceButtons = ListUtils.newArrayList();
        filterButtons = ListUtils.newArrayList();
        
        final int dp4 = 4;
        final int dp10 = 10;
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(dp10, dp4, dp10, dp4);
    	
    	OnClickListener filterClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int idx = (Integer)v.getTag();
				showDirectory(null, null, idx, null);
			}
		};
    	
    	// filterIndex must stay within the length of this array, because updateCaptions and
    	// showDirectory index it.
    	filterNames = getResources().getStringArray(R.array.file_filters);
    	
		LinearLayout list = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
       	for (int i=0; i<filterNames.length; i++) {
           	LinearLayout button = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
           	button.setLayoutParams(params);
           	list.addView(button);
           	
       		filterButtons.add((DashboardButton) button);
       		
       		button.setTag(i);
       		button.setOnClickListener(filterClickListener);
        }

    	// On back key-up, a local listing that is not at its root goes up one level and returns
    	// goUp's result. Every other case returns false so back keeps its usual handling.
    	rootView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	if (event.getAction() == KeyEvent.ACTION_UP) {
		        		// navigate up within a local folder listing unless already at its root
		        		if ((currentListFragment instanceof LocalFileFragment) && !((LocalFileFragment)currentListFragment).isAtRootDir()) {
		        			return ((LocalFileFragment)currentListFragment).goUp();
		        		}
		        	}
		        }
				return false;
			}
		});

        return rootView;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The code matches the request code passed to requestPermissions in onActivityCreated. A
		// grant loads files. A denial shows a choice dialog with the file-access rationale.
		switch (requestCode) {
			// read external storage permission request
			case 34556: {
				if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
					// permission granted
					loadFiles();
				} else {
					// permission denied
					showChoiceDialog(permissions, R.string.permission_rationale_files);
				}
				break;
			}
		}
	}

	/**
	 * Applies only the arguments that are given: a non-null folder, path or filter, and an index
	 * of 0 or more. For example, showDirectory(null, null, 2, null) changes only filterIndex to 2.
	 * It then syncs all toolbar text, check states and captions, and replaces the list with a new
	 * fragment. It returns at once while detached or finishing.
	 */
	public void showDirectory(LabeledFile folder, String path, int index, String filter) {
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}
		
		if (folder != null) {
			selectedDevice = folder;
		}
		if (path != null) {
			selectedPath = path;
		}
		if (index >= 0) {
			filterIndex = index;
		}
		if (filter != null) {
			filterText = filter;
		}
		
		// Keeps the box in step when the filter text changes from somewhere other than the box,
		// such as a device pick clearing it.
		searchBox.setText(filterText);
		
		String deviceName = selectedDevice.label;
		
		// Working with device selectors and name in toolbars to be in sync
		View toolbarButton = rootView.findViewById(R.id.files_toolbar_button_device);
		TextView text = (TextView) toolbarButton.findViewById(R.id.files_toolbar_button_device_text);
		text.setText(deviceName);
    	
    	for (DashboardButton button : deviceButtons) {
    		button.setChecked(((DashboardButton) button).getText().equals(deviceName));
    	}

    	// Working with filter selectors and name in toolbars to be in sync
    	toolbarButton = rootView.findViewById(R.id.files_toolbar_button_filter);
    	// The filter caption sits in the filter button when that button is visible. On phones it
    	// sits inside the device button.
    	View parent = (toolbarButton != null && toolbarButton.getVisibility() == View.VISIBLE) ? toolbarButton : rootView.findViewById(R.id.files_toolbar_button_device);
    	text = (TextView) parent.findViewById(R.id.files_toolbar_button_filter_text);
    	text.setText(filterNames[filterIndex]);
    	
    	for (DashboardButton button : filterButtons) {
    		// Compares each button's tag index with filterIndex, so exactly the chosen filter's
    		// button is checked.
    		button.setChecked(((Integer)button.getTag()) == filterIndex);
    	}
    	
		// Working with filter caption
		int filterMode = computeFilterMode();
    	updateCaptions(filterMode);
    	
    	// The outgoing list is refreshed before being replaced.
    	BaseFileFragment f = (BaseFileFragment) getChildFragmentManager().findFragmentById(R.id.files_list);
    	if (f != null) {
    		f.onRefresh();
    	}
    	// A new list fragment is created on every call, with the filter mode as its only argument.
    	currentListFragment = BaseFileFragment.newInstance(filterMode);

    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_list, currentListFragment);
    	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	ft.commit();
    }
	
}
