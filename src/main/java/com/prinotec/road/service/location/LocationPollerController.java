/*
 * Maps broadcast action strings to starting and stopping four services: the active location
 * service, the wakeful location poller, the notification service and the lock-screen service.
 * Other receivers send these actions, and each one is handled on its own, with no state kept here
 * between calls. The START actions skip services that already run, while the RESTART actions stop
 * and then start to force a fresh instance. At boot it restores the services from the saved
 * settings.
 */
package com.prinotec.road.service.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinotec.road.L;
import com.prinotec.road.service.LockScreenService;
import com.prinotec.road.service.notification.NotificationsActiveService;
import com.prinotec.road.utils.PrefUtils;

public class LocationPollerController extends BroadcastReceiver {
	public static final String START_ACTIVE = "com.prinotec.road.service.location.START_ACTIVE";
	public static final String RESTART_ACTIVE = "com.prinotec.road.service.location.RESTART_ACTIVE";
	public static final String STOP_ACTIVE = "com.prinotec.road.service.location.STOP_ACTIVE";
	public static final String START_WAKEFUL = "com.prinotec.road.service.location.START_WAKEFUL";
	public static final String STOP_WAKEFUL = "com.prinotec.road.service.location.STOP_WAKEFUL";
	public static final String STOP_ALL = "com.prinotec.road.service.location.STOP_ALL";
	/**
	 * Matches the system boot action; unlike the other action names it is an instance field, not
	 * static.
	 */
	public final String BOOT_START = "android.intent.action.BOOT_COMPLETED";

	public static final String NOTIF_START_ACTIVE = "com.prinotec.road.service.location.NOTIF_START_ACTIVE";
	public static final String NOTIF_RESTART_ACTIVE = "com.prinotec.road.service.location.NOTIF_RESTART_ACTIVE";
	public static final String NOTIF_STOP_ACTIVE = "com.prinotec.road.service.location.NOTIF_STOP_ACTIVE";

	/**
	 * A manifest-declared receiver is created by the system through this no-argument constructor.
	 */
	public LocationPollerController() {

	}

	@Override
	public void onReceive(Context con, Intent intent) {
		L.d("LocationPollerController onReceive()");
		Context context = con.getApplicationContext();
		// A null action makes this throw; an action that matches no branch does nothing.
		if (intent.getAction().equals(START_ACTIVE)) {
			// Ignore if the service is already running
			if (LocationActiveService.isServiceRunning(context)) {
				L.d("LocationPollerController onReceive() HANDLER_START service already run");
			} else {
				L.d("LocationPollerController onReceive() HANDLER_START start new service");
				context.startService(LocationActiveService.getIntent(context));
			}
			// Runs even when the active service was already running, which only delivers another
			// start command to a running lock-screen service.
			context.startService(new Intent(context, LockScreenService.class));
		} else if (intent.getAction().equals(RESTART_ACTIVE)) {
			// Stopping first forces a new instance; if the service was not running, the stop has
			// no effect and a plain start follows.
			context.stopService(LocationActiveService.getIntent(context));
			context.startService(LocationActiveService.getIntent(context));
			context.startService(new Intent(context, LockScreenService.class));
		} else if (intent.getAction().equals(START_WAKEFUL)) {
			// The poller is stopped before it is started, so any earlier run is cleared first.
			LocationPollerService.stopLocationService(context);
			LocationPollerService.startLocationService(context);
			context.startService(new Intent(context, LockScreenService.class));
		} else if (intent.getAction().equals(STOP_ACTIVE)) {
			context.stopService(LocationActiveService.getIntent(context));
		} else if (intent.getAction().equals(STOP_WAKEFUL)) {
			LocationPollerService.stopLocationService(context);
		} else if (intent.getAction().equals(STOP_ALL)) {
			// Only the location services stop; the lock-screen and notification services keep
			// running.
			context.stopService(LocationActiveService.getIntent(context));
			LocationPollerService.stopLocationService(context);
		} else if (intent.getAction().equals(BOOT_START)) {
			// At boot the lock-screen service always starts, but for location only the poller is
			// started, not the active service.
			context.startService(new Intent(context, LockScreenService.class));
			if (PrefUtils.isLocationServiceEnabled(context)) {
				LocationPollerService.startLocationService(context);
			} else {
				LocationPollerService.stopLocationService(context);
			}
			if (PrefUtils.isNotifServiceEnabled(context)) {
				// Started directly here, without the running check that NOTIF_START_ACTIVE
				// applies.
				context.startService(NotificationsActiveService.getIntent(context));
			}
		} else if (intent.getAction().equals(NOTIF_START_ACTIVE)) {
			// Ignore if the service is already running
			if (NotificationsActiveService.isServiceRunning(context)) {
				L.d("LocationPollerController onReceive() NOTIF_START_ACTIVE service already run");
			} else {
				L.d("LocationPollerController onReceive() NOTIF_START_ACTIVE start new service");
				context.startService(NotificationsActiveService.getIntent(context));
			}
		} else if (intent.getAction().equals(NOTIF_RESTART_ACTIVE)) {
			// Same stop-then-start as RESTART_ACTIVE, forcing a new notification service instance.
			context.stopService(NotificationsActiveService.getIntent(context));
			context.startService(NotificationsActiveService.getIntent(context));
		} else if (intent.getAction().equals(NOTIF_STOP_ACTIVE)) {
			context.stopService(NotificationsActiveService.getIntent(context));
		}
	}
}
