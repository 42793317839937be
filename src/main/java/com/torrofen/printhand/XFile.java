/*
 * Describes one entry in a file list (a folder, a file of some kind or an up link) as a type code
 * that indexes fileIcons, plus its name, url and display text. Entries are built from plain
 * values, from a Google Drive item in JSON whose mimeType picks the type, or from a CloudFile
 * whose name extension picks it through typeFromName. FeatureUtils.isDocumentSupportEnabled()
 * gates document types: when it is off, both the JSON constructor and typeFromName reduce
 * everything except folders and images to unknown. Instances travel as a Parcel, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.FeatureUtils;
import com.torrofen.printhand.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class XFile implements Parcelable {

    /**
     * Set only by the CloudFile constructor and otherwise null; it is carried through the Parcel
     * along with the other fields.
     */
    public CloudFile cloudFile;

    /**
     * The name, JSON and CloudFile constructors store 0 for a folder and 1 otherwise. The int-type
     * constructors copy the type argument in, so this field can also hold other type codes.
     */
    public int isFile;
    /**
     * An index into fileIcons and RES_IDS, from 0 to 13.
     */
    public int type;
    public String name;
    /**
     * For a Drive folder this holds the item id, and for a Drive file a download or export link,
     * or null when neither exists. For a CloudFile it holds the path.
     */
    public String url;
    public String info;
    public String description;
    public int pageCount;

    /**
     *  fileIcons[] array index corresponds to the XFile.type
     *  0 - folder
     *  1 - unknown
     *  2 - image
     *  3 - pdf
     *  4 - word
     *  5 - excel
     *  6 - txt
     *  7 - ppt
     *  8 - hwp
     *  9 - up
     *  10 - notes
     *  11 - notepads
     *  12 - notepad
     *  13 - notepad
     */
    public static final int[] fileIcons = {
            R.drawable.icon_folder,         //folder 0
            R.drawable.icon_file_unknown,   //unknown 1
            R.drawable.icon_file_image,     //image 2
            R.drawable.icon_file_pdf,       //pdf 3
            R.drawable.icon_file_word,      //word 4
            R.drawable.icon_file_excel,     //excel 5
            R.drawable.icon_file_txt,       //txt 6
            R.drawable.icon_file_ppt,       //ppt 7
            R.drawable.icon_file_hwp,       //hwp 8
            R.drawable.icon_up,             //up 9
            R.drawable.icon_notes,          //notes 10
            R.drawable.icon_notepads,       //notepads 11
            R.drawable.icon_notepad,        //notepad 12
            R.drawable.icon_notepad,        //notepad 13
    };

    /** The same icons under the name the list views use. */
    public static final int[] RES_IDS = fileIcons;

    /**
     * Leaves every field at its default, so type is 0, the folder index, until fields are
     * assigned.
     */
    protected XFile() {
    }

    /**
     * The type code is also stored as isFile.
     */
    public XFile(String url, String name, int type) {
        isFile = type;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public XFile(String url, String name, int type, int count) {
        isFile = type;
        this.name = name;
        this.url = url;
        this.type = type;
        pageCount = count;
    }

    /**
     * Always counts as a file. The type comes from the extension, so "notes.txt" gives 6 when
     * document support is on and 1 when it is off.
     */
    public XFile(String url, String name, String description) {
        isFile = 1;
        this.name = name;
        this.url = url;
        type = typeFromName(name);
        this.description = description;
    }

    /**
     * The type argument sets only isFile, and the icon type is taken from the name. info becomes
     * the formatted size, a bullet and the date text.
     */
    public XFile(String url, String name, int type, long size, String date) {
        isFile = type;
        this.name = name;
        this.url = url;
        this.type = typeFromName(name);
        this.info = FormatUtils.formatSize(size) + " • " + date;
    }

    /**
     * A missing title or mimeType throws into the outer catch, which only prints the trace. The
     * object then keeps the fields set so far, including type 0.
     */
    public XFile(JSONObject json) {
        try {
            name = json.getString("title");
            String mimeType = json.getString("mimeType");

            if (mimeType == null || mimeType.length() <= 0) {
                type = 1;
                isFile = 1;
            } else {
                // Folders keep the Drive item id in url instead of a link.
                if ("application/vnd.google-apps.folder".equals(mimeType)) {
                    type = 0;
                    isFile = 0;
                    url = json.getString("id");
                } else {
                    if ("application/pdf".equals(mimeType)) {
                        type = 3;
                    } else if ("application/msword".equals(mimeType) || mimeType.indexOf(".document") >= 0) {
                        type = 4;
                    } else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.google-apps.form".equals(mimeType) || mimeType.indexOf("sheet") >= 0) {
                        type = 5;
                    } else if ("text/plain".equals(mimeType)) {
                        type = 6;
                    } else if ("application/vnd.ms-powerpoint".equals(mimeType) || mimeType.indexOf("presentation") >= 0) {
                        type = 7;
                    } else if ("application/vnd.google-apps.drawing".equals(mimeType) || "application/vnd.google-apps.photo".equals(mimeType) || mimeType.indexOf("image") >= 0) {
                        type = 2;
                    } else {
                        //also unknown
                        type = 1;
                    }
                    isFile = 1;
                }
            }


            // Only types above unknown look for a link. Folders keep their id, and unknown entries
            // keep a null url.
            if (type > 1) {
                try {
                    // A direct downloadUrl is preferred. Without one, images take the JPEG export
                    // link and every other type the PDF export link; if neither exists, url
                    // becomes null.
                    url = json.getString("downloadUrl");
                } catch (JSONException e) {
                    //no direct download link: use an export link
                    try {
                        String exportMimeType;
                        if (type == 2) {
                            exportMimeType = "image/jpeg";
                        } else {
                            exportMimeType = "application/pdf";
                        }
                        JSONObject exportLinks = json.getJSONObject("exportLinks");
                        url = exportLinks.getString(exportMimeType);
                    } catch (JSONException e2) {
                        url = null;
                    }
                }
            }

            // With document support off, a PDF item, for instance, ends as type 1 with a null url.
            // Only folders and images keep their type.
            if (!FeatureUtils.isDocumentSupportEnabled() && type != 0 && type != 2) {
                type = 1;
                isFile = 1;
                url = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isFile follows cloudFile.isFile(), while the folder type follows isFolder(). The path serves
     * as url.
     */
    public XFile(CloudFile cloudFile) {
        isFile = cloudFile.isFile() ? 1 : 0;

        name = cloudFile.getName();
        url = cloudFile.getPath();
        if (cloudFile.isFolder()) {
            type = 0;
        } else {
            type = typeFromName(name);
        }

        this.cloudFile = cloudFile;
    }

    /**
     * Takes the text after the last dot, lowercased, so "Report.PDF" yields "pdf" and returns 3
     * when document support is on or 1 when it is off. Image extensions give 2 either way. A null
     * name, a name without a dot, or "archive." with an empty extension all give 1.
     */
    public static int typeFromName(String name) {
        if (name != null) {
            int lastDotIndex = name.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                String ext = name.substring(lastDotIndex + 1).toLowerCase();
                if (FeatureUtils.isDocumentSupportEnabled()) {
                    if ("pdf".equals(ext)) {
                        return 3;
                    } else if ("doc".equals(ext) || "docx".equals(ext)) {
                        return 4;
                    } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
                        return 5;
                    } else if ("txt".equals(ext)) {
                        return 6;
                    } else if ("ppt".equals(ext) || "pptx".equals(ext)) {
                        return 7;
                    } else if ("hwp".equals(ext)) {
                        return 8;
                    }
                }
                if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
                    return 2;
                }
            }
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        // Two entries match when type, name and url agree, and TextUtils.equals counts two nulls
        // as equal. isFile, info, description, pageCount and cloudFile play no part.
        if (type == ((XFile)o).type &&
                TextUtils.equals(name, ((XFile)o).name) &&
                TextUtils.equals(url, ((XFile)o).url)) {
            return true;
        }
        return false;
    }

    public static final Parcelable.Creator<XFile> CREATOR = new Parcelable.Creator<XFile>() {
        @Override
        public XFile createFromParcel(Parcel source) {
            return new XFile(source);
        }

        @Override
        public XFile[] newArray(int size) {
            return new XFile[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    public XFile(Parcel parcel) {
        isFile = parcel.readInt();
        type = parcel.readInt();
        name = parcel.readString();
        url = parcel.readString();
        info = parcel.readString();
        description = parcel.readString();
        pageCount = parcel.readInt();

        // Uses CloudFile's class loader to rebuild the nested object, which is null when none was
        // written.
        cloudFile = parcel.readParcelable(CloudFile.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isFile);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(info);
        dest.writeString(description);
        dest.writeInt(pageCount);

        // Written last, after the plain fields, and may be null.
        dest.writeParcelable(cloudFile, flags);
    }
}
