package com.prinotec.road.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinotec.road.L;
import com.prinotec.road.service.location.LocationPollerController;
import com.prinotec.road.utils.PrefUtils;

public class AppPackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		L.d("AppPackageReplacedReceiver Restart services!");
		// After an app update, restart the active location service if it is enabled
		if (PrefUtils.isLocationServiceEnabled(context.getApplicationContext())){
			// LocationPollerController handles RESTART_ACTIVE by stopping and then starting the
			// active service, and it also starts LockScreenService.
			context.sendBroadcast( new Intent(LocationPollerController.RESTART_ACTIVE));
		}
		// As at boot, the lock-screen service runs whatever the location setting, and the
		// notification service follows its own setting.
		context.startService(new Intent(context, LockScreenService.class));
		if (PrefUtils.isNotifServiceEnabled(context.getApplicationContext())) {
			context.sendBroadcast(new Intent(LocationPollerController.NOTIF_RESTART_ACTIVE));
		}
	}
}
