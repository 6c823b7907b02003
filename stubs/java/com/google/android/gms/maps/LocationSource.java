// Stand-in for the Google Maps LocationSource (the served maps library needs Play services and AndroidX):
// the map activates a source and gets its fixes through the listener.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
