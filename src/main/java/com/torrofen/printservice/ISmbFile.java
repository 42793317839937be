/*
 * An SMB browse entry with a name, a type code, a path and a server.
 */
package com.torrofen.printservice;

public interface ISmbFile {

	int TYPE_ERROR = -1;
	int TYPE_WORKGROUP = 2;
	int TYPE_SERVER = 4;

	String getName();

	int getType();

	String getPath();

	String getServer();

}
