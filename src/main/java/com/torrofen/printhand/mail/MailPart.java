package com.torrofen.printhand.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One MIME part of a fetched message. Its body is null until the folder's fetchPart writes the
 * decoded content to a temp file.
 */
public class MailPart implements Part {

	private final jakarta.mail.Part source;
	private Body body;

	public MailPart(jakarta.mail.Part source) {
		this.source = source;
	}

	public jakarta.mail.Part getSource() {
		return source;
	}

	private static MessagingException wrap(jakarta.mail.MessagingException e) {
		return new MessagingException(e.getMessage(), e);
	}

	/** The type without parameters, in lower case. */
	@Override
	public String getMimeType() throws MessagingException {
		String type = getContentType();
		if (type == null) {
			// A part without a content type is read as text/plain, the MIME default.
			return "text/plain";
		}
		int semicolon = type.indexOf(';');
		// "Text/HTML; charset=utf-8" gives "text/html".
		return (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase();
	}

	@Override
	public int getSize() {
		try {
			return source.getSize();
		} catch (jakarta.mail.MessagingException e) {
			// -1 when the size is unknown or cannot be read.
			return -1;
		}
	}

	@Override
	public boolean isMimeType(String mimeType) throws MessagingException {
		try {
			return source.isMimeType(mimeType);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	@Override
	public void setHeader(String name, String value) throws MessagingException {
		try {
			source.setHeader(name, value);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	@Override
	public void addHeader(String name, String value) throws MessagingException {
		try {
			source.addHeader(name, value);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	@Override
	public void removeHeader(String name) throws MessagingException {
		try {
			source.removeHeader(name);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	@Override
	public String[] getHeader(String name) throws MessagingException {
		try {
			return source.getHeader(name);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	private String firstHeader(String name) throws MessagingException {
		String[] values = getHeader(name);
		// Only the first of repeated fields; null when there is none.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String getContentType() throws MessagingException {
		try {
			return source.getContentType();
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/** The Content-ID without its angle brackets, or null. */
	@Override
	public String getContentId() throws MessagingException {
		String id = firstHeader("Content-ID");
		if (id == null) {
			return null;
		}
		id = id.trim();
		// "<abc@host>" gives "abc@host"; without both brackets the trimmed value stays as it is.
		if (id.startsWith("<") && id.endsWith(">")) {
			id = id.substring(1, id.length() - 1);
		}
		return id;
	}

	@Override
	public String getDisposition() throws MessagingException {
		// The whole value, parameters included, e.g. "attachment; filename=a.pdf".
		return firstHeader("Content-Disposition");
	}

	@Override
	public void setBody(Body body) throws MessagingException {
		// Kept apart from the source, whose content stays as received.
		this.body = body;
	}

	@Override
	public Body getBody() {
		return body;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException, MessagingException {
		try {
			source.writeTo(out);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}
}
