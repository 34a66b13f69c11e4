/*
 * Holds the app's GCM message permission name as a constant.
 */
package com.ie7.e7netparking;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ie7.e7netparking.permission.C2D_MESSAGE";
  }
}
