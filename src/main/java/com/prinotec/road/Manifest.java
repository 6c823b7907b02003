/*
 * Declares the app's custom permission names as string constants in a nested permission class.
 */
package com.prinotec.road;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "com.prinotec.road.permission.C2D_MESSAGE";
    public static final java.lang.String MAPS_RECEIVE = "com.prinotec.road.permission.MAPS_RECEIVE";
  }
}
