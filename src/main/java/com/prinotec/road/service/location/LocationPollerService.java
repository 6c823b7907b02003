/*
 * Alarm-driven service for single location sends. startLocationService arms a repeating
 * elapsed-time alarm that wakes the device and starts this service; each start takes a partial
 * wake lock, picks a fix and hands it to LocationActiveService.sendLocation, whose callback stops
 * the service. stopLocationService cancels the alarm through an equal PendingIntent and stops any
 * running instance.
 */
package com.prinotec.road.service.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.prinotec.road.L;
import com.prinotec.road.utils.PrefUtils;

/**
 * Woken by a repeating alarm while the screen is off. Each start takes one fix (the newest last
 * known one, else a single update), sends it like LocationActiveService and stops.
 */
public class LocationPollerService extends Service implements LocationListener {

	private LocationManager mLocationManager;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Schedules the alarm every tracking rate, the first one a rate from now.
	 */
	public static void startLocationService(Context context) {
		long rate = PrefUtils.getLocationTrackingRefreshRate(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The rate is taken as milliseconds; with 60000 the first start comes one minute from now,
		// then one every minute.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + rate, rate, getPendingIntent(context));
	}

	public static void stopLocationService(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getPendingIntent(context));
		context.stopService(new Intent(context, LocationPollerService.class));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, LocationPollerService.class);
		// Same component and request code 0 on every call, so cancel matches the alarm set by
		// startLocationService.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!PrefUtils.isLocationServiceEnabled(getApplicationContext())) {
			// Disabled tracking cancels the alarm too, so no further wakes arrive.
			stopLocationService(this);
			return Service.START_NOT_STICKY;
		}
		if (mWakeLock == null) {
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationPollerService");
			// Not reference counted: each start's acquire re-times the lock, and the single
			// release in onDestroy frees it.
			mWakeLock.setReferenceCounted(false);
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// The 60-second timeout releases the lock even if the send never finishes.
		mWakeLock.acquire(60000);
		try {
			Location location = null;
			// Keeps the newest last-known fix by getTime across all providers, e.g. one stamped
			// 5000 ms wins over one stamped 3000 ms.
			for (String provider : mLocationManager.getAllProviders()) {
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			}
			// With no last-known fix one GPS update is requested; a null looper delivers it on the
			// calling thread's looper, the main thread here.
			if (location != null)
				onLocationChanged(location);
			else
				mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
		} catch (Exception ex) {
			// A missing permission or a device without a GPS provider ends here, and the service
			// stops without sending.
			L.ex(ex);
			stopSelf();
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mWakeLock != null) {
			// mLocationManager is set together with the wake lock, so it is non-null here;
			// removing updates also drops a pending single update.
			mLocationManager.removeUpdates(this);
			mWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		L.d("LocationPollerService onLocationChanged() " + location);
		// onDone stops the service once the send ends by reply, time-out or error.
		LocationActiveService.sendLocation(this, location, new Runnable() {
			@Override
			public void run() {
				stopSelf();
			}
		});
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
