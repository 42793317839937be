// Stand-in for the Star Micronics StarIO SDK's raster encoder (obfuscated in the SDK; the app calls
// it as com.starmicronics.stario.b_2.a). It turns a band of 1-bit rows (widthBytes bytes per row,
// leftmost dot in the high bit) into printer commands: for "escpos" emulation one GS v 0 raster
// image, otherwise one Star raster line command ('b' nL nH data) per row.
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;

public class RasterEncoder {
	public static byte[] encode(int widthBytes, int height, byte[] rows, String portSettings) throws StarIOPortException {
		if (widthBytes <= 0 || height <= 0 || rows == null || rows.length < widthBytes * height) {
			throw new StarIOPortException("Bad raster band");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (portSettings != null && portSettings.toLowerCase().contains("escpos")) {
			out.write(0x1D);
			out.write(0x76);
			out.write(0x30);
			out.write(0x00);
			out.write(widthBytes & 0xff);
			out.write((widthBytes >> 8) & 0xff);
			out.write(height & 0xff);
			out.write((height >> 8) & 0xff);
			out.write(rows, 0, widthBytes * height);
		} else {
			for (int y = 0; y < height; y++) {
				out.write('b');
				out.write(widthBytes & 0xff);
				out.write((widthBytes >> 8) & 0xff);
				out.write(rows, y * widthBytes, widthBytes);
			}
		}
		return out.toByteArray();
	}
}
