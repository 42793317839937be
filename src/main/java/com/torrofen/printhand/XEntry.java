/*
 * Builds a list entry for a remote file or folder from a JSON item record, mapping its MIME type
 * to a coarse type string and an icon resource from RES_IDS. The JSON constructor classifies the
 * type first, then looks up a download or export URL for typed entries, then on pre-Froyo devices
 * demotes everything but folders and images to plain files, and last collects non-root parent ids
 * into folder_ids. A missing required key stops the constructor at that point, leaving later
 * fields at their defaults.
 */
package com.torrofen.printhand;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.UIUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XEntry {
	
	/**
	 * These codes index RES_IDS, so the constants and the array must stay in the same order.
	 */
	public static final int FOLDER = 0;
	public static final int FILE = 1;
	public static final int IMAGE = 2;
	public static final int PDF = 3;
	public static final int WORD = 4;
	public static final int EXCEL = 5;
	public static final int TXT = 6;
	public static final int POWERPOINT = 7;
	
	public static final int[] RES_IDS = {R.drawable.icon_folder, R.drawable.icon_file_unknown, R.drawable.icon_file_image, 
		R.drawable.icon_file_pdf, R.drawable.icon_file_word, R.drawable.icon_file_excel, R.drawable.icon_file_txt, R.drawable.icon_file_ppt};

	public String id = null;
	public String type = null;
	public String title = null;
	public String url = null;
	
	// icon resource for the entry type
	public int type_rid;
	
	/**
	 * Ids of non-root parents; it stays null, not empty, when the entry has no such parent.
	 */
	public Vector<String> folder_ids = null;
	
	public XEntry(String id, String type, String title) {
		this.id = id;
		this.type = type;
		this.title = title;
		// This constructor only ever picks the folder icon or the generic file icon; the finer
		// types are set only by the JSON constructor.
		type_rid = "folder".equals(type) ? RES_IDS[FOLDER] : RES_IDS[FILE];	
	}
	
	public XEntry(JSONObject entry) {
		try {			
			id = entry.getString("id");
			title = entry.getString("title");
			String mime_type = entry.getString("mimeType");
			if (mime_type == null || mime_type.length() <= 0) {
				type = "file";
				type_rid = RES_IDS[FILE];
			} else if ("application/vnd.google-apps.folder".equals(mime_type)) {
				type = "folder";
				type_rid = RES_IDS[FOLDER];
			} else if ("application/pdf".equals(mime_type)) {
				type = "pdf";
				type_rid = RES_IDS[PDF];
			} else if ("application/msword".equals(mime_type) || (mime_type.indexOf("document") >= 0 && mime_type.indexOf("sheet") < 0 && mime_type.indexOf("presentation") < 0)) {
				type = "document";
				type_rid = RES_IDS[WORD];
			} else if ("application/vnd.ms-excel".equals(mime_type) || "application/vnd.google-apps.form".equals(mime_type) || mime_type.indexOf("sheet") >= 0) {
				type = "spreadsheet";
				type_rid = RES_IDS[EXCEL];
			} else if ("text/plain".equals(mime_type)) {
				type = "text";
				type_rid = RES_IDS[TXT];
			} else if ("application/vnd.ms-powerpoint".equals(mime_type) || mime_type.indexOf("presentation") >= 0) {
				type = "presentation";
				type_rid = RES_IDS[POWERPOINT];
			} else if ("application/vnd.google-apps.drawing".equals(mime_type) || "application/vnd.google-apps.photo".equals(mime_type) || mime_type.indexOf("image") >= 0) {
				type = "image";
				type_rid = RES_IDS[IMAGE];
			} else {
				type = "file";
				type_rid = RES_IDS[FILE];
			}
					
			// This is a substring test against "folder|file". The folder and file types get no
			// URL, while pdf, document, spreadsheet, text, presentation and image all look for
			// one.
			if ("folder|file".indexOf(type) < 0) {
				try {
					// try direct url first, fall back to export links
					url = entry.getString("downloadUrl");
				} catch (JSONException e1) {
					try {
						// The export fallback asks for JPEG for images and PDF for every other
						// type. If neither link exists, the entry keeps its type but gets the
						// generic file icon and a null url.
						String url_query = type.indexOf("image") < 0 ? "application/pdf" : "image/jpeg";
						url = entry.getJSONObject("exportLinks").getString(url_query);
					} catch (JSONException e2) {
						url = null;
						type_rid = RES_IDS[FILE];
					}
				}					
			}		
			
			// This runs after the URL lookup, so on older devices it also clears any url found
			// above.
			if (!UIUtils.isFroyo() && "folder|image".indexOf(type) < 0) {
				// before Froyo only folders and images are kept as typed entries
				type = "file";
				type_rid = RES_IDS[FILE];
				url = null;
			}
			
			JSONArray parents = entry.getJSONArray("parents");
			for (int i = 0; i < parents.length(); i++) {
				JSONObject parent = parents.getJSONObject(i);
				// isRoot is compared as the text "false", so a parent marked as root is left out
				// of folder_ids.
				if ("false".equals(parent.getString("isRoot"))) {
					if (folder_ids == null) {
						folder_ids = new Vector<String>();						
					}
					folder_ids.add(parent.getString("id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
