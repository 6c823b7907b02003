// Stand-in for the Fabric Kit base class (Fabric and Crashlytics are not served by any registry here).
package io.fabric.sdk.android;

public abstract class Kit {
}
