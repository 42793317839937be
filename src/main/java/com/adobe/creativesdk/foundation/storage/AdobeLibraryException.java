package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

/**
 * AdobeLibraryException is used by functions in the Library API to report errors.
 *
 */

public class AdobeLibraryException extends AdobeCSDKException {

    /**
     * The error code.
     */

    private final AdobeLibraryErrorCode _errorCode;

    /**
     * The error description.
     */

    private final String _description;

    /**
     * Constructs a AdobeLibraryException instance.
     *
     * @param errorCode  The error code.
     * @param description A description of the error.
     * @param data Associated data
     * @param cause The cause of the error, if the error was caused by an exception.
     */

    public AdobeLibraryException(AdobeLibraryErrorCode errorCode, String description, HashMap<String, Object> data, Exception cause)
    {
        // The data map and the cause go to the base exception, while the error code and
        // description are kept in this class.
        super(data, cause);
        _errorCode = errorCode;
        _description = description;
    }

    public AdobeLibraryException(AdobeLibraryErrorCode errorCode, String description, Exception cause)
    {
        // Passes null for the associated data map; only the four-argument constructor supplies
        // one.
        this(errorCode, description, null, cause);
    }

    /**
     * Constructs a AdobeLibraryException instance.
     *
     * @param errorCode  The error code.
     * @param description A description of the error.
     */

    public AdobeLibraryException(AdobeLibraryErrorCode errorCode, String description) {
        this(errorCode, description, null, null);
    }

    /**
     * Constructs a AdobeLibraryException instance.
     *
     * @param errorCode  The error code.
     */

    public AdobeLibraryException(AdobeLibraryErrorCode errorCode) {
        // Description, data and cause are all null, so getDescription returns null for exceptions
        // built this way.
        this(errorCode, null, null, null);
    }

    /**
     * Get the error code.
     *
     * @return The error code.
     */

    public AdobeLibraryErrorCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Get the description of the error.
     *
     * @return The error description.
     */

    @Override
    public String getDescription() {
        return _description;
    }

}
