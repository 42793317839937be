/*
 * Carries a DCX error code and an optional description next to the data map and cause handled by
 * the base exception. Every shorter constructor delegates to the four-argument one, passing null
 * for whatever it does not take.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

/** Exception for DCX errors */
public class AdobeDCXException extends AdobeCSDKException {
    /** Domain error indicating that manifest content is unavailable */
    public static final long AdobeDCXErrorNotFound = -1;
    private final AdobeDCXErrorCode _errorCode;

    private final String _description;

    /**
     * The data map and cause go to the superclass; only the code and description are kept here.
     */
    public AdobeDCXException(final AdobeDCXErrorCode errorCode, final String description, final HashMap<String, Object> data, final Exception cause) {
        super(data, cause);
        _errorCode = errorCode;
        _description = description;
    }

    public AdobeDCXException(final AdobeDCXErrorCode errorCode, final String description, final Exception cause) {
        this(errorCode, description, null, cause);
    }

    public AdobeDCXException(final AdobeDCXErrorCode errorCode, final String description) {
        this(errorCode, description, null, null);
    }

    /**
     * Leaves the description null, so getDescription returns null for exceptions built this way.
     */
    public AdobeDCXException(final AdobeDCXErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public AdobeDCXErrorCode getErrorCode() { return _errorCode; }

    @Override
    public String getDescription() { return _description; }
}
