package com.adobe.creativesdk.foundation.sendtodesktop;

/** * This enum lists the error codes for Send To Desktop Api Failures.
 */
public enum AdobeSendToDesktopErrorCode {
    /* User is not entitled */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_USER_NOT_ENTITLED,

    /* Failed to read File data */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_FILE_READ_FAILURE,

    /* Push notification error */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_PUSH_NOTIFICATION_ERROR,

    /* Response timed out */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_RESPONSE_TIME_OUT,

    /* File name is null or Empty string */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_EMPTY_FILE_NAME,

    /* Invalid file name */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_INVALID_FILENAME,

    /* Unexpected response */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_UNEXPECTED_RESPONSE,

    /* Illegal argument */
    ADOBE_SEND_TO_DESKTOP_ERROR_CODE_ILLEGAL_ARGUMENT,

}
