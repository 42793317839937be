package com.rensalix.n5library.printer;

import com.rensalix.n5library.client.N5Client;

/**
 * Provides services for obtaining the printer identity.
 */
public class PrtIdentity {

    /**
     * Retrieves the printer identity.
     *
     * @return The printer identity, or an empty string if none is found.
     */
    public static final String getIdentity() {

        // The first identity containing "PTR" is returned. A null list and a list with no match
        // both give "".
        String[] identities = N5Client.getIdentities();

        if (identities != null) {
            for (String result : identities) {
                if (result.contains("PTR")) {
                    return result;
                }
            }
            return "";
        } else {
            return "";
        }
    }

}
