/*
 * Supplies the printer test page: draws a bundled PNG onto a white sheet sized from the current
 * printer's paper and resolution, and hands out rectangular pieces of that sheet as bitmaps. The
 * sheet is recorded once into a Picture and reused for later requests until clearPicture drops it.
 * printTestPage sends this object as the only page of a print job.
 */
package com.torrofen.printhand;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.ui.PreviewActivityBase;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintListener;

import app.crash.CrashReporter;

import java.io.IOException;
import java.util.Vector;

public final class TestPage implements Page {
	
	private Picture picture = null;

    private Bitmap createTestBitmap() {
        Bitmap b = null;
        AssetManager am = PrintHand.getContext().getAssets();
        // Up to three decode attempts at sample sizes 1, 2 and 4; an out-of-memory error moves on
        // to the next, smaller size, while a failure to open the asset stops at once and returns
        // null.
        for (int i = 0; i < 3; i++) {
            try {
                AppEnvironment.forceGarbageCollection();
                Options opts = new Options();
    			opts.inPreferredConfig = Config.ARGB_8888;
    			opts.inDither = false;
                if (i > 0) {
                    opts.inSampleSize = 1 << i;
                }
                b = BitmapFactory.decodeStream(am.open("test_page.png"), null, opts);
                // A 512 by 512 bitmap is made and freed at once to check that memory is left after
                // the decode; if this throws, the decoded image is freed and the next smaller size
                // is tried.
                Bitmap wrkBmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                if (wrkBmp != null) {
                	wrkBmp.recycle();
                }
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (OutOfMemoryError e) {
            	if (b != null) {
        			b.recycle();
        			b = null;
        		}
            }
        }
        return b;
    }
    
	/** The engine's drivers read the page in bands through getBitmap. */
	@Override
	public Bitmap getBitmap(Rect rect) {
		return renderBitmap(rect);
	}

	public Bitmap renderBitmap(Rect rect) {
		if (picture == null) {
	    	// Paper sizes are in points, 72 per inch, so at 300 dpi a 612-point width becomes 612
	    	// * 300 / 72 = 2550 pixels.
	    	int width = PreviewActivityBase.defaultPaperWidth * 300 / 72;
	    	int height = PreviewActivityBase.defaultPaperHeight * 300 / 72;
	    	int hRes = 300;
	    	int vRes = 300;
	        Printer printer = PrintHand.printerManager.getCurrentPrinter();
			if (printer != null) {
				try {
					hRes = printer.getDriverConfig().getHResolution();
					vRes = printer.getDriverConfig().getVResolution();
					width = printer.getDriverConfig().getPaperWidth() * hRes / 72;
					height = printer.getDriverConfig().getPaperHeight() * vRes / 72;
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
			}
			// A 16-point margin, which is 66 pixels at 300 dpi after integer division.
			int xMargin = 16 * hRes / 72; 
			int yMargin = 16 * vRes / 72; 
	    		
	    	picture = new Picture();
	    	Canvas pictureCanvas = picture.beginRecording(width, height);
	    	pictureCanvas.drawColor(Color.WHITE);
	    	Bitmap testPage = createTestBitmap();
		    if (testPage != null) {
		    	// At 300 dpi on a 2550-pixel sheet this is max(850, 600 - 132) = 850; h2 scales
		    	// that by the image's aspect ratio and by the ratio of vertical to horizontal
		    	// resolution.
		    	int w2 = Math.max(width / 3, hRes * 2 - xMargin * 2);
		    	int h2 = w2 * testPage.getHeight() * vRes / (testPage.getWidth() * hRes);
		    	pictureCanvas.drawBitmap(testPage, new Rect(0, 0, testPage.getWidth(), testPage.getHeight()), new Rect(xMargin, yMargin, w2, h2), new DrawPaint());
		    }
			picture.endRecording();
    	}
		
		// Each call returns a new bitmap of the rectangle's size; shifting the canvas by the
		// rectangle's top-left corner means that rect (0, 1000, 2550, 1200), for example, yields
		// the sheet's rows 1000 to 1199.
		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);
    	Canvas bitmapCanvas = new Canvas(bitmap);
    	bitmapCanvas.drawColor(Color.WHITE);
    	
    	bitmapCanvas.translate(-rect.left, -rect.top);
		bitmapCanvas.drawPicture(picture);
		return bitmap;
	}
	
	public void clearPicture() {
		picture = null;
	}
	
	@Override
	public Picture getPicture() {
		return null;
	}

	public void printTestPage(Printer printer, PrintListener listener) {
		Vector<Page> pages = new Vector<Page>(1);
		pages.add(this);
		// The page list holds only this page, and 1 is passed as the immediate argument.
		printer.print("PrintHand test page", pages, 1, listener);
	}

}
