/*
 * Holds contact-query settings chosen once when the class loads: column projections and selection
 * strings that depend on the device and SDK level. Two helpers query the contacts provider, one
 * decoding a contact photo by its data-row id and one probing whether a column returns a value.
 */
package com.torrofen.printhand.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

public class ContactsUtils {
	
	public static Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
	
	public static String visibleGroupSelection = null;
	public static String phoneSelection = null;
	
	public static String[] projection;
	public static String[] projectionAlt;
	
	public static String displayNameAlt = "display_name_alt";
	public static String sortKey = "sort_key";
	public static String sortKeyAlt = "sort_key_alt";
	
	static {
		Uri uri = ContactsContract.Contacts.CONTENT_FILTER_URI;
		projection = new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
		// projection repeats DISPLAY_NAME in the third slot, so both arrays have four columns at
		// the same positions and only the name column differs.
		projectionAlt = new String[] {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME,displayNameAlt,ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
		// When DeviceUtils.isKindleFire() holds, both selections stay null. From SDK level O, the
		// visible-group filter is empty and only phone numbers are required. Below O both are
		// combined, e.g. "in_visible_group=1 AND has_phone_number=1".
		if (DeviceUtils.isKindleFire()) {
			visibleGroupSelection = null;
			phoneSelection = null;
		} else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			visibleGroupSelection = "";
			phoneSelection = "has_phone_number=1";
		} else {
			visibleGroupSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP+"=1";
			phoneSelection = visibleGroupSelection + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
		}
		
	};
	
	/**
	 * photoId is a Data row id. The PHOTO blob of the first row is decoded with the given options;
	 * null is returned when there is no row or the blob is null, and the cursor is closed in every
	 * case.
	 */
	public static Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.isNull(0) ? null : cursor.getBlob(0);
				if (data != null) return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * True only when the query succeeds and the first contact has a non-null value in that column.
	 * An IllegalArgumentException from the provider gives false, and so does an empty contact list
	 * even if the column exists.
	 */
	public static boolean hasContactColumn(Context context, String column) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(contactsUri,new String[]{column},null,null,null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) return true;
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
}
