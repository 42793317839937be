package com.torrofen.printservice.util;

import android.util.Pair;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;

import java.util.Iterator;
import java.util.List;

/**
 * Decides whether two Printer records refer to the same physical device, dispatching on the
 * numeric printer type.
 */
public class PrinterComparator {
	
	/**
	 * Returns false when the types are incompatible or the type has no case in the switch.
	 */
	public static boolean compare(Printer p1, Printer p2) {
		boolean result = false;
		if (checkTypeCompatibility(p1, p2)) {
			switch (p1.type) {
			case 0:
			case 9:
			case 10:
				result = compareWiFi(p1, p2);
				break;
			case 1:
				result = compareBluetooth(p1, p2);
				break;
			case 2:
				result = compareCloud(p1, p2);
				break;
			case 3:
				result = compareSMB(p1, p2);
				break;
			case 4:
				result = compareUSB(p1, p2);
				break;
			case 5:
				result = comparePHClient(p1, p2);
				break;
			case 6:
				result = compareManual(p1, p2);
				break;
			case 7:
				result = compareImported(p1, p2);
				break;
			case 8:
				result = compareBusiness(p1, p2);
				break;
			case 11:
				result = comparePDF(p1, p2);
				break;
			}
		}
		return result;
	}
	
	// types 0, 9 and 10 are all network printers and may be compared with each other
	private static boolean checkTypeCompatibility(Printer p1, Printer p2) {
		return p1.type == p2.type || (p1.type == 10 || p1.type == 0 || p1.type == 9) && (p2.type == 10 || p2.type == 0 || p2.type == 9);
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses service_type and host_name as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareWiFi(Printer p1, Printer p2) {
		
		// First pass: when two ids share a prefix before the first underscore, the result of
		// comparing their cleaned ids is final, even if other id pairs would match.
		for (String lid : p1.id) {
			int lz = lid.indexOf('_');
			if (lz == -1) {
				continue;
			}
			String lst = lid.substring(0, lz);
			for (String oid : p2.id) {
				int oz = oid.indexOf('_');
				if (oz == -1) {
					continue;
				}
				
				String ost = oid.substring(0, oz);
				if (lst.equals(ost)) {
					String clid = cleanId(lid);
					String coid = cleanId(oid);
					return clid.equals(coid);
				}
				
			}
		}
		
		if (ipEquals(p1, p2)) {
		
			for (String lid : p1.id) {
				Pair<String, String> lp = parseId(lid);
				String lip = lp.first;
				String lname = lp.second;
				for (String oid : p2.id) {
					Pair<String, String> op = parseId(oid);
					String oip = op.first;
					String oname = op.second;
					
					// An empty parsed name or address is contained in every string, so it matches
					// anything.
					if (lname.contains(oname) || oname.contains(lname) || lip.contains(oip) || oip.contains(lip) || lid.startsWith("sane://") || oid.startsWith("sane://")) {
						return true;
					}
				}
			}
			
		} else {
			
			for (String lid : p1.id) {
				Pair<String, String> lp = parseId(lid);
				String lip = lp.first;
				String lname = lp.second;
				for (String oid : p2.id) {
					Pair<String, String> op = parseId(oid);
					String oip = op.first;
					String oname = op.second;
					
					// Without a shared address, a match is accepted only when a printer has no
					// print transports or is IPv6-only, and both address and name overlap.
					if ((p1.listTransportTypes.isEmpty() || p2.listTransportTypes.isEmpty() || isIpv6Only(p1) || isIpv6Only(p2)) && (lip.contains(oip) || oip.contains(lip)) && (lname.contains(oname) || oname.contains(lname))) {
						return true;
					}
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses ID as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareBluetooth(Printer p1, Printer p2) {
		// Uses only the first id of each set; throws if either set is empty.
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}

	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses model and title as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareCloud(Printer p1, Printer p2) {
		return p1.model.equalsIgnoreCase(p2.model) && p1.title.equalsIgnoreCase(p2.title);
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses model and owner name as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareSMB(Printer p1, Printer p2) {
		return p1.model.equalsIgnoreCase(p2.model) && p1.owner.name.equalsIgnoreCase(p2.owner.name);
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses ID as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareUSB(Printer p1, Printer p2) {
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses ID as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean comparePHClient(Printer p1, Printer p2) {
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses ID as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareManual(Printer p1, Printer p2) {
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}
	
	/**
	 * compares two printers, returns <code>true</code> if both referenced the same device, else returns <code>false</code>. Uses ID as criteria. 
	 * @param p1 - printer to compare with
	 * @return <code>boolean</code>
	 */
	private static boolean compareImported(Printer p1, Printer p2) {
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}
	
	private static boolean compareBusiness(Printer p1, Printer p2) {
		return p1.id.iterator().next().equals(p2.id.iterator().next());
	}
	
	private static boolean comparePDF(Printer p1, Printer p2) {
		// All type-11 printers count as the same device.
		return true;
	}
	
	private static String cleanId(String id) {
		int z = id.indexOf("._pdl");
		if (z < 0) {
			z = id.indexOf("._ipp");
		}
		if (z < 0) {
			z = id.indexOf("._printer");
		}
		if (z < 0) {
			z = id.indexOf("._canon-bjnp1");
		}
		if (z < 0) {
			z = id.indexOf("._wprt");
		}
		if (z < 0) {
			z = id.indexOf("_printhand._tcp.local.");
		}
		if (z < 0) {
			z = id.indexOf(".scanner");
		}
		if (z >= 0) {
			id = id.substring(0, z);
		}
		
		if (id.startsWith("sane://")) {
			return id;
		}
		
		if (id.startsWith("bonjour_")) {
			id = id.substring(8);
		}
		
		if (id.startsWith("snmp_")) {
			id = id.substring(5);
		}
		
		if (id.startsWith("bjnp_")) {
			id = id.substring(5);
		}
		
		if (id.startsWith("wprt_")) {
			id = id.substring(5);
		}
		
		if (id.startsWith("tpl_")) {
			id = id.substring(4);
		}
		return id;
	}
	
	/**
	 * True if any print or scan transport of one printer shares an extracted address with any of
	 * the other's.
	 */
	private static boolean ipEquals(Printer printerL, Printer printerO) {
		return ipEqualsInternal(printerL.listTransportTypes, printerO.listTransportTypes) 
				|| ipEqualsInternal(printerL.listTransportTypes, printerO.listScanTransportTypes) 
				|| ipEqualsInternal(printerL.listScanTransportTypes, printerO.listTransportTypes)
				|| ipEqualsInternal(printerL.listScanTransportTypes, printerO.listScanTransportTypes);
	}
	
	private static boolean ipEqualsInternal(List<TransportType> listL, List<TransportType> listO) {
		for (TransportType transportL : listL) {
			String ipL = Utils.extractIpAddress(transportL.connectionString);
			for (TransportType transportO : listO) {
				String ipO = Utils.extractIpAddress(transportO.connectionString);
				if (ipL.equals(ipO)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Also true when the printer has no transports at all.
	 */
	private static boolean isIpv6Only(Printer p) {
		for (TransportType tt : p.listTransportTypes) {
			if (!tt.isIPv6()) {
				return false;
			}
		}
		for (TransportType tt : p.listScanTransportTypes) {
			if (!tt.isIPv6()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Splits a cleaned id at its first underscore into (address, name), both lower-cased; without
	 * an underscore both parts are the whole id.
	 */
	private static Pair<String, String> parseId(String id) {
		id = cleanId(id);
		int z = id.indexOf("_");
		String ip = id.toLowerCase();
		String name = id.toLowerCase();
		if (z != -1) {
			ip = id.substring(0, z).toLowerCase();
			name = id.substring(z + 1).toLowerCase();
		}
		return Pair.create(ip, name);
	}
	
}
