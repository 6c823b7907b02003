// Stand-in for the Mapbox Android SDK UiSettings (the SDK needs a native GL library no JVM loads):
// takes the switches; MapView's gestures read only the scroll one (compass and zoom are not kept).
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean logo = true, attribution = true, zoomControls, tilt = true, rotate = true;
    private boolean scroll = true;

    public void setLogoEnabled(boolean enabled) { logo = enabled; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }
    public void setCompassEnabled(boolean enabled) { }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { }

    public boolean isScrollGesturesEnabled() { return scroll; }
}
