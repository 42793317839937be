/*
 * A transport option identified by an id, with a name and a connection string.
 */
package com.torrofen.printservice;

public interface ITransportType {

	String getId();

	String getName();

	String getConnectionString();

}
