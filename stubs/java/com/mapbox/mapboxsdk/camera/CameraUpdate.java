// Stand-in for the Mapbox Android SDK CameraUpdate (the SDK needs a native GL library no JVM loads):
// turns the map's current camera into the new one.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap map);
}
