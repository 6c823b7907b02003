// Stand-in for the Mapbox Android SDK Icon (the SDK needs a native GL library no JVM loads):
// stands for the drawable a marker is shown with; nothing is drawn, so the drawable is not kept.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {
    Icon(Drawable drawable) {
    }
}
