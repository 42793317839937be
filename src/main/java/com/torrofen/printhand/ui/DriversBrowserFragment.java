/*
 * Dialog fragment for browsing a tree of printer drivers, searching it, and setting up the chosen
 * driver for the printer and device held in ActivityPrinter's static fields. loadUnitInfo fills
 * the tree asynchronously: driversListener forwards through driversHandler, which gives the list
 * to DriverListAdapter. DriverListAdapter moves through folders with a navigation stack. Clicking
 * a leaf that has an owner starts setupPrinter, and its progress arrives in uiHandler as numbered
 * messages. Typing in the search field switches the list to SearchAdapter, which flattens the
 * matching leaves; clearing the field switches back. The three argument flags decide what happens
 * after a successful setup.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.widget.DriverItemView;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.DriverListListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.util.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DriversBrowserFragment extends DialogFragment {

	private ListView listView;
	
	private List<TreeNode> driverItems;
	
	private ActivityBase activity;
	
	private BaseSetupPrinterCallback installHelper;

	View rootView;
	
	boolean isWizard;
	boolean isService;
	boolean isDriverChange;
	
	private SearchAdapter searchAdapter;
	private DriverListAdapter driverAdapter;
	private List<TreeNode> searchResults;
	private String[] searchTerms;
	
	/**
	 * Leaves the bundle untouched, so the navigation position and search text are not kept when
	 * the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getActivity().getResources().getString(R.string.dialog_choose_printer_model));
		return dialog;
	}
	
	/**
	 * The flags go into the arguments bundle so that they survive recreation; onCreateView reads
	 * them back.
	 */
	public static DriversBrowserFragment newInstance(boolean isWizard, boolean isService, boolean isDriverChange) {
		DriversBrowserFragment fragment = new DriversBrowserFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_wizard", isWizard);
		args.putBoolean("is_service", isService);
		args.putBoolean("is_driver_change", isDriverChange);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_drivers_browser, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		driverItems = new ArrayList<TreeNode>();
		
		activity = (ActivityBase) getActivity();
		driverAdapter = new DriverListAdapter();
		listView.setAdapter(driverAdapter);


		this.isWizard = this.getArguments().getBoolean("is_wizard");
		this.isService = this.getArguments().getBoolean("is_service");
		this.isDriverChange = this.getArguments().getBoolean("is_driver_change");
		// Setup progress and results from this helper arrive as messages on uiHandler.
		installHelper = new BaseSetupPrinterCallback(uiHandler);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index comes from the tag set in getView and is looked up in whichever
				// adapter is currently shown, browse or search.
				int index = (Integer) view.getTag();
				TreeNode tn = (TreeNode) listView.getAdapter().getItem(index);

				// Folders have children. The ".." entry goes up one level: to the second-to-last
				// stack entry, or to the root (null) when the stack holds only one folder. For
				// example, with the stack [A, B], ".." calls navigateTo(A), which pops B.
				if (tn.children != null) {
					if (!"..".equals(tn.name)) { 
						driverAdapter.navigateTo(tn);
					} else { 
						driverAdapter.navigateTo(driverAdapter.navStack.size()  > 1 ? driverAdapter.navStack.get(driverAdapter.navStack.size() - 2) : null);
					}
				} else if (tn.owner != null) {
					ActivityPrinter.currentDriver = tn.owner;
					PrintHand.printersManager.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.currentDriver, false, installHelper);
				}
				
			}
		});
		
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back, on key release, climbs one level while inside a folder. At the root the
				// stack is empty, so it returns false and normal back handling runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (driverAdapter.navStack.size() > 0) {
						driverAdapter.navigateTo(driverAdapter.navStack.size()  > 1 ? driverAdapter.navStack.get(driverAdapter.navStack.size() - 2) : null);
						return true;
					}
				}
				return false;
			}
		});
		
		searchResults = new Vector<TreeNode>();
		searchAdapter = new SearchAdapter();
		
		EditText editText = (EditText) rootView.findViewById(R.id.search_driver);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field restores the browse adapter; its stack is not changed by
				// searching, so the same folder reappears.
				if (s.length() == 0) {
					listView.setAdapter(driverAdapter);
				} else {
					searchAdapter.filter(s.toString());
					// filter has already notified the search adapter's observers, so the adapter
					// is set only when switching to it.
					if (listView.getAdapter() != searchAdapter) {
						listView.setAdapter(searchAdapter);
					}
				}
			}
		});

		// init lsit with drivers
		PrintHand.printersManager.loadUnitInfo(ActivityPrinter.selectedDevice, driversListener);
		return rootView;
	}
	
	/**
	 * Receives driver setup progress from BaseSetupPrinterCallback; messages that arrive after the host
	 * activity is gone or finishing are dropped.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if ((activity == null) || (activity.isFinishing())) return;
			
			switch (msg.what) {
			
			// Code 1: setup work started, so a processing message is shown.
			case 1:
				activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
				break;
				
			case 2:
				activity.dismissProgress();
				break;
				
			// Code 10 closes the host activity.
			case 10:
				activity.finish();
				activity.dismissProgress();
				break;
			
			// Code 11 asks whether to install drivers. The dialog cannot be cancelled, so the user
			// must choose a button; Install repeats the setup with true. The progress is hidden
			// while the dialog waits.
			case 11:
				new ConfirmDialog(activity, getResources().getString(R.string.dialog_install_drivers_text),
						R.string.button_install, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
								PrintHand.printersManager.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice,
										ActivityPrinter.currentDriver, true, installHelper);
							}
						}, R.string.button_cancel).setCancelable(false).show();
				activity.dismissProgress();
				break;
			
			case 12:
				// Code 12 carries the progress value in the message data under "percent".
				activity.updateProgress(msg.getData().getInt("percent"));
				break;
				
			case 13:
				activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
				break;
				
			// Code 14 is success. In the wizard the dialog closes and the "test_print" step is
			// shown. In service mode a "printer_setup" broadcast is sent and the activity
			// finishes. With no flag set, the activity finishes with RESULT_FIRST_USER. A driver
			// change without the wizard falls through to the options refresh below.
			case 14:
				if (isWizard || isDriverChange) {
					activity.dismissProgress();
					try {
		                dismiss();
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
					if (isWizard) {
						((ActivityWizard)activity).showProgress("test_print");
						break;
					}
				} 
				else if (isService) {
				    Intent intent = new Intent("printer_setup");
				    activity.sendBroadcast(intent);
				    activity.dismissProgress();
					activity.finish();
					break;
				} else {
					activity.dismissProgress();

					// закрываем фрагмент настройки драйвера
					activity.setResult(Activity.RESULT_FIRST_USER);
					activity.finish();
					break;
				} 
				
				// Reached only when isDriverChange is set and isWizard is not.
				activity.dismissProgress();
				try {
					dismiss();
				} catch (Exception ex) {
					CrashReporter.reportException(ex);
				}
				OptionsFragment of;
				// The options fragment is looked up in the vertical holder in landscape and in the
				// horizontal one otherwise, then in the details pane as a fallback.
				if (getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE) {
					of = (OptionsFragment)getFragmentManager().findFragmentById(R.id.fragment_options_holder_v);
				} else {
					of = (OptionsFragment)getFragmentManager().findFragmentById(R.id.fragment_options_holder_h);				
				}
				if (of == null) {
					Fragment f = getFragmentManager().findFragmentById(R.id.details);
					if ((f != null) && (f instanceof OptionsFragment)) {
						of = (OptionsFragment)f;				
					}
				}
				if (of != null) {
					of.refreshOptions();

					// reloadPending is always set. A PreviewActivityBase host is resumed directly,
					// while any other host gets setupPending instead.
					ActivityBase a = ((ActivityBase)of.getActivity());
					PreviewActivityBase.reloadPending = true;
					if (a instanceof PreviewActivityBase) {
						a.onResume();
					} else {
						PreviewActivityBase.setupPending = true;					
					}
				}
				break;
			
			// Code 15 is failure: an OperationStage object goes to handlePrintError, otherwise the
			// text stored under "message" is shown.
			case 15:
				activity.dismissProgress();
				if (msg.obj instanceof OperationStage) {
					activity.handlePrintError((OperationStage) msg.obj);
				} else {
					activity.showErrorWithText(R.string.dialog_driver_setup_error,
							msg.getData().getString("message"));
				}
				break;
			}
			
		};
	};
	
	/**
	 * Code 1 shows progress. Code 2 installs the loaded tree; a null tree keeps the previous list.
	 * Both reset the view to the root through navigateTo(null).
	 */
	private Handler driversHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if ((activity == null) || (activity.isFinishing())) return;
			
			switch (msg.what) {
				case 1:	// start creating list
					activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
					break;
				case 2:	// attach new list
					activity.dismissProgress();
					if (msg.obj != null) {
						driverItems = (List<TreeNode>) msg.obj;
					}
					driverAdapter.navigateTo(null);
					break;
			}
		}
	};
	
	/**
	 * Callbacks only post messages, so list changes run on the thread that created driversHandler.
	 */
	private DriverListListener driversListener = new DriverListListener() {
		
		@Override
		public void start() {
			driversHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void finish(List<TreeNode> file_tree) {
			Message msg = new Message();
			msg.obj = file_tree;
			msg.what = 2;
			driversHandler.sendMessage(msg);
		}
	};

	/**
	 * Shows a flat list of driver leaves whose lower-cased names contain every search term.
	 */
	class SearchAdapter implements ListAdapter {
		
		private List<DataSetObserver> observers = null;
		
		/**
		 * Walks the tree depth-first and tests only leaves (nodes with null children), so folders
		 * never appear in results. For example, the terms ["hp", "1020"] match "HP LaserJet 1020"
		 * because its lower-cased name contains both.
		 */
		private void collectMatches(TreeNode entity) {
			if (entity.children == null) {
				String lowerName = entity.name.toLowerCase();
				boolean matches = true;
				for (String term: searchTerms) {
					if (!lowerName.contains(term)) {
						matches = false;
						break;
					}
				}
				if (matches) {
					searchResults.add(entity);
				}
			} else {
				for (TreeNode item: entity.children) {
					collectMatches(item);
				}
			}
		}
		
		public void filter(String filter) {
			searchResults.clear();
			// Splits on single spaces; doubled spaces produce empty terms, which every name
			// contains, so they do not narrow the results.
			searchTerms = filter.toLowerCase().split(" ");
			for (TreeNode entity: driverItems) {
				collectMatches(entity);
			}
			notifyDataChanged();
		}
		
		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the node's hash shifted left by position + 16. Java masks int shift
			// distances to five bits, so position 0 shifts by 16 and position 16 by 0.
			// hasStableIds returns false, so these ids are not promised to stay the same.
			return (searchResults.get(position).hashCode() << (position + 16));
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TreeNode entity = searchResults.get(position);
			
			DriverItemView view;
			
			// Every occurrence of each term is bolded. The search runs on the lower-cased copy
			// while the spans go on the original text, so the offsets line up only while
			// lower-casing keeps the length. Restarting at pos + 1 also finds overlapping
			// occurrences.
			SpannableStringBuilder builder = new SpannableStringBuilder(entity.name);
			String lower = entity.name.toLowerCase();
			int pos;
			for (String term: searchTerms) {
				// an empty term (e.g. from doubled spaces) would match at the end forever
				if (term.length() == 0) {
					continue;
				}
				pos = lower.indexOf(term);
				while (pos >= 0) {
					builder.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					pos = lower.indexOf(term, pos + 1);
				}
			}
			
			
			// With a single view type, any recycled view is a DriverItemView and can be refilled.
			if (convertView == null) {
				view = new DriverItemView(activity, builder, entity.kind);
			} else {
				view = (DriverItemView) convertView;
				view.setName(builder);
				view.setType(entity.kind);
			}
			// The click listener reads this position back.
			view.setTag(position);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return searchResults.isEmpty();
		}

		/**
		 * Registering the same observer twice keeps only one entry, so it is notified once.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (observers == null)
				observers = new ArrayList<DataSetObserver>();
			if (!observers.contains(observer))
				observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observers == null)
				return;
			observers.remove(observer);
		}

		public void notifyDataChanged() {
			if (observers != null) {
				int count = observers.size();
				for (int i = 0; i < count; i++) {
					observers.get(i).onChanged();
				}
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}
	
	/**
	 * Shows one level of the driver tree. navStack holds the folders from the top level down to
	 * the current one, and visibleItems holds the rows shown.
	 */
	class DriverListAdapter implements ListAdapter {
		
		private Vector<TreeNode> navStack;
		private Vector<TreeNode> visibleItems;
		private List<DataSetObserver> observers = null;
		
		public DriverListAdapter() {
			navStack = new Vector<TreeNode>();
			visibleItems = new Vector<TreeNode>();
		}
		
		/**
		 * Null clears the stack and shows the root. A node equal to the second-to-last entry
		 * counts as going back and pops the top. Any other node is pushed unless it is already on
		 * top. For example, from [A], navigateTo(B) gives [A, B], and navigateTo(A) then gives [A]
		 * again.
		 */
		public void navigateTo(TreeNode tn) {
			if (tn != null) {
				if (navStack.size() > 1 && navStack.get(navStack.size() - 2) == tn) {
					navStack.remove(navStack.size() - 1);
				} else if (navStack.size() == 0 || tn != navStack.lastElement()) {
					navStack.add(tn);
				}
			} else {
				navStack.clear();
			}
			visibleItems.clear();
			// Every non-root level starts with a ".." row, which the click and back handlers treat
			// as going up.
			if (tn != null) {
				visibleItems.add(new TreeNode("..", true, null));
			}
			
			if (tn == null) {
				for (TreeNode item: driverItems) {
					visibleItems.add(item);
				}
			} else {
				visibleItems.addAll(tn.children);
			}
			notifyDataChanged();
		}
		
		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the same id scheme as SearchAdapter, with the same shift masking.
			return (visibleItems.get(position).hashCode() << (position + 16));
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TreeNode entity = visibleItems.get(position);
			
			DriverItemView view;
			
			// Recycled views are refilled with the name and kind of the node at this position.
			if (convertView == null) {
				view = new DriverItemView(activity, entity.name, entity.kind);
			} else {
				view = (DriverItemView) convertView;
				view.setName(entity.name);
				view.setType(entity.kind);
			}
			view.setTag(position);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return visibleItems.size() == 0;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (observers == null)
				observers = new ArrayList<DataSetObserver>();
			if (!observers.contains(observer))
				observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observers == null)
				return;
			observers.remove(observer);
		}
		
		public void notifyDataChanged() {
			if (observers != null) {
				int count = observers.size();
				for (int i = 0; i < count; i++) {
					observers.get(i).onChanged();
				}
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}
	
}
