/*
 * Renders a fixed one-page test print from the bundled test_page.png asset, with no real source,
 * target or native libraries. createPreviewRenderer returns a renderer that can either record the
 * whole page into a Picture or draw it tile by tile into bitmaps. Both paths decode the asset
 * through loadTestBitmap and place the image with the same 75-pixel margins and centring offsets.
 * loadTestBitmap retries decoding at smaller sample sizes after an OutOfMemoryError, using
 * RenderingV2.collectGarbage and a reflective external-memory release. setContext must be called
 * before rendering, because the asset is opened through the context.
 */
package com.torrofen.printhand.rendering;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.Pair;

import com.torrofen.printhand.rendering.utils.Library;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Rendering of a single page from the bundled `test_page.png` asset.
 */
public class RenderingTestPageV2 extends RenderingV2 {

    public RenderingTestPageV2() {
        // Matches the "testpage" key that RenderingBuilder.build switches on.
        name = "testpage";
    }

    @Override
    public void startRender(RenderCallback renderCallback, boolean force) {
        // There is no real rendering process; the page is available right away.
    }

    @Override
    public void setSourceName(String sourceName) {
        // The bundled test image lives in assets, so a source name is irrelevant.
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public void setTargetName(String targetName) {
        // Not used by the test page.
    }

    @Override
    public Library[] getLibraries() {
        // No native libraries are needed, so an empty array is returned rather than null.
        return new Library[0];
    }

    @Override
    public Pair<Integer, Integer> getPageDimensions(int pageNumber, int dpi) {
        return null;
    }

    @Override
    public PageRenderer createPreviewRenderer(int dpi, int screenWidth, int screenHeight, int input4, int screenRotation) {
        return new PageRenderer() {
            // Source-image row where the next tile's strip begins; shared across renderTile calls
            // on this renderer, so tiles must arrive top to bottom.
            private float zoomFactor = 0f;

            @Override
            public Picture createPicture() {
                // The asset is decoded again on every call; if decoding fails the bitmap is null
                // and both image sizes become 0.
                Bitmap testBitmap = loadTestBitmap();

                // Sizes used here:
                // - origImageWidth/Height come from the bundled test image.
                // - srcImageWidth/Height is the source rect size used when scaling the image.
                int origImageWidth = testBitmap != null ? testBitmap.getWidth() : 0;
                int origImageHeight = testBitmap != null ? testBitmap.getHeight() : 0;

                int srcImageHeight;
                int srcImageWidth;
                if ((origImageWidth > origImageHeight
                        && origImageWidth / (double) origImageHeight <= origImageWidth / (double) origImageHeight)
                        || (origImageWidth <= origImageHeight
                        && origImageWidth / (double) origImageHeight <= origImageWidth / (double) origImageHeight)) {
                    // The bracket cancels to zero for non-zero sizes, e.g. 1000×1400 gives
                    // 1000*1400/1400-1000 = 0, so the source rect covers the whole image.
                    srcImageWidth = origImageWidth - (origImageWidth * origImageHeight / origImageHeight - origImageWidth)
                            * origImageHeight / origImageHeight / 2 * 2;
                    srcImageHeight = origImageHeight;
                } else {
                    srcImageHeight = origImageHeight - (origImageHeight * origImageWidth / origImageWidth - origImageHeight)
                            * origImageWidth / origImageWidth / 2 * 2;
                    srcImageWidth = origImageWidth;
                }

                // The page minus 75-pixel margins on each side gives the printable area:
                // 2550-75-75 = 2400 and 3300-75-75 = 3150.
                final int WIDTH = 2550;
                final int HEIGHT = 3300;
                final int MAX_PAGE_WIDTH = 2400;
                final int MAX_PAGE_HEIGHT = 3150;
                final int PE_LEFT_MARGIN = 75;
                final int PE_RIGHT_MARGIN = 75;
                final int PE_BOTTOM_MARGIN = 75;
                final int PE_TOP_MARGIN = 75;

                // An image wider than the printable width is centred by shifting it left by half
                // the excess, e.g. width 2600 gives 75 - 100 = -25; narrower images start at the
                // margin, 75.
                final int OFFSET_X = PE_LEFT_MARGIN +
                        ((origImageWidth - MAX_PAGE_WIDTH) < 0 ? 0 : -(origImageWidth - MAX_PAGE_WIDTH) / 2);
                final int OFFSET_Y = PE_TOP_MARGIN +
                        ((origImageHeight - MAX_PAGE_HEIGHT) < 0 ? 0 : -(origImageHeight - MAX_PAGE_HEIGHT) / 2);

                Picture picture = new Picture();
                Paint imagePaint = RenderingV2.createDefaultPaint();

                Canvas canvas = picture.beginRecording(WIDTH, HEIGHT);
                canvas.drawColor(Color.WHITE);
                // Save and restore keep any canvas state changes from the bitmap draw away from
                // the margin fills below.
                canvas.save();

                // Scale from the src rect to the dest rect.
                canvas.drawBitmap(
                        testBitmap,
                        new Rect(0, 0, srcImageWidth, srcImageHeight),
                        new Rect(OFFSET_X, OFFSET_Y, OFFSET_X + origImageWidth, OFFSET_Y + origImageHeight),
                        imagePaint
                );
                canvas.restore();

                // Fill margins with white.
                Paint fillPaint = RenderingV2.createDefaultPaint();
                fillPaint.setColor(Color.WHITE);
                fillPaint.setStyle(Paint.Style.FILL);
                // White-fills all four margins after the image so any part of an oversized image
                // that spills into the border is covered, e.g. the -25..75 and 2475..2575 bands of
                // a 2600-wide image.
                canvas.drawRect(new Rect(0, 0, WIDTH, PE_TOP_MARGIN), fillPaint);
                canvas.drawRect(new Rect(0, HEIGHT - PE_BOTTOM_MARGIN, WIDTH, HEIGHT), fillPaint);
                canvas.drawRect(new Rect(0, 0, PE_LEFT_MARGIN, HEIGHT), fillPaint);
                canvas.drawRect(new Rect(WIDTH - PE_RIGHT_MARGIN, 0, WIDTH, HEIGHT), fillPaint);

                picture.endRecording();
                return picture;
            }

            @Override
            public Bitmap renderTile(Rect tileRect) {
                Rect rect = new Rect(tileRect);
                // Each tile is its own bitmap sized to the requested rect, with the image placed
                // in page coordinates and then shifted into tile coordinates.
                Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

                // These constants and the offset formulas must stay identical to createPicture so
                // tiled output lines up with the recorded Picture.
                final int MAX_PAGE_WIDTH = 2400;
                final int MAX_PAGE_HEIGHT = 3150;
                final int PE_LEFT_MARGIN = 75;
                final int PE_TOP_MARGIN = 75;

                Bitmap image = loadTestBitmap();
                int origImageWidth = image != null ? image.getWidth() : 0;
                int origImageHeight = image != null ? image.getHeight() : 0;

                final int OFFSET_X = PE_LEFT_MARGIN +
                        ((origImageWidth - MAX_PAGE_WIDTH) < 0 ? 0 : -(origImageWidth - MAX_PAGE_WIDTH) / 2);
                final int OFFSET_Y = PE_TOP_MARGIN +
                        ((origImageHeight - MAX_PAGE_HEIGHT) < 0 ? 0 : -(origImageHeight - MAX_PAGE_HEIGHT) / 2);

                Paint imagePaint = RenderingV2.createDefaultPaint();

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);

                RectF iRectF = new RectF(OFFSET_X, OFFSET_Y, OFFSET_X + origImageWidth, OFFSET_Y + origImageHeight);
                // Before clipping the rect height equals origImageHeight, so zoom is 1 for any
                // non-zero image height.
                float zoom = origImageHeight / iRectF.height();
                // intersect clips iRectF to the tile; when they do not overlap it returns false
                // and the tile stays plain white.
                boolean drawImage = iRectF.intersect(new RectF(rect));
                if (drawImage) {
                    // A tile starting at page row 0 begins a new pass, so the source row counter
                    // restarts.
                    if (rect.top == 0) {
                        zoomFactor = 0f;
                    }
                    // Example with a 2000×3000 image at Y offset 75: tile rows 0..1000 clip to
                    // 75..1000, giving source rows 0..925; the next tile, 1000..2000, gets source
                    // rows 925..1925.
                    RectF src = new RectF(0, zoomFactor, origImageWidth, zoomFactor + zoom * iRectF.height());
                    zoomFactor += zoom * iRectF.height();
                    // Moves the clipped destination from page coordinates into this tile's bitmap
                    // coordinates.
                    iRectF.offsetTo(iRectF.left - rect.left, iRectF.top - rect.top);
                    Matrix matrix = new Matrix();
                    matrix.setRectToRect(src, iRectF, Matrix.ScaleToFit.FILL);
                    canvas.drawBitmap(image, matrix, imagePaint);
                }

                return bitmap;
            }
        };
    }

    @Override
    public PageRenderer createPageRenderer(int dpi, int imageW, int imageH, int screenOrientation) {
        // Only a preview renderer is provided; this always returns null.
        return null;
    }

    @Override
    public void release() {
        // nothing
    }

    /**
     * Tries up to three decodes of the asset: full size, then inSampleSize 2, then 4, each after
     * collectGarbage. Returns null on an IOException or when all three attempts run out of memory.
     */
    private Bitmap loadTestBitmap() {
        Bitmap testBitmap = null;
        AssetManager am = context.getAssets();

        boolean externalFreed = false;
        int code = 0;
        while (code < 3) {
            try {
                RenderingV2.collectGarbage();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inDither = false;
                if (code > 0) {
                    // code 1 gives 1 << 1 = 2 and code 2 gives 4, halving and then quartering each
                    // dimension.
                    opts.inSampleSize = 1 << code;
                }
                testBitmap = BitmapFactory.decodeStream(
                        am.open("test_page.png"),
                        null,
                        opts
                );
                // The warm-up allocation sits inside the try, so if it runs out of memory the
                // freshly decoded bitmap is recycled and a smaller sample is tried.
                primeBitmapMemory();
                code = 3;
            } catch (IOException e) {
                // A missing or unreadable asset ends the loop at once; retrying would not help.
                code = 3;
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                if (testBitmap != null) {
                    testBitmap.recycle();
                    testBitmap = null;
                }
                // The reflective external-memory release runs at most once, and only after a
                // reduced-size attempt has also failed.
                if (!externalFreed && code > 0) {
                    releaseExternalMemory();
                    externalFreed = true;
                }
                code++;
            }
        }
        return testBitmap;
    }

    private static void primeBitmapMemory() {
        // Allocates and immediately recycles a 512×512 ARGB bitmap (about 1 MB), so an allocation
        // failure surfaces here rather than later during drawing.
        Bitmap warmup = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        if (warmup != null) {
            warmup.recycle();
        }
    }

    /**
     * Looks up dalvik.system.VMRuntime reflectively, reads its external byte count and passes that
     * same count to trackExternalFree. Does nothing when the class is absent, and reports any
     * reflective failure through errorReporter, which must then be set.
     */
    private void releaseExternalMemory() {
        Class<?> vmRuntimeClass = null;

        try {
            vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
            // expected for non-Dalvik runtimes
        }

        if (vmRuntimeClass != null) {
            try {
                Method getRuntime = vmRuntimeClass.getMethod("getRuntime");
                Object runtime = getRuntime.invoke(null);

                Method getExternal = vmRuntimeClass.getMethod("getExternalBytesAllocated");
                Object externalBytes = getExternal.invoke(runtime);

                Method trackExternalFree = vmRuntimeClass.getMethod("trackExternalFree", Long.TYPE);
                trackExternalFree.invoke(runtime, externalBytes);
            } catch (Exception e) {
                e.printStackTrace();
                errorReporter.reportError(e);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Parcelable
    // ---------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes no name, so nothing extra is added; the parcel constructor
        // restores it instead.
        super.writeToParcel(dest, flags);
    }

    protected RenderingTestPageV2(Parcel in) {
        super(in);
        // name is not part of the parcel, so it is set again here, as in the public constructor.
        this.name = "testpage";
    }

    public static final Creator<RenderingTestPageV2> CREATOR = new Creator<RenderingTestPageV2>() {
        @Override
        public RenderingTestPageV2 createFromParcel(Parcel source) {
            return new RenderingTestPageV2(source);
        }

        @Override
        public RenderingTestPageV2[] newArray(int size) {
            return new RenderingTestPageV2[size];
        }
    };
}
