/*
 * Receives the outcome of reading driver options as one of the ReadOptionsResult codes: 0 for
 * success, 1 for error.
 */
package com.torrofen.printservice.core.scan;

public abstract class ReadOptionsCallback {

	public static class ReadOptionsResult {
		public static final int GET_OPTiONS_OK = 0;
		public static final int GET_OPTiONS_ERROR = 1;
	}


	public abstract void message(int result);
}
