// Stand-in for the Mapbox Android SDK CameraUpdateFactory (the SDK needs a native GL library no JVM
// loads): the camera moves the app asks for, applied to the map's kept camera state.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition p) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(p.target != null ? p.target : c.target,
                        Double.isNaN(p.zoom) ? c.zoom : p.zoom,
                        Double.isNaN(p.tilt) ? c.tilt : p.tilt,
                        Double.isNaN(p.bearing) ? c.bearing : p.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return newCameraPosition(new CameraPosition.Builder().target(target).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(double zoom) {
        return newCameraPosition(new CameraPosition.Builder().zoom(zoom).build());
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    /**
     * Private in this stub, unlike the Mapbox SDK, where CameraUpdateFactory.zoomBy is public, so
     * callers here reach it only through zoomIn and zoomOut.
     */
    private static CameraUpdate zoomBy(final double delta) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(c.target, c.zoom + delta, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(bounds.getCenter(), map.getZoomToFit(bounds, padding), c.tilt, c.bearing);
            }
        };
    }
}
