// Stand-in for the Mapbox Android SDK Marker (the SDK needs a native GL library no JVM loads):
// a marker's position, texts, icon and whether its info window is open.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    LatLng position;
    String title;
    String snippet;
    Icon icon;
    private InfoWindow infoWindow;

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Icon getIcon() { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }

    public InfoWindow showInfoWindow(MapboxMap map, MapView view) {
        infoWindow = new InfoWindow(this);
        return infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }
}
