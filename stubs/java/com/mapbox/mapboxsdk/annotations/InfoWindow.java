// Stand-in for the Mapbox Android SDK InfoWindow (the SDK needs a native GL library no JVM loads):
// what Marker.showInfoWindow returns; nothing is drawn.
package com.mapbox.mapboxsdk.annotations;

public class InfoWindow {
    InfoWindow() {
    }
}
