// Stand-in for the Mapbox Android SDK Marker (the SDK needs a native GL library no JVM loads):
// a marker's position, texts and icon; opening or hiding its info window changes nothing.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    LatLng position;
    String title;
    String snippet;
    Icon icon;

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Icon getIcon() { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }

    public InfoWindow showInfoWindow(MapboxMap map, MapView view) {
        return new InfoWindow();
    }

    public void hideInfoWindow() {
    }
}
