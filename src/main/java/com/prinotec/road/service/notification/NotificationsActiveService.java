/*
 * Runs a sticky background service that polls the order list from the SDK and posts one status-bar
 * notification when the stored current order appears, changes id or status, or disappears.
 * onStartCommand starts the loop once. mHandlerWorker is a message-driven loop: START checks the
 * preference and connectivity and then calls startNotificationSync. The SDK callbacks compare the
 * first returned order with the one kept by AppUtils, then send REPEAT, which schedules the next
 * START after 60 seconds. Without network, REPEAT_TROUBLE retries after 10 seconds. onDestroy
 * sends STOP, which clears pending steps and latches the handler shut.
 */
package com.prinotec.road.service.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.tcp.TcpClient;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActiveService extends Service{

	/**
	 * Fully qualified class name; isServiceRunning passes it to AppUtils, and startNotification
	 * uses it as a log prefix.
	 */
	public static final String TAG = "com.prinotec.road.service.notification.NotificationsActiveService";
	/**
	 * One fixed id, so each new message replaces the previous notification instead of adding
	 * another.
	 */
	private static final int MSG_NOTIFICATION_ID = 6001;
	/**
	 * Wait between a finished poll (success or failure) and the next START.
	 */
	public static final long SYNC_HANDLER_REPEAT_DELAY = 60000; //60 sec
	/**
	 * Wait before retrying START when neither Wi-Fi nor mobile data is connected.
	 */
	public static final long SYNC_HANDLER_TROUBLE_DELAY = 10000; //10 sec
	/**
	 * Message codes for mHandlerWorker; each handled code first removes all four, so at most one
	 * step is pending at a time.
	 */
	public static final int HANDLER_SYNC_STOP = 0;
	public static final int HANDLER_SYNC_START = 1;
	public static final int HANDLER_SYNC_REPEAT = 2;
	public static final int HANDLER_SYNC_REPEAT_TROUBLE = 3;
	public static final boolean DEBUG = false;
    public static final String DEBUG_TAG = "NotificationsActiveService";
	
	/**
	 * Set on the first start command and not cleared, so repeated startService calls do not launch
	 * a second polling loop.
	 */
	private boolean isRunning = false;
	private Handler mServiceHandler;
	
	private Runnable onMessageReceivedTimeOut;
	
	/** for clients */
	private final Binder mBinder = new NotificationsActiveServerBinder();
	
	private boolean mConnected = false;
	private boolean mAuthenticated = false;
	
	private TcpClient mTcpClient;
	public static Intent getIntent(Context context) {
		return new Intent( context, NotificationsActiveService.class);
	}
	/**
	 * Nests the given Bundle under the key "TASK_BUNDLE" rather than merging its keys into the
	 * intent.
	 */
	public static Intent getIntent(Context context, Bundle extras) {
		Intent i = getIntent(context);
		i.putExtra("TASK_BUNDLE", extras);
		return i;
	}
	
	public static boolean isServiceRunning(Context context){
		return AppUtils.isServiceRunning(context, TAG);
	}
	@Override
	public void onCreate() {

		super.onCreate();

	}
	@Override
	public int onStartCommand(final Intent data, int flags, int startId) {
		// stopSelf only requests a stop and execution continues; the START message sent below
		// re-checks the same preference and then sends STOP.
		if(!PrefUtils.isNotifServiceEnabled(getApplicationContext())){
			stopSelf();
		}
		
			if(!isRunning) {
				isRunning = true;
				mServiceHandler = new Handler();
				mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_START);
			}
			
		// START_STICKY asks the system to recreate the service after it is killed; data is not
		// read, so a recreated start with a null intent behaves the same.
		return Service.START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		L.d("NotificationsActiveService onTaskRemoved()");
		 // When the user swipes the app away, a one-shot alarm restarts this service about one
		 // second later. ELAPSED_REALTIME does not wake the device, so the restart may wait until
		 // it is awake.
		 Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		 restartServiceIntent.setPackage(getPackageName());
		 PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		 AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		 alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		
	}
	@Override
	public void onDestroy() {
	
		// STOP is queued, not run inline, so it is handled after onDestroy returns. The stop latch
		// it sets makes any REPEAT sent by a late SDK callback a no-op.
		if(mHandlerWorker != null) {
			mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_STOP);
		}

			
		super.onDestroy();
	}
	
	public class NotificationsActiveServerBinder extends Binder {
    	public NotificationsActiveService getService() {
    		return NotificationsActiveService.this;
    	}
	}
	
    /**
     * The notification opens MainActivity at "MainOrdersFragment". FLAG_CANCEL_CURRENT with the
     * fixed request code replaces any earlier pending intent, so the tap always carries the
     * current extras.
     */
    private void showNotificationMessage(String title, String msg, int msgIconResId) {
    	 Context context = getApplicationContext();
    	 Intent notificationIntent = MainActivity.getIntent(context, "MainOrdersFragment");
         PendingIntent pIntentContent = PendingIntent.getActivity(context, 10080, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         
         // Ticker reads as "<app name>: <title>".
         StringBuilder strTicker = new StringBuilder();
 		strTicker.append(context.getString(R.string.app__name)).append(": ");
 		strTicker.append(title);
 		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic__launcher__notif_status_bar)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), msgIconResId))
		.setAutoCancel(true)
		.setOngoing(false)
		.setTicker(strTicker.toString())
		.setContentTitle(title)
		.setContentIntent(pIntentContent)
		.setContentText(msg)
		.setWhen(System.currentTimeMillis());
		

		boolean withSound = PrefUtils.isNotifSoundEnabled(context);
		boolean withVibrt = PrefUtils.isNotifVibrateEnabled(context);
		
		// Maps the two preferences to notification defaults. Sound on and vibrate off gives
		// DEFAULT_SOUND only. Both on gives DEFAULT_ALL plus the explicit default notification
		// ringtone. Both off still flashes the LED.
		if(withSound && withVibrt) { //DEFAULTS_ALL
			nb.setDefaults(Notification.DEFAULT_ALL);
			nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		} 
		else if(withSound) { //DEFAULTS_SOUND (setSound) 
			nb.setDefaults(Notification.DEFAULT_SOUND);
		}
		else if(withVibrt) { //DEFAULTS_VIBRATE (setVibrate)
			nb.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		else { //only LED
			nb.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		
		// Expanded view shows the whole message, which a single content line would truncate.
		nb.setStyle(new NotificationCompat.BigTextStyle() .bigText(msg));
			Notification notification = nb.build();
			startNotification(context, notification);

    }
    private void startNotification(Context context, Notification notification) {
		L.d( TAG + " startNotification()" );
		NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.notify(MSG_NOTIFICATION_ID, notification);
    }
    
    
    /**
     * Created in a field initializer with the no-argument constructor, so it is bound to the
     * Looper of the thread constructing the service, the main thread. All steps and the SDK
     * callbacks' re-posts therefore run there one at a time.
     */
    private Handler mHandlerWorker = new Handler() {
		
		// Fixed at the trouble delay; the shown code never changes it, so offline retries do not
		// back off.
		private long troubleUpDelay = SYNC_HANDLER_TROUBLE_DELAY;
		// Latch set by STOP and never cleared, so this handler stays inert for the rest of the
		// instance's life.
		private boolean stop = false;
		
		@Override
		public void handleMessage(Message msg) {
			// After STOP, every other code is dropped, including STOP-then-START races from
			// in-flight callbacks.
			if(stop && msg.what != HANDLER_SYNC_STOP) {
				return;
			}

			switch (msg.what) {

				case HANDLER_SYNC_STOP: 
					L.d("NotificationsActiveService HANDLER_SYNC_STOP---------------------");
					// Clearing every pending code makes STOP take effect even if a delayed START
					// was already queued.
					removeMessages(HANDLER_SYNC_START);
					removeMessages(HANDLER_SYNC_REPEAT);
					removeMessages(HANDLER_SYNC_REPEAT_TROUBLE);
					removeMessages(HANDLER_SYNC_STOP);
					stop = true;
					break;
				case HANDLER_SYNC_START: 
					L.d("NotificationsActiveService HANDLER_SYNC_START---------------------");
					removeMessages(HANDLER_SYNC_START);
					removeMessages(HANDLER_SYNC_REPEAT);
					removeMessages(HANDLER_SYNC_REPEAT_TROUBLE);
					removeMessages(HANDLER_SYNC_STOP);
					Context context = getApplicationContext();
					
					// checkNetworkTrouble is evaluated here only for logging and again in the
					// branch below.
					L.d("NotificationsActiveService HANDLER_SYNC_START checkNetworkTrouble(context): " + checkNetworkTrouble(context));
					
					// A disabled preference ends the loop at the next tick, even if it was turned
					// off mid-cycle.
					if(!PrefUtils.isNotifServiceEnabled(getApplicationContext())) {
						sendEmptyMessage(HANDLER_SYNC_STOP);
						NotificationsActiveService.this.stopSelf();
					}
					else if(!checkNetworkTrouble(context)) {
						mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_REPEAT_TROUBLE);
					} else {
						startNotificationSync();
					}
					break;
				case HANDLER_SYNC_REPEAT: 
					L.d("NotificationsActiveService HANDLER_SYNC_REPEAT---------------------");
					removeMessages(HANDLER_SYNC_START);
					removeMessages(HANDLER_SYNC_REPEAT);
					removeMessages(HANDLER_SYNC_REPEAT_TROUBLE);
					removeMessages(HANDLER_SYNC_STOP);
					
					if(!PrefUtils.isNotifServiceEnabled(getApplicationContext())) {
						sendEmptyMessage(HANDLER_SYNC_STOP);
						NotificationsActiveService.this.stopSelf();
					} else {
						long delay2 = SYNC_HANDLER_REPEAT_DELAY;
						// REPEAT does not poll itself; it only schedules the next START, which
						// repeats the preference and network checks.
						sendEmptyMessageDelayed(HANDLER_SYNC_START, delay2);
					}
						
					break;
					
				case HANDLER_SYNC_REPEAT_TROUBLE: 
					L.d("NotificationsActiveService HANDLER_SYNC_REPEAT_TROUBLE---------------------");
					removeMessages(HANDLER_SYNC_START);
					removeMessages(HANDLER_SYNC_REPEAT);
					removeMessages(HANDLER_SYNC_REPEAT_TROUBLE);
					removeMessages(HANDLER_SYNC_STOP);
					
					mHandlerWorker.sendEmptyMessageDelayed(HANDLER_SYNC_START, troubleUpDelay);
					break;
		
				default:
					super.handleMessage(msg);
					break;

			}
		}
	};

	
	/**
	 * Returns true when Wi-Fi or mobile data is connected and false when neither is; despite its
	 * name, true means the network is usable. A null NetworkInfo, for example on a device without
	 * that radio, counts as not connected.
	 */
	private boolean checkNetworkTrouble(Context context) {
		
		boolean isWifiConn = false;
		boolean isMobileConn = false;
		
		ConnectivityManager connMgr = (ConnectivityManager) 
			    context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 if (networkInfo != null) {
				 isWifiConn = networkInfo.isConnected();
			 }
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			 if (networkInfo != null) {
				 isMobileConn = networkInfo.isConnected();
			 }
			 
			 L.d("NotificationsActiveService  checkNetworkTrouble() isWifiConn: " + isWifiConn + " isMobileConn: " + isMobileConn);
			 
			 if(!isWifiConn && !isMobileConn) {
				 L.d("NotificationsActiveService  checkNetworkTrouble() HAS TROUBLE");
				 return false;
			 } else {
				 return true;
			 }
	}
	
	/**
	 * Requests orders in every available status. Only onSuccess and onFailure keep the loop going,
	 * and they do so only when an application context is present; onStart and onFinish add nothing
	 * beyond super.
	 */
	private void startNotificationSync() {
		L.d("NotificationsActiveService startNotificationSync()");
		RoadSdk.getInstance().getOrdersByStatus(Order.STATUS.ARRAY_ALL_AVAILABLE, new JsonRpcArrayResponseHandler() {
	          @Override
	          public void onStart() {
	        	  super.onStart();
	        	  
	          }
	          
	          @Override
	          public void onFinish() {
	        	  super.onFinish();
	            
	          }
	          
	          @Override
	          public void onSuccess(String tag, JsonRpcArrayMessage response) {
	        	  Context context = getApplicationContext();		
	        	  
	        	  if(context != null) {
	        		  L.d("com.prinotec.road.service.notification.NotificationsActiveService onSuccess()");
	        		 
	        		  Order orderUpdated = null;
	        		  JSONObject orderUpdatedJson = null;
	        		  // A null result makes length() below throw inside the try; the catch
	        		  // swallows it, and the explicit null test after the try routes that case to
	        		  // REPEAT.
	        		  JSONArray ordersJsonArr = response.getResult();

					  try {
		        		  // Only the first element of the result is considered. Only an empty array
		        		  // takes the removed-order path below; a missing result or a parse failure
		        		  // skips this round.
		        		  if(ordersJsonArr.length() > 0) {
		        			  orderUpdatedJson = ordersJsonArr.getJSONObject(0);
		        			  orderUpdated = Order.parse(orderUpdatedJson);
		        		  }
					  } catch (Exception ex) {
						  ex.printStackTrace();
					  }
					  // A bad round leaves the stored order untouched, so the next poll compares
					  // against the same state.
					  if(ordersJsonArr == null || (ordersJsonArr.length() > 0 && orderUpdated == null)) {
						  mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_REPEAT);
						  return;
					  }

					  // The stored order is the baseline that decides which message, if any, to
					  // show.
					  Order orderCurrent = AppUtils.getOrderCurrent(context);
	        		  
	        		  // Example: stored id 5 with status 2. An update with id 5 and status 3 shows
	        		  // the status message. An update with id 7 shows a new-order message. An
	        		  // empty array shows the removed message. If nothing is stored, an empty
	        		  // array shows nothing.
	        		  if(orderUpdated != null) {
	        			  if(orderCurrent != null) {
	        				  if (!orderUpdated.id.equals(orderCurrent.id)) {
	        					  L.d("NotificationsActiveService Show new order message");
	        					  // Storing before notifying makes the next poll see the same id
	        					  // and stay silent.
	        					  AppUtils.setOrderCurrent(context, orderUpdated, orderUpdatedJson);

	        					  String strName = orderUpdated.name;
	        					  showNotificationMessage(context.getString(R.string.notif_msg__new_order__msg_title),
	        							  "" + strName,
	        							  R.drawable.ic__launcher__notif_status_bar
	        					  );

	        				  } else {

								  // The same id and status means nothing changed, so no
								  // notification is shown and the stored order is not rewritten.
								  if (orderUpdated.statusId.equals(orderCurrent.statusId)) {
									  L.d("NotificationsActiveService Same order");
								  } else {
									  L.d("NotificationsActiveService Show new order status message");
									  AppUtils.setOrderCurrent(context, orderUpdated, orderUpdatedJson);

									  StringBuilder strTxt = new StringBuilder();
									  strTxt.append(context.getString(R.string.notif_msg__new_order_status__msg_txt));
									  // Body reads as the status text, a space, then the new
									  // status name.
									  strTxt.append(" ").append(orderUpdated.statusName);

									  showNotificationMessage(context.getString(R.string.notif_msg__new_order_status__msg_title),
											  strTxt.toString(),
											  R.drawable.ic__launcher__notif_status_bar
									  );
								  }
							  }
	        			  } else { //new order added
							  L.d("NotificationsActiveService Show new order message");
							  // Nothing was stored, so any returned order counts as new.
							  AppUtils.setOrderCurrent(context, orderUpdated, orderUpdatedJson);

	        		  		  String strName = orderUpdated.name;
	        		  		  showNotificationMessage(context.getString(R.string.notif_msg__new_order__msg_title),
	        		  				  "" + strName,
	        		  				R.drawable.ic__launcher__notif_status_bar
	        		  		  );

	        		  	  }
	        		  } else {
	        			  if(orderCurrent != null) {
	        				  L.d("NotificationsActiveService Show removed order notif message");
	        				  
	        				  // Clears the stored order so later empty results stay silent until
	        				  // an order reappears.
	        				  AppUtils.removeOrderCurrentFullData(context);
	        				  showNotificationMessage(context.getString(R.string.notif_msg__removed_order__msg_title),
	        						  context.getString(R.string.notif_msg__removed_order__msg_txt), 
	        						  R.drawable.ic__launcher__notif_status_bar
	        		  			);
	        			  }
	        		  }
	        		  
	        		  // Schedules the next tick after each outcome handled above; only the early
	        		  // return path sends REPEAT separately.
	        		  mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_REPEAT); 
	        	  	}
	          }

	          @Override
	          public void onFailure(String tag, JsonRpcArrayMessage response, Throwable error) {
	        	  Context context = getApplicationContext();		
	        	 
	        	  if(context != null) {
	        		  L.d("com.prinotec.road.service.notification.NotificationsActiveService onFailure()");
	        		  	
	        		  int errorCode = response.getErrorCode();
	        		  
	        		  switch (errorCode) {
					  } 
	        		  // A failed request retries on the normal 60-second cadence, not the shorter
	        		  // no-network delay.
	        		  mHandlerWorker.sendEmptyMessage(HANDLER_SYNC_REPEAT); 
	        		  
	        	  }
	          }
			});
	}
}
