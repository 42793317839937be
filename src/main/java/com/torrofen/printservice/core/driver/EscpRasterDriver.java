package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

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
import java.util.Vector;

public class EscpRasterDriver extends PrinterDriver {
	
    public  EscpRasterDriver (String address, String name, Transport transport, Context context) {
        super(address, name, transport, context);

        ListParameter paperSizes = new ListParameter(context,
		               "paper",
		               ResourceIds.parameter_paper,
		               true);

        if(name.contains("")){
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
        paperSizes.validate();
        applyParameters(paperSizes);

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
        byte[] data = new byte[]
        { 0x1b, 0x69, 0x61, 0x00,
          0x1b, 0x40,
          0x1b, 0x7e, 0x70, 0x00,
          0x00, 0x1b, 0x7e,
          0x64, (byte)0x80, 0x00,
          0x1b, 0x7e, 0x66, 0x01,
          0x1b, 0x7e, 0x77,
          (byte)(Integer.parseInt(paperSize.dotWidth)%256), (byte)(Integer.parseInt(paperSize.dotWidth)/256),  // dot width
          0x1b, 0x7e, 0x68,
          (byte)(pageHeight%256),   (byte)(pageHeight/256), // page height
          0x1b, 0x7e,
          0x65, 0x44, 0x00,
        };
        out.write(data);
	}

	@Override
	public void onStatus(int maxHeight, int maxWidth, int vResolution) {
		PaperSizeParameter psp;
		Parameter paper = getParameters().getParameter("paper");
		Vector<Parameter> values = paper.getValuesList();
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

		if (paperSize.getId().contains("roll")) {
			data[10] = 0x0a;
		} else {
			data[10] = 0x0b;
		}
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
							
							leftMargin = getParameters().getImageArea().left * hResolution / 72;
		                    int rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
		                    topMargin = getParameters().getImageArea().top * vResolution / 72;
		                    int bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
		                    width = getParameters().getPaperWidth() * hResolution / 72 - leftMargin - rightMargin;
		                    height = getParameters().getPaperHeight() * vResolution / 72 - topMargin - bottomMargin;
							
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
						if (transport instanceof HttpTransport2) {
							((HttpTransport2)transport).setPageSize(pageWidth, pageHeight);
						}
						OutputStream out;
						boolean forceClose;
						
						while (stage == OperationStage.OK) {
							out = transport.openStream(false);
							forceClose = false;
							
							if (address.contains("")) {
								out.write(new byte[700]);
							} else if (address.contains("")) {
								out.write(new byte[200]);
							} else {
								out.write(new byte[350]);
							}
							
							out.flush();
							
							for (int copyNumber = 0; copyNumber < copies; copyNumber++) {
								if (!listener.needCancel()) {
									for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
										listener.preparePage(i);
										Page page = pages.elementAt(i);
										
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
							
							try {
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
								if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2)transport).isFallbackEnabled()) {
									((HttpTransport2)transport).setFallbackEnabled(true);
									// retry once the transport is closed
									continue;
								} else if (message != null && message.indexOf("HTTP error 401") > 0) {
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
									return false;
								} else {
									throw e;
								}
							} finally {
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
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					stage = OperationStage.PRINTING_ERROR;
					String message = e.getMessage();
					PrintResult printResult = PrintResult.ERROR_INTERNAL;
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
				stage = OperationStage.PRINTING_ERROR;
				PrintResult printResult = PrintResult.ERROR_PRINTER_UNSUPPORTED;
				printResult.setMessage(address);
				stage.setResult(printResult);
			}
			
			listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printedCount);
		} else {
			result = false;
		}
		return result;
	}
	
	private void writeJobPrologue(OutputStream out) throws IOException{
        ParameterValue psp = (PaperSizeParameter) getParameters().getPaper().getValue();
        byte[] pro = new byte[]{};
        out.write(pro);
        if("".equals(psp.getId())){
            
            out.write(0x4B);
            out.write(0x80);
            
        }
	}
	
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
	
	private void sendDitheredPage(OutputStream out, Page page, int pageNumber, int[] pixelsBW, 
            PrintListener listener, Bitmap tempBitmap, int height, int width, int leftMargin, int topMargin,
            int actualBandHeight)
            throws Exception {
        
        byte[] repeatLinesReference = {  };
        byte[] contentPrefix = { };
        byte[] lineOptions = { };
        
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
        int width2 = tempBitmap.getWidth();     // width of the band bitmap
        
        while (bandTop < height) {
        	bandSize = height - bandTop;
        	if (bandSize > actualBandHeight) {
                bandSize = actualBandHeight;
            }
	        if (tempBitmap != null) {
	        	tempBitmap.recycle();
				tempBitmap = null;
				PrinterStorage.collectGarbage();
			}
	        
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
				
				tempBitmap.getPixels (pixelsBW, 0, width2, fromX, bandProcessed,
	                    width2, toY);
				
		        if (!address.contains("")) {
		            mirrorRows(pixelsBW, width2, v_pixels);
		        }
				
				int wcompressed = (h_pixels + 7)/8;
		        
				int b8, b, eee;
				int h_control = h_pixels;
				byte [] b1 = new byte[wcompressed + 1];
				
				int emptyLines = 0;

				// Error diffusion on luminance scaled by 1000; row 128 of the buffer
				// carries the error of the previous chunk into the first row
                b = pixelsBW[0];
                int mno = pixelsBW[toX * 128];
                pixelsBW[0] = ((b & 0xff) * 114 + (b >> 8 & 0xff) * 587 + (b >> 16 & 0xff) * 299) + mno;
							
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
						if (((j + 1) % 8) == 0 || (j + 1) == h_pixels) {
							if (b1[l] != 0)
					            b8 = l + 1;
							b1[++l] = 0;
						}
					}
					
					if ((b8 > 0 && emptyLines > 0)
							|| (emptyLines == 255)) {
						if (address.contains("")) {
							repeatLinesReference [3] = (byte) emptyLines;
							out.write(repeatLinesReference);
						} else {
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
                            int dotWidth = Integer.parseInt(psp.dotWidth);
                            int mod = dotWidth / 2;
                            out.write(0x47);
                            out.write((dotWidth + 2) & 0xff);
                            out.write((dotWidth + 2) >> 8);
                            out.write(mod - 1);
                            out.write(b1, 0, mod);
                            out.write(dotWidth - mod - 1);
                            out.write(b1, mod, dotWidth - mod);
                        } else if (address.contains("")) {
                            out.write(0x67);
                            out.write(0);
                            out.write(0x5a);
                            b8 = b8 > 0x5a ? 0x5a : b8;
                            out.write(b1, 0, b8);
                            for (int k = b8; k < 0x5a; k++) {
                                out.write(0);
                            }
                        } else {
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
                listener.sendingPage(pageNumber, (bandTop + bandProcessed) * 100 / height);
	        }
			
	        bandTop += bandSize;
        }
        
        
        // Clear the error carry row for the next page
        for (int i = 0; i < width2; i++) {
            pixelsBW[i + width2 * 128] = 0;
        }
        if(address.contains("")){
            out.write(new byte[]{});
        }else {
            out.write(0x1A);
        }

        if (tempBitmap != null) {
            tempBitmap.recycle();
            PrinterStorage.collectGarbage();
        }
    }

	// Reverses the pixel order of each row
	private void mirrorRows(int[] pixels, int width, int rows) {
		for (int i = 0; i < rows; i++) {
			for (int j = i * width, k = ((i + 1) * width) - 1; j < k; j++, k--) {
				int tmp = pixels[j];
				pixels[j] = pixels[k];
				pixels[k] = tmp;
			}
		}
	}
}
