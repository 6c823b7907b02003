// Stand-in for the Crashlytics kit (not served by any registry here): a Fabric Kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
