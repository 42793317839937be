package com.torrofen.printservice;

import java.util.Map;

/**
 * Listener of a business print server login and printer search.
 */
public interface BusinessListener extends DiscoverListener {
	/**
	 * Default methods below let a listener override only what it uses.
	 */
	void onDiagnostics(Map diagnostics);

	void onMessage(String msg);

	/**
	 * The search ended; the same as onComplete.
	 */
	default void finished(OperationStage operationStage) {
		// Forwards to onComplete, so a listener needs to implement only onComplete.
		onComplete(operationStage);
	}

	/**
	 * The server issued a session token.
	 */
	default void tokenReceived(String token) {
	}

	/**
	 * The server sent its configuration.
	 */
	default void configReceived(Map config) {
	}
}
