/*
 * Exposes the package's C2D_MESSAGE permission name as a constant string.
 */
package com.torrofen.printhand.premium;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torrofen.printhand.premium.permission.C2D_MESSAGE";
    }
}
