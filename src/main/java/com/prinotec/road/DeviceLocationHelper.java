/*
 * Wraps LocationManager as a LocationListener that passes every callback on to an optional client
 * listener. The constructor picks a provider through fine-accuracy Criteria and getBestProvider,
 * and requestUpdates may pick it again. updateLocation delivers the cached fix or starts updates,
 * while requestUpdates registers this helper and can arm a timeout. Each fix reschedules a check
 * 40 seconds ahead on a Handler; if no fix arrives in that time, the check posts the client's
 * timeout runnable. Status and provider callbacks, and removeUpdates, cancel the check and drop
 * that runnable. The Handler binds to the constructing thread's Looper, so the helper must be
 * built on a thread that has one.
 */
package com.prinotec.road;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class DeviceLocationHelper implements LocationListener {

  public static final String TAG = "DeviceLocationHelper";

  /**
   * Sentinel provider name that updateLocation passes to onProviderDisabled when no usable
   * provider exists.
   */
  public static final String PROVIDERS_DISABLED = "location_provider_disabled";

  /**
   * Defaults for updateLocation and for the requestUpdates overloads that take no interval or
   * distance.
   */
  private final int MIN_TIME = 1000;  // in milliseconds
  private final long MIN_DISTANCE = 30;   // in meters

  /**
   * 40 * 1000 = 40000 ms; it is copied into mGpsTimeout, which is the delay used by
   * startTimeoutLocation.
   */
  private final long GPS_TIMEOUT = 40 * 1000;   // in milliseconds

  private LocationManager mLocationManager;
  private String mLocationProvider;
  /**
   * Most recent fix, from callbacks or getLastKnownLocation; it is returned when the manager has
   * no cached fix.
   */
  private Location mLastLocation;
  private Criteria mCriteria;
  /**
   * Set true only by a successful requestUpdates and false by removeUpdates; the request made
   * inside updateLocation leaves it unchanged.
   */
  private boolean started = false;
  private LocationListener mListener;
  /**
   * Wall-clock time of the last fix; it is read only for the log lines in the timeout check.
   */
  private long mLastChangeLocationTime = 0;
  private long mGpsTimeout = GPS_TIMEOUT;

  private Handler mLocationHandler;
  /**
   * Client callback for a timeout. stopTimeoutLocation clears it, so it must be set again after
   * any status or provider callback.
   */
  private Runnable mClientTimeoutRunnable;
  /**
   * Runs mGpsTimeout ms after the last fix or request if it has not been cancelled. The GPS check
   * only gates logging; the client runnable is posted whenever one is set.
   */
  private Runnable checkLocationTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      boolean isEnabled = isGpsProviderEnabled();
      if (isEnabled) {
        long currTime = System.currentTimeMillis();
        L.d(TAG + " checkLocationTimeoutRunnable time : " + currTime);
        L.d(TAG + " checkLocationTimeoutRunnable timeLast: " + mLastChangeLocationTime);
        L.d(TAG + " checkLocationTimeoutRunnable time compare: " + (currTime - mLastChangeLocationTime));
      }
      if (mClientTimeoutRunnable != null) {
        mLocationHandler.post(mClientTimeoutRunnable);
      }
    }
  };
  private Context mContext;

  /**
   * new Handler() uses the calling thread's Looper and throws if that thread has none.
   */
  public DeviceLocationHelper(Context context) {
    mContext = context;
    initProvider();
    mLocationHandler = new Handler();
  }

  public DeviceLocationHelper(Context context, LocationListener l) {
    mContext = context;
    mListener = l;
    initProvider();
    mLocationHandler = new Handler();
  }

  /**
   * getBestProvider with enabledOnly true can return null when no enabled provider exists;
   * updateLocation and getLastKnownLocation check for that.
   */
  private void initProvider() {
    mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    Criteria cr = new Criteria();
    cr.setAccuracy(Criteria.ACCURACY_FINE);
    cr.setAltitudeRequired(true);
    cr.setBearingRequired(true);
    cr.setCostAllowed(true);
    cr.setPowerRequirement(Criteria.POWER_LOW);
    cr.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    cr.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
    cr.setBearingAccuracy(Criteria.ACCURACY_HIGH);
    cr.setSpeedAccuracy(Criteria.ACCURACY_MEDIUM);
    mCriteria = cr;
    mLocationProvider = mLocationManager.getBestProvider(mCriteria, true);
  }

  public String getCurrentLocationProvider() {
    return mLocationProvider;
  }

  @SuppressWarnings("ResourceType")
  public boolean updateLocation() {
    boolean isUpdated = false;
    try {
      if ((mLocationProvider != null) && isLocationProviderEnabled(mLocationManager)) {
        L.d(TAG + " mLocationProvider != null && isLocationProviderEnabled(mLocationManager)");
        Location location = mLocationManager.getLastKnownLocation(mLocationProvider);
        if (location != null) {
          L.d(TAG + " location != null");
          // This goes through the same path as a live fix, so it also arms the timeout check and
          // notifies the client listener.
          onLocationChanged(location);
        } else {
          L.d(TAG + " location == null");
          if (isPermissionsGranded(mContext) == false) {
            // Oops, access to location is denied
            return false;
          }
          // Registers with the default interval and distance but sets neither started nor a client
          // timeout runnable.
          mLocationManager.requestLocationUpdates(mLocationProvider, MIN_TIME, MIN_DISTANCE, this);
        }
        isUpdated = true;
      } else {
        L.d(TAG + " LocationProvider is null");
        onProviderDisabled(PROVIDERS_DISABLED);
      }
    } catch (SecurityException se) {
      se.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isUpdated;
  }

  public boolean requestUpdates() {
    return requestUpdates(null, MIN_TIME, MIN_DISTANCE, null);
  }

  public boolean requestUpdates(int minTime, float minDistanse) {
    return requestUpdates(null, minTime, minDistanse, null);
  }

  public boolean requestUpdates(String provider) {
    return requestUpdates(provider, MIN_TIME, MIN_DISTANCE, null);
  }

  @SuppressWarnings("ResourceType")
  public boolean requestUpdates(String provider, int minTime, float minDistanse, Runnable timeroutRunable) {
    boolean isUpdated = false;

    if (TextUtils.isEmpty(provider)) {
      mLocationProvider = mLocationManager.getBestProvider(mCriteria, true);
    } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
      mLocationProvider = LocationManager.GPS_PROVIDER;
    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
      mLocationProvider = LocationManager.NETWORK_PROVIDER;
    } else {
      mLocationProvider = mLocationManager.getBestProvider(mCriteria, true);
    }
    try {
      boolean locationProviderEnabled = isLocationProviderEnabled();
      if (locationProviderEnabled && isPermissionsGranded(mContext)) {
        mLocationManager.requestLocationUpdates(mLocationProvider, minTime, minDistanse, this);
        started = true;
        // This must run before the assignment below, because stopTimeoutLocation clears
        // mClientTimeoutRunnable.
        stopTimeoutLocation();
        mClientTimeoutRunnable = timeroutRunable;
        // The timeout is armed only when the caller supplied a runnable and GPS is enabled.
        if (mClientTimeoutRunnable != null && isGpsProviderEnabled()) {
          startTimeoutLocation();
        }
        isUpdated = true;
      }
    } catch (SecurityException se) {
      se.printStackTrace();
    }
    return isUpdated;
  }

  @SuppressWarnings("ResourceType")
  public void removeUpdates() {
    started = false;
    stopTimeoutLocation();

    if (mLocationManager != null) {
      try {
        mLocationManager.removeUpdates(this);
      } catch (SecurityException se) {
        se.printStackTrace();
      }
    }
  }

  public boolean isStarted() {
    return started;
  }

  @SuppressWarnings("ResourceType")
  public Location getLastKnownLocation() {
    Location loc = null;
    try {
      loc = mLocationProvider != null ? mLocationManager.getLastKnownLocation(mLocationProvider) : null;
      if (loc != null) {
        mLastLocation = loc;
      } else if (mLastLocation != null) {
        loc = mLastLocation;
      } else {
        loc = null;
      }
    } catch (SecurityException se) {
      se.printStackTrace();
    }
    return loc;
  }

  /**
   * Returns true after delivering a fix through onLocationChanged, which also re-arms the timeout
   * check.
   */
  public boolean getLastKnownLocationWithCallback() {
    boolean isUpdated;
    Location loc = getLastKnownLocation();
    if (loc != null) {
      onLocationChanged(loc);
      isUpdated = true;
    } else {
      isUpdated = false;
    }
    return isUpdated;
  }

  public LocationManager getLocationManager() {
    return mLocationManager;
  }

  public void setListener(LocationListener l) {
    this.mListener = l;
  }

  public LocationListener getListener() {
    return mListener;
  }

  @SuppressWarnings("ResourceType")
  public void removeListener(LocationListener l) {
    if (mLocationManager != null) {
      try {
        mLocationManager.removeUpdates(l);
      } catch (SecurityException se) {
        se.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // --------------------------------------------------------------------
  //
  // Current location provider locators
  //
  // --------------------------------------------------------------------

  public boolean isLocationProviderEnabled() {
    // True when GPS or network is enabled, whichever provider is currently chosen.
    return isLocationProviderEnabled(mLocationManager);
  }

  @SuppressWarnings("ResourceType")
  public boolean isGpsProviderEnabled() {
    boolean isEnabled = false;
    try {
      isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isEnabled;
  }

  @SuppressWarnings("ResourceType")
  public boolean isNetworkProviderEnabled() {
    boolean isEnabled = false;
    try {
      isEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isEnabled;
  }

  // --------------------------------------------------------------------
  //
  // Static helper methods
  //
  // --------------------------------------------------------------------

  @SuppressWarnings("ResourceType")
  public static boolean isGpsProviderEnabled(LocationManager locationManager) {
    boolean gps_enabled = false;
    if (locationManager == null) {
      return gps_enabled;
    } else {
      try {
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception e) {
        gps_enabled = false;
      }
    }
    return gps_enabled;
  }

  @SuppressWarnings("ResourceType")
  public static boolean isNetworkProviderEnabled(LocationManager locationManager) {
    boolean gps_enabled = false;
    if (locationManager == null) {
      return gps_enabled;
    } else {
      try {
        gps_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e) {
        gps_enabled = false;
      }
    }
    return gps_enabled;
  }

  @SuppressWarnings("ResourceType")
  private boolean isLocationProviderEnabled(LocationManager locationManager) {
    boolean isProviderEnable = false;
    boolean gps_enabled = false, network_enabled = false;
    if (locationManager != null) {
      try {
        gps_enabled = isGpsProviderEnabled();
      } catch (Exception e) {
        gps_enabled = false;
      }
      try {
        network_enabled = isNetworkProviderEnabled();
      } catch (Exception e) {
        network_enabled = false;
      }
      if (gps_enabled || network_enabled) {
        isProviderEnable = true;
      }
    }
    return isProviderEnable;
  }

  @Override
  public void onLocationChanged(Location location) {
    mLastLocation = location;
    mLastChangeLocationTime = System.currentTimeMillis();
    startTimeoutLocation();
    if (mListener != null) mListener.onLocationChanged(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    stopTimeoutLocation();
    if (mListener != null) mListener.onStatusChanged(provider, status, extras);
  }

  @Override
  public void onProviderEnabled(String provider) {
    stopTimeoutLocation();

    if (mListener != null) mListener.onProviderEnabled(provider);
  }

  @Override
  public void onProviderDisabled(String provider) {
    stopTimeoutLocation();

    if (mListener != null) mListener.onProviderDisabled(provider);
  }

  private void startTimeoutLocation() {
    // Removing the callback first keeps at most one check pending.
    mLocationHandler.removeCallbacks(checkLocationTimeoutRunnable);
    mLocationHandler.postDelayed(checkLocationTimeoutRunnable, mGpsTimeout);
  }

  private void stopTimeoutLocation() {
    mClientTimeoutRunnable = null;
    mLocationHandler.removeCallbacks(checkLocationTimeoutRunnable);
  }

  /**
   * Needs both coarse and fine location granted and stops at the first one missing; the list names
   * permissions as literal strings rather than through the project's own Manifest class.
   */
  public static boolean isPermissionsGranded(Context ctx) {
    boolean isPermissionsGranded = true;

    String[] APP_PERMISSIONS = new String[]{
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.ACCESS_FINE_LOCATION"
    };
    int permissionCheck;
    for (String perm : APP_PERMISSIONS) {
      permissionCheck = ContextCompat.checkSelfPermission(ctx, perm);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        isPermissionsGranded = false;
        break;
      }
    }
    return isPermissionsGranded;
  }
}
