/*
 * A CloudException subtype built only from a message, so callers can catch it separately.
 */
package com.torrofen.cloudapi.exception;

public class CloudAuthException extends CloudException {

    public CloudAuthException(String message) {
        super(message);
    }
}
