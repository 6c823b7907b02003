/*
 * Long-running service that tracks location while the tracking preference is on. onStartCommand
 * registers this service once for GPS and network updates at the preferred rate and distance; each
 * fix goes through sendLocation, which saves it in the position table under the LAST tag and
 * starts a Sender. A new fix stops the previous Sender first, so at most one send from this
 * service is open. LocationPollerService reuses the static sendLocation and Sender, with a
 * callback run when the send ends.
 */
package com.prinotec.road.service.location;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.prinotec.road.L;
import com.prinotec.road.database.TablePosition;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.PrefUtils;
import com.s2b.roadsdk.model.Position;
import com.s2b.roadsdk.tcp.ProtocolFormatter;
import com.s2b.roadsdk.tcp.TcpClient;

/**
 * While location tracking is enabled, stores every GPS and network fix as LAST_LOCATION and sends
 * it to the tracking server. An empty reply line stores it as LAST_SENT_LOCATION.
 */
public class LocationActiveService extends Service implements LocationListener {

	/**
	 * Must equal this class's fully qualified name, isServiceRunning matches it.
	 */
	public static final String TAG = "com.prinotec.road.service.location.LocationActiveService";

	private LocationManager mLocationManager;
	private Sender mSender;

	public static Intent getIntent(Context context) {
		return new Intent(context, LocationActiveService.class);
	}

	public static boolean isServiceRunning(Context context) {
		return AppUtils.isServiceRunning(context, TAG);
	}

	/**
	 * The last position the tracking server acknowledged, or null.
	 */
	public static Position getSentPosition(Context context) {
		Position position = null;
		// savePosition updates before it inserts, so one row per tag is expected and only the
		// first match is read.
		String[] args = {TablePosition.TAG.LAST_SENT};
		Cursor cursor = context.getContentResolver().query(TablePosition.CONTENT_URI, null,
				TablePosition.Columns.TAG + " = ?", args, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				position = TablePosition.toModel(new Position(), cursor);
			cursor.close();
		}
		return position;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked on every start, so starting the service again after the preference is turned off
		// stops it.
		if (!PrefUtils.isLocationServiceEnabled(getApplicationContext())) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		// Updates are registered only on the first start of this instance; later starts change
		// nothing, even if the rate or distance prefs changed.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			long rate = PrefUtils.getLocationTrackingRefreshRate(this);
			long distance = PrefUtils.getLocationTrackingDistance(this);
			try {
				for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
					// A provider absent from the device is skipped, since requesting it would
					// throw IllegalArgumentException.
					if (mLocationManager.getAllProviders().contains(provider))
						mLocationManager.requestLocationUpdates(provider, rate, distance, this);
				}
			} catch (SecurityException ex) {
				// A missing location permission is only logged; the service stays started with
				// whatever providers were registered before the throw.
				L.ex(ex);
			}
		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Null when tracking was disabled at start, so there is nothing to unregister.
		if (mLocationManager != null)
			mLocationManager.removeUpdates(this);
		if (mSender != null)
			mSender.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		L.d("LocationActiveService onLocationChanged() " + location);
		// Stopping the old Sender marks it finished, so its late reply cannot overwrite LAST_SENT
		// with an older position.
		if (mSender != null)
			mSender.stop();
		// onDone is null here, so the service keeps running after the send.
		mSender = sendLocation(this, location, null);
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

	/**
	 * Stores the fix as LAST_LOCATION and sends it to the tracking server. onDone may be null.
	 */
	static Sender sendLocation(Context ctx, Location location, Runnable onDone) {
		Context context = ctx.getApplicationContext();
		Position position = new Position();
		position.setTime(location.getTime());
		position.setLatitude(location.getLatitude());
		position.setLongitude(location.getLongitude());
		position.setAltitude(location.getAltitude());
		position.setSpeed(location.getSpeed());
		position.setBearing(location.getBearing());
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A missing intent or a scale of 0 leaves battery unset. Example: level 45 and scale 50
		// give 100 * 45 / 50 = 90, in integer math.
		if (battery != null && battery.getIntExtra("scale", 0) > 0)
			position.setBattery(100 * battery.getIntExtra("level", 0) / battery.getIntExtra("scale", 0));
		// Source is 1 for the GPS provider and 2 for any other, network included.
		position.setSource(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2);
		if (location.getExtras() != null)
			position.setSatellites(location.getExtras().getInt("satellites"));
		// Saved before sending, so LAST holds the fix even when the server never replies.
		savePosition(context, position, TablePosition.TAG.LAST);
		return new Sender(context, position, onDone);
	}

	/**
	 * Sends one position over its own TcpClient, run on a worker thread. The first of reply,
	 * time-out or error sets the server indicator prefs, stops the client and runs onDone, on the
	 * main thread. The reply stores the position as LAST_SENT_LOCATION.
	 */
	static class Sender implements TcpClient.OnTcpClientReceived {
		private final Context mContext;
		private final Position mPosition;
		private final Runnable mOnDone;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final TcpClient mTcpClient;
		private final TcpClient.MessageParams mParams = new TcpClient.MessageParams(mHandler);
		/**
		 * Set by stop and by the first finish; any later finish runnable returns at once, so the
		 * prefs and onDone are updated a single time.
		 */
		private boolean mFinished = false;

		Sender(Context context, Position position, Runnable onDone) {
			mContext = context;
			mPosition = position;
			mOnDone = onDone;
			mParams.tag = TablePosition.TAG.LAST;
			mParams.message = ProtocolFormatter.formatRequest(position);
			// A reply means server available and no time-out; a reply time-out sets available
			// false and the time-out flag true.
			mParams.onMessageReceive = finish(true, false);
			mParams.onMessageReceiveTimeOut = finish(false, true);
			mTcpClient = new TcpClient(PrefUtils.getServerIp(context), PrefUtils.getServerPort(context), null, this, mHandler);
			// The client runs on a new thread so the constructor returns at once; the message goes
			// out from clientConnectedReceived.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mTcpClient.run();
				}
			}).start();
		}

		/** Stops the client, leaving the prefs and onDone untouched. */
		void stop() {
			mFinished = true;
			mTcpClient.stopClient();
		}

		private Runnable finish(final boolean sent, final boolean timeOut) {
			return new Runnable() {
				@Override
				public void run() {
					if (mFinished)
						return;
					if (sent)
						savePosition(mContext, mPosition, TablePosition.TAG.LAST_SENT);
					PrefUtils.setServerAvailableEnabled(mContext, sent);
					PrefUtils.setServerDisconnectTimeout(mContext, timeOut);
					stop();
					if (mOnDone != null)
						mOnDone.run();
				}
			};
		}

		@Override
		public void clientConnectedReceived(String message) {
			// The request is sent only after the client reports a connection.
			mTcpClient.sendMessage(mParams);
		}

		@Override
		public void clientErrorReceived(String message) {
			// Client and server errors both end the send with available and time-out flags false,
			// posted to the main thread like the other endings.
			mHandler.post(finish(false, false));
		}

		@Override
		public void serverTimeOutReceived(String message) {
		}

		@Override
		public void serverErrorReceived(String message) {
			mHandler.post(finish(false, false));
		}
	}

	/**
	 * Upserts by tag: the row with this tag is updated, and a new row is inserted only when none
	 * matched. It also rewrites the position's own tag, so a Position saved as LAST and then
	 * LAST_SENT ends tagged LAST_SENT.
	 */
	private static void savePosition(Context context, Position position, String tag) {
		position.setTag(tag);
		ContentValues values = TablePosition.toValues(position);
		String[] args = {tag};
		if (context.getContentResolver().update(TablePosition.CONTENT_URI, values, TablePosition.Columns.TAG + " = ?", args) == 0)
			context.getContentResolver().insert(TablePosition.CONTENT_URI, values);
	}
}
