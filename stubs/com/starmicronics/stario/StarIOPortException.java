// Stand-in for the Star Micronics StarIO SDK exception.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
	public StarIOPortException(String message) {
		super(message);
	}
}
