/*
 * Marker type: a scan device is an Option with no extra members.
 */
package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.Option;

public interface ScanDevice extends Option {

}
