/*
 * Wraps a send-to-desktop failure as an SDK exception that carries an error code and a free-text
 * description, while the error info map and cause pass to the base class; the shorter constructors
 * chain down to the four-argument one.
 */
package com.adobe.creativesdk.foundation.sendtodesktop;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public class AdobeSendToDesktopException extends AdobeCSDKException {

    /**
     * Set on every constructor path, so it is non-null whenever a caller passes a non-null code.
     */
    private final AdobeSendToDesktopErrorCode errorCode;
    private String description;

    public AdobeSendToDesktopException(AdobeSendToDesktopErrorCode code,
                                       HashMap<String, Object> errorInfo,
                                       String description,
                                       Exception ex) {

        super(errorInfo, ex);
        this.description = description;
        this.errorCode = code;
    }

    public AdobeSendToDesktopException(AdobeSendToDesktopErrorCode code,
                                       HashMap<String, Object> errorInfo,
                                       String description) {
        this(code, errorInfo, description, null);
    }

    /**
     * Leaves the error info, the description and the cause all null.
     */
    public AdobeSendToDesktopException(AdobeSendToDesktopErrorCode code) {
        this(code, null, null);
    }

    public AdobeSendToDesktopErrorCode getErrorCode(){
        return this.errorCode;
    }

    /**
     * Returns only the description stored here, which is null for the code-only constructor.
     */
    @Override
    public String getDescription(){
        return this.description;
    }

}
