// Stand-in for the Mapbox Android SDK Polyline (the SDK needs a native GL library no JVM loads):
// keeps the line's points and looks.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color;
    float alpha = 1f;
    float width;

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public float getAlpha() { return alpha; }
    public float getWidth() { return width; }
}
