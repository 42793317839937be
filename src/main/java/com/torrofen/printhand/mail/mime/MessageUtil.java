package com.torrofen.printhand.mail.mime;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MailPart;
import com.torrofen.printhand.mail.Part;

import java.util.List;

import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;

/**
 * Reads a fetched message for display: the parts to show, the attachments, the body as HTML, and
 * the names and types of attachments from their headers.
 */
public class MessageUtil {

	/** The body of a message ready for a web view. */
	public static class ViewableBody {
		public final String html;

		ViewableBody(String html) {
			this.html = html;
		}
	}

	public static List<Part> getViewableParts(MailMessage message) {
		return message.getViewableParts();
	}

	public static List<Part> getAttachments(MailMessage message) {
		return message.getAttachments();
	}

	/** The HTML parts as they are, the plain text ones escaped with their line breaks kept. */
	public static ViewableBody formatBody(Context context, MailMessage message) {
		StringBuilder html = new StringBuilder();
		for (Part part : message.getViewableParts()) {
			try {
				// The cast holds because a message's viewable parts are always MailPart objects.
				Object content = ((MailPart) part).getSource().getContent();
				// Parts whose content is not a string are left out.
				if (!(content instanceof String)) {
					continue;
				}
				if (part.isMimeType("text/html")) {
					// HTML goes in unchanged; plain text is escaped so its markup shows as text.
					html.append((String) content);
				} else {
					// CRLF is folded first, so each break leaves no stray carriage return before
					// its <br>.
					html.append(TextUtils.htmlEncode((String) content).replace("\r\n", "\n").replace("\n", "<br>"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ViewableBody(html.toString());
	}

	/** Decodes encoded words (RFC 2047); text that is not encoded comes back as it is. */
	public static String decodeHeader(String header) {
		if (header == null) {
			return null;
		}
		try {
			// Decodes encoded words, then joins folded lines.
			return MimeUtility.unfold(MimeUtility.decodeText(header));
		} catch (Exception e) {
			// On any decoding error the header comes back as given.
			return header;
		}
	}

	/** A parameter of a Content-Type or Content-Disposition value, or null. */
	public static String getParam(String header, String name) {
		if (header == null) {
			return null;
		}
		int semicolon = header.indexOf(';');
		if (semicolon < 0) {
			return null;
		}
		try {
			// Parameters start at the first semicolon; "text/plain; charset=utf-8" with "charset"
			// gives "utf-8".
			return new ParameterList(header.substring(semicolon)).get(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decodeFileName(String name, MailMessage message) {
		return decodeHeader(name);
	}

	/** The usual file extension of a content type, or null. */
	public static String getFileExtension(String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase();
		// "IMAGE/PNG; name=a" is looked up as "image/png".
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
	}

	/** The given type, or, when it says nothing (octet-stream), the type the file name tells. */
	public static String getMimeTypeForName(String mimeType, String name) {
		if (mimeType != null && !mimeType.equalsIgnoreCase("application/octet-stream")) {
			return mimeType;
		}
		// The last dot counts, so "a.tar.gz" is looked up as "gz".
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot >= 0) {
			String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			if (guessed != null) {
				return guessed;
			}
		}
		// No type from the name: the given type, or octet-stream when none was given.
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
