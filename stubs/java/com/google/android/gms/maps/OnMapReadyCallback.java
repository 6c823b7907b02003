// Stand-in for the Google Maps OnMapReadyCallback (the served maps library needs Play services and AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
