/*
 * Builds a printer driver whose option lists (paper size, paper type, tray, print quality, color
 * mode, duplex) are read from a bundled asset table chosen by the driver key, and prints by
 * rendering pages in horizontal bands into a raster stream fed to an external filter executable.
 * The constructor parses the asset once and sets driverKey, ppdName and the parameter lists; the
 * print method relies on those values and reads the chosen options back through getParameters().
 * While printing, the filter's standard output is copied to the transport by an IjsProcessRunner,
 * its error output is collected on a separate thread, and pages are written to its standard input.
 * The outcome is always reported through the PrintListener.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import app.common.StorageUtils;

import com.torrofen.printservice.ErrorReporter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.ChoiceParameter;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.printerparameters.TrayBin;
import com.torrofen.printservice.core.transport.BluetoothTransport;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.MemoryUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public class HplipDriver extends PrinterDriver {
	
	/**
	 * Asset header line plus "|" plus the model id (column 0 of the model row up to any ";"). It
	 * stays null when parsing fails before it is set, which makes the print method report an
	 * unsupported printer. After splitting on "|", field 0 names the storage subdirectory, field 2
	 * the executable and field 3 is matched against "h470".
	 */
	protected String driverKey;

	/**
	 * Column 8 of the model row; names a file in the "ppd" folder of the external files
	 * subdirectory, passed to the filter as the PPD variable and to RasterFile.
	 */
	protected String ppdName;

	/**
	 * Runner that copies the filter's output to the transport; replaced on each pass of the print
	 * loop, with any previous one interrupted first.
	 */
	private DriverIJS.IjsProcessRunner ijsProcess;

	static {
		new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	}

	/**
	 * Entries of the comma-separated column 7 of the selected model row.
	 */
	private HashSet<String> supportedValues;
	
	/**
	 * Parses the asset in a fixed order: header line, one skipped line, model rows up to a blank
	 * line, one option-key line, one skipped line, then six tables each ended by a blank line or
	 * end of file. Each of columns 1 to 6 of the model row selects rows of one table and a
	 * default, and every selected row becomes a value in the matching list.
	 */
	public HplipDriver(String key, String printerName, Transport address, Context context) {
		super(key, printerName, address, context);
		
		// Keys containing "drv_hplip_cups" read the same asset as "drv_hplip". The text before the
		// first "|" names the asset file and the number after the last "|" picks the model row,
		// e.g. "drv_hplip|7" opens "drv_hplip.dat" with driver_id 7.
		String mappedKey = key.replace("drv_hplip_cups", "drv_hplip");
    	int driver_id = Integer.parseInt(mappedKey.substring(mappedKey.lastIndexOf("|")+1));

    	// Lists start empty and are applied at the end only if parsing added at least one value.
    	ListParameter paperList = new ListParameter(context, "paper", R.string.parameter_paper, true);
    	ListParameter trayList = new ListParameter(context, "tray", R.string.parameter_tray, false);
    	ListParameter printoutModeList = new ListParameter(context, "printoutmode", R.string.parameter_printoutmode, false);
    	ListParameter duplexList = new ListParameter(context, "duplexmode", R.string.parameter_duplexmode, false);
    	ListParameter paperTypeList = new ListParameter(context, "papertype", R.string.parameter_papertype, false);
    	ListParameter colorModeList = new ListParameter(context, "color_mode", R.string.parameter_colormode, false);
    	
    	try {
			AssetManager assets = context.getAssets();
	    	InputStream isr = assets.open(mappedKey.substring(0, mappedKey.indexOf("|"))+".dat");
	    	InputStreamReader inputStreamReader = new InputStreamReader(isr);
	    	BufferedReader in = new BufferedReader(inputStreamReader, 8192);
			String response;
			String driver = null;
			String head = in.readLine();
			in.readLine();

			for (int i=2; i<driver_id; i++) {
				driver = in.readLine();
				if (driver!=null && driver.length()>0) continue;
		    	break;
			}

			// skip to the end of the model list
			while (true) {
				response = in.readLine();
				if (response!=null && response.length()>0) continue;
				break;
			}
			
			// Option keys, "|"-separated, in the order paper, paper type, tray, quality, color,
			// duplex; each value's option string is built as "key=id" from these.
			String[] headArray = in.readLine().split("\\|");
			
			// The line right after the option keys is skipped without a blank check, so the tables
			// start on the following line.
			in.readLine();
			// Paper rows hold id|name|"width height"|"four image-area values", sizes in points.
			Vector<String> papers = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					papers.add(responseLine);
					continue;
				}
				break;
			}

			Vector<String> paperTypes = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					paperTypes.add(responseLine);
					continue;
				}
				break;
			}

			Vector<String> trays = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					trays.add(responseLine);
					continue;
				}
				break;
			}

			Vector<String> quality = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					quality.add(responseLine);
					continue;
				}
				break;
			}

			Vector<String> colors = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					colors.add(responseLine);
					continue;
				}
				break;
			}

			Vector<String> duplexes = new Vector<String>();
			while (true) {
				String responseLine = in.readLine();
				if (responseLine!=null && responseLine.length()>0) {
					duplexes.add(responseLine);
					continue;
				}
				break;
			}

			// fields of the selected model
			String[] response_array = driver.split("\\|");
			// The model id ends at the first ";" if there is one, otherwise it is the whole
			// column.
			int separator = response_array[0].indexOf(";");
			driverKey = head+"|"+(separator<0 ? response_array[0] : response_array[0].substring(0, separator));
			ppdName = response_array[8];
			
			supportedValues = new HashSet<String>();
			String[] supportedValuesArray = response_array[7].split("\\,");
			for (int i=0; i<supportedValuesArray.length; i++) {
				supportedValues.add(supportedValuesArray[i]);
			}

			// Paper Size
			separator = response_array[1].indexOf(";");
			// Each option column reads "ranges;default". Ranges like "0-3,7" expand to table rows
			// 0, 1, 2, 3 and 7, and k counts expanded entries, so the default is a position in
			// that expanded order: "0-3,7;4" makes row 7 the default. A column without ";" skips
			// the section and its list stays empty.
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[1].substring(separator+1));
				String list = (separator<0 ? "" : response_array[1].substring(0, separator));
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				PaperSizeParameter tempDefaultA4 = null;
				PaperSizeParameter tempDefaultLetter = null;
				PaperSizeParameter tempDefault = null;
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					// A range with no "-" uses the same number for start and end, giving a single
					// row.
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] paper = papers.get(j).split("\\|");
						
						// Both numbers are parsed as floats and rounded to whole points when the
						// parameter is built.
						String[] values = paper[2].split("\\ ");
						float size[] = new float[] { Float.parseFloat(values[0]), Float.parseFloat(values[1]) };

						values = paper[3].split("\\ ");
						float area[] = new float[] { Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3]) };
						RectF imageArea = new RectF(area[0], area[1], area[2], area[3]);
						
						// The image area is stored with a bottom-up vertical axis, so it is
						// flipped against the paper height: height 792 and area "18 36 594 774"
						// give a Rect with top 792-774=18 and bottom 792-36=756.
						Rect imageAreaRect = new Rect(Math.round(imageArea.left), Math.round(size[1]-imageArea.bottom), Math.round(imageArea.right), Math.round(size[1]-imageArea.top));
						
						String name = paper[1];
						int title = 0;
						try {
							// Looks up a localized title by naming convention: "Letter (Small)"
							// becomes "letter_small" and the field paper_letter_small. Without
							// that field, reflection throws, title stays 0 and the raw name is
							// shown.
							String resourceName = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							title = R.string.class.getField("paper_"+resourceName).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						PaperSizeParameter newPaper = title == 0 ? 
								new PaperSizeParameter(context, paper[0], name, Math.round(size[0]), Math.round(size[1]), imageAreaRect, headArray[0]+"="+paper[0]) :
								new PaperSizeParameter(context, paper[0], title , Math.round(size[0]), Math.round(size[1]), imageAreaRect, headArray[0]+"="+paper[0]);
						// A4 and Letter are found by id, ignoring case, so the locale rule below
						// can choose between them.
						if (newPaper.getId().equalsIgnoreCase("a4"))
						    tempDefaultA4 = newPaper;
						if (newPaper.getId().equalsIgnoreCase("letter"))
						    tempDefaultLetter = newPaper;
						if (_default==k)
						    tempDefault = newPaper;
						k++;
						paperList.addValue(newPaper);
					}
				}
				// Sorting happens after the default was picked, so the default is tracked by
				// object, not by list position.
				paperList.sortValues();
				PaperSizeParameter defaultPaperSize;
				// When both A4 and Letter exist the locale decides; otherwise the indexed default
				// is used, which is null if the default index exceeds the number of expanded
				// entries.
				if (tempDefaultA4 != null && tempDefaultLetter != null)
					defaultPaperSize = selectByLocale(tempDefaultA4, tempDefaultLetter);
				else
					defaultPaperSize = tempDefault;
				paperList.setDefaultValue(defaultPaperSize);
				try {
					// A failure to select the default is reported silently and does not stop
					// parsing.
					paperList.setValue(defaultPaperSize, false);
				} catch (Exception e) {
				    ErrorReporter.handleSilentException(e);
				}
			}
			
			// Paper Type
			separator = response_array[2].indexOf(";");
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[2].substring(separator+1));
				String list = (separator<0 ? "" : response_array[2].substring(0, separator));
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] paperType = paperTypes.get(j).split("\\|");
						int title = 0;
						try {
							String name = paperType[1];
							name = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							// Unlike paper sizes, this lookup uses the cleaned name without the
							// "paper_" prefix; the same holds for trays, quality, color and
							// duplex.
							title = R.string.class.getField(name).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						ChoiceParameter newPaperType = title == 0 ? 
								new ChoiceParameter(context, paperType[0], paperType[1], headArray[1]+"="+paperType[0]) :
								new ChoiceParameter(context, paperType[0], title, headArray[1]+"="+paperType[0]);
						paperTypeList.addValue(newPaperType);
						// The default is selected as soon as its position is reached, since these
						// lists are not sorted.
						if (_default==k) {
							paperTypeList.setDefaultValue(newPaperType);
							try {
								paperTypeList.setValue(newPaperType, false);
							} catch (Exception e) {
								ErrorReporter.handleSilentException(e);
							}
						}
						k++;
					}
				}
			}
			
			// Tray
			separator = response_array[3].indexOf(";");
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[3].substring(separator+1));
				String list = response_array[3].substring(0, separator);
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] tray = trays.get(j).split("\\|");
						int title = 0;
						try {
							String name = tray[1];
							name = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							title = R.string.class.getField(name).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						TrayBin newTray = title == 0 ? 
								new TrayBin(context, tray[0], tray[1], headArray[2]+"="+tray[0]) :
								new TrayBin(context, tray[0], title,  headArray[2]+"="+tray[0]);
						trayList.addValue(newTray);
						if (_default==k) {
							trayList.setDefaultValue(newTray);
							try {
								trayList.setValue(newTray, false);
							} catch (Exception e) {
								ErrorReporter.handleSilentException(e);
							}
						}
						k++;
					}
				}
			}
			
			// Printout Mode
			separator = response_array[4].indexOf(";");
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[4].substring(separator+1));
				String list = response_array[4].substring(0, separator);
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] mode = quality.get(j).split("\\|");
						// An empty third column becomes "300" before it reaches
						// PrintoutModeParameter.
						if (mode[2].length()==0) {
							mode[2] = "300";
						}
						int title = 0;
						try {
							String name = mode[1];
							name = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							title = R.string.class.getField(name).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						PrintoutModeParameter newMode = title == 0 ? 
								new PrintoutModeParameter(context, mode[0], mode[1], mode[2], headArray[3]+"="+mode[0]) :
								new PrintoutModeParameter(context, mode[0], title, mode[2], headArray[3]+"="+mode[0]);
						printoutModeList.addValue(newMode);
						if (_default==k) {
							printoutModeList.setDefaultValue(newMode);
							try {
								printoutModeList.setValue(newMode, false);
							} catch (Exception e) {
								ErrorReporter.handleSilentException(e);
							}
						}
						k++;
					}
				}
			}

			// Color Mode
			separator = response_array[5].indexOf(";");
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[5].substring(separator+1));
				String list = response_array[5].substring(0, separator);
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] paperType = colors.get(j).split("\\|");
						int title = 0;
						try {
							String name = paperType[1];
							name = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							title = R.string.class.getField(name).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						ChoiceParameter newColorMode = title == 0 ? 
								new ChoiceParameter(context, paperType[0], paperType[1], headArray[4]+"="+paperType[0]) :
								new ChoiceParameter(context, paperType[0], title, headArray[4]+"="+paperType[0]);
						colorModeList.addValue(newColorMode);
						if (_default==k) {
							colorModeList.setDefaultValue(newColorMode);
							try {
								colorModeList.setValue(newColorMode, false);
							} catch (Exception e) {
								ErrorReporter.handleSilentException(e);
							}
						}
						k++;
					}
				}
			}
			
			// Duplex
			separator = response_array[6].indexOf(";");
			if (separator!=-1) {
				int _default = Integer.parseInt(response_array[6].substring(separator+1));
				String list = response_array[6].substring(0, separator);
				String[] list_array = list.length()==0 ? new String[0] : list.split("\\,");
				int k = 0;
				for (int i=0; i<list_array.length; i++) {
					int rangeStart = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(0, list_array[i].indexOf("-"))));
					int rangeEnd = Integer.parseInt((list_array[i].indexOf("-")<0 ? list_array[i] : list_array[i].substring(list_array[i].indexOf("-")+1)));
					for (int j=rangeStart; j<=rangeEnd; j++) {
						String[] duplex = duplexes.get(j).split("\\|");
						int title = 0;
						try {
							String name = duplex[1];
							name = name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							title = R.string.class.getField(name).getInt(null);
						} catch (Exception e) {
							title = 0;
						}
						DuplexParameter newDuplex = title == 0 ? 
								new DuplexParameter(context, duplex[0], duplex[1], duplex.length>2 && "Rotated".equals(duplex[2]), headArray[5]+"="+duplex[0]) :
								new DuplexParameter(context, duplex[0], title, duplex.length>2 && "Rotated".equals(duplex[2]), headArray[5]+"="+duplex[0]);
						duplexList.addValue(newDuplex);
						if (_default==k) {
							duplexList.setDefaultValue(newDuplex);
							try {
								duplexList.setValue(newDuplex, false);
							} catch (Exception e) {
								ErrorReporter.handleSilentException(e);
							}
						}
						k++;
					}
				}
			}
			
		} catch (Exception e) {
		    ErrorReporter.handleSilentException(e);
			e.printStackTrace();
		}
		
		// Only non-empty lists become driver parameters, which is why the print method reads tray,
		// mode, duplex, color and paper type through null checks.
		if (paperList.getValuesList().size()>0) {
			applyParameters(paperList);
		}
		if (printoutModeList.getValuesList().size()>0) {
			applyParameters(printoutModeList);
		}
		if (trayList.getValuesList().size()>0) {
			applyParameters(trayList);
		}
		if (duplexList.getValuesList().size()>0) {
			applyParameters(duplexList);
		}
		if (colorModeList.getValuesList().size()>0) {
			applyParameters(colorModeList);
		}
		if (paperTypeList.getValuesList().size()>0) {
			applyParameters(paperTypeList);
		}
		
	}

	/**
	 * Prints the document despite the name: it picks a resolution and band height, runs the filter
	 * with the chosen options, streams every page of every copy as raster stripes, then reads the
	 * transport's response. It always returns true; success, cancellation or the error kind goes
	 * to listener.finish, where a pending cancel overrides any other result.
	 */
	@Override
	public boolean checkLicense(Vector<Page> data, int copies, PrintListener listener) {
		
		OperationStage result = OperationStage.OK;
		
		listener.start();

		// The constructor failed to identify the model, so nothing is sent and zero pages are
		// reported.
		if (driverKey == null) {
			result = OperationStage.PRINTING_ERROR;
			PrintResult.ERROR_PRINTER_UNSUPPORTED.setMessage(address);
			result.setResult(PrintResult.ERROR_PRINTER_UNSUPPORTED);
			int pagesProcessed = 0;
			listener.finish(listener.needCancel() ? OperationStage.CANCEL : result, data.size(), pagesProcessed);
			return true;
		}

		Bitmap bitmap = null;
		int pagesProcessed = 0;
		
		try {
		    
			String driver_key[] = driverKey.split("\\|");
			
			// Both resolutions are halved together until neither exceeds 600, keeping their ratio:
			// 1200x600 becomes 600x300.
			int hResolution = getParameters().getHResolution();
			int vResolution = getParameters().getVResolution();

			while (hResolution>600 || vResolution>600) {
			    hResolution /= 2;
			    vResolution /= 2;
			}
			
			// Model keys containing "h470" over Bluetooth get a third of the resolution, floored
			// at 100: 600 becomes 200, 150 becomes 50 and is raised to 100.
			if (driver_key[3].toLowerCase().indexOf("h470") >= 0) {

			    if (transport.getClass().equals(BluetoothTransport.class)) {

			        hResolution /= 3;
			        if (hResolution < 100) {
			            hResolution = 100;
			        }

			        vResolution /= 3;
			        if (vResolution < 100) {
			            vResolution = 100;
			        }

			    }

			}

			int bandHeight = 1024;
			int leftMargin = 0;
			int rightMargin = 0;
			int topMargin = 0;
			int bottomMargin = 0;
			int width = 0;
			int height = 0;
			int pixels[] = null;
			
			// halve the band height until a band bitmap can be allocated
			while (bandHeight>4) {
			    try {
			        MemoryUtils.collectGarbage();
			        // Image-area values are in points (1/72 inch) and become pixels: paper width
			        // 612 with area 18 to 594 at 300 dpi gives margins of 75 each and width
			        // 2550-150=2400.
			        leftMargin = getParameters().getImageArea().left*hResolution/72;
			        rightMargin = (getParameters().getPaperWidth()-getParameters().getImageArea().right)*hResolution/72;
			        topMargin = getParameters().getImageArea().top*vResolution/72;
			        bottomMargin = (getParameters().getPaperHeight()-getParameters().getImageArea().bottom)*vResolution/72;
			        width = getParameters().getPaperWidth()*hResolution/72-leftMargin-rightMargin;
			        height = getParameters().getPaperHeight()*vResolution/72-topMargin-bottomMargin;
					// A band is tried only under 16 MiB of ARGB data: width 2400 at height 1024
					// needs about 9.8 MB and passes. After the band bitmap and pixel array, a
					// further 1024x256 probe must succeed, so some memory remains free; on success
					// the loop breaks without halving.
					if (width*4*bandHeight<1024*1024*16) {
	                    bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888);
	                    if (bitmap!=null) {
	                        bitmap.getRowBytes();
	                        pixels = new int[width*bandHeight];
		                    Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
		                    if (probe!=null) {
		                        probe.recycle();
		                        break;
		                    }
	                    }
					}
				} catch (OutOfMemoryError e) {
                    // On out-of-memory the partial allocations are dropped and the loop tries half
                    // the band height; once it falls to 4 or below, bitmap stays null.
                    if (bitmap!=null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    pixels = null;
				}
	            bandHeight /= 2;
			}
			
			MemoryUtils.collectGarbage();
			
			// No band size fit in memory, so the page size is reported as too large and nothing is
			// sent.
			if (bitmap==null) {
				result = OperationStage.PRINTING_ERROR;
				result.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == OperationStage.OK) {
				
				listener.startingPrintJob();
	
                // HTTP transports get the manufacturer and model before any data is written.
                if (transport instanceof HttpTransport2) {
                    ((HttpTransport2) transport).setPrinterModel(manufacturer, model);
                }

				// Runs once in the normal case; it repeats only when an HTTP 426 leads to an
				// upgrade below, which starts the filter again and resends every page.
				while (result == OperationStage.OK) {
				
	            	File spoolDir = StorageUtils.getFilesSubdir(context, driver_key[0]);
	            	File ijsFile = new File(spoolDir, driver_key[2]);
	            	
	            	File filterDir = StorageUtils.getExternalFilesSubdir(context, driver_key[0]);
	            	File ppdFile = new File(filterDir, "ppd"+File.separator+ppdName);
	            	
	            	PaperSizeParameter paperSize = (PaperSizeParameter) getParameters().getPaperParameter().getValue();
	            	PrintoutModeParameter mode = (PrintoutModeParameter) (getParameters().getParameter("printoutmode") != null ? getParameters().getParameter("printoutmode").getValue() : null);
	            	TrayBin tray = (TrayBin) (getParameters().getParameter("tray") != null ? getParameters().getParameter("tray").getValue() : null);
	            	DuplexParameter duplex = (DuplexParameter) (getParameters().getParameter("duplexmode") != null ? getParameters().getParameter("duplexmode").getValue() : null);
	            	ChoiceParameter color = (ChoiceParameter) (getParameters().getParameter("color_mode") != null ? getParameters().getParameter("color_mode").getValue() : null);
                    ChoiceParameter shelf = (ChoiceParameter) (getParameters().getParameter("papertype") != null ? getParameters().getParameter("papertype").getValue() : null);
	
	            	// The paper option always comes first; mode and tray add their description,
	            	// duplex its params, color and paper type their option. The trimmed string is
	            	// both the filter's last argument and RasterFile's format.
	            	String cmdParams = paperSize.params;
	            	if (mode!=null && mode.description!=null) {
	            		cmdParams = cmdParams+" "+mode.description;
	            	}
	            	if (duplex!=null && duplex.params!=null) {
	            		cmdParams = cmdParams+" "+duplex.params;
	            	}
	            	if (tray!=null && tray.description!=null) {
	            		cmdParams = cmdParams+" "+tray.description;
	            	}
	            	if (color!=null && color.option!=null) {
	            		cmdParams = cmdParams+" "+color.option;
	            	}
                    if (shelf!=null && shelf.option!=null) {
                        cmdParams = cmdParams+" "+shelf.option;
                    }

	            	String imageFormat = cmdParams.trim();

	            	// The filter gets only these four environment variables and runs with its own
	            	// directory as the working directory.
	            	final Process ijs = Runtime.getRuntime().exec(
	            			new String[] {
            					ijsFile.getAbsolutePath(),
            					"1","android","document","1",imageFormat},
	            			new String[] {
	            					"ANDROID_ROOT=/system",
	            					"ANDROID_DATA=/data",
    								"TMPDIR="+StorageUtils.getCacheDir(context, false).getAbsolutePath(),
	        						"PPD="+ppdFile.getAbsolutePath()},
	            			ijsFile.getParentFile());
	            	
	            	if (ijsProcess!=null) {
	            		ijsProcess.interrupt();
	            	}

	            	ijsProcess = new DriverIJS.IjsProcessRunner(transport.getUrl().startsWith("bjnp://"));

	            	OutputStream out_original = transport.getOutputStream(false);
	            	ijsProcess.startPipe(ijs.getInputStream(), out_original);

            		// A one-element array lets the reader thread append stderr lines joined by
            		// newlines; it is read only when sending fails.
            		final String[] error = new String[1];

	            	// Draining stderr on its own thread keeps the filter from blocking on a full
	            	// error pipe while raster data is being written.
	            	new Thread() {

	            		@Override
	            		public void run() {
	            			
	            			DataInputStream errorStream;
	            			String errorString;
	    		            try {
	    		            	errorStream = new DataInputStream(ijs.getErrorStream());
	    		            	while (true) {
    		            			errorString = errorStream.readLine();
	    		            		if (errorString == null) break;
	    		            		if (error[0]==null) {
	    		            			error[0] = errorString;
	    		            		} else {
	    		            			error[0] += "\n"+errorString;
	    		            		}
	    		            	}
	    		            } catch (Exception e) {
	    		            	e.printStackTrace();
	    		                ErrorReporter.handleSilentException(e);
	    		            }

	            		}

	            	}.start();
	            	
	            	OutputStream out = ijs.getOutputStream();

	            	try {

		                RasterFile rasterFile;
		                
						rasterFile = new RasterFile(ppdFile, imageFormat);
						
						rasterFile.writeFileHeader(out);

						// With a duplex mode other than "None", an odd page count gets a null page
						// appended so each sheet has a back side; 5 pages become 6. This changes
						// the caller's vector.
						if (duplex!=null && !duplex.getId().equals("None") && data.size()%2==1) {
							data.add(null);
						}

						// The whole document is repeated for each copy, with cancellation checked
						// before each copy and each page.
						for (int c = 0; c<copies; c++) {

							if (listener.needCancel()) {
								break;
							}

							for (int p = 0; p < data.size() && !listener.needCancel(); p++) {
								
								listener.preparePage(p);

								Page nextPage = data.elementAt(p);

								rasterFile.writePageHeader(out, width*1, height*1);
								listener.sendingPage(p, 0);

                                // y advances only after a band is rendered, so a band that failed
                                // with out-of-memory is retried at the smaller height.
                                for (int y = 0; y < height; ) {

                                    int h = height - y;

                                    if (h > bandHeight) {
                                        h = bandHeight;
                                    }

                                    // The previous band is released before the next is made,
                                    // keeping one band bitmap in memory.
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                        bitmap = null;
                                        MemoryUtils.collectGarbage();
                                    }

                                    try {
                                        if (nextPage == null) {
                                            // A null page is the padding page and is sent as plain
                                            // white.
                                            bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
                                            bitmap.eraseColor(0xffffffff);
                                        } else if (duplex!=null && duplex.isRotated() && p%2==1) {
                                            // Rotated back sides take bands from the page bottom
                                            // upward with mirrored margins: height 3000, bottom
                                            // margin 75, band 1024 and y 0 give rows 2051 to 3075.
                                            bitmap = nextPage.getBitmapFragment(new Rect(rightMargin, height+bottomMargin-h-y, width+rightMargin, height+bottomMargin-y));
                                        } else {
                                            bitmap = nextPage.getBitmapFragment(new Rect(leftMargin, y+topMargin, width+leftMargin, y+topMargin+h));
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // retry the same band with half the height
                                        MemoryUtils.collectGarbage();
                                        // The band height only shrinks, so the pixel array sized
                                        // for the first band height still fits; below 4 the page
                                        // fails with an out-of-memory message.
                                        bandHeight /= 2;
                                        if (bandHeight < 4) {
                                            throw new Exception(context.getString(R.string.error_oom));
                                        }
                                        continue;
                                    }

                                    y += h;

                                    bitmap.getPixels(pixels, 0, width, 0, 0, width, h);

                                    // Reversing the whole array reverses both row order and pixel
                                    // order inside each row, a 180-degree turn that, with the
                                    // bottom-up band order, rotates the page.
                                    if (duplex!=null && duplex.isRotated() && p%2==1) {
                                        int buf = 0;
                                        int n = width * h;
                                        for (int i = 0; i < n/2; i++) {
                                            buf = pixels[i];
                                            pixels[i] = pixels[n-i-1];
                                            pixels[n-i-1] = buf;
                                        }
                                    }

                                    // The stripe starts at row y-h, the band just rendered.
                                    rasterFile.writePageStripe(out, pixels, y - h, h, 1);
                                    listener.sendingPage(p, 100 * y / height);

                                }

                                // Counts every page sent across all copies, including a padding
                                // page.
                                pagesProcessed++;

								if (nextPage != null) {
									nextPage.recycle();
								}
							}
						}
		            	// Closing stdin ends the filter's input; the method then waits for the
		            	// process and for the runner to finish copying, and rethrows any exception
		            	// the runner caught.
		            	out.close();
		            	ijs.waitFor();
		            	while (ijsProcess.isAlive()) {
		            		Thread.yield();
		            	}
		            	Exception e = ijsProcess.getException();
		            	if (e!=null) {
		            		throw e;
		            	}
	            	} catch (Exception e) {
	            		// attach the filter's error output to the failure
	            		try {
	            			// Cleanup closes stdin, kills the filter, waits for the runner and
	            			// closes the transport. Collected stderr text becomes the message
	            			// unless the failure came from the runner itself.
	            			out.close();
	            		} catch (Exception ignored) {
	            		}
	            		ijs.destroy();
	            		while (ijsProcess.isAlive()) {
	            			Thread.yield();
	            		}
	            		try {
	            			transport.close();
	            		} catch (Exception ignored) {
	            		}
	            		if (error[0]!=null && e != ijsProcess.getException()) {
	            			throw new Exception(error[0], e);
	            		}
	            		throw e;
	            	}

	            	out_original.flush();

	            	try {
		            	// Any non-null response from the transport counts as a transport error
		            	// carrying that text.
		            	String responce = this.transport.getResponse();
		            	if (responce!=null) {
		            		result = OperationStage.PRINTING_ERROR;
		            		PrintResult.ERROR_TRANSPORT.setMessage(responce);
		            		result.setResult(PrintResult.ERROR_TRANSPORT);
		            	}
					} catch (Exception e){
						String message = e.getMessage();
						// A 426 on an HTTP transport not yet upgraded marks it upgraded and
						// continues the loop, resending the job; since the flag is then set, this
						// happens at most once. The check needs the text after the message's first
						// character.
						if (message!=null && message.indexOf("HTTP error 426")>0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
							((HttpTransport2) transport).setUpgraded(true);
							continue;
						}
						// Only a 401 is handled here. It ends the job as unauthorized; other
						// errors go to the outer catch.
						if (message==null || message.indexOf("HTTP error 401")<=0) {
						    throw e;
						}
						result = OperationStage.PRINTING_ERROR;
						PrintResult.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
						result.setResult(PrintResult.ERROR_UNAUTHORIZED);
					} finally {
						// A failure to close the transport turns the result into an internal error
						// even after a successful send.
						try {
			    			transport.close();
						} catch (Exception e) {
			            	result = OperationStage.PRINTING_ERROR;
			            	PrintResult.ERROR_INTERNAL.setMessage(e.getMessage());
			            	result.setResult(PrintResult.ERROR_INTERNAL);
						}
					}
					// Without an upgrade retry the loop ends after one send.
					break;
				}
			}

		} catch (Exception e) {
		    e.printStackTrace();
			// Connection failures detected by message text are reported as the printer being
			// unreachable; everything else is an internal error carrying the message.
			result = OperationStage.PRINTING_ERROR;
			String message =  e.getMessage();
			PrintResult pe = PrintResult.ERROR_INTERNAL;
			if (message != null) {
				if (
					message.contains("failed to connect") ||
					message.contains("Connection timed out") ||
					message.contains("Host is down")
				) {
					pe = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			pe.setMessage(message);
			result.setResult(pe);
		    ErrorReporter.handleSilentException(e);
		} finally {
			// Whatever band bitmap is still held is released on every path.
			if (bitmap!=null) {
				bitmap.recycle();
			}
		}
		
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : result, data.size(), pagesProcessed);
		
		return true;
	}

}
