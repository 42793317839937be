/*
 * Declares an empty Thread subclass visible only within this package.
 */
package com.torrofen.printservice.core.driver;

class DriverThread extends Thread {
	
}
