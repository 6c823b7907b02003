// Stand-in for the Mapbox Android SDK OnMapReadyCallback (the SDK needs a native GL library no JVM loads).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
