/*
 * Plain holder for one map point: coordinates, popup text, marker icon and tagged data.
 */
package com.prinotec.road.fragment.map;

public class MapBasePoint {
    public double lat;
    public double lng;

    public String baloonText;

    public int markerIconResId;

    public String dataTag;
    public Object data;
}
