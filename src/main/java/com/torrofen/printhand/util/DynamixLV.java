/*
 * Thread that runs the native verify call and prints its result.
 */
package com.torrofen.printhand.util;

public class DynamixLV extends Thread {

	@Override
	public void run() {
		String result = verify();
		System.out.println("!!! VERIFY "+result);
	}

	public native String verify();	
	
}
