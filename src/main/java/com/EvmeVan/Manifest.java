/*
 * Exposes one permission name string as a constant nested inside the permission class.
 */
package com.EvmeVan;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.EvmeVan.Prep4SAT.permission.C2D_MESSAGE";
  }
}
