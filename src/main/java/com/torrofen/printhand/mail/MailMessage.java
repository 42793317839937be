package com.torrofen.printhand.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * A message of a mail folder. The envelope and flags come from the server; once fetched with a
 * body, the whole content is held here and split into the parts to show and the attachments.
 */
public class MailMessage extends Message {

	public enum RecipientType {
		TO,
		CC,
		BCC
	}

	private final jakarta.mail.Message remote;
	private final String uid;
	private MimeMessage local;
	private byte[] raw;
	private List<Part> viewable;
	private List<Part> attachments;

	public MailMessage(jakarta.mail.Message remote, String uid) {
		this.remote = remote;
		this.uid = uid;
	}

	jakarta.mail.Message getRemote() {
		return remote;
	}

	/** Downloads the whole message once and splits it into parts. */
	void loadContent() throws jakarta.mail.MessagingException {
		// Only the first call fetches; later calls keep the content already held.
		if (local != null) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole message is copied to memory once. getBody and getSize use these bytes
			// after that.
			remote.writeTo(out);
			raw = out.toByteArray();
			// Parsed from the copy with no session, so later reads do not go to the server.
			local = new MimeMessage(null, new ByteArrayInputStream(raw));
		} catch (IOException e) {
			throw new jakarta.mail.MessagingException("Unable to read the message", e);
		}
		viewable = new ArrayList<Part>();
		attachments = new ArrayList<Part>();
		try {
			collect(local);
		} catch (IOException e) {
			throw new jakarta.mail.MessagingException("Unable to read the message", e);
		}
	}

	/**
	 * Text parts that are not marked as attachments are shown; in an alternative only the richest
	 * (HTML) is. Every other leaf part is an attachment.
	 */
	private void collect(jakarta.mail.Part part) throws jakarta.mail.MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			if (part.isMimeType("multipart/alternative")) {
				jakarta.mail.Part chosen = null;
				for (int i = 0; i < multipart.getCount(); i++) {
					jakarta.mail.Part child = multipart.getBodyPart(i);
					// The first part is taken, then replaced by every later HTML or multipart
					// part. Example: [text/plain, text/html] gives the HTML; [text/plain,
					// text/plain] gives the first.
					if (chosen == null || child.isMimeType("text/html") || child.isMimeType("multipart/*")) {
						chosen = child;
					}
				}
				if (chosen != null) {
					collect(chosen);
				}
				return;
			}
			for (int i = 0; i < multipart.getCount(); i++) {
				collect(multipart.getBodyPart(i));
			}
			return;
		}
		// A file name alone makes a part an attachment, even a text part.
		boolean attachment = jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
		if (!attachment && (part.isMimeType("text/plain") || part.isMimeType("text/html"))) {
			viewable.add(new MailPart(part));
		} else {
			attachments.add(new MailPart(part));
		}
	}

	/** The parts to show, empty until the content is fetched. */
	public List<Part> getViewableParts() {
		// Before a fetch a new empty list is returned each time, and it is not kept.
		return viewable == null ? new ArrayList<Part>() : viewable;
	}

	/** The attachments, empty until the content is fetched. */
	public List<Part> getAttachments() {
		return attachments == null ? new ArrayList<Part>() : attachments;
	}

	private jakarta.mail.Part source() {
		// After a fetch, headers and content are read from the local copy rather than the server.
		return local != null ? local : remote;
	}

	public String getUid() {
		return uid;
	}

	public String getSubject() {
		try {
			// Null when the message has no Subject header or it cannot be read.
			return source().getHeader("Subject") == null ? null : ((jakarta.mail.Message) source()).getSubject();
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	public Date getSentDate() {
		try {
			return ((jakarta.mail.Message) source()).getSentDate();
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	private AddressFormatter[] addresses(String header) {
		try {
			String[] values = source().getHeader(header);
			// A missing header, or any failure while parsing, gives an empty array.
			if (values == null || values.length == 0) {
				return new AddressFormatter[0];
			}
			// The parser decodes encoded display names itself, after splitting the list.
			return AddressFormatter.parse(jakarta.mail.internet.MimeUtility.unfold(String.join(", ", values)));
		} catch (Exception e) {
			return new AddressFormatter[0];
		}
	}

	public AddressFormatter[] getFrom() {
		return addresses("From");
	}

	public AddressFormatter[] getRecipients(RecipientType type) {
		switch (type) {
			case CC:
				return addresses("Cc");
			case BCC:
				return addresses("Bcc");
			default:
				return addresses("To");
		}
	}

	public boolean isSet(Flag flag) {
		Flags.Flag remoteFlag;
		switch (flag) {
			case SEEN:
				remoteFlag = Flags.Flag.SEEN;
				break;
			case FLAGGED:
				remoteFlag = Flags.Flag.FLAGGED;
				break;
			case ANSWERED:
				remoteFlag = Flags.Flag.ANSWERED;
				break;
			case DELETED:
				remoteFlag = Flags.Flag.DELETED;
				break;
			case DRAFT:
				remoteFlag = Flags.Flag.DRAFT;
				break;
			default:
				// Every other flag is asked as RECENT.
				remoteFlag = Flags.Flag.RECENT;
				break;
		}
		try {
			// Flags are always read from the server message, even after a fetch.
			return remote.isSet(remoteFlag);
		} catch (jakarta.mail.MessagingException e) {
			return false;
		}
	}

	public boolean hasAttachments() {
		return !getAttachments().isEmpty();
	}

	/** The start of the text, on one line; null until the content is fetched. */
	public String getSnippet() {
		// The first viewable part whose content is a string gives the snippet; a part that fails
		// is skipped.
		for (Part part : getViewableParts()) {
			try {
				Object content = ((MailPart) part).getSource().getContent();
				if (content instanceof String) {
					String text = (String) content;
					if (part.isMimeType("text/html")) {
						// Style and script elements are removed with their content before the
						// other tags, so their text does not reach the snippet.
						text = text.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
								.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
					}
					text = text.replaceAll("\\s+", " ").trim();
					// Whitespace is collapsed first, so the 100 characters are all visible text.
					return text.length() > 100 ? text.substring(0, 100) : text;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// The message as a part: its own header and, once fetched, its raw content.

	private static MessagingException wrap(jakarta.mail.MessagingException e) {
		return new MessagingException(e.getMessage(), e);
	}

	@Override
	public String getMimeType() throws MessagingException {
		return new MailPart(source()).getMimeType();
	}

	@Override
	public int getSize() {
		// Before a fetch the size is the one the server reports.
		return raw != null ? raw.length : new MailPart(remote).getSize();
	}

	@Override
	public boolean isMimeType(String mimeType) throws MessagingException {
		return new MailPart(source()).isMimeType(mimeType);
	}

	@Override
	public void setHeader(String name, String value) throws MessagingException {
		new MailPart(source()).setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) throws MessagingException {
		new MailPart(source()).addHeader(name, value);
	}

	@Override
	public void removeHeader(String name) throws MessagingException {
		new MailPart(source()).removeHeader(name);
	}

	@Override
	public String[] getHeader(String name) throws MessagingException {
		return new MailPart(source()).getHeader(name);
	}

	@Override
	public String getContentType() throws MessagingException {
		return new MailPart(source()).getContentType();
	}

	@Override
	public String getContentId() throws MessagingException {
		return new MailPart(source()).getContentId();
	}

	@Override
	public String getDisposition() throws MessagingException {
		return new MailPart(source()).getDisposition();
	}

	@Override
	public void setBody(Body body) throws MessagingException {
		throw new MessagingException("A fetched message keeps its content");
	}

	/** The raw message once fetched, else null. */
	@Override
	public Body getBody() {
		if (raw == null) {
			return null;
		}
		return new Body() {
			@Override
			public InputStream getInputStream() {
				// Each call gives a new stream from the first byte.
				return new ByteArrayInputStream(raw);
			}
		};
	}

	@Override
	public void writeTo(OutputStream out) throws IOException, MessagingException {
		try {
			source().writeTo(out);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}
}
