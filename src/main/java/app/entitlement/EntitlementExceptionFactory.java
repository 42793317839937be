/*
 * Builds an entitlement exception from an error type, a cause and a message, attaching the error
 * path to its detail map only when one is given.
 */
package app.entitlement;

import com.adobe.creativesdk.foundation.adobeinternal.entitlement.AdobeEntitlementException;
import com.adobe.creativesdk.foundation.adobeinternal.entitlement.a_2;

import java.util.HashMap;

public class EntitlementExceptionFactory {

    public static AdobeEntitlementException createException(a_2 errorType, Exception cause, String errorPath, String addErrorMessage)
    {
        HashMap<String, Object> map = new HashMap<>();
        String errorMessage = addErrorMessage;
        // A null path leaves the map empty rather than storing a null value.
        if (errorPath != null)
            map.put("AdobeErrorPathKey", errorPath);
        AdobeEntitlementException exception = new AdobeEntitlementException(errorType, errorMessage, map, cause);
        return exception;
    }
}
