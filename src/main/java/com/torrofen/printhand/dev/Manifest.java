/*
 * Exposes one permission name as a constant in a nested class.
 */
package com.torrofen.printhand.dev;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.torrofen.printhand.premium.permission.C2D_MESSAGE";
  }
}
