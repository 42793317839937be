/*
 * Hosts a cloud storage file browser: it gets a CloudService for the "service" argument, shows
 * sign-in or logout state, and swaps in a child explorer fragment that lists the files. Each
 * filter change, search or login change goes through setDeviceAndFilter, which updates the shared
 * static filter state, refreshes the toolbar and captions, and replaces the explorer. onCreateView
 * must build the views before onActivityCreated calls initUI and initLogButton, because both read
 * root. Which toolbar is used, the vertical one in landscape or the horizontal one in portrait, is
 * chosen again on each orientation change.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AppCredentialsManager;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;

public class FragmentDetailsCloudService extends FragmentDetails {

	/**
	 * Static, so every instance shares the current filter index into filters and the search text;
	 * onSaveInstanceState stores both and onCreateView restores them.
	 */
	public static int mCurrentFilesFilter = 0;
	public static String mCurrentFilesTextFilter = "";

	boolean landscape;

	private ArrayList<CheckableLinearLayout> buttonsFilters;
	private String detailsType;
	private FragmentExplorerCloudService fragmentExplorer;
	private String serviceType;
	private Button logButton;
	private Button reload;
	private CloudService service;
	private boolean isTablet;
	private String[] filters;
	private ActivityBase activityBase;
	private View root;
	boolean logon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityBase = (ActivityBase) getActivity();

		Bundle arguments = getArguments();
		detailsType = arguments.getString("type");
		serviceType = arguments.getString("service");

		// Resolved once per fragment from the "service" argument; logout, authorize and
		// isAuthorized all go through this instance.
		service = CloudService.getInstance(serviceType, AppCredentialsManager.getCredentials(serviceType), activityBase);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;

		isTablet = isTablet();

		root = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);

		files_toolbar_v.setVisibility(View.GONE);
		files_toolbar_h.setVisibility(View.GONE);

		logButton = (Button) root.findViewById(R.id.button_cloud_storage_logout);
		logButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button signs out when logged in and starts authorization otherwise; the
				// result of authorization comes back through onActivityResult.
				if (logon) {
					try {
						service.logout();
						setLoggedOutUI();
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
					}
				} else {
					service.authorize(FragmentDetailsCloudService.this);
				}
			}
		});

		reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fragmentExplorer != null) {
					fragmentExplorer.redraw(true);
				}
			}
		});

		//--- init file filter button ---
		final View toolbar_button_filter = (View) root.findViewById(R.id.files_toolbar_button_filter_cloud);
		toolbar_button_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseFilterDialog();
			}
		});

		buttonsFilters = Lists.newArrayList();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 4, 10, 4);

		View.OnClickListener buttonsFiltersListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each filter button's tag is its index in filters, so a click selects that filter
				// and keeps the current search text.
				setDeviceAndFilter((Integer) v.getTag(), null);
			}
		};

		filters = getResources().getStringArray(R.array.file_filters);
		LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
		// Builds one checkable button per entry of the file_filters array, in array order, so
		// indexes, tags and dialog items all match.
		for (int i = 0; i < filters.length; i++) {

			CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");

			button.setLayoutParams(layoutParams);
			files_toolbar_filters_holder.addView(button);

			buttonsFilters.add(button);
			button.setTag(i);
			button.setOnClickListener(buttonsFiltersListener);
		}

		//---- restore instance state --------
		if (savedInstanceState != null) {
			// findViewWithTag below compares the autoboxed index with the Integer tags set above,
			// so the button for the restored filter is checked.
			mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
			mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");
			((CheckableLinearLayout) files_toolbar_filters_holder.findViewWithTag(mCurrentFilesFilter)).setChecked(true);

			((TextView) toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text))
					.setText(filters[mCurrentFilesFilter]);
		}

		root.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back on key release climbs one folder in the device explorer unless it is
				// already at its root; returning false leaves back to the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (fragmentExplorer instanceof FragmentExplorerDeviceCloudService) {
						FragmentExplorerDeviceCloudService fragmentExplorerDeviceCloudService = (FragmentExplorerDeviceCloudService) fragmentExplorer;
						if (!fragmentExplorerDeviceCloudService.isRoot()) {
							return fragmentExplorerDeviceCloudService.up();
						}
					}
				}
				return false;
			}
		});
				
		return root;
	}

	@Override
	public void onResume() {
		// Runs after onActivityCreated, so a session lost while paused resets the UI and rebuilds
		// the explorer as logged out.
		if (!service.isAuthorized()) {
			setLoggedOutUI();
		}
		
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Removes two stored token entries from the "CLOUD" preferences on each activity creation
		// before the login state is read.
		removeOldTokens();

		logon = service.isAuthorized();
		
		initUI(getResources().getConfiguration().orientation);

		initLogButton(logon);

		// A fresh start creates the explorer; after recreation the child manager already restored
		// it, so only the reference is recovered for reload and back handling.
		if (savedInstanceState == null) {
			setDeviceAndFilter(-1, null);
		} else {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FragmentExplorerCloudService) {
				fragmentExplorer = (FragmentExplorerCloudService) fragment;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded first so the service can finish authorization; only then can isAuthorized
		// report the new state.
		service.onActivityResult(requestCode, resultCode, data);

		if (service.isAuthorized()) {
			logon = true;
			// Undoes the tree-wide disabling done by initLogButton(false), then rebuilds the
			// explorer with logon now true.
			enableDisableView(root, true);
			initLogButton(logon);
			setDeviceAndFilter(-1, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", mCurrentFilesFilter);
		outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
	}

	private void removeOldTokens() {
		SharedPreferences settings = activityBase.getSharedPreferences("CLOUD", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove("DropboxTokenKey");
		edit.remove("DropboxTokenSecret");
		edit.commit();
	}

	private void setCaptions(int type) {
		TextView files_caption_textfilter = (TextView) root.findViewById(R.id.files_caption_textfilter);
		files_caption_textfilter.setText(mCurrentFilesTextFilter);

		TextView files_caption_filter = (TextView) root.findViewById(R.id.files_caption_filter);
		files_caption_filter.setText(filters[mCurrentFilesFilter]);

		// Type 1 means a filter or text search is active, so both captions show what is applied;
		// type 0 hides them.
		if (type == 1) {
			files_caption_filter.setVisibility(View.VISIBLE);
			files_caption_textfilter.setVisibility(View.VISIBLE);
		} else {
			files_caption_filter.setVisibility(View.GONE);
			files_caption_textfilter.setVisibility(View.GONE);
		}
	}

	private int getFragmentExplorerType() {
		// Example: filter 0 with empty text gives 0; filter 2, or filter 0 with text "doc", gives
		// 1.
		return (mCurrentFilesFilter == 0) && (mCurrentFilesTextFilter.length() == 0) ? 0 : 1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initUI(newConfig.orientation);
	}
	
	public void setButtonReloadEnabled(boolean enabled) {
		// Ignored while logged out or detached, so the explorer cannot re-enable reload while the
		// logged-out view keeps it disabled.
		if (reload != null && logon && isAdded()) {
			reload.setEnabled(enabled);
		}
	}

	/**
	 * Depth-first walk that sets the flag on the view and every descendant.
	 */
	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	private void initLogButton(boolean logIn) {

		this.logon = logIn;

		if (logIn) {
			logButton.setText(R.string.button_logout);
		} else {
			// Disables the whole screen and then re-enables only the log button, so signing in is
			// the one action left; the logged-in branch does not re-enable views itself.
			enableDisableView(root, false);
			logButton.setEnabled(true);
			logButton.setText(R.string.label_sign_in);
		}
	}

	public void setLoggedOutUI() {
		initLogButton(false);
		setDeviceAndFilter(-1, null);
	}

	private View.OnKeyListener searchEditorKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Consumes both down and up of Enter but clicks only on up, so one press runs one
			// search; other keys pass through.
			boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					item_search_button.performClick();
				}
			} else {
				handled = false;
			}
			return handled;
		}
	};

	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			boolean handled;
			// Handles the keyboard's search action the same way as the search button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				item_search_button.performClick();
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}
	};

	private View item_search_button;
	private EditText item_search_text;

	private void initUI(int orientation) {

		View files_toolbar_v = root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = root.findViewById(R.id.files_toolbar_h);

		landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Toolbar
		if (landscape) {
			files_toolbar_v.setVisibility(View.VISIBLE);
			files_toolbar_h.setVisibility(View.GONE);
		} else {
			files_toolbar_v.setVisibility(View.GONE);
			files_toolbar_h.setVisibility(View.VISIBLE);
		}

		// Search
		item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		item_search_button.setOnClickListener(buttonSearchListener);

		item_search_text = (EditText) root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		item_search_text.setText(mCurrentFilesTextFilter);
		item_search_text.setOnEditorActionListener(searchEditorActionListener);
		item_search_text.setOnKeyListener(searchEditorKeyListener);

		// Moves focus to a placeholder view so the search field does not keep focus after the
		// toolbar is rebuilt.
		item_search_text.clearFocus();
		View tmp_focus = root.findViewById(R.id.tmp_focus);
		tmp_focus.requestFocus();

	}

	private View.OnClickListener buttonSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Hides the soft keyboard from whichever view has focus; any failure is printed and
			// the search still runs.
			try {
				View view2 = getView().findFocus();
				if (view2 != null) {
					InputMethodManager manager = (InputMethodManager) getActivity().getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (manager != null) {
						manager.hideSoftInputFromWindow(view2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Filter -1 keeps the current file filter and applies only the typed text.
			setDeviceAndFilter(-1, item_search_text.getText().toString());
		}
	};

	public void showChooseFilterDialog() {
		final CharSequence[] items = filters;

		AlertDialog.Builder builder = new AlertDialog.Builder(activityBase);
		builder.setTitle(R.string.label_choose_filter);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The chosen item index is used directly as the filter index, matching the toolbar
				// button tags.
				setDeviceAndFilter(item, null);
			}
		}).show();
	}

	public void setDeviceAndFilter(int filter, String search_text) {
		// Skipped entirely when the activity is finishing or the fragment is detached, so no state
		// changes and no explorer is created.
		if (activityBase != null && !activityBase.isFinishing() && isAdded()) {
			// Negative filter and null text mean keep the current value; for example (3, null)
			// switches the filter but keeps the search text.
			if (filter >= 0) {
				mCurrentFilesFilter = filter;
			}
			if (search_text != null) {
				mCurrentFilesTextFilter = search_text;
			}

			item_search_text.setText(mCurrentFilesTextFilter);

			TextView filter_name = (TextView) root.findViewById(R.id.files_toolbar_button_filter_cloud)
					.findViewById(R.id.files_toolbar_button_filter_text);
			filter_name.setText(filters[mCurrentFilesFilter]);

			for (CheckableLinearLayout button : buttonsFilters) {
				button.setChecked((Integer) button.getTag() == mCurrentFilesFilter);
			}

			int type = getFragmentExplorerType();

			setCaptions(type);

			// A new explorer replaces the old one on each call, built with the current type and
			// login state.
			fragmentExplorer = FragmentExplorerCloudService.newInstance(type, logon, serviceType, isTablet, detailsType);
			
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Allows state loss so the replace does not throw when called after state was saved,
			// as can happen from onActivityResult.
			ft.commitAllowingStateLoss();
		}

	}

	@Override
	public void destroy() {
		// Removes the explorer without animation; a failing commit is reported and swallowed
		// rather than thrown to the caller.
		Fragment files = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (files != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(files);
			try {
				ft.commit();
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
		}
	}
}
