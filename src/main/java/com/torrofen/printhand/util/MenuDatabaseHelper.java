package com.torrofen.printhand.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The dashboard's menu: table printhand_menu with the columns id, position and enabled, which the
 * launcher shows and the menu settings reorder and switch.
 */
public class MenuDatabaseHelper extends SQLiteOpenHelper {

	/** The sources in their first order. */
	static final String[] MENU = { Utils.BTN_GALLERY, Utils.BTN_FILES, Utils.BTN_WEB_PAGES, Utils.BTN_GOOGLE_DRIVE,
			Utils.BTN_MESSAGES, Utils.BTN_GMAIL, Utils.BTN_EMAILS, Utils.BTN_CONTACTS, Utils.BTN_CALENDAR,
			Utils.BTN_CALL_LOG, Utils.BTN_LAST_PRINTED, Utils.BTN_FACEBOOK, Utils.BTN_BOX, Utils.BTN_DROPBOX,
			Utils.BTN_SUGARSYNC, Utils.BTN_SKYDRIVE, Utils.BTN_EVERNOTE, Utils.BTN_ADOBE, Utils.BTN_SCAN };

	public MenuDatabaseHelper(Context context) {
		// Version 1 of printhand_menu.db; onCreate runs only when the database file is first made.
		super(context, "printhand_menu.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so every MENU entry must be distinct or its insert fails.
		db.execSQL("CREATE TABLE printhand_menu (id TEXT PRIMARY KEY, position INTEGER, enabled INTEGER)");
		// Each source starts at its MENU index (0 to 18) and enabled; a later change to MENU does
		// not reach a database that already exists.
		for (int i = 0; i < MENU.length; i++) {
			ContentValues values = new ContentValues();
			values.put("id", MENU[i]);
			values.put("position", i);
			values.put("enabled", 1);
			db.insert("printhand_menu", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
