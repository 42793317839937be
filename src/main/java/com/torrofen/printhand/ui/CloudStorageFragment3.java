/*
 * Shows a cloud storage file listing inside a child fragment, with a toolbar for picking a file
 * filter and entering search text. onCreateView builds the toolbar and one DashboardButton per
 * filter name. onActivityCreated binds the search widgets for the current orientation and, on a
 * fresh start with the enabled argument set, loads the first list. Every filter change goes
 * through applyFilter, which updates the toolbar and replaces the child list with a new
 * FileBrowserFragment3 built from the filter mode and link. The chosen filter type and text are
 * static, so all instances share them, and they are also kept through onSaveInstanceState.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;

public class CloudStorageFragment3 extends Fragment {
	
	View rootView;
	
	ActivityBase activity;
	
	FileBrowserFragment3 listFragment;
	
	private String[] filterNames;
	/**
	 * Index into filterNames and into the filter button tags; because it is static, a new instance
	 * starts with the last value any instance chose.
	 */
	public static int filterType = 0;
	/**
	 * Current search text; an empty string counts as no text filter in getFilterMode.
	 */
	public static String filterText = "";
	
	/**
	 * One button per filter name, each tagged with its index so applyFilter can check the one that
	 * matches filterType.
	 */
	ArrayList<DashboardButton> filterViews;
	EditText searchEdit;
	
	Button reloadButton;
	
	/**
	 * searchButton and searchEdit point at the widgets of whichever toolbar applyOrientation made
	 * visible; the key and editor listeners click through this field, so they follow orientation
	 * changes.
	 */
	View searchButton;

	boolean isLandscape;
	
	boolean isTablet;

	
	/**
	 * Stores all three values as arguments, which isTabletArg, isEnabledArg and getLink read back
	 * later, so they are kept when the fragment is recreated.
	 */
	public static CloudStorageFragment3 newInstance(String link, boolean isTablet, boolean enabled) {
		Bundle bundle = new Bundle();
		bundle.putString("link", link);
		bundle.putBoolean("is_tablet", isTablet);
		bundle.putBoolean("enabled", enabled);
		CloudStorageFragment3 fragment = new CloudStorageFragment3();
		fragment.setArguments(bundle);
		return fragment;
	}

	private boolean isTabletArg() {
		return getArguments().getBoolean("is_tablet");
	}

	private boolean isEnabledArg() {
		return getArguments().getBoolean("enabled");
	}

	/**
	 * Shows the vertical toolbar in landscape and the horizontal one otherwise, then rebinds the
	 * search field and button to that toolbar's copies and puts the current filterText into the
	 * field.
	 */
	private void applyOrientation(int orientation) {
		View v = rootView.findViewById(R.id.files_toolbar_v);
		View h = rootView.findViewById(R.id.files_toolbar_h);
		isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (isLandscape) {
			v.setVisibility(View.VISIBLE);
			h.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.GONE);
			h.setVisibility(View.VISIBLE);
		}
		searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchEdit = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchEdit.setText(filterText);
		searchEdit.setOnEditorActionListener(searchEditorListener);
		searchEdit.setOnKeyListener(searchKeyListener);
		searchEdit.clearFocus();
		// Moves focus to a separate view so the search field is not focused after the switch.
		rootView.findViewById(R.id.tmp_focus).requestFocus();
		// When the enabled argument is false, this disables the whole view tree, toolbar included.
		setEnabledRecursive(rootView, isEnabledArg());
	}

	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Both the down and up events of Enter are consumed so the field does not handle the
			// key itself, but only the up event clicks, giving one search per press.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};

	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// hide soft keyboard
			try {
				View view = getView().findFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) 
							getActivity()
							.getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Passing -1 keeps the current filter type, so a search only changes the text.
			applyFilter(-1, searchEdit.getText().toString());
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity(); 
		if (rootView != null) {
			int orientation = getResources().getConfiguration().orientation;
			applyOrientation(orientation);
			// On a fresh start the first list is loaded only when enabled; after recreation the
			// child fragment manager has already restored the old list, so it is only looked up
			// again.
			if (savedInstanceState == null) {
				if (isEnabledArg()) {
					applyFilter(-1, null);
				}
			} else {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
				if (fragment != null) {
					if (fragment instanceof FileBrowserFragment3) {
						listFragment = (FileBrowserFragment3) fragment;
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys are read back in onCreateView.
		outState.putInt("cur_files_filter", filterType);
		outState.putString("cur_files_text_filter", filterText);
		
	}
	
	public void setReloadEnabled(boolean enabled) {
		// reloadButton is null until onCreateView has run.
		if (reloadButton != null && isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	public String getLink() {
		return getArguments().getString("link");
	}

	public void showFilterDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.label_choose_filter);
		b.setItems(filterNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the picked row, the same index used for filterNames and the button
				// tags.
				applyFilter(which, null);
			}
		}).show();
	}

	/**
	 * Returns 1 when either a type other than the first or any text is set, else 0; e.g. type 0
	 * with text "abc" gives 1, and type 0 with empty text gives 0.
	 */
	private int getFilterMode() {
		if (filterType != 0) {
			return 1;
		} else {
			return (filterText.length() == 0) ? 0 : 1;
		}
	}

	private void updateFilterLabels(int currentMode) {
		TextView tv = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		tv.setText(filterText);

		tv = (TextView) rootView.findViewById(R.id.files_caption_filter);
		tv.setText(filterNames[filterType]);

		// The captions appear only while a filter is active.
		if (currentMode == 1) {
			rootView.findViewById(R.id.files_caption_filter).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.files_caption_textfilter).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.files_caption_filter).setVisibility(View.GONE);
			rootView.findViewById(R.id.files_caption_textfilter).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		isTablet = isTabletArg();

		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View filesToolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View filesToolbarH = rootView.findViewById(R.id.files_toolbar_h);
		// Both toolbars start hidden; applyOrientation shows the right one once the activity
		// exists.
		filesToolbarV.setVisibility(View.GONE);
		filesToolbarH.setVisibility(View.GONE);

		rootView.findViewById(R.id.button_cloud_storage_logout).setVisibility(View.GONE);

		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listFragment != null) listFragment.reload(true);
			}
		});

		View filterBtn = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showFilterDialog();
			}
		});

		filterViews = ListFactory.newArrayList();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 4, 10, 4);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyFilter((Integer) v.getTag(), null);
			}
		};

		filterNames = getResources().getStringArray(R.array.file_filters);

		LinearLayout holder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton btn = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			btn.setLayoutParams(params);
			holder.addView(btn);
			filterViews.add(btn);
			btn.setTag(i);
			btn.setOnClickListener(onClickListener);
		}

		// Restores the static filter before onActivityCreated, which then puts filterText into the
		// search field; the matching button is found by its Integer tag.
		if (savedInstanceState != null) {
			filterType = savedInstanceState.getInt("cur_files_filter");
			filterText = savedInstanceState.getString("cur_files_text_filter");

			((DashboardButton) holder.findViewWithTag(filterType)).setChecked(true);
			((TextView) filterBtn.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterType]);
		}
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is handled here only while the list is a LocalExplorerFragment below its
				// root; otherwise returning false lets the default back handling run.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (listFragment instanceof LocalExplorerFragment) {
						LocalExplorerFragment lef = ((LocalExplorerFragment) listFragment);
						if (!lef.isAtRoot()) {
							return lef.handleBackPress();
						}
					}
				}
				return false;
			}
		});
		
		return rootView;
	}

	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnabledRecursive(group.getChildAt(i), enabled);
			}
		}
	}

	public void applyFilter(int filterType, String filterText) {
		// Does nothing before onActivityCreated has set activity, or once the fragment is detached
		// or the activity is finishing.
		if (activity == null || activity.isFinishing() || !isAdded()) return;

		// A negative type or a null text keeps the current value; e.g. applyFilter(-1, "doc")
		// keeps the type and sets the text to doc.
		if (filterType >= 0) this.filterType = filterType;
		if (filterText != null) this.filterText = filterText;

		searchEdit.setText(this.filterText);
		View filterBtn = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		((TextView) filterBtn.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[this.filterType]);

		for (DashboardButton button : filterViews) {
			button.setChecked(((Integer) button.getTag()) == this.filterType);
		}

		int currentMode = getFilterMode();
		updateFilterLabels(currentMode);

		// The old list's scan is stopped before its fragment is replaced below.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment != null) {
			if (fragment instanceof FileBrowserFragment3) {
				((FileBrowserFragment3) fragment).cancelScan();
			}
		}

		// A new list fragment is made on each call, with the mode from getFilterMode and the link
		// argument.
		listFragment = FileBrowserFragment3.newInstance(currentMode, getLink(), isTablet);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, listFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
}
