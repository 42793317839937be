/*
 * Describes scanner libraries and their backends read from the app asset sanelibs.xml, and edits
 * the installed SANE dll.conf. loadLibs calls parseLib repeatedly on one pull parser, each call
 * consuming one lib element into a SaneDriver whose name, basic flag, size and libexe backends are
 * set after construction. loadBackendMap reparses the same asset and turns each discover element
 * into a model-to-backend entry, attaching blacklists to backend objects of the libs it is given.
 * Only body is descended into; other unknown elements are skipped whole. SaneDriver's factory
 * methods return null.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;
import android.util.Xml;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SaneDriver extends PrinterDriverResolver {

	/**
	 * libName, size, basic and backends are assigned by parseLib after construction; libName holds
	 * the lib's name attribute, not the resource passed to the superclass.
	 */
	private String libName = "";
	private int size = 0;
	private boolean basic = true;
	private List<SaneBackend> backends = new ArrayList<SaneBackend>();

	public SaneDriver(Context context, String id, String libName) {
		super(context, id, "SANE scan driver", "0.6", libName);
	}
	
	// skips the current tag with all nested tags
	private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Requires the parser on a START_TAG and returns with it on the matching END_TAG; for
		// <a><b/></a> depth goes 1, 2, 1, 0.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
		    throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
    			case XmlPullParser.END_TAG:
    				depth--;
    				break;
    			case XmlPullParser.START_TAG:
    				depth++;
    				break;
			}
		}
		
	}

	public String getLibDir() {
		// Under the app's private files directory; removeFromDllConf expects
		// sane/etc/sane.d/dll.conf inside it.
		return context.getFilesDir().getAbsolutePath() + "/lib_sane";
	}

	public String getKey() {
		return getDeviceLabel() + "|" + getConnectionType();
	}

	public String getLibName() {
		return libName;
	}

	public int getSize() {
		return size;
	}

	public boolean isBasic() {
		return basic;
	}

	@Override
	public com.torrofen.printservice.core.driver.PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		// Always null: this resolver lists a SANE entry but builds no printer driver.
		return null;
	}

	@Override
	public com.torrofen.printservice.core.driver.PrinterDriver createDriverByName(String key, String description, Transport transport) {
		return null;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		// One entry with an empty description regardless of the printer; getPrintersFor returns
		// the same list.
		list.add(new DiscoveredPrinter(printerName, "", false, this));
		return list;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		return getPrinters();
	}

	
	/**
	 * One libexe from sanelibs.xml with an optional id template and a set of model strings to
	 * exclude, the latter filled in by parseModels.
	 */
	public static class SaneBackend {
		private String name;
		private String idTemplate;
		private Set<String> blacklist;

		public SaneBackend(String name, String idTamplate) {
			this.name = name;
			this.idTemplate = idTamplate;
			blacklist = new HashSet<String>();
		}

		public String formatId(String literal) {
			if (idTemplate != null) {
				String[] ids = literal.split("\\.");
				if (ids.length == 4) {
					return String.format(idTemplate,
							ids[0],ids[1],ids[2],ids[3]);
				}
			}
			return null;
		}

		public boolean isBlacklisted(String literal) {
			// Exact, case-sensitive match against the model_blacklist texts added so far.
			return blacklist.contains(literal);
		}

		@Override
		public String toString() {
			return name;
		}

		public void addBlacklist(String value) {
			blacklist.add(value);
		}

		public String getName() {
			return name;
		}

	}

	// fresh iterator over the lib's backends
	public Iterator<SaneBackend> resetMatchState() {
		// Iterates the live list, so parseModels reaches the same backend objects this lib holds.
		return backends.iterator();
	}

	public static List<SaneDriver> loadAll(Context context) throws IOException {
		// A null name and basicOnly false make loadLibs collect every lib in the asset.
		return loadLibs(context, null, false);
	}


	private static SaneDriver parseLib(XmlPullParser parser, Context context) throws IOException, XmlPullParserException {

		SaneDriver result = null;
		
		String resource = "";
		String name = "";
		String id = null;
		String idTemplate = null;
		boolean basic = false;
		List<SaneBackend> backends = new ArrayList<SaneBackend>();
		int size = 0;
		// Stays false when END_DOCUMENT is reached before any lib element, which makes the method
		// return null and ends the loop in loadLibs.
		boolean parentConsumed = false;
		
		boolean eof = false;
		while (!eof) {
			
			// Each call resumes where the previous one stopped: the parser may still sit on the
			// prior </lib>, which the default branch steps past.
			switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					
					if (tagName.equals("lib")) {
						parentConsumed = true;
						
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							// basic is true only for the exact value "true"; id is checked
							// separately and may stay null.
							if (parser.getAttributeName(i).equals("basic")) {
								basic = parser.getAttributeValue(i).equals("true");
							}
							else if (parser.getAttributeName(i).equals("name")) {
								name = parser.getAttributeValue(i);
							}
							if (parser.getAttributeName(i).equals("id")) {
								id = parser.getAttributeValue(i);
							}
						}
						boolean go = true;
						// Walks every event up to </lib>; nested elements are not skipped, so
						// their end tags just fall through unless named lib.
						while(go) {
							switch (parser.next()) {
								case XmlPullParser.END_TAG:
									if (parser.getName().equals("lib")) {
										go = false;
										eof = true;
									}
									break;
								case XmlPullParser.START_TAG:
									if (parser.getName().equals("resource")) {
										// Text is taken only if it is the very next event; an
										// empty resource element leaves the previous value.
										if (parser.next() == XmlPullParser.TEXT) {
											resource = parser.getText();
										}
									}
									else if (parser.getName().equals("libexe")) {
										// Reset per libexe so one backend's template does not
										// carry over to the next.
										idTemplate = null;
										for (int i = 0; i < parser.getAttributeCount(); i++) {
											if (parser.getAttributeName(i).equals("id_template")) {
												idTemplate = parser.getAttributeValue(i);
												break;
											}
										}
										if (parser.next() == XmlPullParser.TEXT) {
											String libexe = parser.getText();
											backends.add(new SaneBackend(libexe, idTemplate));
										}
									}
									else if (parser.getName().equals("size")) {
										if (parser.next() == XmlPullParser.TEXT) {
											try {
												// A non-numeric size falls back to 0.
												size = Integer.parseInt(parser.getText());
											} catch (NumberFormatException e) {
												size = 0;
											}
										}
									}
									break;
							}
						}
					}
					else if (!parser.getName().equals("body")) {
						// Discards elements such as discover whole; only body is entered.
						skipElement(parser);
					}
					else {
						parser.next();
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					eof = true;
					break;
				default:
					parser.next();
					break;
			}
		}
		if (parentConsumed) {
			// Without an id attribute the resource text doubles as the id; resource is also passed
			// to the superclass as its last argument.
			if (id == null) {
				id = resource;
			}
			result = new SaneDriver(context, id, resource);
			result.libName = name;
			result.basic = basic;
			result.backends = backends;
			result.size = size;
			
			// Canon MP Series is not offered on QNX
    		String osName = System.getProperty("os.name");
    		// On QNX the lib named Canon MP Series is dropped, and the method returns null as if
    		// no lib were found.
    		if ("qnx".equals(osName) && "Canon MP Series".equals(result.getLibName())) {
    			result = null;
    		}
		}
		
		return result;
	}

	private static Map<String,SaneBackend> parseModels(XmlPullParser parser, List<SaneDriver> libs) {
		Map<String, SaneBackend> result = new HashMap<String,SaneBackend>();
		String lib = null;
		String backend = null;
		String model = null;
		SaneBackend saneBackendTemp = null;
		String tmp;
		try{
			// Called with the parser on a discover START_TAG; lib names a SaneDriver by its name
			// attribute, and backend names one of its libexe entries.
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("lib")) {
					lib = parser.getAttributeValue(i);
				}
				else if (parser.getAttributeName(i).equals("backend")) {
					backend = parser.getAttributeValue(i);
				}
			}
			
			int level = 0;
			List<String> blacklist = new ArrayList<String>();
			// level counts open children, so the loop stops on the END_TAG that closes discover
			// itself. When a child's text is read below, that child's END_TAG still arrives later
			// and decrements level.
			while(parser.next() != XmlPullParser.END_TAG || level != 0) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					++level;
					String name = parser.getName();
					// Each model_series overwrites model and saneBackendTemp, so a discover
					// element yields at most one map entry, from the last matching series. When no
					// lib or backend matches, the text is not read and the element is passed over.
					if (name.equals("model_series")) {
						Iterator<SaneDriver> svc = libs.iterator();
						boolean backendNotFound = true;
						while (svc.hasNext() && backendNotFound) {
							SaneDriver currentLib = svc.next();
							if (currentLib.getLibName().equals(lib)) {
								Iterator<SaneBackend> it = currentLib.resetMatchState();
								while(it.hasNext() && backendNotFound) {
									SaneBackend currentSaneBackend = it.next();
									if(currentSaneBackend.name.equals(backend)) {
										if (parser.next() == XmlPullParser.TEXT) {
											saneBackendTemp = currentSaneBackend;
											tmp = parser.getText();
											backendNotFound = false;
											model = tmp;
										}
									}
								}
								// Stops searching other libs once this lib supplied the backend.
								if (!backendNotFound) {
									break;
								}
							}
						}
					}
					else if (name.equals("model_blacklist")) {
						if (parser.next() == XmlPullParser.TEXT) {
							tmp = parser.getText();
							blacklist.add(tmp);
						}
					}
				}
				else if (parser.getEventType() == XmlPullParser.END_TAG) {
					--level;
				}
			}
			// Blacklist strings are added to the backend object shared with the lib in libs, so
			// they show through that lib's iterator; the HashSet ignores repeats on later loads.
			if (saneBackendTemp != null && model != null) {
				for(String item : blacklist) {
					saneBackendTemp.addBlacklist(item);
				}
				result.put(model, saneBackendTemp);
			}
		} catch (XmlPullParserException e) {
			// Parse errors are printed and whatever was found so far is returned, possibly empty.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Map<String, SaneBackend> loadBackendMap(Context context, List<SaneDriver> libs) throws IOException {
		
		Map<String, SaneBackend> result = new HashMap<String, SaneBackend>();
		
		InputStreamReader reader = null;
		
		try {
			reader = new InputStreamReader(context.getAssets().open("sanelibs.xml"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			// Scans the whole asset; a model repeated in a later discover element replaces the
			// earlier entry.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("discover")) {
						Map<String, SaneBackend> map = parseModels(parser, libs);
						Set<Map.Entry<String, SaneBackend>> entrys = map.entrySet();
						for(Map.Entry<String, SaneBackend> item : entrys) {
							result.put(item.getKey(), item.getValue());
						}
					}
					else if (!name.equals("body")) {
						// lib elements and any element other than body are skipped whole, so
						// discover is found only at the top level or inside body elements.
						skipElement(parser);
					}
				}
			}


		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// A malformed asset yields null rather than a partial map; I/O errors propagate after
			// the reader is closed.
			result = null;
		} finally {
			if (reader != null) reader.close();
		}
		return result;
	}

	public static List<SaneDriver> loadLibs(Context context, String libName, boolean basicOnly) throws IOException {
		
		List<SaneDriver> result = new ArrayList<SaneDriver>();
		
		InputStreamReader reader = null;
		
		try {
			reader = new InputStreamReader(context.getAssets().open("sanelibs.xml"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			SaneDriver lib = null;
			// Three modes: with libName, the first lib whose name attribute equals it; with
			// basicOnly, the first basic lib; with neither, every lib.
			do {
				lib = parseLib(parser, context);
				if (lib != null) {
					// && binds tighter than ||, so this reads (name matches) or (basicOnly and
					// basic); setting both returns the first lib passing either test.
					if (libName != null && libName.equals(lib.getLibName()) || basicOnly && lib.isBasic()) {
						result.add(lib);
						break;
					}
					else if (libName == null && !basicOnly) result.add(lib);
				}
			} while (lib != null);
		} catch (XmlPullParserException e) {
			// Libs read before a parse error are still returned.
			e.printStackTrace();
		} finally {
			if (reader != null) reader.close();
		}
		return result;
	}

	public static SaneDriver findFirst(Context context) throws IOException {
		List<SaneDriver> libs = loadLibs(context, null, true);
		// Gives null, not an exception, when no lib is marked basic="true".
		return libs == null || libs.size() == 0 ? null : libs.get(0);
	}

	public static SaneDriver findByName(Context context, String name) throws IOException {
		if (name != null) {
			// Matches the lib's name attribute, not its resource or id.
			List<SaneDriver> libs = loadLibs(context, name, false);
			return libs == null || libs.size() == 0 ? null : libs.get(0);
		}
		else return null;
	}

	public static void removeFromDllConf(Context context, String libExe) {
		SaneDriver saneDriver;
		try {
			saneDriver = SaneDriver.findByName(context, libExe);
			// libExe is looked up as a lib name; each of that lib's backend names is then removed
			// from dll.conf as a whole line.
			Iterator<SaneBackend> svc = saneDriver.resetMatchState();
			String dllPath = saneDriver.getLibDir() + "/sane/etc/sane.d/dll.conf";
			while(svc.hasNext()) {
				SaneBackend currentBackend = svc.next();
				removeLine(dllPath, currentBackend.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void removeLine(String filename, String lineToRemove) {
		try{ 
			File file = new File(filename);

			if (!file.isFile()) {
				System.out.println("Parameter is not an existing file");
				return;
			}

			// Writes the kept lines to a sibling .tmp file, then replaces the original by delete
			// and rename.
			File tempFile = new File(file.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(filename));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

			String line = null;

			while ((line = br.readLine()) != null) {

				// A line is dropped only when its trimmed text equals the name exactly: "  epson2
				// " goes, while "#epson2" and "epson2 # x" stay.
				if (!line.trim().equals(lineToRemove)) {
					pw.println(line);
					pw.flush();
				}
			}
			pw.close();
			br.close();

			// If the delete fails, the original is left unchanged and the .tmp copy remains.
			if (!file.delete()) {
				System.out.println("Could not delete file");
				return;
			} 


			if (!tempFile.renameTo(file))
				System.out.println("Could not rename file");

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
