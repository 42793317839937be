package com.torrofen.printservice;

/**
 * Describes result of print stage
 */
public enum PrintResult {

    /**
     * Operation completed successfully
     */
    OK,

    /**
     * Operation canceled
     */
    CANCEL,

    /**
     * No result
     */
    EMPTY,

    /**
     * Constants without a doc comment are still reported to callers; their names are the only
     * description.
     */
    ERROR_EXCEPTION,

    ERROR_ETHERNET,

    ERROR_BLUETOOTH,

    /**
     * Cloud printing error
     */
    ERROR_CLOUD,

    ERROR_CLOUD_AUTHORIZATION_FAILED,

    ERROR_SMB,

    /**
     * Business printing error
     */
    ERROR_BUSINESS_PRINTERS,

    ERROR_TRANSPORT,

    ERROR_DRIVER,

    ERROR_LIBRARY_PACK_NOT_INSTALLED,

    ERROR_LIBRARY_PACK_INSTALLATION,

    ERROR_INTERNAL,

    /**
     * Unauthorized
     */
    ERROR_UNAUTHORIZED,

    /**
     * Printer unsupported
     */
    ERROR_PRINTER_UNSUPPORTED,

    /**
     * Printer off in network or network unreachable
     */
    ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,

    /**
     * Out of memory, check the page size
     */
    ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,

    /**
     * Free version printing error
     */
    ERROR_FREE_VERSION,

    ERROR_NO_CONNECTION,

    /**
     * OperationStage.SCAN_ERROR always maps to this value.
     */
    ERROR_SCANNING,

    /**
     * N5 printer isn't ready error
     */
    ERROR_N5_PRINTER_NOT_READY,

    ERROR_WIFIDIRECT,

    ERROR_WIFIDIRECT_DISABLED;

    /**
     * Printing result message
     */
    private String message = "";

    /**
     * Sets current result message; a null value is ignored
     *
     * @param message new message, or null to keep the current one
     */
    public void setMessage(String message) {
        // Null is ignored instead of clearing the message, so to clear it pass an empty string.
        // The message is held on the shared enum constant, so it stays until it is replaced and is
        // visible to every later user of the same result.
        if (message != null) {
            this.message = message;
        }
    }

    /**
     * Gets result message
     *
     * @return result message
     */
    public String getMessage() {
        // This is never null, because it starts empty and null is never stored. It may hold text
        // left from an earlier operation that ended with the same result.
        return message;
    }
}
