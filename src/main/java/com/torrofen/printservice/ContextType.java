/*
 * Keys for the per-kind printer contexts that a driver keeps in its enum map.
 */
package com.torrofen.printservice;

public enum ContextType {
	DEFAULT, FILES, IMAGES
}
