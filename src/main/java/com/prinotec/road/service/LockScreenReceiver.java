/*
 * Turns screen-off and screen-on broadcasts into control broadcasts for LocationPollerController,
 * chosen by the location and notification settings. With location enabled, both screen states ask
 * for the active service; screen off also starts the location poller and screen on stops it, so
 * the poller runs only while the screen is dark. With location disabled, both states stop every
 * location service. The notification service is requested on each screen change when its setting
 * is on.
 */
package com.prinotec.road.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinotec.road.L;
import com.prinotec.road.service.location.LocationPollerController;
import com.prinotec.road.service.location.LocationPollerService;
import com.prinotec.road.utils.PrefUtils;

public class LockScreenReceiver extends BroadcastReceiver {
	/**
	 * Static, so it is shared across the process; it starts true and changes only when a screen
	 * broadcast arrives, so it reads true again after the process restarts.
	 */
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Context context = ctx.getApplicationContext();
		L.d("LockScreenReceiver ---------------");
		// An intent with no action makes this throw; any action other than these two only logs.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			L.d("LockScreenReceiver ACTION_SCREEN_OFF");
			wasScreenOn = false;
			// Screen off: keep the active service and also start the location poller
			if (PrefUtils.isLocationServiceEnabled(context)) {
				context.sendBroadcast(new Intent(LocationPollerController.START_ACTIVE));
				LocationPollerService.startLocationService(context);
			} else {
				// STOP_ALL stops both the active service and the poller, whichever screen state
				// triggered it.
				context.sendBroadcast(new Intent(LocationPollerController.STOP_ALL));
			}
			if (PrefUtils.isNotifServiceEnabled(context)) {
				// The controller ignores this when the notification service already runs, so
				// sending it on every screen change starts at most one instance.
				context.sendBroadcast(new Intent(LocationPollerController.NOTIF_START_ACTIVE));
			}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			L.d("LockScreenReceiver ACTION_SCREEN_ON");
			wasScreenOn = true;
			// Screen on: keep the active service and stop the location poller
			if (PrefUtils.isLocationServiceEnabled(context)) {
				context.sendBroadcast(new Intent(LocationPollerController.START_ACTIVE));
				// The poller is stopped directly rather than by broadcast, while the active
				// service keeps running through START_ACTIVE.
				LocationPollerService.stopLocationService(context);
			} else {
				context.sendBroadcast(new Intent(LocationPollerController.STOP_ALL));
			}
			if (PrefUtils.isNotifServiceEnabled(context)) {
				context.sendBroadcast(new Intent(LocationPollerController.NOTIF_START_ACTIVE));
			}
		}
		L.d("LockScreenReceiver ---------------");
	}
}
