/*
 * Sorts transport types by ascending priority: BJNP and unlisted types 0, RAW 1, LPD 2, IPP 3,
 * WRPT 4, TPL 5. IPv6 variants get 6 added, so every IPv4 type sorts ahead of every IPv6 one.
 */
package com.torrofen.printservice.core.transporttype;

import java.util.Comparator;

public class TransportTypeComparator implements Comparator<TransportType> {

	@Override
	public int compare(TransportType lhs, TransportType rhs) {
		// Priorities lie between 0 and 11, so the difference cannot overflow.
		return getPriority(lhs) - getPriority(rhs);
	}
	
	private int getPriority(TransportType transportType) {
		int priority = 0;
		if (transportType.isIPv6()) {
			priority += 6;
		}
		if (transportType instanceof TransportTypeBJNP) {
			return priority;
		}
		if (transportType instanceof TransportTypeRAW) {
			priority += 1;
		} else if (transportType instanceof TransportTypeLPD) {
			priority += 2;
		} else if (transportType instanceof TransportTypeIPP) {
			priority += 3;
		} else if (transportType instanceof TransportTypeWRPT) {
			priority += 4;
		} else if (transportType instanceof TransportTypeTPL) {
			priority += 5;
		}

		return priority;
	}
}
