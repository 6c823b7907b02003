/*
 * Hosts a Mapbox MapView inside a support fragment and wraps its MapboxMap, so callers can add
 * markers and polylines and move the camera through one object. onCreateView picks the style URL
 * and access token by the device language and starts the async map load. Once the map is ready,
 * the fragment registers its own forwarding listeners, restores the camera saved in preferences
 * after a 1478 ms delay, and only then notifies the client through OnMapCreatedListener. Markers
 * added through addMarker are also kept in a HashMap keyed by their formatted coordinates, which
 * getMarker, getMarkersCount and removeMarker read, and clearMap and onDestroy empty it along with
 * the map's annotations. Most map methods dereference mMapboxMap directly, so callers should wait
 * for onMapCreated or check isMapReady first. The lifecycle callbacks forward resume, pause, low
 * memory, state saving and destruction to the MapView, and onDestroy writes the current camera
 * back to preferences for the next start.
 */
package com.prinotec.road.fragment.map.osm;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.BaseFragment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainOsmMapFragment extends BaseFragment {
    public static final String TAG = "MainOsmMapFragment";

    public static final int DEFAULT_ZOOM = 4;
    public static final String MAP_STYLE__STREETS_EN = "mapbox://styles/exampleuser/cilmbhoeg00cmbilxkqraqbfa";
    public static final String MAP_STYLE__STREETS_RU = "mapbox://styles/exampleuser/cilmckrku00c7bhm1zk3lkbhk";

    /**
     * Drawable resource for the my-location marker; setMyLocationIcon replaces it, and
     * setMyLocation reads it when it creates the marker.
     */
    private int mMyLocationIconResId = R.drawable.ic__map_my_location_marker_vs_rad;

    private MapView mapView = null;
    /**
     * Set in onMapReady and reset to null when an earlier MapView is destroyed in onCreateView;
     * isMapReady reports whether it is set.
     */
    private MapboxMap mMapboxMap;
    /**
     * Marker created by setMyLocation and moved on later calls; clearMap drops it so the next call
     * creates a new one.
     */
    private Marker mMyLocation;

    /**
     * Client callbacks set through the setters or newInstance; the fixed listeners below forward
     * to them, so they may be set before or after the map is ready.
     */
    private OnMapCreatedListener mClientOnMapCreatedListener;
    private MapboxMap.OnMarkerClickListener mClientOnMarkerClickListener;
    private MapboxMap.OnMapLongClickListener mClientMapLongClickListener;
    private MapboxMap.OnFlingListener mClientOnFlingListener;
    private MapboxMap.OnScrollListener mClienOnScrollListener;

    /**
     * Markers added through addMarker, keyed by getMarkerOptionsesMapKey of their position; each
     * onCreateView recreates it empty.
     */
    private HashMap<String, Marker> mMarkerOptionsesMap;
    /**
     * Marker whose info window showInfoWindow last opened, kept so the scroll listener can hide
     * it.
     */
    private Marker lastInfoWindowOpenProg;
    /**
     * Runs the delayed camera restore; onDestroyView clears its pending callbacks.
     */
    private Handler handler;

    public static MainOsmMapFragment newInstance() {
        MainOsmMapFragment fragment = new MainOsmMapFragment();
        return fragment;
    }

    /**
     * The listener is called only after the saved camera has been restored in onMapReady.
     */
    public static MainOsmMapFragment newInstance(OnMapCreatedListener onMapCreatedListener) {
        MainOsmMapFragment fragment = newInstance();
        fragment.mClientOnMapCreatedListener = onMapCreatedListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_osm_map, container, false);

        String mapUrl;

        // Only the language code is compared, so any region of ru or uk, such as ru_RU or uk_UA,
        // gets the ru style and key.
        String locale = Locale.getDefault().getLanguage();
        Log.e("Locale", "\"" + locale + "\"");

        if (locale.equals("ru") || locale.equals("uk")) {
            // Russian or Ukrainian locale
            mapUrl = getString(R.string.mapbox_streets_ru_url);
        } else {
            // any other locale
            mapUrl = getString(R.string.mapbox_streets_other_url);
        }

        // The key follows the same language test as the style URL, so the URL and the token always
        // come from the same pair.
        String key;

        if (locale.equals("ru") || locale.equals("uk")) {
            // Russian or Ukrainian locale
            key = getString(R.string.mapbox_streets_ru_key);
        } else {
            // any other locale
            key = getString(R.string.mapbox_streets_other_key);
        }

        this.mMarkerOptionsesMap = new HashMap<String, Marker>();

        if (null != mapView) {
            // a view recreated from the back stack replaces the previous map
            mapView.onDestroy();
            mMapboxMap = null;
        }
        mapView = (MapView) view.findViewById(R.id.mapview);
        mapView.setAccessToken(key);
        mapView.setStyleUrl(mapUrl);

        // onMapReady runs asynchronously after onCreate below; until then mMapboxMap stays null,
        // and methods that dereference it would throw a NullPointerException.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mMapboxMap = mapboxMap;
                // These fixed listeners are registered once per map and forward to whichever
                // client listeners are set when an event arrives.
                mMapboxMap.setOnMarkerClickListener(onMarkerClickListener);
                mMapboxMap.setOnMapLongClickListener(onMapLongClickListener);
                mMapboxMap.setOnScrollListener(onScrollListener);
                mMapboxMap.setOnFlingListener(onFlingListener);

                mMapboxMap.getUiSettings().setLogoEnabled(true);
                mMapboxMap.getUiSettings().setAttributionEnabled(true);

                // Tilt and rotation gestures, zoom buttons and compass are turned off, and
                // setZoomIn and setZoomOut also reset the bearing to 0 before zooming.
                mMapboxMap.getUiSettings().setTiltGesturesEnabled(false);
                mMapboxMap.getUiSettings().setZoomControlsEnabled(false);
                mMapboxMap.getUiSettings().setCompassEnabled(false);
                mMapboxMap.getUiSettings().setRotateGesturesEnabled(false);

                // Read here, before the delay, so the delayed runnable works on one snapshot of
                // the preferences.
                final LatLngZoom latLngZoomCenter = getLastMapCenter();

                Log.e("ZOOM", "LatLngZoom: " + "lat: " + latLngZoomCenter.latLng.getLatitude() +
                        "; lng: " + latLngZoomCenter.latLng.getLongitude() + "; zoom: " + latLngZoomCenter.zoom + ";");

                // restore the last saved camera position after a short delay, falling back to defaults
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // A stored 0 in any field is replaced by its fallback, and 0 is
                                // also what getLastMapCenter returns when nothing was saved. For
                                // example, a first start with empty preferences gives 54.756469,
                                // 17.417843 at zoom 2.14. Each field falls back on its own, so a
                                // saved lat 0 with lng 30 gives 54.756469, 30.
                                setPositionTo(latLngZoomCenter.latLng.getLatitude() != 0 ? latLngZoomCenter.latLng.getLatitude() : 54.756469,
                                        latLngZoomCenter.latLng.getLongitude() != 0 ? latLngZoomCenter.latLng.getLongitude() : 17.417843,
                                        true,
                                        latLngZoomCenter.zoom != 0 ? latLngZoomCenter.zoom : 2.14f);
                                // The client hears of the map after the restore, so its own
                                // camera move is not overridden.
                                onMapCreatedListener.onMapCreated(MainOsmMapFragment.this);
                            }
                        }, 1478);
                    }
                });
            }
        });

        // Passes the saved state to the MapView, as the forwarding below does for resume, pause,
        // low memory, state saving and destroy.
        mapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onStart() {
        L.d( "MainOsmMapFragment onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        L.d( "MainOsmMapFragment onResume()");
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        L.d( "MainOsmMapFragment onPause()");
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        L.d("MainOsmMapFragment onStop()");
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        if (null != handler) {
            // Drops the pending camera restore, so it does not run against the view and the client
            // listener after the view is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d("MainOsmMapFragment onDestroy()");

        // The camera is saved only if the map finished loading; otherwise the previously saved
        // center stays in preferences.
        if (null != mMapboxMap) {
            CameraPosition currCamPos = mMapboxMap.getCameraPosition();
            // Zoom is a double here and is stored as a string, which getLastMapCenter later parses
            // back with Float.valueOf.
            setLastMapCenter(currCamPos.target.getLatitude(),
                    currCamPos.target.getLongitude(),
                    currCamPos.zoom);

            // Empties the key map and removes all map annotations together when any marker was
            // added through addMarker.
            if (null != this.mMarkerOptionsesMap && this.mMarkerOptionsesMap.size() > 0) {
                this.mMarkerOptionsesMap.clear();
                this.mMapboxMap.removeAnnotations();
            }
        }

        if (null != mapView) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the support Fragment's private mChildFragmentManager to null
            // after detaching; if the field is missing or inaccessible, the error is rethrown
            // unchecked and detaching fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * True from onMapReady until an earlier MapView is destroyed in a later onCreateView.
     */
    public boolean isMapReady() {
        return (mMapboxMap != null);
    }

    public void setOnMapCreatedListener(OnMapCreatedListener onMapCreatedListener) {
        mClientOnMapCreatedListener = onMapCreatedListener;
    }

    /**
     * The first call creates a marker with the current icon through addMarker, and later calls
     * only move it. If the map is not ready, addMarker shows a toast and returns null, so
     * mMyLocation stays null and the next call tries again.
     */
    public void setMyLocation(double lat, double lng, String title) {
        if (null != mMyLocation) {
            mMyLocation.setPosition(new LatLng(lat, lng));

        } else {
            IconFactory mIconFactory = IconFactory.getInstance(getActivity());
            Drawable mIconDrawable = ContextCompat.getDrawable(getActivity(), mMyLocationIconResId);

            Icon icon = mIconFactory.fromDrawable(mIconDrawable);
            MarkerOptions myLocation = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(icon);
            Marker m = addMarker(myLocation);
            mMyLocation = m;
        }
    }

    /**
     * Stores the icon for markers created later and, if the marker already exists, swaps its icon
     * right away.
     */
    public void setMyLocationIcon(int iconResId) {
        mMyLocationIconResId = iconResId;

        if (null != mMyLocation) {

            IconFactory mIconFactory = IconFactory.getInstance(getActivity());
            Drawable mIconDrawable = ContextCompat.getDrawable(getActivity(), iconResId);

            Icon icon = mIconFactory.fromDrawable(mIconDrawable);
            mMyLocation.setIcon(icon);
        }
    }

    /**
     * Replaces the tracked marker without adding it to the map or to the key map.
     */
    public void setMyLocation(Marker marker) {
        mMyLocation = marker;
    }

    public Marker getMyLocation() {
        return mMyLocation;
    }

    /**
     * Returns null and shows a toast when the map is not ready. The added marker is also stored
     * under its position key, and a second marker at the same rounded position replaces the first
     * in the key map, though both stay on the map.
     */
    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = null;

        if (mMapboxMap != null) {
            marker = mMapboxMap.addMarker(markerOptions);

            String key = getMarkerOptionsesMapKey(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            mMarkerOptionsesMap.put(key, marker);

        } else {
            Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
        }

        return marker;
    }

    /**
     * Needs a ready map. The entry to remove is looked up by the key of the marker's current
     * position.
     */
    public void removeMarker(Marker marker) {
        mMapboxMap.removeMarker(marker);

        String key = getMarkerOptionsesMapKey(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
        mMarkerOptionsesMap.remove(key);
    }

    /**
     * Finds only markers added through addMarker; the coordinates are rounded to six decimals the
     * same way, so 55.7558 and 55.75580004 find the same marker.
     */
    public Marker getMarker(double lat, double lng){
        String key = getMarkerOptionsesMapKey(lat, lng);
        return (this.mMarkerOptionsesMap != null ? this.mMarkerOptionsesMap.get(key) : null) ;
    }

    public int getMarkersCount() {
        return (this.mMarkerOptionsesMap != null ? this.mMarkerOptionsesMap.size() : 0) ;
    }

    /**
     * Returns the HashMap's live values view, so later adds and removals show in it.
     */
    public Collection<Marker> getMarkers() {
        return (this.mMarkerOptionsesMap != null ? this.mMarkerOptionsesMap.values() : null) ;
    }

    /**
     * Comes from the map itself, so it also holds markers that are not in the key map; needs a
     * ready map.
     */
    public List<Marker> getMarkersList() {
        return mMapboxMap.getMarkers();
    }

    // move the camera, animated or immediate
    public void setPositionTo(double lat, double lng, boolean anim) {
        // Needs a ready map in both modes, unlike the four-argument form.
        CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
        if (anim) {
            mMapboxMap.animateCamera(cu);
        } else {
            mMapboxMap.moveCamera(cu);
        }
    }

    // move the camera, animated or immediate, with zoom level
    public void setPositionTo(double lat, double lng, boolean anim, float zoom) {
        Log.e("Setting geoposition to:", lat + ", " + lng + ", Zoom: " + zoom);
        // Only the animated branch checks for a ready map and shows a toast instead; the immediate
        // branch needs mMapboxMap to be set.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
        if (anim) {
            if (null != mMapboxMap) {
                mMapboxMap.animateCamera(cu);
            } else {
                Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
            }

        } else {
            mMapboxMap.moveCamera(cu);
        }
    }

    public void animateCamera(CameraUpdate cap) {
        mMapboxMap.animateCamera(cap);
    }

    public void moveCamera(CameraUpdate cap) {
        mMapboxMap.moveCamera(cap);
    }

    public void setMapScrollGesturesEnabled(boolean enabled) {
        mMapboxMap.getUiSettings().setScrollGesturesEnabled(enabled);
    }

    public void setMapZoomGesturesEnabled(boolean enabled) {
        mMapboxMap.getUiSettings().setZoomGesturesEnabled(enabled);
    }

    public void setZoom(float zoom) {
        CameraUpdate cu = CameraUpdateFactory.zoomTo(zoom);
        mMapboxMap.animateCamera(cu);
    }

    public void setZoomIn() {
        // reset bearing before zooming
        CameraPosition p = new CameraPosition.Builder()
                .bearing(0)
                .build();
        CameraUpdate cap = CameraUpdateFactory.newCameraPosition(p);
        mMapboxMap.moveCamera(cap);

        // zoomIn raises the zoom by one level from the camera as it stands after the bearing reset
        // above.
        CameraUpdate cu = CameraUpdateFactory.zoomIn();
        mMapboxMap.animateCamera(cu);
    }

    public void setZoomOut() {
        // reset bearing before zooming
        CameraPosition p = new CameraPosition.Builder()
                .bearing(0)
                .build();
        CameraUpdate cap = CameraUpdateFactory.newCameraPosition(p);
        mMapboxMap.moveCamera(cap);

        // zoomOut lowers the zoom by one level after the same bearing reset.
        CameraUpdate cu = CameraUpdateFactory.zoomOut();
        mMapboxMap.animateCamera(cu);
    }

    public double getMaxZoom() {
        return mMapboxMap.getMaxZoom();
    }

    public double getMinZoom() {
        return mMapboxMap.getMinZoom();
    }

    public void setZoomSpanAll() {
        setZoomSpanAll(true);
    }

    public void setZoomSpanAll(boolean animate) {
        // Takes every marker on the map, including the my-location marker and markers not in the
        // key map.
        List<Marker> markers = mMapboxMap.getMarkers();
        // With zero or one marker the camera does not move. The margin is padding in pixels taken
        // from a dimension resource.
        if (markers.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();

            int margin = this.getResources().getDimensionPixelSize(R.dimen.main_map__visible_coordinate_bounds);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, margin);

            if (animate) {
                mMapboxMap.animateCamera(cu);
            } else {
                mMapboxMap.moveCamera(cu);
            }
        }
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        return mMapboxMap.addPolyline(polylineOptions);
    }

    public void removePolyline(Polyline polyline) {
        mMapboxMap.removePolyline(polyline);
    }

    /**
     * Records the marker so the scroll listener can close its window.
     */
    public void showInfoWindow(Marker marker) {
        marker.showInfoWindow(mMapboxMap, mapView);
        lastInfoWindowOpenProg = marker;
    }

    public void hideInfoWindow(Marker marker) {
        marker.hideInfoWindow();
        lastInfoWindowOpenProg = null;
    }

    /**
     * Removes every annotation, markers and polylines alike, and empties the key map, so getMarker
     * finds nothing afterwards. The my-location marker is dropped too and is recreated by the next
     * setMyLocation.
     */
    public void clearMap() {
        L.d("MainOsmMapFragment clearMap:");
        mMapboxMap.removeAnnotations();
        mMarkerOptionsesMap.clear();
        mMyLocation = null;
    }

    public MapView getMapView() {
        return mapView;
    }

    private String getMarkerOptionsesMapKey(double lat, double lng) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and %f
        // rounds to six decimals, so 55.7558, 37.6173 gives "55.755800,37.617300".
        String key = String.format(Locale.ENGLISH, "%f,%f", lat, lng);
        L.d("MainOsmMapFragment getMarkerOptionsesMapKey: " + key);
        return key;
    }

    private MainActivity getMainActivity(){
        return (MainActivity)getActivity();
    }

    /**
     * Saved as strings under three preference keys with apply, which writes in the background.
     */
    private void setLastMapCenter(double lat, double lng, double zoom) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("pref_main__main_osm_map__last_center_lat__key", String.valueOf(lat));
        editor.putString("pref_main__main_osm_map__last_center_lng__key", String.valueOf(lng));
        editor.putString("pref_main__main_osm_map__last_center_zoom__key", String.valueOf(zoom));

        editor.apply();
    }

    private LatLngZoom getLastMapCenter() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Missing keys default to "0", which the restore in onMapReady treats as no saved value.
        String lat = preferences.getString("pref_main__main_osm_map__last_center_lat__key", "0");
        String lng = preferences.getString("pref_main__main_osm_map__last_center_lng__key", "0");
        String zoom = preferences.getString("pref_main__main_osm_map__last_center_zoom__key", "0");

        LatLng latLng = new LatLng();
        latLng.setLatitude(Double.valueOf(lat));
        latLng.setLongitude(Double.valueOf(lng));

        return new LatLngZoom(latLng, Float.valueOf(zoom));
    }

    /**
     * Holder for a saved center and zoom, returned by getLastMapCenter.
     */
    public static class LatLngZoom {
        public LatLng latLng;
        public float zoom;

        public LatLngZoom(LatLng latLng, float zoom) {
            this.latLng = latLng;
            this.zoom = zoom;
        }
    }

    /* Listeners */

    private MapboxMap.OnMarkerClickListener onMarkerClickListener = new MapboxMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returns false when no client listener is set, reporting the click as not handled.
            return (mClientOnMarkerClickListener != null? mClientOnMarkerClickListener.onMarkerClick(marker) : false);
        }
    };

    private MapboxMap.OnMapLongClickListener onMapLongClickListener = new MapboxMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng point) {
            if (mClientMapLongClickListener != null) {
                mClientMapLongClickListener.onMapLongClick(point);
            }
        }
    };

    private MapboxMap.OnFlingListener onFlingListener = new MapboxMap.OnFlingListener() {
        @Override
        public void onFling() {
            if (mClientOnFlingListener != null) {
                mClientOnFlingListener.onFling();
            }
        }
    };

    public void setOnMarkerClickListener(MapboxMap.OnMarkerClickListener listener) {
        mClientOnMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(MapboxMap.OnMapLongClickListener listener) {
        mClientMapLongClickListener = listener;
    }

    public void setOnFlingListener(MapboxMap.OnFlingListener listener) {
        mClientOnFlingListener = listener;
    }

    public void setOnScrollListener(MapboxMap.OnScrollListener listener) {
        mClienOnScrollListener = listener;
    }

    private MapboxMap.OnScrollListener onScrollListener = new MapboxMap.OnScrollListener() {
        @Override
        public void onScroll() {

            // hide an open info window on scroll
            if (mapView != null && lastInfoWindowOpenProg != null) {
                hideInfoWindow(lastInfoWindowOpenProg);
            }

            if (mClienOnScrollListener != null) {
                mClienOnScrollListener.onScroll();
            }
        }
    };

    /**
     * Called from the delayed restore in onMapReady; it forwards only if a client listener is set
     * at that moment.
     */
    private OnMapCreatedListener onMapCreatedListener = new OnMapCreatedListener() {
        @Override
        public void onMapCreated(MainOsmMapFragment mapFragment) {
            if (mClientOnMapCreatedListener != null) {
                mClientOnMapCreatedListener.onMapCreated(mapFragment);
            }
        }
    };

    /**
     * Client callback fired once per map load, after the saved camera position is restored.
     */
    public interface OnMapCreatedListener {
        void onMapCreated(MainOsmMapFragment mapFragment);
    }

}
