/*
 * Static logging entry points; every method body is empty, so calls such as L.d produce no output.
 */
package com.prinotec.road;

public final class L {

  public static final boolean DEBUG = false;

  private static final String DEFAULT_TAG = "RoadApp";

  public static void d(String messageText) {
  }

  public static void w(String messageText) {
  }

  public static void i(String messageText) {
  }

  public static void ex(Throwable throwable) {
  }
}
