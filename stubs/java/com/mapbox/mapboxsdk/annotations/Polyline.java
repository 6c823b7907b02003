// Stand-in for the Mapbox Android SDK Polyline (the SDK needs a native GL library no JVM loads):
// keeps the line's points; its looks are not kept.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    final List<LatLng> points = new ArrayList<LatLng>();

    public List<LatLng> getPoints() { return points; }
}
