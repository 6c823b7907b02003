// Stand-in for the Mapbox Android SDK CameraPosition (the SDK needs a native GL library no JVM loads).
// Values a Builder leaves unset stay null/NaN; newCameraPosition keeps the current camera's value for them.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static class Builder {
        private LatLng target;
        private double zoom = Double.NaN, tilt = Double.NaN, bearing = Double.NaN;

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(double zoom) { this.zoom = zoom; return this; }
        public Builder tilt(double tilt) { this.tilt = tilt; return this; }
        public Builder bearing(double bearing) { this.bearing = bearing; return this; }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
