package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.IBinder;

import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printservice.IPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An image handed to the intent API becomes a printer page: loaded from its file, scaled to the
 * chosen photo size and drawn on a white page of the paper's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingImagesTest {

	private static final int RED = Color.rgb(255, 0, 0);

	private String writeImage(int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless and ignores the quality, so pixels read back exactly as RED.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private RenderingImages renderingOf(String path) {
		Context context = RuntimeEnvironment.getApplication();
		RenderingImages rendering = new RenderingImages("", context);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		rendering.setData(false, null, paths, null, null);
		return rendering;
	}

	private static Bitmap play(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}

	private static XOption option(RenderingImages rendering, String id) {
		for (XOption option : rendering.getOptions()) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		throw new AssertionError("no option " + id);
	}

	@Test
	public void aWideImageFillsA4x6PhotoAtTheTopLeftOfALandscapeLetterPage() throws Exception {
		RenderingImages rendering = renderingOf(writeImage(300, 200, RED));

		IPage page = rendering.createPage(0, 612, 792, 72, 72);
		Picture picture = page.getPicture();

		// Auto orientation turns the letter page for the wide image; 4"x6" at 72 dpi lies across.
		assertEquals(792, picture.getWidth());
		// A 6x4-inch photo at 72 dpi is 432 x 288; the 3:2 image fills it exactly.
		assertEquals(612, picture.getHeight());
		Bitmap printed = play(picture);
		assertEquals(RED, printed.getPixel(10, 10));
		// (420, 280) lies inside 432 x 288; (440, 10) is right of it and (10, 300) below it.
		assertEquals(RED, printed.getPixel(420, 280));
		assertEquals(Color.WHITE, printed.getPixel(440, 10));
		assertEquals(Color.WHITE, printed.getPixel(10, 300));
	}

	@Test
	public void marginsAndCentringMoveThePhotoIntoThePage() throws Exception {
		RenderingImages rendering = renderingOf(writeImage(200, 300, RED));
		option(rendering, "margins").setValue(3);
		option(rendering, "align").setValue(1);

		Picture picture = rendering.createPage(0, 612, 792, 72, 72).getPicture();

		assertEquals(612, picture.getWidth());
		assertEquals(792, picture.getHeight());
		Bitmap printed = play(picture);
		// A 4"x6" portrait photo (288x432) centred on the page inside half-inch margins.
		assertEquals(Color.WHITE, printed.getPixel(70, 396));
		assertEquals(RED, printed.getPixel(306, 396));
		assertEquals(RED, printed.getPixel(170, 190));
		assertEquals(Color.WHITE, printed.getPixel(306, 170));
	}

	@Test
	public void theGrayscaleOptionPrintsTheColourAsGray() throws Exception {
		RenderingImages rendering = renderingOf(writeImage(300, 200, RED));
		option(rendering, "color").setValue(1);

		Bitmap printed = play(rendering.createPage(0, 612, 792, 72, 72).getPicture());

		int pixel = printed.getPixel(10, 10);
		assertEquals(Color.red(pixel), Color.green(pixel));
		assertEquals(Color.green(pixel), Color.blue(pixel));
		// Equal channels alone would also pass for white, so white is ruled out.
		assertNotEquals(Color.WHITE, pixel);
	}

	@Test
	public void anImageThatCannotBeLoadedGivesAWhitePage() throws Exception {
		RenderingImages rendering = renderingOf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png").getPath());

		Bitmap printed = play(rendering.createPage(0, 612, 792, 72, 72).getPicture());

		// A failed load still gives a page, left blank.
		assertEquals(Color.WHITE, printed.getPixel(306, 396));
	}

	@Test
	public void printingWithNoPrinterSetUpEndsPrinterNotInstalled() throws Exception {
		// Precondition: a fresh application has no current printer.
		assertNull(PrintHand.printersManager.getCurrentPrinter());
		RenderingImages rendering = renderingOf(writeImage(30, 20, RED));
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<Result> finished = new AtomicReference<Result>();

		rendering.print(new IPrintCallback.Stub() {
			@Override public void start() {}
			@Override public void startingPrintJob() {}
			@Override public void preparePage(int page) {}
			@Override public void sendingPage(int page, int progress) {}
			@Override public void finishingPrintJob() {}
			@Override public boolean needCancel() { return false; }

			@Override
			public void finish(Result result, int pagesPrinted) {
				finished.set(result);
				done.countDown();
			}
		});

		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(Result.PRINTING_ERROR, finished.get());
		assertEquals(ResultType.ERROR_PRINTER_NOT_INSTALLED, finished.get().getType());
	}
}
