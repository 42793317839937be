/*
 * Describes one row in a file or folder listing, built from a local path and name, a cloud file
 * object, or a JSON file record, and carried between Android components as a Parcelable. Each
 * constructor fills the shared fields in its own way: fileType comes from the file extension
 * through getTypeForName, from a MIME type, or straight from the isFile argument. ICON_IDS is
 * indexed by fileType to pick an icon. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileEntry implements Parcelable {

	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_UNKNOWN = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_PDF = 3;
	public static final int TYPE_WORD = 4;
	public static final int TYPE_EXCEL = 5;
	public static final int TYPE_TXT = 6;
	public static final int TYPE_PPT = 7;
	public static final int TYPE_HWP = 8;
	
	
	
	/**
	 * Entries 0 to 8 follow the order of the TYPE_ constants, so ICON_IDS[TYPE_PDF] is the PDF
	 * icon; the five entries after those have no TYPE_ constant in this class.
	 */
	public static final int[] ICON_IDS = {
		R.drawable.icon_folder, 
		R.drawable.icon_file_unknown, 
		R.drawable.icon_file_image, 
		R.drawable.icon_file_pdf, 
		R.drawable.icon_file_word,
		R.drawable.icon_file_excel, 
		R.drawable.icon_file_txt, 
		R.drawable.icon_file_ppt, 
		R.drawable.icon_file_hwp, 
		R.drawable.icon_up, 
		R.drawable.icon_notes, 
		R.drawable.icon_notepads, 
		R.drawable.icon_notepad, 
		R.drawable.icon_notepad};
	
	/**
	 * Holds 1 for a file and 0 for a folder in the constructors that derive it from a cloud file
	 * or a JSON record.
	 */
	public int isFile;
	public String name;
	public String path;
	public int fileType;
	public String subtitle;
	public String details;	
	public int pageCount;
	
	public CloudFile cloudFile;
	
	protected FileEntry() {
	}

	/**
	 * Always marks the entry as a file, and stores the third argument in subtitle, not details.
	 */
	public FileEntry(String path, String name, String details) {
		this.isFile = 1;
		this.name = name;
		this.path = path;
		this.fileType = getTypeForName(name);
		this.subtitle = details;
	}
	
	
	public FileEntry(String path, String name, int isFile) {
		this.isFile = isFile;
		this.name = name;
		this.path = path;
		// The flag doubles as the type, so isFile 0 gives TYPE_FOLDER and 1 gives TYPE_UNKNOWN;
		// any other value is kept unchanged.
		fileType = isFile;
	}
	
	
	public FileEntry(String path, String name, int isFile, int pageCount) {
		this.isFile = isFile;
		this.name = name;
		this.path = path;
		this.fileType= isFile;
		this.pageCount = pageCount;
	}

	public FileEntry(CloudFile cloudFile) {
		this.isFile = cloudFile.isFile() ? 1 : 0;
		this.name = cloudFile.getName();
		this.path = cloudFile.getPath();
		
		// Folders get TYPE_FOLDER whatever their name, so a folder named "a.pdf" is not shown as a
		// PDF.
		if (cloudFile.isFolder()) {
			this.fileType = FileEntry.TYPE_FOLDER;
		} else {
			this.fileType = getTypeForName(name);
		}
		this.cloudFile = cloudFile;
	}
	
	/**
	 * Reads title and mimeType first; a missing key throws, is caught at the end, and leaves the
	 * entry only partly filled.
	 */
	public FileEntry(JSONObject json) {
		try {
			name = json.getString("title");
			String mimeType = json.getString("mimeType");
			String downloadUrl = null;

			// An empty MIME type gives an unknown file whose path stays null.
			if (mimeType == null || mimeType.length() <= 0) {
				fileType = FileEntry.TYPE_UNKNOWN;
				isFile = 1;
			} else {
				if ("application/vnd.google-apps.folder".equals(mimeType)) {
					fileType = FileEntry.TYPE_FOLDER;
					isFile = 0;
					// A folder's path holds its id, not a download URL.
					path = json.getString("id");
				} else {
					//document
					if ("application/pdf".equals(mimeType)) {
						fileType = FileEntry.TYPE_PDF;
					} else if ("application/msword".equals(mimeType) || mimeType.indexOf(".document") >= 0) {
						fileType = FileEntry.TYPE_WORD;
					} else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.google-apps.form".equals(mimeType) || mimeType.indexOf("sheet") >= 0) {
						fileType = FileEntry.TYPE_EXCEL;
					} else if ("text/plain".equals(mimeType)) {
						fileType = FileEntry.TYPE_TXT;
					} else if ("application/vnd.ms-powerpoint".equals(mimeType) || mimeType.indexOf("presentation") >= 0) {
						fileType = FileEntry.TYPE_PPT;
					} else if ("application/vnd.google-apps.drawing".equals(mimeType) || "application/vnd.google-apps.photo".equals(mimeType) || mimeType.indexOf("image") >= 0) {
						//image
						fileType = FileEntry.TYPE_IMAGE;
					} else {
						fileType = FileEntry.TYPE_UNKNOWN;
					}
					isFile = 1;
				}
			}
			
			// Only typed files, PDF and above, get a path here; unknown files keep a null path.
			if (fileType > TYPE_UNKNOWN) {
				try {
					downloadUrl = json.getString("downloadUrl");
				} catch (JSONException e) {
					// Without a direct download link, the export link for PDF is used, or the one
					// for JPEG when the file is an image; if neither exists, path ends up null.
					String downloadUrlType = ("application/pdf");
					if (fileType == FileEntry.TYPE_IMAGE) {
						downloadUrlType = "image/jpeg";
					}
					try {
						downloadUrl = json.getJSONObject("exportLinks").getString(downloadUrlType);
					} catch (JSONException e1) {
					}
				}
				path = downloadUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	public FileEntry(String path, String name, int isFile, long size, String details) {
		this.isFile = isFile;
		this.name = name;
		this.path = path;
		this.fileType = getTypeForName(name);
		// details becomes the formatted size, a bullet and the given text, joined with spaces.
		this.details = AppUtils.formatSize(size) + " \u2022 " + details;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes: two ints, four strings, an int, then
	 * the cloud file.
	 */
	public FileEntry(Parcel in) {		
		isFile = in.readInt();
		fileType = in.readInt();
		name = in.readString();
		path = in.readString();		
		details = in.readString();
		subtitle = in.readString();
		pageCount = in.readInt();
		cloudFile = in.readParcelable(CloudFile.class.getClassLoader());
	}

	/**
	 * Returns type of the the file
	 * @param name name of the file
	 * @return type
	 */
	public static int getTypeForName(String name) {
		if (name != null) {
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex >= 0) {
				// Only the text after the last dot counts, lower-cased: "Scan.Final.JPEG" gives
				// "jpeg" and TYPE_IMAGE, "report.tar" gives TYPE_UNKNOWN, and a trailing dot gives
				// an empty extension.
				String ext = name.substring(dotIndex + 1).toLowerCase();
				if ("pdf".equals(ext)) {
					return TYPE_PDF;
				} else if ("doc".equals(ext) || "docx".equals(ext)) {
					return TYPE_WORD;
				} else if ("xls".equals(ext) || "xlsx".equals(ext)) {
					return TYPE_EXCEL;
				} else if ("txt".equals(ext)) {
					return TYPE_TXT;
				} else if ("ppt".equals(ext) || "pptx".equals(ext)) {
					return TYPE_PPT;
				} else if ("hwp".equals(ext)) {
					return TYPE_HWP;
				} else if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
					return TYPE_IMAGE;
				}
			}
		}
		// Null names, names without a dot and unlisted extensions all end here.
		return TYPE_UNKNOWN;
	}
	
	/**
	 * Two entries are equal when type, name and path all match; cloudFile, details, subtitle and
	 * pageCount are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		FileEntry entry = (FileEntry)o;
		return fileType == entry.fileType && name.equals(entry.name) && path.equals(entry.path);
	}

	public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
		public FileEntry createFromParcel(Parcel in) {
			return new FileEntry(in);
		}
		
		public FileEntry[] newArray(int size) {
			return new FileEntry[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isFile);
		dest.writeInt(fileType);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(details);
		dest.writeString(subtitle);
		dest.writeInt(pageCount);
		// cloudFile is null for entries not built from a cloud file, and writeParcelable records
		// that null so the reader gets null back.
		dest.writeParcelable(cloudFile, flags);
	}
}
