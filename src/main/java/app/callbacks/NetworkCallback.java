/*
 * Callback receiving either an HTTP response or a network exception.
 */
package app.callbacks;

import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

public interface NetworkCallback {
    void onResult(HttpResponse result);

    void onError(AdobeNetworkException error);
}
