// Stand-in for Google Play services ConnectionResult: the served library needs the Play services app
// on the device; here the device counts as having it.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
