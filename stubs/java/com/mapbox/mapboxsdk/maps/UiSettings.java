// Stand-in for the Mapbox Android SDK UiSettings (the SDK needs a native GL library no JVM loads):
// keeps the switches; MapView's gestures read the scroll and zoom ones.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean logo = true, attribution = true, compass = true, zoomControls, tilt = true, rotate = true;
    private boolean scroll = true, zoom = true;

    public void setLogoEnabled(boolean enabled) { logo = enabled; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }

    public boolean isCompassEnabled() { return compass; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isZoomGesturesEnabled() { return zoom; }
}
