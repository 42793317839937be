package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.mime.MessageUtil;
import com.torrofen.printhand.mail.store.ImapStore;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.mail.store.StoreUriBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Reading mail: a fetched message is split into the text to show and its attachments, the
 * server settings of an account travel as a store URI, and the login answers the server's
 * CRAM-MD5 challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class MailMessageTest {

	private static final String RAW = "From: \"Ann Lee\" <ann@example.org>\r\n"
			+ "To: bob@example.org, Carl <carl@example.org>\r\n"
			+ "Subject: =?UTF-8?Q?Caf=C3=A9_report?=\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=XX\r\n\r\n"
			+ "--XX\r\nContent-Type: multipart/alternative; boundary=YY\r\n\r\n"
			+ "--YY\r\nContent-Type: text/plain\r\n\r\nHello   plain\r\n"
			+ "--YY\r\nContent-Type: text/html\r\n\r\n<p>Hello <b>html</b></p>\r\n--YY--\r\n"
			+ "--XX\r\nContent-Type: application/pdf; name=\"r.pdf\"\r\n"
			+ "Content-Disposition: attachment; filename=\"r.pdf\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--XX--\r\n";

	private static MailMessage message() throws Exception {
		MimeMessage remote = new MimeMessage(null, new ByteArrayInputStream(RAW.getBytes(StandardCharsets.UTF_8)));
		return new MailMessage(remote, "42");
	}

	@Test
	public void aFetchedMessageShowsItsHtmlTextAndListsItsAttachment() throws Exception {
		MailMessage message = message();
		assertNull(message.getBody());
		assertFalse(message.hasAttachments());

		message.loadContent();

		assertEquals("Café report", message.getSubject());
		assertEquals("Ann Lee", AddressFormatter.format(message.getFrom()));
		assertEquals("bob@example.org, Carl <carl@example.org>",
				AddressFormatter.formatAddresses(message.getRecipients(MailMessage.RecipientType.TO)));
		assertEquals("Hello html", message.getSnippet());
		assertEquals("<p>Hello <b>html</b></p>", MessageUtil.formatBody(null, message).html);
		assertTrue(message.hasAttachments());
		Part attachment = MessageUtil.getAttachments(message).get(0);
		assertEquals("application/pdf", attachment.getMimeType());
		assertEquals("r.pdf", MessageUtil.getParam(MessageUtil.decodeHeader(attachment.getContentType()), "name"));
		assertEquals("r.pdf", MessageUtil.getParam(attachment.getDisposition(), "filename"));
	}

	@Test
	public void anEncodedNameWithACommaStaysOneSender() throws Exception {
		String raw = "From: =?UTF-8?Q?Lee=2C_Ann=C3=A9?= <ann@example.org>\r\nSubject: x\r\n\r\nHello\r\n";
		MailMessage message = new MailMessage(new MimeMessage(null, new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))), "43");
		assertEquals(1, message.getFrom().length);
		assertEquals("Lee, Anné", AddressFormatter.format(message.getFrom()));
		assertEquals("ann@example.org", message.getFrom()[0].getAddress());
	}

	@Test
	public void anAddressThatDoesNotParseIsShownAsWritten() {
		assertEquals("Ann <ann@example.org", AddressFormatter.formatAddresses(AddressFormatter.parse("Ann <ann@example.org")));
	}

	@Test
	public void serverSettingsGoThroughTheStoreUriIntact() throws Exception {
		String uri = StoreUriBuilder.createStoreUri(new ServerSettings("IMAP", "mail.example.org", 993,
				ConnectionSecurity.SSL_TLS_REQUIRED, "CRAM_MD5", "ann@example.org", "p:w@d", null));
		assertEquals("imap+ssl+://CRAM_MD5:ann%2540example.org:p%253Aw%2540d@mail.example.org:993", uri);

		Store imap = Store.getInstance(uri);
		assertTrue(imap instanceof ImapStore);
		assertEquals(ImapStore.AuthType.CRAM_MD5, ((ImapStore) imap).getAuthType());

		MailAccount account = new MailAccount();
		account.setStoreUri(uri);
		assertEquals("ann@example.org", account.getUsername());
		assertEquals("p:w@d", account.getPassword());

		String pop = StoreUriBuilder.createStoreUri(new ServerSettings("POP3", "pop.example.org", 995,
				ConnectionSecurity.SSL_TLS_OPTIONAL, "PLAIN", "ann", "secret", null));
		assertEquals("pop3+ssl://ann:secret@pop.example.org:995", pop);
		assertTrue(Store.getInstance(pop) instanceof Pop3Store);
	}

	@Test
	public void aStoreNobodyServesIsRefused() {
		try {
			Store.getInstance("webdav+ssl+://ann:secret@mail.example.org");
			fail("WebDAV has no store here");
		} catch (MessagingException expected) {
		}
	}

	@Test
	public void aServerThatIsNotThereFailsTheCheckWithoutACertificateError() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Store store = Store.getInstance("imap://PLAIN:ann:secret@127.0.0.1:" + port);

		try {
			store.checkSettings();
			fail("connected to nothing");
		} catch (CertificateValidationException e) {
			fail("not a certificate problem");
		} catch (MessagingException expected) {
		}
	}

	@Test
	public void theCramMd5AnswerIsTheOneOfRfc2195() {
		assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw",
				CramMd5Auth.computeCramMd5("tim", "tanstaaftanstaaf",
						"PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+"));
	}
}
