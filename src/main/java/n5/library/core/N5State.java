package n5.library.core;

import n5.client.PrinterStatus;

/**
 * Ready means bound to the service and reported ready by it.
 */
public class N5State {
    public static boolean isReady() {
        // Both must hold: a bound connection alone, or a ready flag alone, is not enough.
        return N5Client.getConnection().isBound() && PrinterStatus.getN5Ready();
    }
}
