package com.torrofen.printhand.gmail;

import app.common.net.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Gmail over its REST API, answered by a stand-in on a loopback port that the server-base
 * setting points at: the labels, the thread list page by page with its summaries, and a thread
 * read with its bodies and attachment, as GmailFragment and ConversationFragment call them.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailTest {

	private GmailStandIn standIn;
	private Gmail gmail;

	@Before
	public void startStandIn() throws Exception {
		standIn = new GmailStandIn("token-1");
		System.setProperty(ServiceHost.PROPERTY, standIn.base());
		gmail = Gmail.getInstance();
		gmail.setAccessToken("token-1");
	}

	@After
	public void stopStandIn() {
		System.clearProperty(ServiceHost.PROPERTY);
		standIn.stop();
	}

	@Test
	public void theInboxListsItsThreadsWithSummaries() throws Exception {
		Map<String, String> labels = gmail.getLabels();
		assertEquals("Work", labels.get("Label_1"));
		assertTrue(labels.containsKey("INBOX"));
		assertFalse(labels.containsKey("CHAT"));

		// GmailFragment: a label chosen, then pages of thread ids and their summaries.
		gmail.setLabelIds(new String[] {"INBOX"});
		String[] ids = gmail.listThreadIds(22);
		assertEquals(Arrays.asList("t2", "t1"), Arrays.asList(ids));
		assertFalse(gmail.hasMore);
		Gmail.ThreadSummary[] summaries = gmail.fetchThreadSummaries(ids);

		assertEquals(2, summaries.length);
		Gmail.ThreadSummary report = summaries[0];
		assertEquals("t2", report.id);
		assertEquals("Quarterly report", report.subject);
		assertEquals("Carol Reed, Me (2)", report.senders);
		assertEquals(2, report.messageCount);
		assertTrue(report.unread);
		assertTrue(report.starred);
		assertTrue(report.hasAttachment);
		assertEquals(1767517200000L, report.date.getTime());

		Gmail.ThreadSummary lunch = summaries[1];
		assertEquals("Lunch", lunch.subject);
		assertEquals("Bob Stone ", lunch.senders);
		assertFalse(lunch.unread);
		assertFalse(lunch.hasAttachment);
	}

	@Test
	public void threadIdsComePageByPageUntilTheLast() throws Exception {
		gmail.setLabelIds(new String[0]);
		assertEquals(Arrays.asList("t2"), Arrays.asList(gmail.listThreadIds(1)));
		assertTrue(gmail.hasMore);
		assertEquals(Arrays.asList("t1"), Arrays.asList(gmail.listThreadIds(1)));
		assertFalse(gmail.hasMore);
		assertEquals(0, gmail.listThreadIds(1).length);

		gmail.setLabelIds(new String[] {"STARRED"});
		assertEquals(Arrays.asList("t2"), Arrays.asList(gmail.listThreadIds(22)));
	}

	@Test
	public void aThreadIsReadWithItsBodiesAndItsAttachmentDownloads() throws Exception {
		Gmail.MessageDetail[] messages = gmail.getThread("t2");
		assertEquals(2, messages.length);

		Gmail.MessageDetail report = messages[0];
		assertEquals("m2", report.id);
		assertEquals("Carol Reed <carol@example.org>", report.from);
		assertEquals(Arrays.asList(GmailStandIn.EMAIL), Arrays.asList(report.to));
		assertEquals("The report is attached.<br />Carol", report.body);
		assertTrue(report.unread);
		assertEquals(1, report.attachments.size());
		Gmail.Attachment attachment = report.attachments.get(0);
		assertEquals("report.pdf", attachment.fileName);
		assertEquals("application/pdf", attachment.mimeType);

		Gmail.MessageDetail reply = messages[1];
		assertEquals("<p>Thanks!</p>", reply.body);
		assertTrue(reply.starred);

		// ConversationFragment: a tap on the attachment downloads it into the cache.
		final int[] progress = {-1};
		gmail.downloadAttachment(attachment, new Gmail.ProgressListener() {
			@Override
			public void onProgress(int percent) {
				progress[0] = percent;
			}
		});
		File file = new File(gmail.getAttachmentPath(attachment));
		assertTrue(gmail.isAttachmentCached(attachment));
		assertArrayEquals(GmailStandIn.PDF, Files.readAllBytes(file.toPath()));
		assertEquals(100, progress[0]);
	}

	@Test
	public void aRefusedTokenEndsAsAnAuthError() throws Exception {
		gmail.setAccessToken("expired");
		try {
			gmail.getLabels();
			fail("the stand-in accepted a wrong token");
		} catch (Gmail.GmailAuthException expected) {
		}
		try {
			gmail.getThread("t1");
			fail("the stand-in accepted a wrong token");
		} catch (Gmail.GmailAuthException expected) {
		}
	}

	@Test
	public void aThreadTheServerLacksIsAnError() throws Exception {
		try {
			gmail.getThread("nope");
			fail("read a thread that is not there");
		} catch (Gmail.GmailAuthException e) {
			fail("not an auth problem");
		} catch (Gmail.GmailException expected) {
		}
	}
}
