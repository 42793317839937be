package com.torrofen.printservice;

/**
 * Progress of a print job; needCancel is polled so the job can stop early.
 */
public interface PrintListener {
	void start();

	void startingPrintJob();

	void preparePage(int page);

	void sendingPage(int page, int progress);

	void finishingPrintJob();

	void finish(OperationStage stage, int pages, int printed);

	boolean needCancel();

	/**
	 * A stage reached before or instead of printing (for example a failed licence check): the job
	 * ends with it.
	 */
	default void onProgress(OperationStage stage, int pages, int printed) {
		// Has the same effect as finish, so a listener cannot tell the two apart.
		finish(stage, pages, printed);
	}

	/**
	 * Drivers that report with Result: the stage of the same name (a licence error is a printing
	 * error), carrying the result type's detail.
	 */
	default void finish(Result result, int pages, int printed) {
		// Enum names are unique, so at most one stage matches; with none the job ends as
		// PRINTING_ERROR.
		OperationStage stage = OperationStage.PRINTING_ERROR;
		for (OperationStage s : OperationStage.values()) {
			if (s.name().equals(result.name())) {
				stage = s;
			}
		}
		// Detail is added only when the type's name matches a PrintResult and the type is neither
		// EMPTY nor OK; otherwise the stage goes out as found.
		ResultType type = result.getType();
		for (PrintResult r : PrintResult.values()) {
			if (r.name().equals(type.name()) && type != ResultType.EMPTY && type != ResultType.OK) {
				r.setMessage(type.getMessage());
				stage.setResult(r);
			}
		}
		finish(stage, pages, printed);
	}

	/**
	 * Status and result reports are ignored unless a listener overrides them.
	 */
	default void onStatus(int status0, int status1, int status2) {
	}

	default void onResult(OperationStage stage) {
	}
}
