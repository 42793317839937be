/*
 * Reports a throwable, either on its own or with an extra message.
 */
package com.torrofen.printservice;

public interface IReport {

	void reportThrowable(Throwable ex);
	void reportThrowable(Throwable ex, String message);

}
