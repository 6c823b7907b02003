// Stand-in for the Mapbox Android SDK MapboxMap (the SDK needs a native GL library no JVM loads):
// keeps markers, polylines and the camera, and calls the app's listeners (perform* methods, MapView gestures).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    private static final double TILE = 512;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnScrollListener onScrollListener;
    private OnFlingListener onFlingListener;

    MapboxMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        if (!markers.contains(marker)) {
            markers.add(marker);
        }
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** A copy, so callers may remove markers while walking it. */
    public List<Marker> getMarkers() { return new ArrayList<Marker>(markers); }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options.getPolyline());
        return options.getPolyline();
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() { return new ArrayList<Polyline>(polylines); }

    public void removeAnnotations() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.getCameraPosition(this);
        camera = new CameraPosition(p.target, Math.max(getMinZoom(), Math.min(getMaxZoom(), p.zoom)), p.tilt, p.bearing);
    }

    /** Applied at once: nothing is animated here. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public double getMaxZoom() { return 20; }
    public double getMinZoom() { return 0; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    public void setOnScrollListener(OnScrollListener listener) { onScrollListener = listener; }
    public void setOnFlingListener(OnFlingListener listener) { onFlingListener = listener; }

    /** A tap on a marker: the listener first; if it does not consume the tap, the info window opens. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow(this, view);
        }
    }

    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** A drag of the map by (dx, dy) pixels: the camera follows, then the listener is told. */
    public void performScroll(float dx, float dy) {
        LatLng target = fromScreenLocation(new PointF((float) width() / 2 + dx, (float) height() / 2 + dy));
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        if (onScrollListener != null) {
            onScrollListener.onScroll();
        }
    }

    /** A fling of the map: the listener is told. */
    public void performFling() {
        if (onFlingListener != null) {
            onFlingListener.onFling();
        }
    }

    // Web Mercator on the view's size (512 px world at zoom 0), bearing and tilt ignored.
    public PointF toScreenLocation(LatLng p) {
        double s = Math.pow(2, camera.zoom);
        return new PointF((float) (width() / 2 + (x(p.getLongitude()) - x(camera.target.getLongitude())) * s),
                (float) (height() / 2 + (y(p.getLatitude()) - y(camera.target.getLatitude())) * s));
    }

    public LatLng fromScreenLocation(PointF p) {
        double s = Math.pow(2, camera.zoom);
        double x = x(camera.target.getLongitude()) + (p.x - width() / 2) / s;
        double y = y(camera.target.getLatitude()) + (p.y - height() / 2) / s;
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y / TILE))) - Math.PI / 2), x / TILE * 360 - 180);
    }

    /** The zoom at which the bounds fit the view with the given padding (used by newLatLngBounds). */
    public double getZoomToFit(LatLngBounds b, int padding) {
        double dx = x(b.getLonEast()) - x(b.getLonWest());
        double dy = y(b.getLatSouth()) - y(b.getLatNorth());
        double scale = Math.min((width() - 2 * padding) / dx, (height() - 2 * padding) / dy);
        return Math.log(Math.max(scale, 1)) / Math.log(2);
    }

    private static double x(double lon) { return (lon + 180) / 360 * TILE; }

    private static double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / Math.PI) / 2 * TILE;
    }

    private double width() { return view.getWidth() > 0 ? view.getWidth() : TILE; }
    private double height() { return view.getHeight() > 0 ? view.getHeight() : TILE; }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnFlingListener {
        void onFling();
    }
}
