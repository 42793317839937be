/*
 * Reads the asset XML at SANE_LIBS_XML to build SANE driver packs and device-discovery backends.
 * getAvailableLibs calls getDriverPack repeatedly on one pull parser, and each call consumes one
 * "lib" element and returns a pack with its backends, resource name, size and flags.
 * getDiscoverBackendsList parses the file again and, for each "discover" element, maps a
 * model-series string to a Backend object taken from the packs passed in, adding blacklist names
 * to those shared objects. removeLibData finds a pack by public name and deletes each of its
 * backend names from dll.conf under the library path, while the pack itself offers one driver
 * handle and builds no Driver.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;
import android.util.Xml;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.transport.Transport;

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

public class DriverPackSANE extends DriverPack {

	public static final String SANE_LIBS_XML = "printservice/sanelibs.xml";
	/**
	 * Filled by getDriverPack from the lib element's "name" attribute; getAvailableLibs and
	 * getBackendFromXml match on it.
	 */
	private String publicName = "";
	private int size = 0;
	/**
	 * Defaults to true, but getDriverPack overwrites it with false unless the "basic" attribute is
	 * exactly "true".
	 */
	private boolean basic = true;
	public static final String libName = "lib_sane";
	public static final String libVersion = "0.6";

	/**
	 * Only the three-argument constructor creates this list, and getDriverPack replaces it with
	 * the parsed backends, so getBackendsIterator needs one of those two paths.
	 */
	private List<Backend> backendsList;
	
	/**
	 * One backend of a pack: its name is the text of a libexe element, its template is the
	 * optional id_template attribute, and the blacklist collects model_blacklist texts from
	 * discover elements.
	 */
	public static class Backend{
		private String name;
		private String template;
		private Set<String> blacklist_names;
		
		/**
		 * Exact, case-sensitive match against names added through addBlackListName; empty until a
		 * discover element adds some.
		 */
		public  boolean isModelInBlackList(String name){
			return blacklist_names.contains(name);
		}

		public void addBlackListName(String name){
			blacklist_names.add(name);
		}
		
		public String getName(){
			return name;
		}
		public String getTemplate(){
			return template;
		}
		
		public Backend(String n, String t){
			name=n;
			template=t;
			blacklist_names = new HashSet<String>();
		}
		
		public String toString(){
			return name;
		}
		
		public String getIdFromIP(String ip){
			String ret;
			if (template != null) {
				String[] addr = ip.split("\\.");
				if (addr.length != 4) {
					return null;
				}
				
				ret = String.format(template, addr[0], addr[1], addr[2], addr[3]);
				return ret;
			}
			return null;
		}
	}
	
	public String getPublicName(){
		return publicName;
	}
	
	public boolean isBasic(){
		return this.basic;
	}

	/**
	 * Uses a fixed id and exec name and leaves backendsList unset.
	 */
	public DriverPackSANE(Context context) {
		super(context, "lib/libsanejni.so", "SANE scan driver", DriverPackSANE.libVersion, DriverPackSANE.libName);
	}
	
	/**
	 * getDriverPack passes the resource zip name as execName and the id attribute, or the zip name
	 * when that is absent, as id.
	 */
	public DriverPackSANE(Context context, String id, String execName) {
		super(context, id, "SANE scan driver", DriverPackSANE.libVersion, execName);
		backendsList = new ArrayList<DriverPackSANE.Backend>();
	}
	
	/**
	 * Requires the parser on a START_TAG and counts nesting until the matching END_TAG, where it
	 * leaves the parser; for <a><b/></a> depth goes 1, 2, 1, 0.
	 */
	private static void skipCurrentTag(XmlPullParser parser) throws XmlPullParserException, IOException {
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
	
	/**
	 * Advances the shared parser until it has read one whole "lib" element or reached
	 * END_DOCUMENT, returning null in the second case, so successive calls walk the file one pack
	 * at a time.
	 */
	private static DriverPackSANE getDriverPack(XmlPullParser parser, Context context) throws XmlPullParserException, IOException {
		DriverPackSANE driverPack = null;
		boolean process = true;
		while(process){
			String currTag;
			// "body" is stepped into so its children are visited; any other element that is not
			// "lib" is skipped whole.
			if (parser.getEventType() == XmlPullParser.START_TAG){
				currTag = parser.getName();
				if(currTag.equals("lib")) {
					boolean basic = false;
					String zip_name = "", name = "", id = null;
					int size = 0;
					// "id" is checked outside the else-if chain, so it is read independently of
					// name and basic.
					for (int i=0; i < parser.getAttributeCount(); i++) {
						if(parser.getAttributeName(i).equals("basic")){
							basic = parser.getAttributeValue(i).equals("true");
						}
						else if(parser.getAttributeName(i).equals("name")){
							name = parser.getAttributeValue(i);
						}
						if(parser.getAttributeName(i).equals("id")){
							id = parser.getAttributeValue(i);
						}
					}
					boolean continueParse = true;
					DriverPackSANE dp;
					ArrayList<Backend> backends = new ArrayList<DriverPackSANE.Backend>();
					// Only the END_TAG of "lib" stops this loop, so closing tags of child elements
					// are passed over.
					while(continueParse){
						switch (parser.next()) {
						case XmlPullParser.START_TAG:
							if(parser.getName().equals("resource")){
								// Text is taken only when the very next event is TEXT; an empty
								// element leaves zip_name as "".
								if(parser.next() == XmlPullParser.TEXT)
									zip_name = parser.getText();
							}
							else if(parser.getName().equals("libexe")){
								// id_template is optional; without it the Backend's getIdFromIP
								// returns null.
								String temp = null;
								for (int i=0; i < parser.getAttributeCount(); i++) {
									if(parser.getAttributeName(i).equals("id_template")){
										temp = parser.getAttributeValue(i);
										break;
									}
								}
								if(parser.next() == XmlPullParser.TEXT){
									String b = parser.getText();
									// Each libexe with text adds one Backend, kept in document
									// order.
									backends.add(new Backend(b, temp));
								}
							}
							else if(parser.getName().equals("size")){
								if(parser.next() == XmlPullParser.TEXT) {
									size = 0;
									try{
										size = Integer.parseInt(parser.getText());
									}
									catch(NumberFormatException e){
										// size stays 0 if the value is not a number
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							if(parser.getName().equals("lib")){
								continueParse = false;
								// Clearing process as well ends the outer loop, so one call
								// returns after a single pack.
								process = false;
							}
							break;
						default:
							break;
						}
					}
					// With neither id nor resource present the id becomes "".
					if(id == null)
						id = zip_name;
					dp = new DriverPackSANE(context, id, zip_name);
					dp.publicName = name;
					dp.basic = basic;
					dp.backendsList = backends;
					dp.size = size;
					// For this one company ID and pack name the parsed pack is dropped and null
					// returned, which getAvailableLibs takes as the end of the list.
					if ("blackberry".equals(PrintersManager.getCompanyID()) && "Canon MP Series".equals(dp.getPublicName())) {
						driverPack = null;
					} else {
						driverPack = dp;
					}
				}
				else if(!currTag.equals("body"))
					skipCurrentTag(parser);
				else
					parser.next();
			}
			else if(parser.getEventType() == XmlPullParser.END_DOCUMENT){
				process = false;
			}
			else{
				parser.next();	
			}
		}
		return driverPack;
	}
	
	
	/**
	 * Iterates the live list; these Backend objects are the same ones getBackendFromXml stores and
	 * blacklists.
	 */
	public Iterator<Backend> getBackendsIterator(){
		return backendsList.iterator();
	}
	
	/**
	 * Called with the parser on a "discover" START_TAG; reads its "lib" and "backend" attributes,
	 * then walks children until discover's own END_TAG, using deep to ignore children's closing
	 * tags. A model_series text counts only when some pack with that public name has a backend
	 * with that name. Returns an empty map on no match or parser error, otherwise one entry; with
	 * several matching model_series elements the last text and backend are kept.
	 */
	private static Map<String, Backend> getBackendFromXml(XmlPullParser parser, List<DriverPackSANE> packList) {
		Map<String, Backend> retMap = null;
		
		try {
			retMap = new HashMap<String, Backend>();

			String driverPackName = null;
			String backendName  = null;
			for (int i=0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("lib")) {
					driverPackName = parser.getAttributeValue(i);
				} else if (parser.getAttributeName(i).equals("backend")) {
					backendName = parser.getAttributeValue(i);
				}
			}
			
			String modelSeries = null;
			Backend backend = null;
			ArrayList<String> blacklist = new ArrayList<String>();
			int deep = 0;
			// With deep at 0, the next END_TAG is discover's own; a child's END_TAG arrives with
			// deep at 1 and is counted down in the body.
			while (parser.next() != XmlPullParser.END_TAG || deep != 0) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					deep++;
					String currTag = parser.getName();
					if (currTag.equals("model_series")) {
						boolean forRun = true;
						for (DriverPackSANE pack : packList) {
							if (pack.getPublicName().equals(driverPackName)) {
								Iterator<Backend> it = pack.getBackendsIterator();
								while (forRun && it.hasNext()) {
									Backend b = it.next();
									if (b.name.equals(backendName)) {
										// Reading the text here moves the parser on, so the loop's
										// next call sees the model_series END_TAG.
										if (parser.next() == XmlPullParser.TEXT) {
											modelSeries = parser.getText();
											backend = b;
											forRun = false;
											break;
										}
									}
								}
								// Stops the search over later packs once a backend has matched.
								if (!forRun) {
									break;
								}
							}
						}
					} else if (currTag.equals("model_blacklist")) {
						if (parser.next() == XmlPullParser.TEXT) {
							blacklist.add(parser.getText());
						}
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					deep--;
				}
			}
			
			// Blacklist entries are applied only when a series matched, and go to the backend
			// chosen last.
			if (backend != null && modelSeries != null) {
				for (String str : blacklist) {
					backend.addBlackListName(str);
				}
			
				retMap.put(modelSeries, backend);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retMap;
	}

	/* 
	 * Получение списка бэкендов для обнаружения устройств
	 */
	public static Map<String,Backend> getDiscoverBackendsList(Context context, List<DriverPackSANE> packList) throws IOException{
		Map<String,Backend> return_list = null;
		InputStreamReader stream;
		Map<String,Backend> discover_list;
		Map<String,Backend> mp;
		
		stream = null;
		try {
			discover_list = new HashMap<String, DriverPackSANE.Backend>();
			stream = new InputStreamReader(context.getAssets().open(SANE_LIBS_XML));
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stream);
				String currTag = null;
				
				while (true){
					// Calling next first passes over START_DOCUMENT; non-body elements such as
					// "lib" are skipped whole, while body's children are reached by the following
					// next calls.
					if (parser.next() == XmlPullParser.END_DOCUMENT){
						break;
					}
					if (parser.getEventType() == XmlPullParser.START_TAG){
						currTag = parser.getName();
						if (currTag.equals("discover")) {
							mp = getBackendFromXml(parser, packList);
							for (Map.Entry<String, Backend> s:mp.entrySet()) {
								discover_list.put(s.getKey(), s.getValue());
							}
						} else if (!currTag.equals("body")){
							skipCurrentTag(parser);
						}
					}
				}
				return_list = discover_list;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}
		finally {
			if (stream != null) {
				stream.close();
			}
		}
		return return_list;
	}
	
	/**
	 * No name or basic filter, so every pack up to the end of the document or a dropped pack is
	 * returned.
	 */
	public static List<DriverPackSANE> getAvailableLibs(Context context) throws IOException {
		return getAvailableLibs(context, null, false);
	}
	
	/* 
	 * Получение списка доступных библиотек
	 */
	public static List<DriverPackSANE> getAvailableLibs(Context context, String libName, boolean basic) throws IOException{
		InputStreamReader stream;
		List<DriverPackSANE> libs = new ArrayList<DriverPackSANE>();
		stream = null;
		DriverPackSANE driverPack;
		try {
			stream = new InputStreamReader(context.getAssets().open(SANE_LIBS_XML));
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stream);
				while (true){
					driverPack = getDriverPack(parser, context);
					if (driverPack == null) {
						break;
					}
					if ((libName != null && libName.equals(driverPack.getPublicName())) 
							|| (basic && driverPack.isBasic())) {
						libs.add(driverPack);
						break;
					}
					if (libName == null && !basic) {
						libs.add(driverPack);
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		} finally {
			if(stream != null)
				stream.close();
		}
		return libs;
	}
	
	/**
	 * Null when the file has no basic pack before a null from getDriverPack.
	 */
	public static DriverPackSANE getAvailableBasicLib(Context context) throws IOException {
		List<DriverPackSANE> list = getAvailableLibs(context, null, true);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(0);
	}
	
	/**
	 * Null for a null name or when no pack has that public name.
	 */
	public static DriverPackSANE getAvailableLib(Context context, String libName) throws IOException {
		if (libName != null) {
			List<DriverPackSANE> list = getAvailableLibs(context, libName, false);
			if (list == null || list.size() == 0) {
				return null;
			}
			return list.get(0);	
		}
		return null;
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		// Ignores the printer and returns the same single handle as getDriverHandlesList.
		return getDriverHandlesList();
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		// One handle per pack, carrying the pack id and an empty printer name.
		DriverHandle driverHandle = new DriverHandle(this.id, "", false, this);
		list.add(driverHandle);
		return list;
	}

	/**
	 * This pack builds no Driver; both getDriver overloads return null.
	 */
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return null;
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		return null;
	}

	public String getPrinterDriverPack() {
		// Exec name and version joined by "|".
		return getExecName() + "|" + getVersion();
	}

	public String getLibPath() {
		// The static libName "lib_sane" is used, so every pack gets the same directory under the
		// app's files directory.
		return this.context.getFilesDir().getAbsolutePath() + "/" + DriverPackSANE.libName;
	}
	
	public int getSize(){
		return this.size;
	}
	
    /**
     * Copies each line whose trimmed text is not equal to lineToRemove into file + ".tmp", then
     * deletes the original and renames the copy onto its path; "  epson2 " is dropped for
     * "epson2". A missing file, failed delete or failed rename prints a message and returns.
     */
    private static void removeLineFromFile(String file, String lineToRemove) {

    	try {

    		File inFile = new File(file);
    		if (!inFile.isFile()) {
    			System.out.println("Parameter is not an existing file");
    			return;
    		}

    		File tempFile = new File(inFile.getAbsolutePath() + ".tmp");
    		BufferedReader br = new BufferedReader(new FileReader(file));
    		PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

    		String line = null;
    		while ((line = br.readLine()) != null) {
    			if (!line.trim().equals(lineToRemove)) { 
    				pw.println(line);
    				pw.flush();
    			}
    		}
    		pw.close();
    		br.close();

    		if (!inFile.delete()) {
    			System.out.println("Could not delete file");
    			return;
    		}
    		if (!tempFile.renameTo(inFile)) {
    			System.out.println("Could not rename file");
    		}
    	} catch (FileNotFoundException ex) {
    		ex.printStackTrace();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * Finds the pack by public name and removes each backend name from dll.conf below its library
     * path; returns quietly when no such pack exists, and prints an IOException from reading the
     * asset.
     */
    public static void removeLibData(Context context, String libName) {
    	try{
    		DriverPackSANE dpack = DriverPackSANE.getAvailableLib(context, libName);
    		if (dpack == null) {
    			return;
    		}
    		Iterator<Backend> itBackends = dpack.getBackendsIterator();
    		String libPath = dpack.getLibPath();
    		String fname = libPath + "/sane/etc/sane.d/dll.conf";
    		while (itBackends.hasNext()) {
    			String backendName = itBackends.next().getName();
    			removeLineFromFile(fname, backendName);
    		}
    	}
    	catch(IOException e){
    		e.printStackTrace();
    	}
    }
}
