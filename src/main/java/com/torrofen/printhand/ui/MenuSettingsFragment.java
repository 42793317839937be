/*
 * Lets the user reorder side menu entries and switch them on or off, as stored in the
 * printhand_menu table. onActivityCreated opens a writable database, then loadMenuItems shows the
 * rows whose source is enabled and checks the enabled ones. A click flips a row's enabled column,
 * and a drop shifts the stored positions. onPause sets PrintHand.reloadMenu so the menu is
 * rebuilt, and onDestroy closes the database.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.SourceChecker;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.MenuItemAdapter;
import com.torrofen.printhand.ui.widget.SortableItem;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.MenuDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuSettingsFragment extends SettingsPageFragment {

	MenuItemAdapter adapter;
	private SQLiteDatabase database;
	private DragSortListView dragListView;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (database != null)
			database.close();
	}

	@Override
	public void onPause() {
		super.onPause();

		PrintHand.reloadMenu = true;
	}

	public void loadMenuItems() {
		List<SortableItem> list = new ArrayList<SortableItem>();
		List<String> enabled = new ArrayList<String>();
		// Columns are read by index: 0 as id, 1 as position and 2 as enabled. Rows whose source is
		// disabled are skipped but stay in the table.
		Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);
		if (cursor.moveToFirst())
			do {
				String id = cursor.getString(0);
				if (SourceChecker.isSourceEnabled(id, getActivity())) {
					list.add(new SortableItem(id, AppUtils.iconResIds.get(id), AppUtils.titleResIds.get(id), cursor.getInt(1)));
					if (cursor.getInt(2) == 1) {
						enabled.add(id);
					}
				}
			} while (cursor.moveToNext());
		cursor.close();

		Collections.sort(list);

		adapter = new MenuItemAdapter(getActivity(), list);
		dragListView.setAdapter(adapter);
		for (int i = 0; i < list.size(); i++) {
			// An item's label is its row id, so it is matched against the ids that are enabled in
			// the database.
			if (enabled.contains(list.get(i).getLabel())) {
				dragListView.setItemChecked(i, true);
			}
		}

		dragListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Negating the column in SQL flips the value without reading it first.
				database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[] { adapter.getItem(position).getLabel() });
			}
		});

	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {

				SortableItem s = adapter.getItem(from);
				int fromPos = storedPosition(s.getLabel());
				int toPos = storedPosition(adapter.getItem(to).getLabel());
				adapter.removeItem(s);
				// The adapter and the checked states are moved together, so the check marks stay
				// with their items.
				adapter.insertItem(s, to);
				dragListView.moveCheckedState(from, to);

				// Moving down, for example from 2 to 5, subtracts 1 from positions 2 to 5, then
				// sets the moved row to 5. Moving up, from 5 to 2, adds 1 to positions 2 to 5,
				// then sets the moved row to 2.
				String plus = fromPos < toPos ? "-" : "+";
				String comMoreFrom = fromPos < toPos ? " >= " : " <= ";
				String comMoreTo = fromPos < toPos ? " <= " : " >= ";
				// The stored positions of the moved row and the row at the target are used, so rows
				// left out while loading keep their relative order.
				database.execSQL("UPDATE printhand_menu SET position = position " + plus + " 1 WHERE position" + comMoreFrom + fromPos + " AND position" + comMoreTo + toPos + ";");

				ContentValues values = new ContentValues();
				values.put("position", toPos);
				database.update("printhand_menu", values, "id=?", new String[] { s.getLabel() });
			}
		}
	};

	private int storedPosition(String id) {
		Cursor cursor = database.query("printhand_menu", new String[] { "position" }, "id=?", new String[] { id }, null, null, null);
		try {
			// Returns -1 when no row has that id.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dragListView = (DragSortListView) inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
		dragListView.setDragEnabled(true);
		return dragListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The database is opened before loadMenuItems and before the drop listener is set, since
		// both query it.
		database = new MenuDatabaseHelper(getActivity()).getWritableDatabase();
		loadMenuItems();
		dragListView.setDropListener(dropListener);
	}

}
