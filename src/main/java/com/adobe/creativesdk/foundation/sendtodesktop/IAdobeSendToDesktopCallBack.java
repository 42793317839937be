package com.adobe.creativesdk.foundation.sendtodesktop;

/**
 * Exactly one of onSuccess or onError is expected per send request made through
 * AdobeSendToDesktopApplication.
 */
public interface IAdobeSendToDesktopCallBack {

    /**
     * This method will be invoked on successful send to desktop operation.
     *
     */
    public void onSuccess();

    /**
     * This method will be invoked on failed send to desktop operation.
     *  @param error - the exception describing the failure
     */
    public void onError(AdobeSendToDesktopException error);

}
