/*
 * Drives the order-notification path end to end under Robolectric. Each test logs in through the
 * AppRun rule and advances the main looper's clock so the app's polling service runs against the
 * test servers. Posted notifications are read through the notification manager's shadow. The first
 * test changes an order's status straight through the servers' API, the way another client would,
 * and checks that only the change notifies and that its content intent brings up the orders
 * screen. The second test destroys every tracked service and then sends the package-replaced
 * broadcast.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prinotec.road.service.LockScreenService;
import com.prinotec.road.service.notification.NotificationsActiveService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import stubs.Servers;

/** Order notifications from the polling service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationsTest {
    @Rule
    public final AppRun run = new AppRun();

    /** The first poll after login announces the current order, an unchanged one stays silent, a status changed
     * at the server gives one notification, and tapping it opens the orders screen. */
    @Test
    public void changedStatusNotifiesAndOpensOrders() throws Exception {
        Activity main = run.login();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(nm);
        poll();
        assertEquals("New order", title(notes));
        // Clearing first makes the size check after the next poll count only what that poll
        // posted, and an unchanged order must add nothing.
        nm.cancelAll();
        poll();
        assertEquals(0, notes.size());

        // The status change goes through the API with a fresh token from Auth/getAuth, so the app
        // can learn of it only by polling. The params move order 1001 from status 9 to 10.
        JSONObject auth = new JSONObject().put("action", "Auth").put("method", "getAuth")
                .put("params", new JSONObject().put("useremail", Servers.EMAIL).put("userpass", Servers.PASSWORD));
        String token = run.servers.api.call(auth).getJSONObject("result").getString("token");
        run.servers.api.call(new JSONObject().put("action", "Order").put("method", "setStatus").put("token", token)
                .put("params", new JSONObject().put("orderid", "1001").put("curstatusid", "9").put("nextstatusid", "10")));
        poll();
        assertEquals(1, notes.size());
        assertEquals("Order status changed", title(notes));

        assertNull(run.text("ARCHIVE"));
        // Sending the stored PendingIntent does what a tap on the notification does. ARCHIVE
        // appearing afterwards shows the orders screen is up.
        notes.getAllNotifications().get(0).contentIntent.send();
        run.settle();
        assertNotNull(run.text("ARCHIVE"));
    }

    /** An app update ends the process and its services; with tracking off, the update broadcast brings back the
     * notification and lock-screen services. */
    @Test
    public void appUpdateRestartsNotifications() {
        run.login();
        assertTrue(running(NotificationsActiveService.class));
        // Destroying each service and emptying the list means the running checks below can pass
        // only if the broadcast started the services again.
        for (Service s : run.services) {
            s.onDestroy();
        }
        run.services.clear();
        run.top().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        run.settle();
        assertTrue(running(NotificationsActiveService.class));
        assertTrue(running(LockScreenService.class));
    }

    private boolean running(Class<? extends Service> type) {
        return run.services.stream().anyMatch(type::isInstance);
    }

    private void poll() {
        // Moves the main looper's clock sixty seconds ahead so scheduled polling work due in that
        // span runs, then settles what it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        run.settle();
    }

    private static String title(ShadowNotificationManager notes) {
        // Reads only the notification at index 0, so callers depend on there being at least one,
        // and on it being the one they mean.
        return notes.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }
}
