package com.torrofen.printhand.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import app.common.StorageUtils;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.mail.mime.MessageUtil;
import com.torrofen.printhand.mail.store.StoreUriBuilder;
import com.torrofen.printhand.rendering.Rendering;
import com.torrofen.printhand.rendering.RenderingFiles;
import com.torrofen.printhand.rendering.RenderingFilesTest;
import com.torrofen.printservice.IPage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A PDF attached to a mail on the local IMAP server prints: EmailConversationFragment fetches the
 * attachment through the store into the cache, and the file preview renders it with RenderingFiles
 * into the pages a printer gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailPrintTest {

	/** The file preview's renderer (ActivityPreviewFiles.Renderer): its page count and pages. */
	static class Pages extends RenderingFiles {
		Pages(Context context) {
			super("", context);
		}

		int count() {
			return numItems;
		}

		IPage page(int number) {
			return createPage(number, 612, 792, 72, 72);
		}
	}

	static class NoDownload extends IServiceCallback.Stub {
		@Override public void onFileOpen(int page, int completed) {}
		@Override public void onLibraryDownload(int percent) {}
		@Override public String onPasswordRequired() { return null; }
		@Override public boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) { return false; }
	}

	private GreenMail greenMail;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TempFileBody.setTempDirectory(StorageUtils.getCacheDir(context, false));

		// the lib_k2render pack in place, as RenderingFilesTest installs it
		RenderingFilesTest.installRenderPack(context);

		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		greenMail.start();
		GreenMailUser user = greenMail.setUser("ann@example.org", "ann", "secret");
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("carol@example.org", "Carol Reed"));
		message.setRecipients(jakarta.mail.Message.RecipientType.TO, "ann@example.org");
		message.setSubject("Floor plan");
		message.setSentDate(new Date());
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The plan is attached.", "UTF-8");
		MimeBodyPart pdf = new MimeBodyPart();
		pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(squarePdf(), "application/pdf")));
		pdf.setFileName("plan.pdf");
		pdf.setDisposition(jakarta.mail.Part.ATTACHMENT);
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(text);
		mixed.addBodyPart(pdf);
		message.setContent(mixed);
		message.saveChanges();
		user.deliver(message);
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/** One Letter page with a black 2-inch square an inch from the top left. */
	private static byte[] squarePdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.setNonStrokingColor(0f, 0f, 0f);
				content.addRect(72, 792 - 72 - 144, 144, 144);
				content.fill();
			}
			document.save(out);
		}
		return out.toByteArray();
	}

	private static boolean dark(int pixel) {
		return Color.red(pixel) < 96 && Color.green(pixel) < 96 && Color.blue(pixel) < 96;
	}

	@Test
	public void aPdfAttachmentFromTheServerRendersIntoPrintablePages() throws Exception {
		MailAccount account = new MailAccount();
		account.setStoreUri(StoreUriBuilder.createStoreUri(new ServerSettings("IMAP", "127.0.0.1",
				greenMail.getImap().getPort(), ConnectionSecurity.NONE, "PLAIN", "ann", "secret", null)));

		// EmailConversationFragment: its view clears the cache it saves attachments to, the message
		// is opened, then the attachment tapped
		File cache = StorageUtils.getCacheDir(context, true);
		Folder folder = account.getStore().getFolder("INBOX");
		folder.open(Folder.OpenMode.READ_WRITE);
		MailMessage message = folder.getMessage(folder.getMessages(1, 1, new Date(0), null)[0].getUid());
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.BODY_SANE);
		fp.add(FetchProfile.Item.STRUCTURE);
		folder.fetch(new MailMessage[] { message }, fp, null);
		List<Part> attachments = MessageUtil.getAttachments(message);
		assertEquals(1, attachments.size());
		folder.fetchPart(message, attachments.get(0), null);
		folder.close();
		File file = new File(cache, "plan.pdf");
		FileOutputStream fileOut = new FileOutputStream(file);
		InputStream in = attachments.get(0).getBody().getInputStream();
		byte[] buf = new byte[4096];
		int read;
		while ((read = in.read(buf)) != -1) {
			fileOut.write(buf, 0, read);
		}
		in.close();
		fileOut.close();

		// ActivityPreviewFiles opens the file; its pages are what the printer gets
		Rendering.setServiceCallback(new NoDownload());
		Pages pages = new Pages(context);
		final CountDownLatch done = new CountDownLatch(1);
		final Result[] error = new Result[1];
		pages.setData(Uri.fromFile(file), null, new RenderingFiles.ISetDataCallback() {
			@Override
			public void ready() {
				done.countDown();
			}

			@Override
			public void error(Result result) {
				error[0] = result;
				done.countDown();
			}
		});
		assertTrue("the attachment did not open", done.await(60, TimeUnit.SECONDS));
		assertNull(error[0]);
		assertEquals(1, pages.count());

		android.graphics.Picture picture = pages.page(0).getPicture();
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		assertEquals(612, bitmap.getWidth());
		assertTrue(dark(bitmap.getPixel(144, 144)));
		assertFalse(dark(bitmap.getPixel(400, 600)));
		pages.destroy();
	}
}
