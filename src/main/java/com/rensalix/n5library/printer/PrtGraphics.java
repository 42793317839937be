package com.rensalix.n5library.printer;

import android.graphics.Bitmap;

import com.rensalix.n5library.N5Manager;

import java.io.IOException;
import java.util.Arrays;

/**
 * Provides services for sending graphics images to the printer.
 */
public class PrtGraphics {

    /**
     * Determines the alignment offset.
     *
     * @param    imageWidth               Width of image.
     * @param    alignment                Image alignment.
     * @return   Alignment offset
     */
    private static int alignmentOffset(int imageWidth, ImageAlignment alignment) {

        // Offsets are in dots on a 576-dot line. Images 576 dots or wider, and left alignment, get
        // no offset.
        int offset = 0;

        if (imageWidth < 576) {
            switch (alignment) {
                case IMAGE_RIGHT:
                    // Example: a 400-dot image aligned right starts at dot 176.
                    offset = 576 - imageWidth;
                    break;
                case IMAGE_CENTER:
                    // Example: a 400-dot image centred gets (576 - 400) / 2 = 88 dots, which is 11
                    // whole bytes.
                    offset = (576 - imageWidth) / 2;
                    break;
                default:
                    /* Do nothing... */
            }
        }

        return offset;
    }

    /**
     * Resolves the scaling factor of an image.
     *
     * @param    scale                    Image scaling factor.
     * @param    imageWidth               Width of image.
     * @return   The resolved scaling factor.
     */
    private static int resolveScale(ImageScale scale, int imageWidth) {

        // Any explicit scale is used as is, even if the result is still wider than 576. printImage
        // then crops it.
        if (scale != ImageScale.SCALE_FULL_IMAGE) {
            return scale.getValue();
        } else {
            // SCALE_FULL_IMAGE picks the smallest factor that fits. Example: 1000 dots halves to
            // 500, so the factor is 2. 1300 dots halves to 650, too wide, so the factor is 4 (325
            // dots).
            if (imageWidth <= 576) {
                return ImageScale.SCALE_ONE_TO_ONE.getValue();
            } else if ((imageWidth / ImageScale.SCALE_TWO_TO_ONE.getValue()) <= 576) {
                return ImageScale.SCALE_TWO_TO_ONE.getValue();
            } else {
                return ImageScale.SCALE_FOUR_TO_ONE.getValue();
            }
        }
    }

    /**
     * Packs dithered bit bytes into a byte array with alignment.
     *
     * @param    image                    Dithered Image.
     * @param    alignment                Alignement offset.
     * @return   A byte array with packed bits.
     */
    private static byte[] packBits(byte[][] image, int alignment) {

        // image must have at least one row, and every row must be the same length as row 0.
        int rows = image.length;
        int cols = image[0].length;

        // Each packed row takes ceil((cols + alignment) / 8) bytes. Example: cols 400 and
        // alignment 88 give 61 bytes per row.
        byte[] ditheredImage = new byte[(((cols + alignment)/8) + (((cols + alignment)%8) > 0 ? 1 : 0)) * rows];

        int row = 0;
        int col = 0;
        int bit = 0;

        for (int index=0; index<rows; index++) {

            // Whole bytes of offset are skipped and left zero (blank). The remaining offset bits
            // are counted as already used in the first byte.
            row += (alignment / 8);
            col = 0;
            bit = (alignment % 8);

            while (col < cols) {
                ditheredImage[row] <<= (byte)1;
                // Dithered values are 0 (black) or 255, which is -1 as a signed byte. Negative
                // (white) packs as 0, black packs as 1, most significant bit first.
                ditheredImage[row] |= (byte)(image[index][col]<0?0:1);

                bit++;
                if (bit >= 8) {
                    col++;
                    row++;
                    bit = 0;
                } else {
                    col++;
                }
            }
            // A partial last byte is shifted so its pixels sit in the high bits and the unused low
            // bits stay zero.
            if ((bit % 8) != 0) {
                ditheredImage[row] <<= (byte)(8 - (bit % 8));
                row++;
            }
        }

        return ditheredImage;
    }

    /**
     * Converts Bitmap image into an array of grayscale values.
     *
     * @param    bitmapImage              Bitmap Image.
     * @param    scaleFactor              Scaling factor
     * @param    width                    Imaging width.
     * @param    height                   Imaging height.
     * @return   A byte array representing a grayscale image.
     */
    private static byte[][] bitmapToGrayscale(Bitmap bitmapImage, int scaleFactor, int width, int height) {

        // Pixels are read from the full source row, so it must hold at least (width - 1) *
        // scaleFactor + 1 pixels.
        int imageWidth = bitmapImage.getWidth();

        byte[] grayScale;
        byte[][] grayScaleImage;
        int[] pixelValues;

        grayScaleImage = new byte[height][width];

        int outColumn;
        int inColumn;


        for (int row = 0; row < height; row++) {
            outColumn = 0;

            pixelValues = new int[imageWidth];
            // Reads one source row, every scaleFactor-th row. Nearest-neighbour sampling, with no
            // averaging.
            bitmapImage.getPixels(pixelValues, inColumn = 0, imageWidth, 0, row * scaleFactor, imageWidth, 1);

            grayScale = grayScaleImage[row];

            while (outColumn < width) {
                // Luma weights 21/72/7 add up to 100, so the result stays within 0..255. The byte
                // cast wraps values above 127 to negatives, so readers mask them with 0xff.
                grayScale[outColumn] =
                        (byte) (((((pixelValues[inColumn] & 0x000000FF) >> 0) * 7) +   /* Blue */
                                (((pixelValues[inColumn] & 0x0000FF00) >> 8) * 72) +  /* Green */
                                (((pixelValues[inColumn] & 0x00FF0000) >> 16) * 21))    /* Red */
                                / 100);

                outColumn++;
                inColumn += scaleFactor;
            }
        }

        return grayScaleImage;
    }

    /**
     * Applies the Floyd-Steinberg threshold dithering algorithm.
     *
     * @param    grayScaleImage           Grayscale image.
     * @return   A byte array containing the dithered image.
     */
    private static byte[][] ditherFloydSteinberg(byte[][] grayScaleImage) {

        int rows = grayScaleImage.length;
        int cols = grayScaleImage[0].length;

        for (int row = 0; row < rows; row++) {
            byte[] cur = grayScaleImage[row];
            byte[] next = ((row < rows-1)?grayScaleImage[row+1]:null);
            for (int col = 0; col < cols; col++) {
                // Unsigned view of the stored byte. Each pixel thresholds at 128 to black (0) or
                // white (255).
                int v = cur[col] & 0xff;
                int nv = ((v < 128)?0:255);
                cur[col] = (byte)nv;
                int qe = v-nv;
                // The error spreads 7/16 right, 3/16 down-left, 5/16 down and 1/16 down-right. The
                // shift by 4 divides by 16, rounding toward negative infinity.
                int qe1 = (qe*7)>>4;
                int qe2 = (qe*5)>>4;
                int qe3 = (qe*3)>>4;
                int qe4 = (qe*1)>>4;
                if (col <cols-1) {
                    v = (cur[col+1]&0xff) + qe1;
                    // Neighbours are clamped to 0..255 so the stored byte still unmasks to a valid
                    // level.
                    if (v<0) v=0;
                    if (v>255) v=255;
                    cur[col+1] = (byte)v;
                }
                if (next!=null) {
                    if (col>0) {
                        v = (next[col-1]&0xff) + qe3;
                        if (v<0) v=0;
                        if (v>255) v=255;
                        next[col-1] = (byte)v;
                    }
                    v = (next[col+0]&0xff) + qe2;
                    if (v<0) v=0;
                    if (v>255) v=255;
                    next[col+0] = (byte)v;
                    if (col <cols-1) {
                        v = (next[col+1]&0xff) + qe4;
                        if (v<0) v=0;
                        if (v>255) v=255;
                        next[col+1] = (byte)v;
                    }
                }
            }
        }

        // The input array is changed in place and also returned.
        return grayScaleImage;
    }

    /**
     * Prints a black line of the specified height.
     *
     * @param    height                   Height in dots.
     */
    public static void printBlackLine(int height) {

        // 72 bytes is 576 dots / 8, one full-width row of set bits.
        byte[] blackLine = new byte[height * 72];
        Arrays.fill(blackLine, (byte)-1);

        printGraphic(height, 576, blackLine);
    }

    /**
     * Prints a graphic.
     *
     * @param    height                   Height of graphic.
     * @param    width                    Width of graphic.
     * @param    image                    Byte array containing packed bits.
     * @return   True if the graphic parameters were valid and the graphic was sent.
     */
    public static boolean printGraphic(int height, int width, byte[] image) {

        boolean result = false;

        // The height limit of 255 rows per call is why printImage sends tall images in bands.
        if ((height >= 1) && (height <= 255)) {
            if ((width >= 1) && (width <= 576)) {
                int binSize = (width / 8) + (((width % 8) > 0) ? 1 : 0);

                // Anything that is not exactly ceil(width / 8) bytes per row is rejected without
                // being sent, and false is returned.
                if (image.length == (binSize * height)) {
                    try {
                        // Pending text is flushed first so it prints ahead of the graphic. Flush
                        // failures do not stop the graphic.
                        PrtTextStream.flush();
                    } catch (IOException e) {
                        /* Ignore... */
                    }

                    N5Manager.getInstance().printGraphic(image, height, width);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Prints a Bitmap image.
     *
     * @param    bitmapImage              Bitmap image.
     * @param    scale                    Scaling factor.
     * @param    alignment                Image alignment.
     * @return   Always true.
     */
    public static boolean printImage(Bitmap bitmapImage, ImageScale scale, ImageAlignment alignment) {

        int imageWidth = bitmapImage.getWidth();
        int imageHeight = bitmapImage.getHeight();
        int scaleFactor = resolveScale(scale, imageWidth);
        int width = imageWidth / scaleFactor;
        int height = imageHeight / scaleFactor;

        // Cropping keeps only the leftmost 576 dots.
        if (width >= 576)
            width = 576;

        byte[][] grayScaleImage = ditherFloydSteinberg(bitmapToGrayscale(bitmapImage, scaleFactor, width, height));

        int byteAlignment = alignmentOffset(width, alignment);
        byte[] ditheredImage = packBits(grayScaleImage, byteAlignment);
        // The sent width includes the alignment offset, so each band is full packed rows of
        // graphicSize bytes.
        int graphicWidth = byteAlignment + width;
        int graphicSize = (graphicWidth / 8) + ((graphicWidth % 8) > 0 ? 1 : 0);

        int index = 0;
        int rows;

        // Bands of at most 255 rows. Example: 600 rows go out as 255, 255 and 90. The printGraphic
        // result is ignored, which is why printImage always returns true.
        while (index < height) {

            rows = height - index;

            if (rows >= 255) {
                rows = 255;
            }

            printGraphic(rows, graphicWidth, Arrays.copyOfRange(ditheredImage, (index * graphicSize), (index * graphicSize) + (graphicSize * rows)));

            index += rows;
        }

        return true;
    }

}
