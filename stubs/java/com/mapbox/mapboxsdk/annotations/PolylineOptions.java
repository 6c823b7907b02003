// Stand-in for the Mapbox Android SDK PolylineOptions (the SDK needs a native GL library no JVM loads):
// fills the Polyline that MapboxMap.addPolyline adds with its points; color, alpha and width are not kept.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;

public class PolylineOptions {
    private final Polyline polyline = new Polyline();

    public PolylineOptions add(LatLng... points) { polyline.points.addAll(Arrays.asList(points)); return this; }
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions alpha(float alpha) { return this; }
    public PolylineOptions width(float width) { return this; }

    public Polyline getPolyline() { return polyline; }
}
