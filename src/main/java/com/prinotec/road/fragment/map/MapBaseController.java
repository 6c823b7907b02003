/*
 * Declares what a map view offers its callers: a list of points and a "my location" point, camera
 * zoom, fitting the camera to all points or to given ones, moving the camera, and one listener for
 * point events.
 */
package com.prinotec.road.fragment.map;

import java.util.ArrayList;

public interface MapBaseController {

    void setMapPoints(ArrayList<MapBasePoint> mapPoints);
    ArrayList<MapBasePoint> getMapPoints();

    void setMyLocation(MapBasePoint myLocation);
    MapBasePoint getMyLocation();

    void setCameraZoom(float zoom);
    float getCameraZoom();

    void setCameraZoomToSpanAll();
    void setCameraZoomToSpan(final ArrayList<MapBasePoint> points);
    ArrayList<MapBasePoint> getCameraZoomToSpan();

    void setCameraMoveTo(double lat, double lng, boolean isSmooth);

    void setOnMapPointEventListener(OnMapPointEventListener onMapPointEventListener);
    OnMapPointEventListener getOnMapPointEventListener();

}
