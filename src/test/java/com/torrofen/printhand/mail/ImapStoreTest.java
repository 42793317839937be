package com.torrofen.printhand.mail;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.mail.mime.MessageUtil;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.mail.store.StoreUriBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reading mail from a GreenMail IMAP (and POP3) server on a loopback port, through the calls the
 * mail screens make: the account's store URI from the setup dialog, the folder list, a page of the
 * message list, and one message opened with its text and attachment.
 */
@RunWith(RobolectricTestRunner.class)
// GreenMail's IMAPS socket asks for cipher suites that Robolectric's Conscrypt refuses: plain JSSE here.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImapStoreTest {

	/**
	 * A minimal PDF. The fetched attachment must match these bytes exactly.
	 */
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private GreenMail greenMail;

	@Before
	public void startServer() throws Exception {
		// Port 0 with dynamicPort lets GreenMail choose free ports, which the tests read back from
		// getImap, getPop3 and getImaps.
		greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort() });
		greenMail.start();
		// Login "ann" with password "secret" is what account() sends, unless a test passes another
		// password.
		GreenMailUser user = greenMail.setUser("ann@example.org", "ann", "secret");
		// A second mailbox, so the folder list must hold more than INBOX.
		greenMail.getManagers().getImapHostManager().createMailbox(user, "Work");

		Session session = Session.getInstance(new java.util.Properties());
		MimeMessage lunch = new MimeMessage(session);
		lunch.setFrom(new InternetAddress("bob@example.org", "Bob Stone"));
		lunch.setRecipients(jakarta.mail.Message.RecipientType.TO, "ann@example.org");
		lunch.setSubject("Lunch");
		// Lunch is sent before 1767400000000 and the report after it; the earliest-date test
		// depends on this order.
		lunch.setSentDate(new Date(1767350000000L));
		// The CRLF in this text must come back as a single space in the snippet.
		lunch.setText("See you at noon.\r\nBob", "UTF-8");
		lunch.saveChanges();
		user.deliver(lunch);

		MimeMessage report = new MimeMessage(session);
		report.setFrom(new InternetAddress("carol@example.org", "Carol Reed"));
		report.setRecipients(jakarta.mail.Message.RecipientType.TO, "ann@example.org");
		report.setRecipients(jakarta.mail.Message.RecipientType.CC, "dan@example.org");
		report.setSubject("Quarterly report");
		report.setSentDate(new Date(1767450000000L));
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The report is attached.", "UTF-8");
		MimeBodyPart pdf = new MimeBodyPart();
		pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(PDF, "application/pdf")));
		pdf.setFileName("report.pdf");
		// The explicit attachment disposition is what hasAttachments and getAttachments find.
		pdf.setDisposition(jakarta.mail.Part.ATTACHMENT);
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(text);
		mixed.addBodyPart(pdf);
		report.setContent(mixed);
		report.saveChanges();
		user.deliver(report);

		// Temp bodies of fetched parts go into a folder the TemporaryFolder rule removes after
		// each test.
		TempFileBody.setTempDirectory(temp.newFolder("bodies"));
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	private MailAccount account(String type, int port, String password) {
		return account(type, port, password, ConnectionSecurity.NONE);
	}

	/** The account as the manual setup of DialogFragmentMailAuth builds it. */
	private MailAccount account(String type, int port, String password, ConnectionSecurity security) {
		// Namespace settings only for IMAP; POP3 is given null.
		Map<String, String> extra = null;
		if ("IMAP".equals(type)) {
			extra = new HashMap<String, String>();
			extra.put("autoDetectNamespace", "true");
			extra.put("pathPrefix", "");
		}
		MailAccount account = new MailAccount();
		account.setEmail("ann@example.org");
		account.setStoreUri(StoreUriBuilder.createStoreUri(new ServerSettings(type, "127.0.0.1", port,
				security, "PLAIN", "ann", password, extra)));
		return account;
	}

	private int imapPort() {
		return greenMail.getImap().getPort();
	}

	@Test
	public void theFoldersAndAPageOfMessagesComeFromTheServer() throws Exception {
		MailAccount account = account("IMAP", imapPort(), "secret");
		account.getStore().checkSettings();

		List<String> names = new ArrayList<String>();
		for (Folder f : account.getStore().getFolders(true)) {
			names.add(f.getName());
		}
		assertTrue(names.toString(), names.contains("INBOX"));
		assertTrue(names.toString(), names.contains("Work"));

		// MailFolderFragment.loadMessagesFrom
		Folder folder = account.getStore().getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_WRITE);
		int all = folder.getMessageCount();
		assertEquals(2, all);
		// Date(0) as the earliest date keeps every message.
		MailMessage[] messages = folder.getMessages(1, all, new Date(0), null);
		FetchProfile fp = new FetchProfile();
		// Flags are fetched only when the folder can fetch them; POP3 cannot.
		if (folder.supportsFetchingFlags()) {
			fp.add(FetchProfile.Item.FLAGS);
		}
		fp.add(FetchProfile.Item.BODY_SANE);
		folder.fetch(messages, fp, null);
		folder.close();

		assertEquals(2, messages.length);
		// Messages come back in delivery order, so lunch is first.
		MailMessage lunch = messages[0];
		assertEquals("Lunch", lunch.getSubject());
		assertEquals("Bob Stone", AddressFormatter.format(lunch.getFrom()));
		assertEquals("See you at noon. Bob", lunch.getSnippet());
		// The Date header carries whole seconds, so the expected time is cut to seconds. Here
		// 1767350000000 / 1000 * 1000 leaves it unchanged.
		assertEquals(new Date(1767350000000L / 1000 * 1000), lunch.getSentDate());
		assertFalse(lunch.hasAttachments());
		assertFalse(lunch.isSet(Flag.FLAGGED));

		MailMessage report = messages[1];
		assertEquals("Quarterly report", report.getSubject());
		assertEquals("Carol Reed", AddressFormatter.format(report.getFrom()));
		assertEquals("The report is attached.", report.getSnippet());
		assertTrue(report.hasAttachments());
		assertFalse(report.getUid().equals(lunch.getUid()));
	}

	@Test
	public void anOpenedMessageShowsItsTextAndGivesItsAttachment() throws Exception {
		MailAccount setup = account("IMAP", imapPort(), "secret");
		Folder inbox = setup.getStore().getFolder("INBOX");
		inbox.open(Folder.OpenMode.READ_ONLY);
		MailMessage[] listed = inbox.getMessages(1, inbox.getMessageCount(), new Date(0), null);
		// Only the report's UID is passed on, as a conversation screen receives it.
		String uid = listed[1].getUid();
		inbox.close();

		// The list hands the account to EmailConversationFragment as a parcelable argument.
		Parcel parcel = Parcel.obtain();
		setup.writeToParcel(parcel, 0);
		// Rewinds the parcel so it is read from the start.
		parcel.setDataPosition(0);
		// The account rebuilt from the parcel must still build a store that logs in.
		Account account = Account.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		Store store = account.getStore();
		Folder folder = store.getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_WRITE);
		MailMessage message = folder.getMessage(uid);
		assertNotNull(message);
		FetchProfile fp = new FetchProfile();
		if (folder.supportsFlags()) {
			fp.add(FetchProfile.Item.FLAGS);
		}
		// The structure fetch below is for non-POP3 stores; this test relies on IMAP.
		assertFalse(store instanceof Pop3Store);
		fp.add(FetchProfile.Item.BODY_SANE);
		fp.add(FetchProfile.Item.STRUCTURE);
		folder.fetch(new MailMessage[] { message }, fp, null);
		assertNotNull(message.getBody());
		// Viewable parts need their content fetched before formatBody can render the text.
		for (Part part : MessageUtil.getViewableParts(message)) {
			folder.fetchPart(message, part, null);
		}
		folder.close();

		assertEquals("Quarterly report", message.getSubject());
		assertEquals("carol@example.org", message.getFrom()[0].getAddress());
		assertEquals("dan@example.org", AddressFormatter.formatRecipients(message.getRecipients(MailMessage.RecipientType.CC)));
		assertEquals("The report is attached.", MessageUtil.formatBody(null, message).html);

		List<Part> attachments = MessageUtil.getAttachments(message);
		assertEquals(1, attachments.size());
		Part att = attachments.get(0);
		// The filename comes from the decoded Content-Disposition header.
		assertEquals("report.pdf", MessageUtil.getParam(MessageUtil.decodeHeader(att.getDisposition()), "filename"));
		assertEquals("application/pdf", MessageUtil.getMimeTypeForName(att.getMimeType(), "report.pdf"));

		// A click on the attachment opens the folder again and fetches the part into a temp file.
		Folder again = account.getStore().getFolder("INBOX");
		again.open(Folder.OpenMode.READ_ONLY);
		again.fetchPart(message, att, null);
		again.close();
		Body body = att.getBody();
		assertTrue(body instanceof TempFileBody);
		assertArrayEquals(PDF, read(body.getInputStream()));
	}

	@Test
	public void aProviderAccountLogsInWithAnAddressAndAPasswordOfAnyCharacters() throws Exception {
		// The login is the full address. The password holds @, space, colon, % and +, which break
		// a raw URI.
		greenMail.setUser("eve@example.org", "eve@example.org", "p@ss w:rd%1+");
		// DialogFragmentMailAuth.buildProviderAccount: the encoded login through the URI constructor
		String user = URLEncoder.encode("eve@example.org", "UTF-8");
		String password = URLEncoder.encode("p@ss w:rd%1+", "UTF-8");
		// The multi-argument URI constructor keeps the existing %-escapes in the user info as they
		// are.
		URI incoming = new URI("imap", user + ":" + password, "127.0.0.1", imapPort(), null, null, null);
		MailAccount account = new MailAccount();
		account.setEmail("eve@example.org");
		account.setStoreUri(incoming.toString());

		assertEquals("eve@example.org", account.getUsername());
		assertEquals("p@ss w:rd%1+", account.getPassword());
		account.getStore().checkSettings();
		// contains relies on folders from separate getFolder and getFolders calls being equal.
		assertTrue(account.getStore().getFolders(true).contains(account.getStore().getFolder("INBOX")));
	}

	@Test
	public void anUntrustedCertificateIsRefusedUntilTheUserTrustsTheServer() throws Exception {
		// SSL_TLS_REQUIRED against GreenMail's certificate, which the default trust must not
		// accept.
		MailAccount account = account("IMAP", greenMail.getImaps().getPort(), "secret", ConnectionSecurity.SSL_TLS_REQUIRED);
		try {
			account.getStore().checkSettings();
			fail("GreenMail's own certificate was accepted");
		} catch (CertificateValidationException expected) {
		}

		// The trust prompt of DialogFragmentMailAuth records the host, then checks again.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes at once, so the next check sees the trusted host. The entry is the host
		// alone, with no port.
		prefs.edit().putStringSet("trustedServers", new HashSet<String>(Arrays.asList("127.0.0.1"))).commit();
		account.getStore().checkSettings();
		Folder folder = account.getStore().getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_ONLY);
		assertEquals(2, folder.getMessageCount());
		folder.close();
	}

	@Test
	public void aWrongPasswordEndsAsAnAuthenticationError() throws Exception {
		MailAccount account = account("IMAP", imapPort(), "wrong");
		try {
			account.getStore().checkSettings();
			fail("logged in with a wrong password");
		} catch (AuthenticationFailedException expected) {
		}
		// Listing folders must raise the same authentication error, not a generic failure.
		try {
			account.getStore().getFolders(true);
			fail("listed folders with a wrong password");
		} catch (AuthenticationFailedException expected) {
		}
	}

	@Test
	public void aPop3AccountReadsTheInboxWithoutFlags() throws Exception {
		MailAccount account = account("POP3", greenMail.getPop3().getPort(), "secret");
		Store store = account.getStore();
		assertTrue(store instanceof Pop3Store);
		Folder folder = store.getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_WRITE);
		assertFalse(folder.supportsFetchingFlags());
		MailMessage[] messages = folder.getMessages(1, folder.getMessageCount(), new Date(0), null);
		FetchProfile fp = new FetchProfile();
		// BODY is fetched here, and the report's attachment must be detected from it.
		fp.add(FetchProfile.Item.BODY);
		folder.fetch(messages, fp, null);
		folder.close();

		List<String> subjects = new ArrayList<String>();
		for (MailMessage m : messages) {
			subjects.add(m.getSubject());
		}
		assertEquals(Arrays.asList("Lunch", "Quarterly report"), subjects);
		assertTrue(messages[1].hasAttachments());
	}

	@Test
	public void messagesSentBeforeTheEarliestDateAreLeftOut() throws Exception {
		Folder folder = account("IMAP", imapPort(), "secret").getStore().getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_ONLY);
		// 1767400000000 lies between the two sent dates, so only the report passes.
		MailMessage[] messages = folder.getMessages(1, 2, new Date(1767400000000L), null);
		assertEquals(1, messages.length);
		assertEquals("Quarterly report", messages[0].getSubject());
		folder.close();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
