package com.torrofen.printservice;

/**
 * Describes operation stages
 */
public enum OperationStage {
    /**
     * All operation stages are completed successfully
     */
    OK,
    /**
     * Operation canceled
     */
    CANCEL,
    /**
     * Printer Discover error
     */
    DISCOVER_ERROR,
    /**
     * Document printing error
     */
    PRINTING_ERROR,
    /**
     * Job setup error.
     */
    SETUP_ERROR,
    /**
     * Document scanning error
     */
    SCAN_ERROR;

    /**
     * Contains result of current operation
     */
    private PrintResult result = PrintResult.EMPTY;


    /**
     * Enum constants are single shared instances, so this result is stored once per stage for the
     * whole process. It is not stored per operation, and a later call overwrites what an earlier
     * operation set. Concurrent operations on the same stage can see each other's result.
     */
    public void setResult(PrintResult result) {
        this.result = result;
    }

    /**
     * The result of the operation depending on the stage
     *
     * @return result of current operation
     */
    public PrintResult getResult() {
        // OK and SCAN_ERROR always report a fixed result and ignore anything passed to setResult.
        // Every other stage returns the stored value, which is EMPTY until it is set.
        switch (this) {
            case OK:
                return PrintResult.OK;
            case SCAN_ERROR:
                return PrintResult.ERROR_SCANNING;
            default:
                return result;
        }
    }

    /**
     * The same as getResult, under the name the screens use.
     */
    public PrintResult getResultType() {
        return getResult();
    }
}
