// Stand-in for the Google Maps GoogleMap (the served maps library needs Play services and AndroidX):
// activates the location source when the my-location layer is on; its fixes are not kept.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean active;

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        update();
    }

    public void setLocationSource(LocationSource source) {
        if (active) {
            locationSource.deactivate();
            active = false;
        }
        locationSource = source;
        update();
    }

    private void update() {
        if (locationSource != null && myLocationEnabled != active) {
            active = myLocationEnabled;
            if (active) {
                locationSource.activate(new LocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                    }
                });
            } else {
                locationSource.deactivate();
            }
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
