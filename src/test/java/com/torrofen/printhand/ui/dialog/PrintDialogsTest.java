package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.rendering.RenderingFilesTest;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.standin.RawPrinterServer;
import com.torrofen.printservice.util.UserInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import app.common.net.ServiceHost;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs a print job meets on its way, opened as the preview screens open them: the print
 * range dialog before the job, the progress with its cancel button while it runs, the error and
 * its troubleshooting hint when it fails, and the licence retry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDialogsTest {

	private Context context;
	private RawPrinterServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// the lib_k2render pack as the app installs it (see RenderingFilesTest)
		RenderingFilesTest.installRenderPack(context);
		server = new RawPrinterServer();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		System.clearProperty(ServiceHost.PROPERTY);
	}

	/** The stand-in TSC label printer on loopback as the current printer, and the purchase made. */
	private void setUpPrinter() throws Exception {
		Printer printer = new Printer(IPrinter.TYPE_WIFI);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		RawAddress address = new RawAddress("raw_tsc", "pdl://127.0.0.1:" + server.getPort());
		printer.addTransport(address);
		DiscoveredPrinter driver = new TscDriver(context).getPrinters().get(0);
		final CountDownLatch done = new CountDownLatch(1);
		PrintHand.printerManager.setup(printer, driver, address, true, new com.torrofen.printservice.ISetupPrinterCallback() {
			@Override public void start() {}
			@Override public void libraryPackInstallationProcess(int percent) {}
			@Override public void finish(com.torrofen.printservice.Result r) {
				done.countDown();
			}
		});
		waitFor("the printer setup", 60000, () -> done.getCount() == 0);
		assertSame(printer, PrintHand.printerManager.getCurrentPrinter());
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
	}

	/** A preview of a two-page PDF, as a viewer intent opens it. */
	private ActivityPreviewFiles previewPdf() throws Exception {
		File file = new File(context.getCacheDir(), "two.pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.LETTER));
			document.addPage(new PDPage(PDRectangle.LETTER));
			document.save(file);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf")
				.setClass(context, ActivityPreviewFiles.class);
		final ActivityPreviewFiles activity = Robolectric.buildActivity(ActivityPreviewFiles.class, intent).setup().get();
		waitFor("the document to open", 60000, () -> ((TextView) shownGroup(activity).findViewById(R.id.preview_name)).getText().length() > 0);
		return activity;
	}

	/** A preview of a picture, the host of the dialogs that need no document. */
	private ActivityPreviewImages previewPicture() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		File file = new File(context.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png")
				.setClass(context, ActivityPreviewImages.class);
		ActivityPreviewImages activity = Robolectric.buildActivity(ActivityPreviewImages.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static ViewGroup shownGroup(Activity activity) {
		View h = activity.findViewById(R.id.preview_dashboard_h);
		return (ViewGroup) (h.isShown() ? h : activity.findViewById(R.id.preview_dashboard_v));
	}

	private static String messageOf(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/** A progress dialog keeps its text in its own view, not in the alert's message. */
	private static String progressText(Dialog dialog) {
		return ((TextView) ReflectionHelpers.getField(dialog, "mMessageView")).getText().toString();
	}

	/** All the bytes the stand-in printer received, once it has been quiet for 3 s after a page. */
	private String sentUntilQuiet() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		byte[] job;
		for (int n = 0; (job = server.awaitJob(n, sent.toString("ISO-8859-1").contains("PRINT 1,1") ? 3000 : 30000)) != null; n++) {
			sent.write(job);
		}
		return new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void printRangeDialogSendsOnlyTheTypedRange() throws Exception {
		setUpPrinter();
		ActivityPreviewFiles activity = previewPdf();

		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.label_print_options), shadowOf(dialog).getTitle().toString());
		RadioButton range = (RadioButton) dialog.findViewById(R.id.print_range);
		// no thumbnail is checked, so "selected pages" is off; two pages offer a range
		assertTrue(((RadioButton) dialog.findViewById(R.id.print_all)).isChecked());
		assertFalse(dialog.findViewById(R.id.print_selected).isEnabled());
		assertTrue(range.isEnabled());
		EditText copies = (EditText) dialog.findViewById(R.id.print_copies);
		dialog.findViewById(R.id.print_copies_minus).performClick();
		assertEquals("1", copies.getText().toString());

		EditText pages = (EditText) dialog.findViewById(R.id.print_pages);
		pages.performClick();
		assertTrue(range.isChecked());
		pages.setText("2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		String job = sentUntilQuiet();
		assertEquals(1, count(job, "BITMAP "));
		assertEquals(1, count(job, "PRINT 1,1"));
	}

	@Test
	public void aFailedPrintShowsTheErrorAndItsTroubleshootingHint() throws Exception {
		setUpPrinter();
		ActivityPreviewImages activity = previewPicture();
		server.close();

		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the error dialog", 60000, () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
					&& activity.getString(R.string.error_printing).equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()));
		});
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = messageOf(error);
		// the engine's own words follow the kind of error
		assertTrue(message, message.endsWith(activity.getString(R.string.error_detailed) + " Connection refused"));

		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.troubleshooting), shadowOf(info).getTitle().toString());
		// the JVM's "Connection refused" holds none of the texts with a hint of their own
		assertEquals(activity.getString(R.string.troubleshoot_default),
				((TextView) info.findViewById(R.id.solution)).getText().toString());
		assertEquals(activity.getString(R.string.button_contact_support), info.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void noConnectionDuringSetupOffersTheWifiSettings() throws Exception {
		ActivityPreviewImages activity = previewPicture();
		OperationStage stage = OperationStage.SETUP_ERROR;
		PrintResult.ERROR_NO_CONNECTION.setMessage("");
		stage.setResult(PrintResult.ERROR_NO_CONNECTION);

		activity.handlePrintError(stage);
		shadowOf(getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.error_setup), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.wizard_text_no_internet), messageOf(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelOnThePrintProgressAsksTheJobToStop() throws Exception {
		ActivityPreviewImages activity = previewPicture();

		activity.showProgressWithCancel(activity.getString(R.string.label_processing), 0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(R.string.label_processing), progressText(progress));
		assertFalse(shadowOf(progress).isCancelable());

		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue((Boolean) ReflectionHelpers.getField(activity, "printCanceled"));
		Dialog canceling = ShadowDialog.getLatestDialog();
		assertTrue(canceling.isShowing());
		assertEquals(activity.getString(R.string.label_canceling), progressText(canceling));
	}

	@Test
	public void cancelableProgressCallsItsCallerBack() throws Exception {
		ActivityPreviewImages activity = previewPicture();
		final int[] cancelled = {0};

		activity.showCancelableProgress(new ActivityBase.CancelCallback() {
			@Override
			public void cancel() {
				cancelled[0]++;
			}
		});
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.label_loading), progressText(progress));
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals(1, cancelled[0]);
		assertEquals(activity.getString(R.string.label_canceling), progressText(ShadowDialog.getLatestDialog()));
		activity.dismissProgress();
		assertFalse(progress.isShowing());
	}

	@Test
	public void errorWithRetryOffersTroubleshootingAndRetries() throws Exception {
		ActivityPreviewImages activity = previewPicture();
		final int[] retried = {0};

		activity.showErrorWithRetry(R.string.error_code_field_empty, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retried[0]++;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_code_field_empty), messageOf(dialog));
		// the free version's button opens the hint and retries as well
		assertEquals(activity.getString(R.string.troubleshooting), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals(1, retried[0]);
		assertEquals(activity.getString(R.string.troubleshooting), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void confirmDialogWithAThirdChoiceCallsItsListener() throws Exception {
		ActivityPreviewImages activity = previewPicture();
		final int[] neutral = {0};

		activity.showConfirmDialog(R.string.wizard_text_no_internet, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				neutral[0]++;
			}
		}, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.label_error), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.wizard_text_no_internet), messageOf(dialog));
		assertEquals(activity.getString(R.string.radiobutton_switch_wifi_on), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.button_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, neutral[0]);
	}

	@Test
	public void supportDialogRetriesTheLicenceAndReportsTheRefusal() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(ServiceHost.PROPERTY, "http://127.0.0.1:" + closedPort);
		ActivityPreviewImages activity = previewPicture();

		activity.showSupportDialog();
		shadowOf(getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.dialog_upgrade_required), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.label_connect_internet),
				((TextView) dialog.findViewById(R.id.label_message)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the licence check's answer", 60000, () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
					&& activity.getString(R.string.error_unauthorized).equals(messageOf(latest));
		});
		assertFalse(PrintHand.isPremium());
	}
}
