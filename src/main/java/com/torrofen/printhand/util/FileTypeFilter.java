/*
 * Decides whether a file name passes a search query and a type mode: the name must contain the
 * query, ignoring case, and its extension must be in the image list, the document list or both,
 * depending on the mode.
 */
package com.torrofen.printhand.util;

public class FileTypeFilter {
	// 1 = images only, 2 = documents only, anything else = images and documents
	private int mode;     
	private String query;
	
	public FileTypeFilter(int mode, String query) {
		this.mode = mode;
		// Lowered once here so accepts only needs to lower the value; a null query throws
		// NullPointerException.
		this.query = query.toLowerCase();
	}

    public boolean accepts(String value) {
        // An empty query matches every name, and a match falls through to the extension check; for
        // query "rep", "Report.PDF" passes here.
        if (query.length() == 0 || value.toLowerCase().contains(query)) {
        } else {
            return false;
        }
        switch (mode) {
        case 1: {
            // Only the text after the last dot counts: "photo.jpg.txt" gives "txt" and fails in
            // mode 1, and a name with no dot is rejected.
            int position = value.lastIndexOf('.');
            if (position >= 0) {
                String ext = value.substring(position + 1).toLowerCase();
                if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
                    return true;
                }
            }
            break;
        }
        case 2: {
            int position = value.lastIndexOf('.');
            if (position >= 0) {
                String ext = value.substring(position + 1).toLowerCase();
                if ("pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext)
                        || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
                    return true;
                }
            }
            break;
        }
        default: {
            int position = value.lastIndexOf('.');
            if (position >= 0) {
                String ext = value.substring(position + 1).toLowerCase();
                if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)
                        || "pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext)
                        || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext)) {
                    return true;
                }
            }
            break;
        }
        }
        return false;
    }
	
}
