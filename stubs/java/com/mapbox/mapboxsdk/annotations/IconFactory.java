// Stand-in for the Mapbox Android SDK IconFactory (the SDK needs a native GL library no JVM loads).
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconFactory {
    private static final IconFactory INSTANCE = new IconFactory();

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    public Icon fromDrawable(Drawable drawable) {
        return new Icon(drawable);
    }
}
