/*
 * Callback for an option read; message receives GET_OPTiONS_OK (0) or GET_OPTiONS_ERROR (1).
 */
package com.torrofen.printservice.scan;

public abstract class ReadOptionsCallback {
	public static class ReadOptionsResult {
		public static final int GET_OPTiONS_OK			=	0;
		public static final int GET_OPTiONS_ERROR 		=	1;
	}
	
    public abstract void message( int res );
}
