/*
 * Lets the user reorder and toggle menu entries stored in the SQLite table printhand_menu.
 * onActivityCreated opens a writable database and builds the adapter from every row. Each row
 * gives a CustomMenu, sorted by its natural order, and a checked state keyed by its stored
 * position. Clicks flip the enabled column and drops shift the stored positions; both write
 * straight to the database. onPause sets PrintHand.menuCustomised. The database stays open until
 * onDestroy.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.CustomMenu;
import com.torrofen.printhand.ui.widget.CustomMenuAdapter;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.MenuOpenHelper;
import com.torrofen.printhand.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentSettingsDetailsMenu extends FragmentSettingsDetails {
	
	private DragSortListView mDslv;
	private SQLiteDatabase menuDb;
	CustomMenuAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDslv = (DragSortListView) inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
		mDslv.setDragEnabled(true);
		return mDslv;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MenuOpenHelper openHelper = new MenuOpenHelper(getActivity());
		menuDb = openHelper.getWritableDatabase();
		setListAdapter();
		mDslv.setDropListener(onDrop);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PrintHand.menuCustomised = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// menuDb is still null if the fragment is destroyed before onActivityCreated ran.
		if (menuDb != null) {
			menuDb.close();
		}
	}

	public void setListAdapter() {
		ArrayList<CustomMenu> list = Lists.newArrayList();
		SparseBooleanArray checkedItems = new SparseBooleanArray();
		String id;
		int position;
		
		// Columns are read by index: 0 is the id, 1 the position, and 2 the enabled flag, where 1
		// means checked.
		Cursor cursor = menuDb.query("printhand_menu", null, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				id = cursor.getString(0);
				position = cursor.getInt(1);
				boolean checked = (cursor.getInt(2) == 1); 
				list.add(new CustomMenu(id, Utils.DETAILS_ICONS.get(id), Utils.DETAILS.get(id), position));
				// States are keyed by stored position, so they line up with list rows only when
				// positions run 0 to n-1 without gaps.
				checkedItems.append(position, checked);
			} while (cursor.moveToNext());
		}
		cursor.close();
		Collections.sort(list);
		adapter = new CustomMenuAdapter(getActivity(), list);
		
		mDslv.setAdapter(adapter);
		mDslv.setItemsChecked(checkedItems);
		mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// NOT enabled turns 1 into 0 and 0 into 1. This handler writes only to the
				// database, not to the adapter.
				menuDb.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[]{adapter.getItem(position).getItemId()});
				
			}
			
		});
	}
	
	private DragSortListView.DropListener onDrop =
	        new DragSortListView.DropListener() {
	            @Override
	            public void drop(int from, int to) {
	                if (from != to) {
	                	
	                	CustomMenu item = adapter.getItem(from);
	                	adapter.remove(item);
	                	adapter.insert(item, to);
	                	// Check states travel with the moved item, so each checkbox stays on its
	                	// own entry.
	                	mDslv.moveCheckState(from, to);
	                	// Moving down from 2 to 5 lowers positions 2..5 by one: rows 3, 4 and 5
	                	// become 2, 3 and 4, and the moved row briefly becomes 1. Moving up from 5
	                	// to 2 raises positions 2..5 by one.
	                	String sign = from < to ? "-" : "+";
	                	String condition1 = from < to ? " >= " : " <= ";
	                	String condition2 = from < to ? " <= " : " >= ";
	                	
	                	menuDb.execSQL("UPDATE printhand_menu SET position = position " +
									sign + " 1 WHERE position" + condition1 + from + " AND position" + condition2 + to + ";");
						// The range update also shifted the moved row, so this update by id must
						// run after it to set the final position `to`.
						ContentValues values = new ContentValues();
						values.put("position", to);
						menuDb.update("printhand_menu", values, "id=?", new String[]{item.getItemId()});
	                	
	                }
	            }
	        };
}
