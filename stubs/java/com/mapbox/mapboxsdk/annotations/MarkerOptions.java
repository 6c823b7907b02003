// Stand-in for the Mapbox Android SDK MarkerOptions (the SDK needs a native GL library no JVM loads):
// fills the Marker it holds; MapboxMap.addMarker adds that Marker, getMarker returns it.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) { marker.position = position; return this; }
    public MarkerOptions title(String title) { marker.title = title; return this; }
    public MarkerOptions snippet(String snippet) { marker.snippet = snippet; return this; }
    public MarkerOptions icon(Icon icon) { marker.icon = icon; return this; }

    public LatLng getPosition() { return marker.position; }
    public Marker getMarker() { return marker; }
}
