// Stand-in for the Mapbox Android SDK InfoWindow (the SDK needs a native GL library no JVM loads):
// records that a marker's window is open; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

public class InfoWindow {
    private final Marker marker;

    InfoWindow(Marker marker) {
        this.marker = marker;
    }

    public Marker getBoundMarker() { return marker; }
}
