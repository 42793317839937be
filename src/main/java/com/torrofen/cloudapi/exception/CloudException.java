/*
 * A checked exception holding either a message or a wrapped cause, such as an SDK error.
 */
package com.torrofen.cloudapi.exception;

public class CloudException extends Exception {

    public CloudException(String message) {
        super(message);
    }

    public CloudException(Throwable cause) {
        super(cause);
    }
}
