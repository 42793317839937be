package com.torrofen.intentapi;

/**
 * Detailed outcome codes sent to apps through the intent API (the service's own codes are
 * com.torrofen.printservice.ResultType). Each constant carries a message that is shared across all uses of that
 * constant.
 */
public enum ResultType {

    /**
     * ordinal() follows this order, so new constants go at the end if ordinals are stored or sent
     * anywhere.
     */
    OK,
    CANCEL,
    EMPTY,
    ERROR_EXCEPTION,
    ERROR_ETHERNET,
    ERROR_BLUETOOTH,
    ERROR_CLOUD,
    ERROR_CLOUD_AUTHORIZATION_FAILED,
    ERROR_SMB,
    ERROR_BUSINESS_PRINTERS,
    ERROR_TRANSPORT,
    ERROR_DRIVER,
    ERROR_LIBRARY_PACK_NOT_INSTALLED,
    ERROR_LIBRARY_PACK_INSTALLATION,
    ERROR_INTERNAL,
    ERROR_UNAUTHORIZED,
    ERROR_PRINTER_UNSUPPORTED,
    ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,
    ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,
    ERROR_FREE_VERSION,
    ERROR_NO_CONNECTION,
    ERROR_SCANNING,
    ERROR_N5_PRINTER_NOT_READY,
    ERROR_WIFIDIRECT,
    ERROR_WIFIDIRECT_DISABLED,
    ERROR_LICENSE_CHECK,
    ERROR_PASSWORD,
    ERROR_PRINTER_NOT_INSTALLED;

    /**
     * Starts empty, and setMessage refuses null, so getMessage never returns null.
     */
    private String message = "";

    /**
     * A null message is ignored, so the previous message is kept. The default is an empty string.
     */
    public void setMessage( String message ) {
        if( null != message ) {
            this.message = message;
        }
    }

    public String getMessage() {
        return message;
    }
}
