/*
 * Sorts device addresses by a fixed rank of address type, adding 6 for IPv6, so lower-ranked types
 * come first in a sorted list.
 */
package com.torrofen.printservice.devices;

import java.util.Comparator;

public class AddressComparator implements Comparator<DeviceAddress> {

    // Lower values sort first; IPv6 addresses come after all others
    private int priorityOf(DeviceAddress address) {
        int priority = 0;
        if (address.isIpv6()) {
            priority += 6;
        }
        if (address instanceof BjnpAddress) {
            return priority;
        }
        if (address instanceof RawAddress) {
            return ++priority;
        }
        if (address instanceof LpdAddress) {
            priority += 2;
            return priority;
        }
        if (address instanceof IppAddress) {
            priority += 3;
            return priority;
        }
        if (address instanceof WprtAddress) {
            priority += 4;
            return priority;
        }
        if (address instanceof TplAddress) {
            priority += 5;
            return priority;
        }
        // Types not tested above, such as USB or SMB, rank with BJNP at 0, or at 6 for IPv6.
        return priority;
    }

    @Override
    public int compare(DeviceAddress one, DeviceAddress two) {
        // Ranks stay within 0 to 11, so the subtraction cannot overflow; an IPv6 IPP address (9)
        // sorts after an IPv4 TPL address (5).
        return priorityOf(one) - priorityOf(two);
    }

}
