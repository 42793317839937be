package com.rensalix.n5library.keyboard;

import com.rensalix.n5library.client.N5Client;

/**
 * Provides identity information about the keypad microcontroller.
 */
public class KbdIdentity
{
	/**
	 * Retrieve the unique identifier of the N5 keypad module, if present. This identifier is used to identify the keypad in
	 * other classes or keypad events, whenever a unique device identifier is required.
	 * @return the device identifier for the keypad class
	 */
	public static String getIdentity()
	{
		// Delegates to N5Client; the string is the same one keypad events use to name the keypad.
		return N5Client.getKeypadIdentity();
	}
}
