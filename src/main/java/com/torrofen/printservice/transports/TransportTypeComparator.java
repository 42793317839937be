/*
 * Orders transport types by ascending priority: RAW 0, LPD 1, IPP 2, BJNP 3, WRPT 4, TPL 5, and 0
 * for any other type. IPv6 adds 6, so every IPv6 type sorts after every IPv4 one; for example IPv6
 * RAW (6) comes after IPv4 TPL (5). Priorities stay within 0–11, so the subtraction in compare
 * cannot overflow.
 */
package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.TransportType;

import java.util.Comparator;

public class TransportTypeComparator implements Comparator<TransportType> {

	@Override
	public int compare(TransportType object1, TransportType object2) {
		return getPriority(object1) - getPriority(object2);
	}
	
	private int getPriority(TransportType object1) {
		int p = 0; 
		if(object1.isIPv6()) {
			p += 6;
		}
		if(object1 instanceof TransportTypeRAW) {
			p += 0;
		} else if(object1 instanceof TransportTypeLPD) {
			p += 1;
		} else if(object1 instanceof TransportTypeIPP) {
			p += 2;
		} else if(object1 instanceof TransportTypeBJNP) {
			p += 3;
		} else if(object1 instanceof TransportTypeWRPT) {
			p += 4;
		} else if(object1 instanceof TransportTypeTPL) {
			p += 5;
		}
		return p;
	}
}
