/*
 * Turns an Android Bitmap into monochrome printer raster bytes. The constructor copies ARGB pixels
 * into a row-major array, scaling down anything wider than maxWidth. Each builder then optionally
 * dithers that array in place, packs eight pixels per byte with 1 for dark (channel average below
 * 127), and frames rows or 24-line bands in its own layout. The first result of any builder is
 * kept in cachedData and returned by every later builder call, whatever its format or dither flag.
 */
package com.torrofen.printservice.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.List;

public class RasterImage {
	
	int height;
	int width;
	int pixels[];
	boolean dither;
	/**
	 * Set to null only by the constructor, so each object yields a single byte stream.
	 */
	byte[] cachedData;
	
	private int average(int r, int g, int b) {
		return (r + g + b) / 3;
	}
	
	public RasterImage(Bitmap bitmap, boolean dither, int maxWidth) {
		try {
			if (bitmap.getWidth() > maxWidth) {
				scaleToWidth(bitmap, maxWidth);
			} else {
				height = bitmap.getHeight();
				width = bitmap.getWidth();
				pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						pixels[pixelIndex(x, y)] = bitmap.getPixel(x, y);
					}
				}
			}
			this.dither = dither;
			this.cachedData = null;
		} catch (OutOfMemoryError e) {
			throw e;
		}
	}
	
	/**
	 * Converts bitmap to raster data
	 */
	public byte[] getRasterData(boolean detectNull) {
		if (cachedData != null) {
			return cachedData;
		}
		if (dither) {
			ditherFloydSteinberg(1.5f);
		}
		// Bytes per row, rounded up. Width 100 gives w 13, and the bits past the image edge stay 0
		// (white).
		int w = width / 8;
		if (width % 8 != 0) {
			w++;
		}
		int empty = 0;
		List<byte[]> temp = new ArrayList<byte[]>();
		int size = 7 + 2 + w;
		int len;
		byte[] row = new byte[size];
		int n = 0;
		row[n++] = 0x1b; // raster information
		row[n++] = 0x1d;
		row[n++] = 0x53; 
		row[n++] = 0x01;
		row[n++] = 0x00; row[n++] = 0x00; // width in bytes, filled in per row
		row[n++] = 0x01;
		row[n++] = 0x00;
		len = 0;
		for (int y = 0; y < height; y++) { // height
			int x = 0;
			for (int i = 0; i < w; i++) {
				int nibble = 0;
				for (int b = 0; b < 8; b++) {
					nibble = nibble << 1;
					if (x < width) {
						int val = pixels[pixelIndex(x, y)];
						if (average(Color.red(val), Color.green(val), Color.blue(val)) < 127) {
							nibble |= 0x01;
						}
					}
					x++;
				}
				row[size - w + i] = (byte) nibble;
			}
			int j = w;
			// detectNull only decides whether a row is blank; a printed row is still sent at its
			// full w bytes.
			if (detectNull) {
				while ((j != 0) && (row[size - w + j - 1] == 0)) {
					j--;
				}
			}
			// Blank rows are not sent. They are counted in empty and flushed as one count entry
			// before the next printed row and at the end.
			if (j != 0) {
				while (empty >= 255) {
					temp.add(new byte[] { });
					len += 3;
					empty -= 255;
				}
				// After the loop above, empty is below 255, so the count fits in one byte; 40
				// blank rows give count byte 40.
				if (empty != 0) {
					temp.add(new byte[] { 0x1b, 0x49, (byte) empty });
					len += 3;
					empty = 0;
				}
				// Row byte count, little-endian: w 300 gives 44, then 1.
				row[4] = (byte) (w % 256);
				row[5] = (byte) (w / 256);
				// Cloned because row is reused for the next line; storing it directly would make
				// every entry alias the last row.
				temp.add(row.clone());
				len += size;
			} else {
				empty++;
			}
		}
		while (empty >= 255) {
			temp.add(new byte[] { });
			len += 3;
			empty -= 255;
		}
		if (empty != 0) {
			temp.add(new byte[] { 0x1b, 0x49, (byte) empty });
			len += 3;
		}
		
		cachedData = new byte[len];
		{
			int pos = 0;
			for (int x = 0; x < temp.size(); x++) {
				System.arraycopy(temp.get(x), 0, cachedData, pos, temp.get(x).length);
				pos += temp.get(x).length;
			}
		}
		
		return cachedData;
	}
	
	private int pixelIndex(int x, int y) {
		return y * width + x;
	}
	
	/**
	 * Height scales with integer division: 1000x500 scaled to width 576 gives 500*576/1000 = 288
	 * rows, with filtering off. The parameter shadows the field, hence this.width. cachedData is
	 * untouched, so calling this after a build does not change the returned data.
	 */
	public void scaleToWidth(Bitmap bitmap, int width) {
		int originalWidth = bitmap.getWidth();
		bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / originalWidth, false);
		height = bitmap.getHeight();
		this.width = bitmap.getWidth();
		pixels = new int[height * this.width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < this.width; x++) {
				pixels[pixelIndex(x, y)] = bitmap.getPixel(x, y);
			}
		}
	}
	
	/**
	 * Channel average times coef, capped at 255. With 1.5, gray 100 becomes 150 and anything from
	 * 170 up becomes 255, which lightens the image before dithering.
	 */
	private int scaledGray(int val, float coef) {
		int i = (int) ((float) ((Color.red(val) + Color.green(val) + Color.blue(val)) / 3.0) * coef);
		if (i > 255) {
			i = 255;
		}
		return i;
	}
	
	/**
	 * Serpentine error diffusion: even rows run left to right, odd rows right to left with
	 * mirrored neighbours. error accumulates darkness (255 minus scaled gray). At 255 or more the
	 * pixel becomes black and 255 is subtracted; otherwise it becomes white. A floored sixteenth
	 * then spreads 7 ahead, 5 below, 3 below-behind and 1 below-ahead. Example: scaled gray 150
	 * leaves 105, so the pixel is white and 105/16*7 = 42 moves on. Pixels become pure black or
	 * white so the 127 threshold repeats each decision.
	 */
	private void ditherFloydSteinberg(float coef) {
		int error[][] = new int[width][height];
		// modify the data
		for (int y = 0; y < height; y++) {
			if ((y & 1) == 0) {
				for (int x = 0; x < width; x++) {
					int val = pixels[pixelIndex(x, y)];
					error[x][y] += 255- scaledGray(val, coef);
					if (error[x][y] >= 255) {
						error[x][y] = error[x][y] - 255;
						pixels[pixelIndex(x, y)] = 0xff000000;
					} else {
						pixels[pixelIndex(x, y)] = 0xffffffff;
					}
					int errFloor = error[x][y] / 16;
					if (x < width - 1) {
						error[x + 1][y] += errFloor * 7;
					}
					if (y < height - 1) {
						error[x][y + 1] += errFloor * 5;
						if (x > 0) {
							error[x - 1][y + 1] += errFloor * 3;
						}
						if (x < width - 1) {
							error[x + 1][y + 1] += errFloor;
						}
					}
				}
			} else {
				for (int x = width - 1; x >= 0; x--) {
					int val = pixels[pixelIndex(x, y)];
					error[x][y] += 255 - scaledGray(val, coef);
					if (error[x][y] >= 255) {
						error[x][y] = error[x][y] - 255;
						pixels[pixelIndex(x, y)] = 0xff000000;
					} else {
						pixels[pixelIndex(x, y)] = 0xffffffff;
					}
					int errFloor = error[x][y] / 16;
					if (x > 0) {
						error[x - 1][y] += errFloor * 7;
					}
					if (y < height - 1) {
						error[x][y + 1] += errFloor * 5;
						if (x < width - 1) {
							error[x + 1][y + 1] += errFloor * 3;
						}
						if (x > 0) {
							error[x - 1][y + 1] += errFloor;
						}
					}
				}
			}
		}
	}
	
	public byte[] getEscRasterData(boolean detectNull) {
		if (cachedData != null) {
			return cachedData;
		}
		if (dither) {
			ditherFloydSteinberg(1.5f);
		}
		int w = width / 8;
		if (width % 8 != 0) {
			w++;
		}
		int empty = 0;
		List<byte[]> temp = new ArrayList<byte[]>();
		// Each row is one letter byte, a little-endian two-byte count, then w data bytes.
		int size = 3 + w;
		int len;
		byte[] row = new byte[size];
		row[0] = 'b'; // raster information
		len = 0;
		for (int y = 0; y < height; y++) { // height
			int x = 0;
			for (int i = 0; i < w; i++) {
				int nibble = 0;
				for (int b = 0; b < 8; b++) {
					nibble = nibble << 1;
					if (x < width) {
						int val = pixels[pixelIndex(x, y)];
						if (average(Color.red(val), Color.green(val), Color.blue(val)) < 127) {
							nibble |= 0x01;
						}
					}
					x++;
				}
				row[3 + i] = (byte) nibble;
			}
			int j = w;
			if (detectNull) {
				while ((j != 0) && (row[3 + j - 1] == 0)) {
					j--;
				}
			}
			if (j != 0) {
				while (empty >= 1000) {
					temp.add(new byte[] { });
					len += 9;
					empty -= 1000;
				}
				// The blank count is written as three ASCII digits, so 42 becomes '0','4','2'. The
				// loop above keeps it below 1000, so three digits always suffice.
				if (empty != 0) {
					{
						temp.add(new byte[] { 0x1b, '*', 'r', 'Y', 
								(byte) (empty / 100 + '0'), 
								(byte) ((empty % 100) / 10 + '0'), 
								(byte) (empty % 10 + '0'), 0 });
						len += 8;
						empty = 0;
					}
				}
				row[1] = (byte) (w % 256);
				row[2] = (byte) (w / 256);
				temp.add(row.clone());
				len += size;
			} else {
				empty++;
			}			
		}
		while (empty >= 1000) {
			temp.add(new byte[] { });
			len += 9;
			empty -= 1000;
		}
		if (empty != 0) {
			{
				temp.add(new byte[] { 0x1b, '*', 'r', 'Y', 
						(byte) (empty / 100 + '0'), 
						(byte) ((empty % 100) / 10 + '0'), 
						(byte) (empty % 10 + '0'), 0 });
				len += 8;
			}			
		}
		
		cachedData = new byte[len];
		{
			int pos = 0;
			for (int x = 0; x < temp.size(); x++) {
				System.arraycopy(temp.get(x), 0, cachedData, pos, temp.get(x).length);
				pos += temp.get(x).length;
			}
		}
		
		return cachedData;
	}
	/* The job data under the names StarDriver uses: each sets the dithering, then builds the data. */
	public byte[] toEscPosData(boolean dither, boolean detectRepeat) {
		// The dither flag only matters while cachedData is still null.
		this.dither = dither;
		return getStarRasterData(true, detectRepeat);
	}

	public byte[] toStandardRasterData(boolean dither) {
		this.dither = dither;
		return getEscRasterData(true);
	}

	public byte[] toGraphicRasterData(boolean dither) {
		this.dither = dither;
		return getRasterData(true);
	}

	/* Star Line Init */
	public byte[] getStarRasterData(boolean detectNull, boolean detectRepeat)
	{
		//Init Settings
		if ( cachedData != null )
			return cachedData;
		
		if ( dither )
			ditherFloydSteinberg( 1.5f );

		int space_for_feed				= 40;
		
		int w							= width/8;	
		
		if ( width % 8 != 0 )
		{
			w++;
		}
		int paddedWidth					= w*8;
		
		List<Byte> temp 	= new ArrayList<Byte>();
		Byte[] setting01;
		// With detectRepeat, the preamble also carries paddedWidth and height+40 as little-endian
		// pairs. Width 576 and height 1000 give 64,2 and 16,4; otherwise only two bytes are sent.
		if ( true == detectRepeat )
		{
			setting01 	= new Byte[]
			{
			    (byte) 0x1B, (byte) 0x40, // ESC @ ( Reset )
			    (byte) 0x1B, (byte) 0x4C, // ESC L ( Page Mode )
			    (byte) 0x1B, (byte) 0x57, // ESC W ( Set Print Area in Page Mode )
			    (byte) 0x00, (byte) 0x00, 
			    (byte) 0x00, (byte) 0x00, //x,y start
			    (byte) (paddedWidth%256)    , (byte) (paddedWidth/256),	//width
			    (byte) ((height+space_for_feed)%256)    , (byte) ((height+space_for_feed)/256), //height
			    (byte) 0x1B, (byte) 0x58, (byte) 0x32, (byte) 24,
			};
		}
		else
		{
			setting01 	= new Byte[]
			{
			    (byte) 0x1B, (byte) 0x40 
			};
		}
		
		for ( int k = 0; k < setting01.length; k++ )
		{
			temp.add( setting01[k] );
		}
		
		// each band holds 24 lines
		int y = 0;
		// y advances inside the for loop, so each pass consumes 24 lines, and lines past height
		// stay zero. Height 50 gives three bands, the last with 2 real lines.
		while ( y < height )
		{
			byte SendByte[] = new byte[w*24];
			int position = 0;
			
			for ( int z = 0; z < 24; z++, y++ )
			{
				if ( y < height )
				{
					for( int i = 0; i < w; i++, position++ )
					{
						int nLineWidth;
						// The last byte of a padded row packs only the remaining pixels, so they
						// sit in its low bits; width 100 puts 4 pixels in the low nibble.
						if ( w-1 == i && width < paddedWidth )
						{
							nLineWidth = 8-(paddedWidth-width);
						}
						else
						{
							nLineWidth = 8;
						}
						
						byte nibble = 0;
						for ( int b = 0; b < nLineWidth; b++ )
						{
							nibble = (byte) (nibble<<1);
							int val = pixels[pixelIndex(i*8+b, y)];
							
							if ( average( Color.red(val), Color.green(val), Color.blue(val) ) < 127 ) 
							{
								nibble = (byte) ( nibble | 0x01 );
							}
						}	
						
						SendByte[position] = nibble;
					}
				}										
			}
			
			byte encoded[] = null;
			// Each 24-line band is compressed by RasterEncoder. Its checked StarIOPortException is
			// rethrown unchecked through sneakyThrow, since this method declares no exceptions.
			if ( true == detectNull )
			{
				try
				{
					encoded = com.starmicronics.stario.RasterEncoder.encode( w, 24, SendByte, "portable;escpos" );
				}
				catch ( StarIOPortException e )
				{
					throw sneakyThrow( new StarIOPortException( e.getMessage() ) );
				}
			}
			
			if ( encoded != null )
			{
				for ( int k = 0; k < encoded.length; k++ )
				{
					temp.add( Byte.valueOf( encoded[k] ) );
				}
			}
			else
			{
				Byte[] lineHeader = new Byte[] {};
				lineHeader[3] = (byte) w;
				for ( int k = 0; k < lineHeader.length; k++ )
				{
					temp.add( lineHeader[k] );
				}
				for ( int k = 0; k < SendByte.length; k++ )
				{
					temp.add( Byte.valueOf( SendByte[k] ) );
				}
				byte[] lineFooter = new byte[] {};
				for ( int k = 0; k < lineFooter.length; k++ )
				{
					temp.add( Byte.valueOf( lineFooter[k] ) );
				}
			}
		}
		
		byte[] end = new byte[] {};
		for ( int k = 0; k < end.length; k++ )
		{
			temp.add( Byte.valueOf( end[k] ) );
		}
				    
		cachedData = new byte[ temp.size() ];
		
		for ( int a = 0; a < temp.size(); a++ )
		{
			cachedData[a] = temp.get( a );
		}
		
		return cachedData;	
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
		// the checked exception propagates as is. The return type only lets callers write throw.
		throw (T) thrown;
	}
	
}
