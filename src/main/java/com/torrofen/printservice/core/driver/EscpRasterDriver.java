/*
 * Renders print pages into one-bit raster data and streams it to a printer over a Transport, using
 * two driver classes. Each constructor builds paper-size and printout-mode lists and registers
 * them with applyParameters, and printing reads the selected paper and resolutions back through
 * getParameters to size the page in dots. A print job first searches for the tallest band bitmap
 * that memory allows. It then opens the transport stream, renders each page band by band, dithers
 * the pixels with error diffusion and writes printer commands whose shape depends on substring
 * tests of the printer name or address. An HTTP 426 response leads to one resend of the whole job,
 * HTTP 401 ends it as unauthorized, and once printing starts the result is reported through the
 * PrintListener's finish call.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Driver whose paper list is chosen by tests on the printer name when it is constructed, and whose
 * page header and row encoding are chosen by tests on the address while printing; its dithering
 * carries one row of error across 128-row chunks and bands.
 */
public class EscpRasterDriver extends PrinterDriver {
	
    /**
     * Builds the paper list for one of four printer families chosen by name tests and selects that
     * family's default entry, then adds a printout mode list; both lists are registered through
     * applyParameters.
     */
    public  EscpRasterDriver (String address, String name, Transport transport, Context context) {
        super(address, name, transport, context);

        // Each entry below is given as id, label resource, paper width and height in points (595 ×
        // 842 is A4), printable Rect (left, top, right, bottom) and a params string; printing
        // converts points to dots as points × dpi / 72.
        ListParameter paperSizes = new ListParameter(context,
		               "paper",
		               ResourceIds.parameter_paper,
		               true);

        if(name.contains("")){
            // In this family, names ending in "3" get params "300" or "308" and all other names
            // get "200" or "204"; writeRasterSetup and the two-half row encoder parse this string
            // as an integer, so it must stay numeric.
            if( name.endsWith("3")) {
                paperSizes.add (new PaperSizeParameter(context,
                                                       "",
                                                       ResourceIds.paper_a4_cs,
                                                       595, 842, new Rect(10,  7, 586, 799),
                                                       "300"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter",
                                                       ResourceIds.paper_letter_cs,
                                                       612, 792, new Rect(10,  7, 602, 775),
                                                       "308"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal",
                                                       ResourceIds.paper_legal_cs,
                                                       612, 1008, new Rect(10,  7, 602, 991),
                                                       "308"));
                // The roll variants keep the sheet size but move the printable top from 7 to 34
                // points; the proll variants also end higher at the bottom, e.g. 746 instead of
                // 775 for letter.
                paperSizes.add (new PaperSizeParameter(context,
                                                       "a4_roll",
                                                       ResourceIds.paper_a4_roll,
                                                       595, 842, new Rect(10,  34, 586, 825),
                                                       "300"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter_roll",
                                                       ResourceIds.paper_letter_roll,
                                                       612, 792, new Rect(10,  34, 602, 775),
                                                       "308"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal_roll",
                                                       ResourceIds.paper_legal_roll,
                                                       612, 1008, new Rect(10,  34, 602, 991),
                                                       "308"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "a4_proll",
                                                       ResourceIds.paper_a4_proll,
                                                       595, 842, new Rect(10,  34, 586, 796),
                                                       "300"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter_proll",
                                                       ResourceIds.paper_letter_proll,
                                                       612, 792, new Rect(10,  34, 602, 746),
                                                       "308"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal_proll",
                                                       ResourceIds.paper_legal_proll,
                                                       612, 1008, new Rect(10,  34, 602, 962),
                                                       "308"));
                // paper_roll starts with legal dimensions; onStatus later resizes this entry from
                // the maximum size the printer reports.
                paperSizes.add (new PaperSizeParameter(context,
                                                       "paper_roll",
                                                       ResourceIds.paper_roll_custom,
                                                       612, 1008, new Rect(10,  34, 602, 962),
                                                       "308"));

            }else {
                paperSizes.add (new PaperSizeParameter(context,
                                                       "",
                                                       ResourceIds.paper_a4_cs,
                                                       595, 842, new Rect(10,  7, 586, 799),
                                                       "200"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter",
                                                       ResourceIds.paper_letter_cs,
                                                       612, 792, new Rect(12,  7, 600, 775),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal",
                                                       ResourceIds.paper_legal_cs,
                                                       612, 1008, new Rect(12,  7, 600, 991),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "a4_roll",
                                                       ResourceIds.paper_a4_roll,
                                                       595, 842, new Rect(10,  33, 586, 825),
                                                       "200"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter_roll",
                                                       ResourceIds.paper_letter_roll,
                                                       612, 792, new Rect(12,  31, 600, 775),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal_roll",
                                                       ResourceIds.paper_legal_roll,
                                                       612, 1008, new Rect(12,  31, 600, 991),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "a4_proll",
                                                       ResourceIds.paper_a4_proll,
                                                       595, 842, new Rect(10,  31, 586, 793),
                                                       "200"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "letter_proll",
                                                       ResourceIds.paper_letter_proll,
                                                       612, 792, new Rect(12,  31, 600, 744),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "legal_proll",
                                                       ResourceIds.paper_legal_proll,
                                                       612, 1008, new Rect(12,  31, 600, 960),
                                                       "204"));
                paperSizes.add (new PaperSizeParameter(context,
                                                       "paper_roll",
                                                       ResourceIds.paper_roll_custom,
                                                       612, 1008, new Rect(12,  31, 600, 960),
                                                       "204"));
            }

            // Makes the "letter" entry the default; exceptions from the second select call are
            // reported through PrintersManager.reportError and do not abort construction.
            for(Parameter parameter : paperSizes.getValuesList()) {
                if(parameter.getId().equals("letter")) {
                    paperSizes.select(parameter);

                    try {
                        paperSizes.select(parameter, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                }
            }

        }else if (name.contains("")) {

            // This family offers a single paper and selects it at once: the A6 size for names
            // containing "-260" and the A7 size for all other names.
            if (name.contains("-260")) {
                PaperSizeParameter a6paper = new PaperSizeParameter(context,
                                                     "",
                                                     ResourceIds.paper_a6,
                                                     298, 420,
                                                     new Rect(11, 11, 287, 409),
                                                     "144");
                paperSizes.add(a6paper);
                paperSizes.select(a6paper);

                try {
                    paperSizes.select(a6paper, false);
                } catch (Exception e) {
                    PrintersManager.reportError(e);
                }
            }else {
                PaperSizeParameter a7paper = new PaperSizeParameter(context,
                        "",
                        ResourceIds.paper_a7,
                        210, 298,
                        new Rect(7, 7, 203, 290),
                        "102");
                paperSizes.add(a7paper);
                paperSizes.select(a7paper);

                try {
                    paperSizes.select(a7paper, false);
                } catch (Exception e) {
                    PrintersManager.reportError(e);
                }
            }



        }else if(name.contains("")){
            // Label-roll sizes share a 288-point width and a 5-point border on every side, e.g. a
            // height of 432 with an area from 5 to 427; the paper_roll entry here starts 842
            // points high.
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x9, 288, 648, new Rect (5, 5, 283, 643),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x6, 288, 432, new Rect (5, 5, 283, 427),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x4, 288, 288, new Rect (5, 5, 283, 283),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x3, 288, 216, new Rect (5, 5, 283, 211),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x2, 288, 141, new Rect (5, 5, 283, 136),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_rd4x1, 288, 72, new Rect (5, 5, 283, 67),""));
            paperSizes.add (new PaperSizeParameter(context, "paper_roll",
                    ResourceIds.paper_roll_custom, 288, 842, new Rect (5, 5, 283, 837),""));

            // Selects each entry whose id equals the compared string; select errors are reported,
            // not thrown.
            for (Parameter value: paperSizes.getValuesList()) {
                if (value.getId().equals("") ) {
                    paperSizes.select(value);
                    try {
                        paperSizes.select(value, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                }
            }
        }else {
            // Small label sizes in points, each with a 2-point left border and a 4-point top
            // border.
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l23x23, 65, 65, new Rect (2, 4, 63, 61),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l29x90, 82, 255, new Rect (2, 4, 80, 251),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l38x90, 107, 255, new Rect (2, 4, 105, 251),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l39x48, 110, 135, new Rect (2, 4, 108, 131),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l52x29, 147, 82, new Rect (2, 4, 145, 78),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l62x29, 175, 82, new Rect (2, 4, 173, 78),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l62x100, 175, 283, new Rect (2, 4, 173, 279),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l62x178, 175, 505, new Rect (2, 4, 173, 501),""));
            paperSizes.add (new PaperSizeParameter(context, "",
                    ResourceIds.paper_l62x203, 175, 575, new Rect (2, 4, 173, 571),""));
			
            for (Parameter value: paperSizes.getValuesList()) {
                if (value.getId().equals("") ) {
                    paperSizes.select(value);
                    try {
                        paperSizes.select(value, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                }
            }
        }
        // updateOptions runs only after all entries and the default are in place, and the list is
        // then registered with the driver.
        paperSizes.updateOptions();
        applyParameters(paperSizes);

        // initValue becomes the value of the single printout mode entry and is chosen by the same
        // name tests as the paper list.
        String initValue = "";

        if(name.contains("")){
            if( name.endsWith("3")) {
                initValue = "";
            }else {
                initValue = "";
            }
        }else if (name.contains("")) {
            initValue = "";
        } else if(name.contains("")){
            initValue = "";
        }else {
            initValue = "";
        }

        // The printout mode list holds only the "normal" entry, which is selected right away.
        ListParameter printoutModeParameter = new ListParameter(context,
                                                "printoutmode",
                                                ResourceIds.parameter_printoutmode,
                                                false);

        PrintoutModeParameter pmp = new PrintoutModeParameter(context,
                                                              "normal",
                                                              ResourceIds.printoutmode_normal,
                                                              initValue);
        printoutModeParameter.add(pmp);
        printoutModeParameter.select(pmp);

        try {
            printoutModeParameter.select(pmp, false);
        } catch (Exception e1) {
            PrintersManager.reportError(e1);
        }

        applyParameters(printoutModeParameter);
    }

	/**
	 * Writes a fixed setup block into which two 16-bit values are inserted low byte first: the
	 * selected paper's params parsed as an integer, and the page height in dots. The height starts
	 * as the image area height at the vertical resolution (paper_roll at 300 dpi: 928 × 300 / 72 =
	 * 3866). It is replaced by a fixed value for the letter, a4_roll/a4_proll and legal groups,
	 * and other entries such as paper_roll keep the computed value.
	 */
	private void writeRasterSetup(OutputStream out) throws IOException {
        int pageHeight = getParameters().getImageArea().height () 
							* getParameters().getVResolution() / 72;
		PaperSizeParameter paperSize = (PaperSizeParameter) getParameters().getPaper().getValue();
		String paperType = paperSize.getId();
		
		// fixed page heights for the known paper sizes
		if (getParameters().getVResolution() == 300) {
			if (paperType.equals("letter") 
					|| paperType.equals("letter_roll")
					|| paperType.equals("letter_proll")) {
				pageHeight = 3200;
			} else	if (paperType.equals("")
						|| paperType.equals("a4_roll")
						|| paperType.equals("a4_proll")) {
				pageHeight = 3300;
			} else if (paperType.equals("legal")
						|| paperType.equals("legal_roll")
						|| paperType.equals("legal_proll")) {
				pageHeight = 4100;
			}
		} else {
			if (paperType.equals("letter") 
					|| paperType.equals("letter_roll")
					|| paperType.equals("letter_proll")) {
				pageHeight = 2133;
			} else	if (paperType.equals("")
						|| paperType.equals("a4_roll")
						|| paperType.equals("a4_proll")) {
				pageHeight = 2200;
			} else if (paperType.equals("legal")
						|| paperType.equals("legal_roll")
						|| paperType.equals("legal_proll")) {
				pageHeight = 2733;
			}
		}
        // Each 16-bit value is split with %256 and /256, so 3200 becomes 128 then 12 and params
        // "308" becomes 52 then 1; values of 65536 and more lose their high bits in the byte
        // casts.
        byte[] data = new byte[]
        { 0x1b, 0x69, 0x61, 0x00,
          0x1b, 0x40,
          0x1b, 0x7e, 0x70, 0x00,
          0x00, 0x1b, 0x7e,
          0x64, (byte)0x80, 0x00,
          0x1b, 0x7e, 0x66, 0x01,
          0x1b, 0x7e, 0x77,
          (byte)(Integer.parseInt(paperSize.params)%256), (byte)(Integer.parseInt(paperSize.params)/256),  // dot width
          0x1b, 0x7e, 0x68,
          (byte)(pageHeight%256),   (byte)(pageHeight/256), // page height
          0x1b, 0x7e,
          0x65, 0x44, 0x00,
        };
        out.write(data);
	}

	/**
	 * Resizes only the "paper_roll" entry of the paper list from the maximum printable size the
	 * printer reports in dots, converting both axes with 72 / vResolution: maxWidth 2480 at 300
	 * dpi gives 595 points. The new image area starts 10 points from the left and at the top edge,
	 * and the address tests decide whether the entry changes at all.
	 */
	@Override
	public void onStatus(int maxHeight, int maxWidth, int vResolution) {
		PaperSizeParameter psp;
		ListParameter paper = getParameters().getParameter("paper");
		List<Parameter> values = paper.getValuesList();
		for (Parameter pap: values) {
			if (pap.getId().equals("paper_roll")) {
				psp = (PaperSizeParameter)pap;
				if (address.contains("")) {
					if( address.endsWith("3")){
                        psp.width = maxWidth * 72 / vResolution;
                        psp.height = maxHeight * 72 / vResolution;
                        psp.imageArea = new Rect(10, 0, psp.width, psp.height);
                    }else {
                        psp.width = maxWidth * 72 / vResolution;
                        psp.height = maxHeight * 72 / vResolution;
                        psp.imageArea = new Rect(10, 0, psp.width, psp.height);
                    }
				}
				if (address.contains("")) {
                    psp.width = maxWidth * 72 / vResolution;
                    psp.height = maxHeight * 72 / vResolution;
                    psp.imageArea = new Rect(10, 0, psp.width, psp.height);
				}
			}
		}
	}
	
	
	/**
	 * Writes the reset and header block for one page, with the image area height in dots stored
	 * low byte first and a flag that is 0 for the first page of the job and 1 for later pages.
	 * Bytes 10 and 12 are patched after the array is built, so inserting a byte before them would
	 * patch the wrong slots.
	 */
	private void writePageHeader (OutputStream out, boolean start) throws IOException {
		ParameterValue paperSize = (PaperSizeParameter) getParameters().getPaper().getValue();
		int pageHeight = getParameters().getImageArea().height () 
							* getParameters().getVResolution() / 72;
		byte[] data = new byte[] { 
		                0x1b, 0x40,                // ESC @
		                
		                0x1b, 0x69, 0x61, 0x01,    // ESC i a
		                
		                0x1b, 0x69, 0x7a, (byte)0x8e, 0x00,             // ESC i z, media byte set below
		                
		                (byte)  0x66, 0x00,        // second byte set below from the paper id
		                
		                (byte)(pageHeight%256),
		                (byte)(pageHeight/256),
		                0x00, 0x00,
		                (byte)(start ? 0 : 1),
		                
		                0x00,
                        
                        0x1b, 0x69, 0x64, 0x00,    // ESC i d
                        0x00, 0x4d, 0x00
		};

		// Byte 10 is 0x0a for any id containing "roll" and 0x0b for all other ids.
		if (paperSize.getId().contains("roll")) {
			data[10] = 0x0a;
		} else {
			data[10] = 0x0b;
		}
		// The suffix tests run in order and each match overwrites byte 12, so the last matching
		// test wins; the final roll test then forces 0 for every roll id whatever its suffix.
		if (paperSize.getId().endsWith("")) {
			data[12] = 0x29;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = (byte) 0xe5;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = (byte) 0x98;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = 0x66;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = 0x4c;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = 0x32;
		}
		if (paperSize.getId().endsWith("")) {
			data[12] = 0x1a;
		}
		if (paperSize.getId().contains("roll")) {
			data[12] = 0;
		}
		
		out.write(data);
	}
    
    /**
     * Runs the whole job once the base check passes: it picks the band size, opens the transport,
     * writes the leading bytes, sends each page of each copy and closes the stream. It returns
     * false when the base check fails, in which case the listener is never started, and also on
     * HTTP 401. It returns true otherwise, even when printing failed, because failures go to
     * listener.finish along with printedCount.
     */
    @Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		boolean result = false;
		if (super.checkLicense(pages, copies, listener)) {
			result = true;
			int printedCount = 0;
			
			OperationStage stage = OperationStage.OK;
			listener.start();
			if (address != null) {
				Bitmap bitmap = null;
				
				
				try {
					// Keep the resolution at or below 600 dpi
					int hResolution = getParameters().getHResolution ();
					int vResolution = getParameters().getVResolution ();
					// Both resolutions are halved together until neither exceeds 600, which keeps
					// their ratio: 1200 × 1200 becomes 600 × 600, and 1440 × 720 becomes 720 × 360
					// and then 360 × 180.
					while (hResolution > 600 || vResolution > 600) {
						hResolution /= 2;
						vResolution /= 2;
					}
					
					// Initial band height
					int expectedBandHeight = 1024;
					
										
	                int leftMargin = 0;
	                int topMargin = 0;
	                int width = 0;
	                int height = 0;
	                int[] pixels = null;
	                
	                // Try to allocate memory for band rendering
					while (expectedBandHeight > 4) {
						try {
							PrinterStorage.collectGarbage();
							
							// Margins and printable size in dots use points × dpi / 72 with
							// integer truncation: letter with area (10, 7, 602, 775) at 300 dpi
							// gives left 41, right 41, top 29, bottom 70, width 2468 and height
							// 3201.
							leftMargin = getParameters().getImageArea().left * hResolution / 72;
		                    int rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
		                    topMargin = getParameters().getImageArea().top * vResolution / 72;
		                    int bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
		                    width = getParameters().getPaperWidth() * hResolution / 72 - leftMargin - rightMargin;
		                    height = getParameters().getPaperHeight() * vResolution / 72 - topMargin - bottomMargin;
							
							// The band must stay under 16 MiB at 4 bytes per ARGB pixel: 2468 × 4
							// × 1024 is 10,108,928 bytes and fits, while a 5000-dot width needs
							// 20,480,000 and drops to 512 rows.
							if ((width * 4) * expectedBandHeight < 16777216) {
								bitmap = Bitmap.createBitmap (width, expectedBandHeight, Bitmap.Config.ARGB_8888);
								
								if (bitmap != null) {
									// 128 rows per chunk plus one row carrying the dithering error
									pixels = new int[width * 129];
									
									// Make sure some memory is still free besides the band
									Bitmap tempBitmap = Bitmap.createBitmap (1024, 256, Bitmap.Config.ARGB_8888);
									if (tempBitmap != null) {
										tempBitmap.recycle();
										break;
									}
								}
							}
						} catch (OutOfMemoryError e) {
							// After an out-of-memory error the half-built band is recycled, so the
							// next, smaller attempt starts with that memory freed.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
						}
						
						expectedBandHeight /= 2;
					}
					
					PrinterStorage.collectGarbage();
					
					if (bitmap == null) {
						stage = OperationStage.PRINTING_ERROR;
						PrintResult printResult = PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
						stage.setResult(printResult);
					}
					 
					
					
					if (stage == OperationStage.OK) {
												
						listener.startingPrintJob();
						// HTTP transports are told the printable size in dots before any stream is
						// opened.
						if (transport instanceof HttpTransport2) {
							((HttpTransport2)transport).setPageSize(width, height);
						}
						OutputStream out;
						boolean forceClose;
						
						// The body normally runs once. An HTTP 426 error turns on the transport
						// fallback, the finally block closes the transport, and the loop reopens a
						// stream and resends everything, but only while stage is still OK; the
						// isFallbackEnabled test allows this only while fallback was off.
						while (stage == OperationStage.OK) {
							out = transport.openStream(false);
							forceClose = false;
							try {
							
							// Each stream begins with a run of zero bytes whose length (700, 200
							// or 350) is chosen by the address tests, and it is flushed before any
							// page data.
							if (address.contains("")) {
								out.write(new byte[700]);
							} else if (address.contains("")) {
								out.write(new byte[200]);
							} else {
								out.write(new byte[350]);
							}
							
							out.flush();
							
							// Copies repeat the whole page sequence; cancellation is checked
							// before each copy and each page, and printedCount grows by one for
							// every page sent in every copy.
							for (int copyNumber = 0; copyNumber < copies; copyNumber++) {
								if (!listener.needCancel()) {
									for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
										listener.preparePage(i);
										Page page = pages.elementAt(i);
										
										 // sendDitheredPage reads the width of the band bitmap,
										 // then recycles it before rendering its own bands; pixels
										 // must hold width × 129 ints, the 128-row chunk plus the
										 // error carry row that is cleared at the end of each
										 // page.
										 sendDitheredPage(out, page, i, pixels, listener, 
			                            			bitmap, height, width, leftMargin, topMargin, expectedBandHeight);
										
										printedCount++;
										page.release();
									}
								} else {
									break;
								}
							}
							
							out.flush();
							
								// A transport can record an error instead of throwing, so the
								// error is checked after the final flush and becomes a transport
								// error result.
								String transportError = transport.getError();
								if (transportError != null) {
									stage = OperationStage.PRINTING_ERROR;
									PrintResult printResult = PrintResult.ERROR_TRANSPORT;
									printResult.setMessage(transportError);
									stage.setResult(printResult);
								}
							} catch (Exception e) {
								forceClose = true;
								String message = e.getMessage();
								// indexOf(...) > 0 only matches when the text follows at least one
								// character, so a message that starts with it is not treated as a
								// 426.
								if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2)transport).isFallbackEnabled()) {
									((HttpTransport2)transport).setFallbackEnabled(true);
									// retry once the transport is closed
									continue;
								} else if (message != null && message.indexOf("HTTP error 401") > 0) {
									// On HTTP 401 the result is set on
									// OperationStage.PRINTING_ERROR directly, and forceClose is
									// cleared so the finally block does not close a second time;
									// the listener is finished here and the method returns false
									// early.
									PrintResult printResult = PrintResult.ERROR_UNAUTHORIZED;
									printResult.setMessage(e.getMessage());
									OperationStage.PRINTING_ERROR.setResult(printResult);
									forceClose = false;
									try {
										transport.close();
									} catch (Exception e1) {
										PrintResult printResult1 = PrintResult.ERROR_INTERNAL;
										printResult1.setMessage(e1.getMessage());
										OperationStage.PRINTING_ERROR.setResult(printResult1);
									}
									listener.finish(listener.needCancel() ? OperationStage.CANCEL : OperationStage.PRINTING_ERROR, pages.size(), printedCount);
									return false;
								} else {
									// Any other exception is rethrown; the finally block still
									// closes the transport, and the outer catch turns the
									// exception into an error result.
									throw e;
								}
							} finally {
								// forceClose is true only after an exception, so a failed pass
								// closes the transport here and a successful pass closes it in the
								// block below; a failed close marks the job as failed.
								if (forceClose) {
									try {
										transport.close();
									} catch (Exception e) {
										stage = OperationStage.PRINTING_ERROR;
										PrintResult printResult = PrintResult.ERROR_INTERNAL;
										printResult.setMessage(e.getMessage());
										stage.setResult(printResult);
									}
								}
							}
							
							try {
								transport.close();
							} catch (Exception e) {
								stage = OperationStage.PRINTING_ERROR;
								PrintResult printResult = PrintResult.ERROR_INTERNAL;
								printResult.setMessage(e.getMessage());
								stage.setResult(printResult);
							}
							// Leaves the retry loop after the first pass that did not take the 426
							// path.
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					stage = OperationStage.PRINTING_ERROR;
					String message = e.getMessage();
					PrintResult printResult = PrintResult.ERROR_INTERNAL;
					// Connection failures are recognised by the message text and reported as the
					// printer being unreachable; every other exception becomes an internal error
					// that carries its message.
					if (message != null
							&& (message.contains("failed to connect")
									|| message.contains("Connection timed out")
									|| message.contains("Host is down"))) {
						printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}	
					printResult.setMessage(e.getMessage());
					stage.setResult(printResult);
					PrintersManager.reportError(e);
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			} else {
				// A null address leaves nothing to send to, so the job ends as unsupported without
				// any output.
				stage = OperationStage.PRINTING_ERROR;
				PrintResult printResult = PrintResult.ERROR_PRINTER_UNSUPPORTED;
				printResult.setMessage(address);
				stage.setResult(printResult);
			}
			
			// A cancel request overrides the stage in the report, so a job cancelled partway
			// through is reported as cancelled even when stage is still OK.
			listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printedCount);
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Writes the job prologue, then two extra bytes only when the selected paper id equals the
	 * compared string.
	 */
	private void writeJobPrologue(OutputStream out) throws IOException{
        ParameterValue psp = (PaperSizeParameter) getParameters().getPaper().getValue();
        byte[] pro = new byte[]{};
        out.write(pro);
        if("".equals(psp.getId())){
            
            out.write(0x4B);
            out.write(0x80);
            
        }
	}
	
	/**
	 * Writes a page header with the page height in dots (low byte first), a 0/1 first-page flag,
	 * and the paper size in millimetres as single bytes computed as points × 254 / 72 / 10, so 175
	 * points gives 617 and then 61. The byte casts keep only the low eight bits, so sizes of 256
	 * mm or more do not survive.
	 */
	private void writeFormatHeader (OutputStream out, boolean start) throws IOException {
		int pageHeight = getParameters().getImageArea().height () 
				* getParameters().getVResolution() / 72;
		out.write(new byte[] {
				0x1b, 0x40,
				0x1b, 0x69, 0x61, 0x01,
				0x1b, 0x69, 0x7a, (byte) 0x80, 0x0b,
				(byte)(getParameters().getPaperWidth() * 254 / 72 / 10), // in mm
            	(byte)(getParameters().getPaperHeight() * 254 / 72 / 10),  // in mm
            	(byte)(pageHeight%256), (byte)(pageHeight/256),
            	0x00, 0x00,
            	(byte)(start ? 0 : 1), 0x00,
            	0x1b, 0x69, 0x4d, 0x40,
            	0x1b, 0x69, 0x41, 0x01, 
            	0x1b, 0x69, 0x4b, 0x08,
            	0x1b, 0x69, 0x64, 0x00, 0x00,
            	0x4d, 0x00
		});
	}
	
	/**
	 * Sends one page. It writes the header chosen by the address tests, renders the printable area
	 * band by band through page.getBitmap, dithers each band in chunks of up to 128 rows, encodes
	 * each dot row in the format chosen by the address and writes the page end. Progress is
	 * reported after every chunk, and actualBandHeight is a local copy, so a band reduced after an
	 * out-of-memory error does not carry over to the next page.
	 */
	private void sendDitheredPage(OutputStream out, Page page, int pageNumber, int[] pixelsBW, 
            PrintListener listener, Bitmap tempBitmap, int height, int width, int leftMargin, int topMargin,
            int actualBandHeight)
            throws Exception {
        
        byte[] repeatLinesReference = {  };
        byte[] contentPrefix = { };
        byte[] lineOptions = { };
        
        // psp supplies the params integer used by the two-half row format.
        PaperSizeParameter psp = (PaperSizeParameter) getParameters().getPaper().getValue();

        if(address.contains("")){
           writeRasterSetup(out);
        }else if (address.contains("")) {
           writeJobPrologue(out);
        }else if (address.contains("")) {
           writeFormatHeader(out, (pageNumber == 0));
        }else {
           writePageHeader(out, (pageNumber == 0));
        }

        listener.sendingPage(pageNumber, 0);
        

        int bandTop = 0;
        int bandSize = actualBandHeight;
        // width2 is read before the band bitmap is recycled below; it has to equal width, because
        // pixelsBW was sized as width × 129 and all row offsets use width2.
        int width2 = tempBitmap.getWidth();     // width of the band bitmap
        
        // bandSize is the rest of the page, capped at the current band height: a height of 3201
        // with 1024-row bands gives bands of 1024, 1024, 1024 and 129 rows.
        while (bandTop < height) {
        	bandSize = height - bandTop;
        	if (bandSize > actualBandHeight) {
                bandSize = actualBandHeight;
            }
	        // The previous band is freed before the next one is rendered, so at most one band
	        // bitmap is alive at a time.
	        if (tempBitmap != null) {
	        	tempBitmap.recycle();
				tempBitmap = null;
				PrinterStorage.collectGarbage();
			}
	        
	        // On out-of-memory the band height is halved and the same bandTop is tried again,
	        // because bandTop only advances after a band is fully sent; below 4 rows the page
	        // fails with the localized out-of-memory message.
	        try {
	        	tempBitmap = page.getBitmap (new Rect (leftMargin, topMargin + bandTop, width + leftMargin, topMargin + bandTop + bandSize));
	        } catch (OutOfMemoryError e) {
	        	PrinterStorage.collectGarbage();
	        	actualBandHeight /= 2;
	        	if (actualBandHeight < 4) {
	        		throw new Exception (context.getString(ResourceIds.error_oom));
	        	}
	        	continue;
	        }
        
        	int bandProcessed = 0;
	        // Each band is processed in chunks of at most 128 rows, the size of the pixel buffer's
	        // data area.
	        while (bandProcessed < bandSize) {        	
	            int fromX = 0;
	            int fromY = 0;
	            int toX = width2;
	            int toY = 128;
	            
	            if (bandProcessed + toY > bandSize) {
	            	toY = bandSize - bandProcessed;
	            }
		
				int h_pixels = (toX - fromX);
				int v_pixels = (toY - fromY);
				
				// getPixels copies the chunk into rows 0 to toY − 1 of pixelsBW with a stride of
				// width2 and leaves row 128, the error carry, untouched.
				tempBitmap.getPixels (pixelsBW, 0, width2, fromX, bandProcessed,
	                    width2, toY);
				
		        // Rows are mirrored left to right unless the address test matches; mirroring
		        // happens before dithering, so the error diffusion runs in mirrored order.
		        if (!address.contains("")) {
		            mirrorRows(pixelsBW, width2, v_pixels);
		        }
				
				// wcompressed is the packed row length in bytes, rounded up, so 20 dots need 3
				// bytes; b1 has one spare byte because the packing loop clears the next slot after
				// each closed byte.
				int wcompressed = (h_pixels + 7)/8;
		        
				int b8, b, eee;
				int h_control = h_pixels;
				byte [] b1 = new byte[wcompressed + 1];
				
				int emptyLines = 0;

				// Error diffusion on luminance scaled by 1000; row 128 of the buffer
				// carries the error of the previous chunk into the first row
                b = pixelsBW[0];
                // Pixel (0, 0) is converted to luminance here and gets its carried error at once;
                // the rest of row 0 gets its carry when each pixel is reached as the right-hand
                // neighbour.
                int mno = pixelsBW[toX * 128];
                pixelsBW[0] = ((b & 0xff) * 114 + (b >> 8 & 0xff) * 587 + (b >> 16 & 0xff) * 299) + mno;
							
				// Error diffusion in place with values of luminance × 1000 (0 to 255000), where a
				// dot is black below 128000. The error is the value itself for a black dot and
				// value − 255000 for a white dot, and it spreads 7/16 right, 3/16 down-left, 5/16
				// down and 1/16 down-right through shifts by 4, so 100000 passes 43750 to the
				// right. Next-row pixels are converted from ARGB only when first touched (as the
				// down-right neighbour, or at column 0), and on the chunk's last row the next row
				// is the carry row, which starts from 0 and keeps only the error.
				for (int i = 0; i < v_pixels; i++) {
					b1[0] = 0;
					b8 = 0;
					int l = 0;
					
					for (int j = 0; j < h_pixels; j++) {
						b = pixelsBW[i * width2 + j];
						
						if (b < 128 * 1000) {
							b1[l] |= 1 << (7 - j % 8);
							eee = b;
						} else {
							eee = b - 255 * 1000;
						}
						if ((j + 1) < h_control) {
							b = pixelsBW[i * width2 + j + 1];
                            if (i == 0) {
                                mno = pixelsBW[toX * 128 + j + 1];
                                b = mno + ((b & 0xff) * 114 + (b >> 8 & 0xff) * 587 + (b >> 16 & 0xff) * 299);
                            }
							pixelsBW[i * width2 + j + 1] = b + ((eee * 7) >> 4);
						}
						if ((j - 1) >= 0) {
							pixelsBW[(i + 1) * width2 + j - 1] += (eee * 3) >> 4;
						}
						b = pixelsBW[(i + 1) * width2 + j];
						if (j == 0) {
							if (i + 1 < v_pixels)
								b = (b & 0xff) * 114 + (b >> 8 & 0xff) * 587 + (b >> 16 & 0xff) * 299;
							else
								b = 0;
						}
						pixelsBW[(i + 1) * width2 + j] = b + ((eee * 5) >> 4);
						if ((j + 1) < h_control) {
							b = pixelsBW[(i + 1) * width2 + j + 1];
                            b = ((i + 1 < v_pixels) ? ((b & 0xff) * 114 + (b >> 8 & 0xff) * 587 + (b >> 16 & 0xff) * 299) : 0) + ((eee * 1) >> 4);
                            pixelsBW[(i + 1) * width2 + j + 1] = b;
						}
						// After every 8 dots, or at the end of the row, the current byte is closed
						// and b8 records one past the last nonzero byte, so trailing white bytes
						// are never sent: with 20 dots and only dot 9 black, b1 is 00 40 00 and b8
						// is 2.
						if (((j + 1) % 8) == 0 || (j + 1) == h_pixels) {
							if (b1[l] != 0)
					            b8 = l + 1;
							b1[++l] = 0;
						}
					}
					
					// Blank rows are counted and sent as one run just before the next inked row,
					// or as soon as the count reaches 255 so that it always fits in one byte;
					// whatever remains is flushed after the chunk.
					if ((b8 > 0 && emptyLines > 0)
							|| (emptyLines == 255)) {
						if (address.contains("")) {
							repeatLinesReference [3] = (byte) emptyLines;
							out.write(repeatLinesReference);
						} else {
							// In this form each blank row is sent as a single 0x5a byte.
							for (int j = 0; j < emptyLines; j ++) {
								out.write(0x5a);
							}
						}
						
						emptyLines = 0;
					}
					
					if (b8 > 0) {	
						
						if(address.contains("")){
                            out.write(contentPrefix);
                            
                            lineOptions[3] = (byte) (b8 & 0xff);
                            lineOptions[4] = (byte) (b8 >> 8);
                            
                            out.write(lineOptions);
                            out.write(b1, 0, b8);
                            
                            repeatLinesReference[3] = (byte) 1;
                            out.write(repeatLinesReference);
                        } else if(address.contains("")){
                            // Row record: 0x47, then a 16-bit length of dotWidth + 2 low byte
                            // first, then each half of the row preceded by its byte count minus
                            // one; params "300" gives length 302 and two 150-byte halves with
                            // prefixes 149 and 149.
                            int dotWidth = Integer.parseInt(psp.params);
                            int mod = dotWidth / 2;
                            out.write(0x47);
                            out.write((dotWidth + 2) & 0xff);
                            out.write((dotWidth + 2) >> 8);
                            out.write(mod - 1);
                            out.write(b1, 0, mod);
                            out.write(dotWidth - mod - 1);
                            out.write(b1, mod, dotWidth - mod);
                        } else if (address.contains("")) {
                            // Fixed-length record: 0x67, 0 and 0x5a, then the row cut to at most
                            // 90 bytes and padded with zeros to exactly 90.
                            out.write(0x67);
                            out.write(0);
                            out.write(0x5a);
                            b8 = b8 > 0x5a ? 0x5a : b8;
                            out.write(b1, 0, b8);
                            for (int k = b8; k < 0x5a; k++) {
                                out.write(0);
                            }
                        } else {
							// Fixed-length record: 0x67, 0 and 0x68, then 3 zeros, up to 98 row
							// bytes and zero padding from b8 + 3 up to 0x68, so the bytes after
							// the length always total 104; a 10-byte row gets 91 padding zeros.
							out.write(0x67);
							out.write(0);
							out.write(0x68);
							out.write(0);
							out.write(0);
							out.write(0);
							b8 = b8 > (0x68 - 6) ? (0x68 - 6) : b8;
							out.write(b1, 0, b8);
							for(int k = b8 + 3; k < 0x68; k ++) out.write(0);
						}		
					} else {
						emptyLines++;
					}
					
				} // end of for i
				
				if (emptyLines > 0) {
					if (address.contains("")) {
						repeatLinesReference [3] = (byte) emptyLines;
						out.write(repeatLinesReference);
					} else {
						for (int j = 0; j < emptyLines; j ++) {
							out.write(0x5a);
						}
					}
				}
                bandProcessed += v_pixels;
                // Progress counts rows finished on the page, so a height of 3201 with the first
                // full 1024-row band sent gives 31 percent.
                listener.sendingPage(pageNumber, (bandTop + bandProcessed) * 100 / height);
	        }
			
	        bandTop += bandSize;
        }
        
        
        // Clear the error carry row for the next page
        for (int i = 0; i < width2; i++) {
            pixelsBW[i + width2 * 128] = 0;
        }
        // Ends the page; in the other case the end is the single byte 0x1A.
        if(address.contains("")){
            out.write(new byte[]{});
        }else {
            out.write(0x1A);
        }

        // The last band is freed here, while the band bitmap handed in by the caller was already
        // recycled at the start of the page.
        if (tempBitmap != null) {
            tempBitmap.recycle();
            PrinterStorage.collectGarbage();
        }
    }

	// Reverses the pixel order of each row
	private void mirrorRows(int[] pixels, int width, int rows) {
		for (int i = 0; i < rows; i++) {
			// j and k walk in from both ends of row i and swap until they meet, so a row of odd
			// length keeps its middle pixel in place.
			for (int j = i * width, k = ((i + 1) * width) - 1; j < k; j++, k--) {
				int tmp = pixels[j];
				pixels[j] = pixels[k];
				pixels[k] = tmp;
			}
		}
	}

	// ESC/P dot-matrix bit-image driver (ESC K / L / Z), used by SamsungDriver. A nested class, so that its
	// class file does not clash by case with EscpRasterDriver.
public static class EscPRasterDriver extends PrinterDriver {
	
	/**
	 * Offers letter, A4 and photo sizes with an 18-point border on every side except a 36-point
	 * top, and takes the default between A4 and letter from selectByLocale. Three printout modes
	 * are added with "normal" selected, and printPageData maps these ids to the bit-image command
	 * it sends.
	 */
	public EscPRasterDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		PaperSizeParameter paperLetter = new PaperSizeParameter(context,
				"letter", ResourceIds.paper_letter, 612, 792, new Rect(18, 36, 594, 774), "");
		paper.add(paperLetter);
		PaperSizeParameter paperA4 = new PaperSizeParameter(context,
				"a4", ResourceIds.paper_a4, 595, 842, new Rect(18, 36, 577, 824), "");
		paper.add(paperA4);
		PaperSizeParameter paperPhoto = new PaperSizeParameter(context,
				"photo", ResourceIds.paper_photo, 288, 432, new Rect(18, 36, 270, 414), "");
		paper.add(paperPhoto);
		paper.updateOptions();
		PaperSizeParameter paperDefValue = selectByLocale(paperA4, paperLetter);
		paper.select(paperDefValue);
		try {
			paper.select(paperDefValue, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paper);
		
		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		printoutmode.add(new PrintoutModeParameter(context, "draft", ResourceIds.printoutmode_draft, "60x72", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printoutmode.add(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "120x72", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printoutmode.add(new PrintoutModeParameter(context, "high", ResourceIds.printoutmode_high, "240x144", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<Parameter> printOutModeValues = printoutmode.getValuesList();
		for (Parameter value : printOutModeValues) {
			if (value.getId().equals("normal")) { //$NON-NLS-1$
				printoutmode.select(value);
				try {
					printoutmode.select(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutmode);
	}
	
	/**
	 * Prints only after the base check passes, then returns true whatever happens, since the
	 * outcome goes to the listener instead.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
		boolean license = super.checkLicense(pages, copies, printListener);
		if (!license) return false;
		printPageData(pages, copies, printListener);
		return true;
	}
	
	/**
	 * Prints the job as 8-dot-tall bit-image strips: each page is rendered in bands, dithered and
	 * packed by column so that each output byte holds 8 vertically stacked dots. Band size and
	 * margins come from createBandBuffers, and a null band bitmap ends the job as out of memory
	 * before any stream is opened. startPage counts the pages sent across all copies and is
	 * reported to finish.
	 */
	public void printPageData(Vector<Page> pages, int copies, PrintListener printListener) {
		
		OperationStage stage = OperationStage.OK;
		printListener.start();
		
		if (address == null) {
			stage = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			result.setMessage(address);
			stage.setResult(result);
			printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), 0);
			return;
		}
		
		Bitmap page = null;
		int[] pix = null;
		int startPage = 0;
		int bh = 0, leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0, w = 0, h = 0;
		
		try {
			
			Pair<int[], Pair<Bitmap, int[]>> printInfo;
			
			// Uses the same 600-dpi cap as the outer driver, halving both axes together.
			int hRes = getParameters().getHResolution();
			int vRes = getParameters().getVResolution();
			while (hRes > 600 || vRes > 600) {
				hRes /= 2;
				vRes /= 2;
			}
			// createBandBuffers returns {band height, left, right, top, bottom, width, height} in
			// dots, plus the band bitmap and a width × 129 pixel buffer; the indices read below
			// must match that array's order.
			printInfo = createBandBuffers(hRes, vRes);
			bh = printInfo.first[0];
			leftMargin = printInfo.first[1];
			rightMargin = printInfo.first[2];
			topMargin = printInfo.first[3];
			bottomMargin = printInfo.first[4];
			w = printInfo.first[5];
			h = printInfo.first[6];
			
			page = printInfo.second.first;
			pix = printInfo.second.second;
			
			PrinterStorage.collectGarbage();
			
			if (page == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (stage == OperationStage.OK) {
				printListener.startingPrintJob();
				
				// HTTP transports get the printer's manufacturer and model before the stream is
				// opened.
				if (transport instanceof HttpTransport2) { 
					((HttpTransport2) transport).setPrinterInfo(manufacturer, model);
				}
			}
			
			// the whole job is sent again when the transport asks for a protocol upgrade
			while (true) {

				// The loop runs once, or again after an HTTP 426 upgrade, and stops without
				// sending anything once stage is no longer OK, e.g. after an out-of-memory result
				// or a failed close.
				if (stage != OperationStage.OK) break;
				
				OutputStream out = transport.openStream(false);
				try {
				
				for (int k = 0; k < copies; k++) {
					
					if (printListener.needCancel()) {
						break;
					}
						
					for (int i = 0; i < pages.size(); i++) {
		
						if (printListener.needCancel()) {
							break;
						}
						
						// The mode is read for every page: draft gives 75 and high gives 90, the
						// codes of 'K' and 'Z', while normal or any other id gives 76, the code of
						// 'L'; this value becomes the bit-image command byte below.
						ParameterValue resolution = (PrintoutModeParameter) getParameters().getParameter("printoutmode").getValue(); //$NON-NLS-1$
						int res = "draft".equals(resolution.getId()) ? 75 : 76; //$NON-NLS-1$
						if ("high".equals(resolution.getId())) { //$NON-NLS-1$
							res = 90;
						}
						// Each page begins with the reset and a second command whose argument is 1
						// only in high mode; the flush sends both before rendering starts.
						out.write(new byte[] { 0x1b, 0x40, 0x18 }); // reset
						out.write(new byte[] { 0x1b, 0x55, (byte)(res == 90 ? 1 : 0)});
						out.flush();
		
						printListener.preparePage(i);
						Page pageData = pages.elementAt(i);
		
						printListener.sendingPage(i, 0);
						
						int y = 0;
						// Bands walk down the printable height, and y advances only after a band
						// is fully sent, so an out-of-memory error retries the same y with half
						// the band height.
						while (y < h) {
							
							int ch = h - y;
							
							if (ch > bh) ch = bh;
							
							if (page != null) {
								page.recycle();
								page = null;
								PrinterStorage.collectGarbage();
							}
							try {
								page = pageData.getBitmap(new Rect(leftMargin, y + topMargin, leftMargin + w, y + topMargin + ch));
							} catch (OutOfMemoryError e) {
								PrinterStorage.collectGarbage();
								bh /= 2;
								if (bh < 4) {
									throw new Exception(Translator.getString(ResourceIds.error_oom));
								}
								// retry the same position with a smaller band
								continue;
							}
							
							// j steps through the band in 128-row chunks, the pixel buffer's
							// capacity, and jh is shorter only at the band's end.
							for (int j = 0; j < ch; j += 128) {
								
								int jh = 128;
								
								if (j + jh > ch) jh = ch - j;
								page.getPixels(pix, 0, page.getWidth(), 0, j, page.getWidth(), jh);
								// base[0] holds the error-row value of column o − 1 from the row
								// above, saved just before that slot is overwritten.
								int[] base = new int[3];
								// the error row is kept after the 128 pixel rows of pix
								int errorRow = w * 128;
								// output holds two strips of w bytes each, with one byte per
								// column in each strip.
								byte[] output = new byte[w * 2];
								for (int p = 0; p < jh; p++) {
									// odd lines go to the second half of the output buffer
									int skipFactorFrom = 0;
									// High mode interleaves rows, sending even rows to the first
									// strip and odd rows to the second; the other modes send rows
									// 0–7 of each 16 to the first strip and rows 8–15 to the
									// second.
									if (res == 90) {
										if (p % 2 == 1) {
											skipFactorFrom = w;
										}
									} else {
										if (p % 16 > 7) {
											skipFactorFrom = w;
										}
									}
									// Bits go most significant first: in high mode, rows 2k and
									// 2k+1 share bit k in different strips (row 5 gives bit 2,
									// mask 0x20, second strip), and in other modes row 10 gives
									// bit 2, mask 0x20, second strip.
									int bit = res == 90 ? p % 16 / 2 : p % 8;
									int mask = 1 << (7 - bit);
									for (int o = 0; o < w; o++) {
										// luminance scaled by 1000
										int c = pix[p * w + o];
										int v = (c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299;
	
										// The error is gathered rather than pushed: the left
										// neighbour's residual, already written into the error
										// row, weighs 7, the pixel above weighs 5, the one
										// above-right 3 and base[0] (above-left) 1, and the sum is
										// divided by 16.
										int error = base[0] + pix[errorRow + o] * 5;
										if (o + 1 < w) {
											error += pix[errorRow + o + 1] * 3;
										}
										if (o - 1 >= 0) {
											error += pix[errorRow + o - 1] * 7;
										}
										v += error / 16;
										// The value is clamped to 0–255000 and thresholded at half
										// of 255000; the residual stored for later pixels is v for
										// a black dot and v − 255000 for a white one.
										if (v < 0) v = 0;
										if (v > 255000) v = 255000;
										if (v < 255000 / 2) {
											output[o + skipFactorFrom] |= mask;
											pix[p * w + o] = 255 << 24;
										} else {
											v -= 255000;
											pix[p * w + o] = Color.WHITE;
										}
										base[0] = pix[errorRow + o];
										pix[errorRow + o] = v;
									}
									// Every 16 rows, and at the chunk's last row, both strips are
									// trimmed of trailing blank columns, written and cleared, so a
									// chunk whose height is not a multiple of 16 ends with a
									// partial pair of strips.
									if (p % 16 == 15 || p == jh - 1) {
										int f = w;
										while (f > 0 && output[f - 1] == 0) {
											f--;
										}
										int t = w;
										while (t > 0 && output[t + w - 1] == 0) {
											t--;
										}
										// Outside high mode both strips are sent with the same
										// length, the longer of the two.
										if (res != 90) {
											f = t = (t > f ? t : f);
										}
										if (f > 0 || t > 0) {
											if (f > 0) {
												// Each strip is sent as the bit-image command with
												// its column count low byte first (1000 columns give
												// 232, 3), followed by the bytes and a carriage
												// return 0x0d.
												out.write(new byte[] { 0x1b, (byte)res, (byte)((f % 256) * (res == 90 ? 1 : 1)), (byte)(f / 256 * (res == 90 ? 1 : 1))});
												out.write(output, 0, f);
												out.write(0x0d);
											}
											// Between the strips and after the second one,
											// commands with arguments 1 and 15 (high mode) or 16
											// and 16 (other modes) are sent; their sums, 16 and
											// 32, match the single command written when both
											// strips are blank.
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 1 : 16), 10});
											if (t > 0) {
												out.write(new byte[] { 0x1b, (byte)res, (byte)((t % 256) * (res == 90 ? 1 : 1)), (byte)(t / 256 * (res == 90 ? 1 : 1))});
												out.write(output, w, t);
												out.write(0x0d);
											}
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 15 : 16), 10});
										} else {
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 16 : 32), 10});
										}
										output = new byte[w * 2];
									}
									
								}
								
								// Progress is the share of the page's rows finished, y + j + jh
								// out of h, as a percentage.
								int progress = (y + j + jh) * 100;
								progress /= h;
								printListener.sendingPage(i, progress);
		
							}
							
							y += ch;
							
						}
						
						// Byte 12 (form feed) ends the page, after which startPage counts it and
						// the page's source is released.
						out.write(12);
						out.flush();
						startPage++;
						
						pageData.release();
					}
	
				}
				    
				out.flush();
				    
					String error = transport.getError();
					if (error != null) {
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_TRANSPORT;
						result.setMessage(error);
						stage.setResult(result);
					}
	
				} catch (Exception e) {
					// HTTP 426: resend once with the upgraded protocol; HTTP 401: report unauthorized;
					// otherwise rethrow the original exception
					String msg = e.getMessage();
					// The text must follow at least one character of the message for indexOf to
					// exceed 0; the continue runs only after the finally block has closed the
					// transport, so the resend opens a fresh stream.
					if (msg != null 
							&& msg.indexOf("HTTP error 426") > 0  //$NON-NLS-1$
							&& transport instanceof HttpTransport2
							&& !((HttpTransport2) transport).isUpgraded()) {
						((HttpTransport2) transport).setUpgraded(true);
						continue;
					} else if (msg != null && msg.indexOf("HTTP error 401") > 0) { //$NON-NLS-1$
						// Unlike the outer driver, a 401 only sets the stage here; the transport
						// is still closed in finally and finish is called at the end.
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
						result.setMessage(e.getMessage());
						stage.setResult(result);
					} else {
						throw e;
					}
				} finally {
					// The transport is closed after every pass, including one that continues after
					// a 426, and a failed close marks the job as failed.
					try {
						transport.close();
					} catch (Exception e) {
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_INTERNAL;
						result.setMessage(e.getMessage());
						stage.setResult(result);
					}
				}
				
				break;
			    
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			stage = OperationStage.PRINTING_ERROR;
			
			String msg = e.getMessage();
			
			PrintResult result = PrintResult.ERROR_INTERNAL;
			// Same classification as the outer driver: connection messages map to the unreachable
			// result and everything else to an internal error.
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(e.getMessage());
			stage.setResult(result);
			
			PrintersManager.reportError(e);
			
		} finally {
			// The last band bitmap is freed whatever the outcome.
			if (page != null) {
				page.recycle();
				page = null;
			}
		}
		
		// startPage is reported as the number of pages sent, and a cancel request overrides the
		// stage.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), startPage);
		
	}

	// finds the largest band height for which the band bitmap and pixel buffer can be allocated
	private Pair<int[], Pair<Bitmap, int[]>> createBandBuffers(int horisontalResolution, int verticalResolution) {
		
		// The search starts at 1024 rows, halves on each failure and breaks before the halving on
		// success, so bh is the height that fit; if nothing fits before 4, page comes back null
		// and the caller reports out of memory.
		int bh = 1024;
		
		Bitmap page = null;
		int[] pix = null;
		int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0, pageWidth = 0, pageHeight = 0;
		
		while (bh > 4) {

			PrinterStorage.collectGarbage();

			try {
				
				// At 240 × 144 dpi with A4 area (18, 36, 577, 824), this gives left 60, right 60,
				// width 1863, top 72, bottom 36 and height 1576.
				leftMargin = getParameters().getImageArea().left * horisontalResolution / 72;
				rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * horisontalResolution / 72;
				bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * verticalResolution / 72;
				topMargin = getParameters().getImageArea().top * verticalResolution / 72;
				pageWidth = getParameters().getPaperWidth() * horisontalResolution / 72 - leftMargin - rightMargin;
				pageHeight = getParameters().getPaperHeight() * verticalResolution / 72 - topMargin - bottomMargin;

				// The band must stay below 16 MiB at 4 bytes per pixel: 1863 × 4 × 1024 is
				// 7,630,848 and fits on the first attempt.
				if (pageWidth * 4 * bh < 16 * 1024 * 1024) {
					page = Bitmap.createBitmap(pageWidth, bh, Bitmap.Config.ARGB_8888);
					if (page != null) {
						pix = new int[pageWidth * 129];
						// The 1024 × 256 probe only checks that memory remains after the band and
						// the buffer, and it is released at once.
						Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (probe != null) {
							probe.recycle();
							break;
						}
					}
				}

			} catch (OutOfMemoryError e) {
				// After out-of-memory the partial band is recycled before the next, smaller
				// attempt.
				if (page != null) {
					page.recycle();
					page = null;
				}
			}
			
			bh /= 2;
		}
		// The int array's order is the one printPageData unpacks by index.
		return Pair.create(new int[] { bh, leftMargin, rightMargin, topMargin, bottomMargin, pageWidth, pageHeight }, Pair.create(page, pix));
	}
	
}
}
