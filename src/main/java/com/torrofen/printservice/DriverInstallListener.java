package com.torrofen.printservice;

/**
 * Progress of a printer setup: driver or library pack installation and transport start.
 */
public interface DriverInstallListener {
	void start();

	void onComplete(OperationStage operationStage);

	void libraryPackInstallationProcess(int position);

	/**
	 * The transport start reports its outcome here; it is the same outcome as onComplete.
	 */
	default void onResult(OperationStage operationStage) {
		// onResult and finish both forward to onComplete, so each outcome reaches onComplete once
		// per call.
		onComplete(operationStage);
	}

	default void finish(OperationStage operationStage) {
		onComplete(operationStage);
	}
}
