/*
 * Shows the device contacts in a multi-choice list, lets the user mark rows, and sends the marked
 * rows' ids to a preview screen. onCreateView builds the list, adapter, query handler and print
 * button. Once READ_CONTACTS is granted, in onActivityCreated or onRequestPermissionsResult,
 * loadPreferences reads the stored filter, sort and display options and calls startQuery. The
 * query's result arrives asynchronously in ContactsQueryHandler.onQueryComplete, which puts it
 * into the adapter. The options dialog reports back through applyOptions, which stores the new
 * options, clears the marks and queries again. onStop drops the cursor and onStart queries again,
 * so no rows are held while the fragment is stopped.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.DisplayOptionsDialogFragment;
import com.torrofen.printhand.ui.widget.ContactAdapter;
import com.torrofen.printhand.util.ContactsUtils;
import com.torrofen.printhand.util.PermissionUtils;

import app.crash.CrashReporter;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public class ContactsFragment extends DetailsFragment {
	
	/**
	 * Set from isTablet() in onCreateView. When true, the print button is always button_print, and
	 * orientation changes do not rearrange it.
	 */
	boolean dualPane;
	private ListView listView;
	private ContactAdapter adapter;
	private ContactsQueryHandler queryHandler;

    /**
     * The default selection shows visible-group contacts; loadPreferences and applyOptions switch
     * it to the phone selection when with_phones is set.
     */
    private String selectionClause = ContactsUtils.visibleGroupSelection;
	/**
	 * A null sort clause leaves ordering to the provider; it is set only for sortOrder 0 or 1.
	 */
	private String sortClause = null;
    
	TextView markedText;
	ImageButton markAllButton;
    
	private View rootView;

	/**
	 * Both orders are -1 when nothing is stored and the matching column is missing, and 0 when the
	 * column exists.
	 */
	private int displayOrder;
	private boolean displayOrderSupported;
	private int sortOrder;
	private boolean sortOrderSupported;
	private boolean withPhones;
	/**
	 * Set in onStop so that onStart queries again only after a real stop; the first start relies
	 * on the query from onActivityCreated.
	 */
	private boolean stopped;
	
	/**
	 * Holds the fragment weakly so a pending query does not keep it alive; the results are handled
	 * on the thread that built the handler, the main thread via onCreateView.
	 */
	private static class ContactsQueryHandler extends AsyncQueryHandler {

	    protected final WeakReference<ContactsFragment> fragmentRef;
		
		public ContactsQueryHandler(ContactsFragment fragment) {
			// Needs an attached activity for its content resolver, so it can only be built from
			// onCreateView onward.
			super(fragment.getActivity().getContentResolver());
			this.fragmentRef = new WeakReference<ContactsFragment>(fragment);
		}
    
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final ContactsFragment fragment = fragmentRef.get();
			// When the fragment is gone or detached, the cursor is not handed to the adapter, so
			// it is closed here.
			if (fragment == null || fragment.isDetached()) {
				cursor.close();
			} else {
				fragment.adapter.setLoading(false);
				fragment.adapter.changeCursor(cursor);

				// The saved scroll state is applied only after the rows are in place, so it has
				// positions to scroll to. It is then cleared, so later queries from option changes
				// or restarts do not jump back.
				if (fragment.restoredListState != null) {
					fragment.listView.onRestoreInstanceState(fragment.restoredListState);
					if (fragment.restoreFocus) {
						fragment.listView.requestFocus();
					}
					fragment.restoreFocus = false;
					fragment.restoredListState = null;
				}

				// The row count may have changed, so the "marked of all" label and the mark-all
				// button are refreshed.
				fragment.updateMarkedCount();
			}
			if (fragment != null) {
				fragment.listView.setVisibility(fragment.adapter.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	private Parcelable restoredListState = null;
	private boolean restoreFocus;

	/**
	 * Swapped with unmarkAllListener by updateMarkedCount, depending on whether every row is
	 * already marked.
	 */
	private OnClickListener markAllListener = new OnClickListener() {

		@Override
		public void onClick(View v) {	
			if (null != listView) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedCount();
			}
		}
	};
	
	private OnClickListener unmarkAllListener = new OnClickListener() {

		@Override
		public void onClick(View v) {	
			if (null != listView) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedCount();
			}
		}
	};
    
	private class ContactItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (listView != null) {
				// In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state before
				// calling this listener, so the count already includes this click.
				updateMarkedCount();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					listView.setItemChecked(position, listView.isItemChecked(position));
				}
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}
    
	/**
	 * Counts checked rows and compares them with the total to set the label and the mark-all
	 * button. For example, 3 of 5 marked shows "3/5" through label_marked, with the mark-all
	 * action and the not-ok icon. At 5 of 5 it switches to unmark-all with the ok icon. At 0 of 0,
	 * marked equals all, so the action is unmark-all but the icon stays not-ok because of the all
	 * != 0 guard.
	 */
	private void updateMarkedCount() {
        try {
            if (markedText != null) {
                int marked = 0;
                // The array keeps entries for rows that were checked and later unchecked, with the
                // value false, so values are counted instead of using size().
                SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
                for (int i = 0; i < sparseBooleanArray.size(); i++) {
                    if (sparseBooleanArray.valueAt(i)) {
                        marked++;
                    }
                }

                int all = listView.getCount();
                markedText.setText(String.format(getResources().getString(R.string.label_marked), marked, all));

                markAllButton.setOnClickListener(marked != all ? markAllListener: unmarkAllListener);
                markAllButton.setImageResource(all != 0 && marked == all ? R.drawable.icon_ok3: R.drawable.icon_not_ok3);
                
            }
        } catch(Exception e) {
            // Any failure here is reported, not thrown, so a label update cannot crash the screen.
            CrashReporter.reportException(e);
        }
	}
	
	/**
	 * Only the sort_order values 0 and 1 set a sort clause, and with_phones false keeps the
	 * current selection. It clears the adapter's bitmap cache under the cache's own lock, resets
	 * the scroll state, then queries.
	 */
	private void loadPreferences() {
		sortOrderSupported = ContactsUtils.hasContactColumn(getActivity(), ContactsUtils.sortKey);
		displayOrderSupported = ContactsUtils.hasContactColumn(getActivity(), ContactsUtils.displayNameAlt);
		
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		
		withPhones = preferences.getBoolean("with_phones", false);
		sortOrder = preferences.getInt("sort_order", sortOrderSupported ? 0 : -1);
		displayOrder = preferences.getInt("display_order", displayOrderSupported ? 0 : -1);
		
		if (withPhones) {
			selectionClause = ContactsUtils.phoneSelection;
		}
		
		if (sortOrder == 0) {
			sortClause = ContactsUtils.sortKey;
		} else if (sortOrder == 1) {
			sortClause = ContactsUtils.sortKeyAlt;
		}
		
		if (adapter.bitmapCache != null) {
		    synchronized (adapter.bitmapCache) {
		        adapter.bitmapCache.clear();
		    }
		}
		
		adapter.scrollState = 0;
		
		startQuery();
	}
    
	@Override
	public void onStart() {
		super.onStart();
		if (stopped) {
			stopped = false;
			// Permission is checked again because it can be revoked while the fragment is stopped.
			if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
				startQuery();
			}
		}
	}
    
	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
		
		// The adapter is put into its loading state and its cursor and pending work are released;
		// onStart loads them again.
		adapter.setLoading(true);
		adapter.swapCursor(null);
		adapter.cancelLoading();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In single pane the print button's place depends on orientation, so it is set up again
		// for the new one.
		if (!dualPane) {
			setupPrintButton(newConfig.orientation);
		}
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}

    public void showDisplayOptions() {
	    DisplayOptionsDialogFragment.newInstance(getId(), withPhones, sortOrder, displayOrder).show(getActivity().getSupportFragmentManager(), "dialog");
    }
	
	public void startQuery() {
		adapter.setLoading(true);
		// Any still-queued query with the same token 42 is dropped before the new one is queued.
		// The alternate projection is used when the alternate display-name column exists.
		queryHandler.cancelOperation(42);
		String[] cols = displayOrderSupported ? ContactsUtils.projectionAlt : ContactsUtils.projection;
		Uri contentUri = ContactsUtils.contactsUri;
		queryHandler.startQuery(42, null, contentUri, cols, selectionClause, null, sortClause);
	}
	
	public static ExecutorService sharedExecutor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
			loadPreferences();
		} else {
			// The result comes back in onRequestPermissionsResult under the same request code, and
			// loadPreferences waits until then.
			requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 34556);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's state is saved by hand because its own saving is disabled in onCreateView;
		// onQueryComplete restores it after the data arrives.
		outState.putParcelable("liststate", listView.onSaveInstanceState());
		outState.putBoolean("focused", listView.hasFocus());
	}
	
	private void setupPrintButton(int orientation) {
		boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		View button;
		// A single-pane portrait screen uses button_print_2 inside toolbar_print and hides
		// button_print. Any other case uses button_print and hides the toolbar.
		if (!dualPane && !landscape) {
			button = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		} else {
			button = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {						
				ActivityBase a = (ActivityBase) getActivity();
				a.showProgressMessage(getResources().getString(R.string.label_processing));
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// data is sized by the entries in the checked array that are still checked.
				int count = 0;
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						count++;
					}
				}
				int data[] = new int[count];
				int n = 0;
				Cursor cur;
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						cur = adapter.getCursor();
						// Keys are list positions. Column 0 of each checked row is parsed as an
						// int; for example, checked {1:true, 4:false, 6:true} gives count 2 and
						// data holds rows 1 and 6.
						cur.moveToPosition(checked.keyAt(i));
						data[n++] = Integer.valueOf(cur.getString(0));						
					}
				}
				a.dismissProgress();
				// The length check passes only when at least one row is currently checked.
				if (data.length > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityPreviewContacts.class);
					intent.putExtra("type", getType2());
					intent.putExtra("data", data);
					intent.putExtra("display_order", displayOrder);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
				}				
			}			
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
			
		if (null != savedInstanceState) {
			// Kept until the first query result, because the list has no rows to restore into yet.
			restoredListState = savedInstanceState.getParcelable("liststate");
			restoreFocus = savedInstanceState.getBoolean("focused");
		}

		dualPane = isTablet();

		// Inflated without a parent, so the layout params are set explicitly on the next line.
		rootView = inflater.inflate(R.layout.fragment_details_contacts, null);

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rootView.findViewById(R.id.contacts_toolbar_button_display_options).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDisplayOptions();
			}
		});
        
		markedText = (TextView) rootView.findViewById(R.id.text_marked);
		markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);
        
		listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ContactAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new ContactItemClickListener());
        // The ListView does not save its own state; the fragment saves it in onSaveInstanceState
        // and restores it once the cursor is loaded.
        listView.setSaveEnabled(false);
		
		// Built here because its constructor needs the activity's content resolver.
		queryHandler = new ContactsQueryHandler(this);
		setupPrintButton(this.getResources().getConfiguration().orientation);
		return rootView;
	}
	
	/**
	 * Does nothing when all three values match the current ones. Otherwise it persists them
	 * synchronously with commit and rebuilds the clauses. A sortOrder other than 0 or 1 leaves
	 * sortClause as it was.
	 */
	public void applyOptions(boolean withPhones, int sortOrder, int displayOrder) {
		if (this.withPhones != withPhones || this.sortOrder != sortOrder || this.displayOrder != displayOrder) {
			this.withPhones = withPhones;
			this.sortOrder = sortOrder;
			this.displayOrder = displayOrder;
			
			SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			editor.putBoolean("with_phones", withPhones);
			editor.putInt("sort_order", sortOrder);
			editor.putInt("display_order", displayOrder);
			editor.commit();
			
			if (withPhones) {
				selectionClause = ContactsUtils.phoneSelection;
			} else {
				selectionClause = ContactsUtils.visibleGroupSelection;
			}
			
			if (sortOrder == 0) {
				sortClause = ContactsUtils.sortKey;
			} else if (sortOrder == 1) {
				sortClause = ContactsUtils.sortKeyAlt;
			}
			
			// Marks are cleared because, after the query runs again, the positions will refer to
			// different contacts.
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
			}
			
			startQuery();
			// This count uses the old rows; onQueryComplete refreshes it again when the new cursor
			// arrives.
			updateMarkedCount();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 34556:
				// Granted leads to the normal load; a refusal shows the contacts rationale through
				// the base class's choice dialog.
				if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
					loadPreferences();
				} else {
					showChoiceDialog(permissions, R.string.permission_rationale_contacts);
				}
				break;
		}

	}
}
