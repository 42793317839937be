package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.store.Store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.UIDFolder;

import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * A folder of the mail store. Messages are numbered from 1 (oldest) to getMessageCount(); fetch
 * brings their flags, envelope and content, fetchPart the content of one part into a temp file.
 */
public class Folder {

	public enum OpenMode {
		READ_WRITE,
		READ_ONLY
	}

	/**
	 * close also closes this store, so the store should not be shared with another open folder.
	 */
	private final Store store;
	private final jakarta.mail.Folder folder;

	public Folder(Store store, jakarta.mail.Folder folder) {
		this.store = store;
		this.folder = folder;
	}

	public String getName() {
		return folder.getFullName();
	}

	public void open(OpenMode mode) throws MessagingException {
		try {
			// An open folder is left as it is, even if it was opened in the other mode.
			if (!folder.isOpen()) {
				folder.open(mode == OpenMode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
			}
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
	}

	/** Closes the folder and the store's connection; failures are only printed. */
	public void close() {
		try {
			if (folder.isOpen()) {
				// false means messages marked deleted are not expunged.
				folder.close(false);
			}
		} catch (jakarta.mail.MessagingException e) {
			e.printStackTrace();
		}
		// The store is closed even when the folder close fails.
		store.close();
	}

	public int getMessageCount() throws MessagingException {
		try {
			return folder.getMessageCount();
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
	}

	/** POP3 keeps no flags on the server. */
	public boolean supportsFetchingFlags() {
		return !(folder instanceof POP3Folder);
	}

	public boolean supportsFlags() {
		return supportsFetchingFlags();
	}

	/**
	 * Messages start to end (numbers from 1) sent on or after earliestDate, when it is given.
	 */
	public MailMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener) throws MessagingException {
		try {
			// start and end are 1-based and inclusive; for example, 1 and 20 gives the oldest 20.
			jakarta.mail.Message[] found = folder.getMessages(start, end);
			jakarta.mail.FetchProfile envelope = new jakarta.mail.FetchProfile();
			envelope.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
			// Envelopes are fetched in one batch so that getSentDate needs no round trip per
			// message.
			folder.fetch(found, envelope);
			List<MailMessage> messages = new ArrayList<MailMessage>();
			for (int i = 0; i < found.length; i++) {
				String uid = uidOf(found[i]);
				if (listener != null) {
					// messageStarted fires for every message but messageFinished only for kept
					// ones, and i counts found messages, not kept ones.
					listener.messageStarted(uid, i, found.length);
				}
				Date sent = found[i].getSentDate();
				// A message with no sent date is kept, and so is one sent exactly at earliestDate.
				if (earliestDate == null || sent == null || !sent.before(earliestDate)) {
					MailMessage message = new MailMessage(found[i], uid);
					messages.add(message);
					if (listener != null) {
						listener.messageFinished(message, i, found.length);
					}
				}
			}
			if (listener != null) {
				// The count given is the kept messages only.
				listener.messagesFinished(messages.size());
			}
			return messages.toArray(new MailMessage[messages.size()]);
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
	}

	/** The message of that uid, or null when the folder holds none. */
	public MailMessage getMessage(String uid) throws MessagingException {
		try {
			if (folder instanceof UIDFolder) {
				// A uid that is not a number leads to the catch below and returns null.
				jakarta.mail.Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
				return message == null ? null : new MailMessage(message, uid);
			}
			// Without UIDFolder, every message is scanned and compared by uid string.
			for (jakarta.mail.Message message : folder.getMessages()) {
				if (uid.equals(uidOf(message))) {
					return new MailMessage(message, uid);
				}
			}
			return null;
		} catch (NumberFormatException e) {
			return null;
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
	}

	private String uidOf(jakarta.mail.Message message) throws jakarta.mail.MessagingException {
		if (folder instanceof UIDFolder) {
			return String.valueOf(((UIDFolder) folder).getUID(message));
		}
		if (folder instanceof POP3Folder) {
			return ((POP3Folder) folder).getUID(message);
		}
		// The message number shifts when earlier messages are removed, so this uid is not stable.
		return String.valueOf(message.getMessageNumber());
	}

	/** Brings what the profile names; a body or structure brings the whole message content. */
	public void fetch(MailMessage[] messages, FetchProfile profile, MessageRetrievalListener listener) throws MessagingException {
		jakarta.mail.FetchProfile remote = new jakarta.mail.FetchProfile();
		// The envelope is always fetched, whatever the profile asks.
		remote.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
		if (profile.contains(FetchProfile.Item.FLAGS)) {
			remote.add(jakarta.mail.FetchProfile.Item.FLAGS);
		}
		boolean content = profile.contains(FetchProfile.Item.BODY) || profile.contains(FetchProfile.Item.BODY_SANE)
				|| profile.contains(FetchProfile.Item.STRUCTURE);
		if (content) {
			// Body or structure requests bring content info, then each message loads its whole
			// content.
			remote.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
		}
		jakarta.mail.Message[] remoteMessages = new jakarta.mail.Message[messages.length];
		for (int i = 0; i < messages.length; i++) {
			remoteMessages[i] = messages[i].getRemote();
		}
		try {
			folder.fetch(remoteMessages, remote);
			for (int i = 0; i < messages.length; i++) {
				if (listener != null) {
					// Unlike getMessages, every message here gets both events.
					listener.messageStarted(messages[i].getUid(), i, messages.length);
				}
				if (content) {
					messages[i].loadContent();
				}
				if (listener != null) {
					listener.messageFinished(messages[i], i, messages.length);
				}
			}
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
		// messagesFinished is skipped when the fetch throws.
		if (listener != null) {
			listener.messagesFinished(messages.length);
		}
	}

	/** Writes the decoded content of one part of a fetched message into a temp file body. */
	public void fetchPart(MailMessage message, Part part, MessageRetrievalListener listener) throws MessagingException {
		// Only parts of messages this folder fetched have a source to copy.
		if (!(part instanceof MailPart)) {
			throw new MessagingException("Not a part of a fetched message");
		}
		try {
			TempFileBody body = new TempFileBody();
			OutputStream out = body.createOutputStream();
			InputStream in = ((MailPart) part).getSource().getInputStream();
			try {
				// The copy runs 8 KB at a time.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			// The body is set only after the whole copy succeeds; on failure the part keeps its
			// old body.
			part.setBody(body);
		} catch (IOException e) {
			throw new MessagingException("Unable to read the part", e);
		} catch (jakarta.mail.MessagingException e) {
			throw Store.translate(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by full name only, regardless of the store.
		return o instanceof Folder && getName().equals(((Folder) o).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
