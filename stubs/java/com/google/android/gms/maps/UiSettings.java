// Stand-in for the Google Maps UiSettings (the served maps library needs Play services and AndroidX):
// keeps the switches, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotate = true, compass = true, myLocationButton = true, zoomControls, mapToolbar = true, indoorLevelPicker = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
}
