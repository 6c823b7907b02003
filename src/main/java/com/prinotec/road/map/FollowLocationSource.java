package com.prinotec.road.map;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.prinotec.road.L;

/**
 * Location source of the map's my-location layer, fed by the device's LocationManager. Updates
 * are requested from the best enabled provider only while the map keeps the source activated;
 * the map, which gets this source through setLocationSource, follows the positions it is given.
 */
public class FollowLocationSource implements LocationSource, LocationListener {

    private static final long MIN_TIME_MS = 2000;
    private static final float MIN_DISTANCE_M = 5;

    private final LocationManager mLocationManager;
    private OnLocationChangedListener mListener;

    public FollowLocationSource(GoogleMap map, FragmentActivity activity) {
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Name of the best enabled provider, preferring fine accuracy; null when none is enabled. */
    public String getBestAvailableProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        return mLocationManager.getBestProvider(criteria, true);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        String provider = getBestAvailableProvider();
        if (provider == null) {
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            Location last = mLocationManager.getLastKnownLocation(provider);
            if (last != null) {
                listener.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            L.ex(e);
        }
    }

    @Override
    public void deactivate() {
        mLocationManager.removeUpdates(this);
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
