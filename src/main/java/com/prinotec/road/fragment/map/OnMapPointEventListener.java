/*
 * Callbacks for a map point's balloon showing or hiding, and for marker clicks.
 */
package com.prinotec.road.fragment.map;

public interface OnMapPointEventListener {
    void onBalloonShow(MapBasePoint point);

    void onBalloonHide(MapBasePoint point);

    void onMarkerClick(MapBasePoint point);
}
