package com.adobe.creativesdk.foundation.adobeinternal.sendtodesktop;

import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpResponse;
import com.adobe.creativesdk.foundation.sendtodesktop.AdobeSendToDesktopException;

/**
 * Interface for any objects interested in the result of a Send to Desktop notification command
 */
public interface IAdobeSendToDesktopNotificationCallBack {
    /**
     * Called when the notification is sent successfully
     */
    public void onComplete();

    /**
     * Called when the notification cannot be sent
     * @param error with the HTTP error response
     */
    public void onError(AdobeNetworkHttpResponse error);

    /**
     * Called when the notification cannot be sent
     * @param error the exception describing the failure
     */
    public void onError(AdobeSendToDesktopException error);
}
