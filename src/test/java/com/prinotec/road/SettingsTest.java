/*
 * Drives the settings screen of a logged-in MainActivity. setUp points the SDK's debug domain at
 * the test HTTP server, logs in and dismisses the time-zone notice. Each test then opens settings
 * through the dashboard tile. Results are read from PrefUtils, from the rule's service list and
 * from RoadClient's current domain. The tests cover the notification toggle, map choice, the about
 * menu, a password-guarded developer section, and switching between the normal and debug domains.
 * choose() answers any selector dialog by item index on the dialog shown last.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.service.notification.NotificationsActiveService;
import com.prinotec.road.utils.PrefUtils;
import com.s2b.roadsdk.RoadClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The settings screen, opened from the dashboard tile. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {
    @Rule
    public final AppRun run = new AppRun();
    private MainActivity main;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // DOMAIN_DEBUG is static and is set before login, so any switch to the debug server in a
        // test talks to the test HTTP port.
        RoadClient.DOMAIN_DEBUG = "127.0.0.1:" + run.servers.httpPort() + "/debug/api/"; // the stand-in answers any path
        main = (MainActivity) run.login();
        app = RuntimeEnvironment.getApplication();
        run.tap(run.text("OK")); // the time-zone notice
    }

    private View openSettings() {
        // The search is limited to content_frame so only the dashboard's Settings tile matches.
        run.tap(AppRun.button(main.findViewById(R.id.content_frame), "Settings", R.id.item_btn));
        return main.getContent().getView();
    }

    /** Picks an item of the selector dialog shown last. */
    private void choose(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** Notification toggle stops and starts the service; map type; about opens the store. */
    @Test
    public void notificationToggleMapTypeAndAbout() {
        View s = openSettings();
        assertTrue(PrefUtils.isLocationServiceEnabled(app)); // registered device: tracking turned on

        // Turning the toggle off must clear the flag and stop the notification service, which then
        // drops out of the rule's service list.
        run.tap(s.findViewById(R.id.notif_service_enabled_btn));
        assertFalse(PrefUtils.isNotifServiceEnabled(app));
        assertTrue(run.services.stream().noneMatch(x -> x instanceof NotificationsActiveService));
        // Turned on with performClick and a plain looper idle. The start request is then read back
        // from the application's shadow.
        s.findViewById(R.id.notif_service_enabled_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtils.isNotifServiceEnabled(app));
        assertEquals(NotificationsActiveService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        run.tap(s.findViewById(R.id.map_btn));
        // The second map choice replaces the title and clears the Google map default flag.
        choose(1);
        assertEquals("Yandex Maps", ((TextView) s.findViewById(R.id.map_title)).getText().toString());
        assertFalse(PrefUtils.isGoogleMapDefaultEnabled(app));

        run.tap(s.findViewById(R.id.about_btn));
        // Item 0 of the about menu starts a view of the app's store page through a market URI.
        choose(0);
        Intent store = shadowOf(main).peekNextStartedActivity();
        assertEquals("market://details?id=com.prinotec.road", store.getDataString());
    }

    /** Long-click on About and the developer password show the developer section. */
    private View developer(View s) {
        s.findViewById(R.id.about_btn).performLongClick();
        run.settle();
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.dialog__devpass_pass)).setText("1234");
        run.tap(pass.findViewById(R.id.dialog__devpass_ok));
        return s.findViewById(R.id.dev__container);
    }

    /** With tracking on, a server switch keeps the tracker's address: the next fix reaches the tracking server. */
    @Test
    public void serverSwitchKeepsTracking() {
        View s = openSettings();
        developer(s);
        run.tap(s.findViewById(R.id.dev__server_url_btn));
        choose(1);
        run.settle();
        // Five minutes of looper time lets delayed work queued by the switch run before the fix is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        run.fix(50.0614, 19.9372);
        // Exactly one line on the tracking server means the fix after the switch was sent once.
        assertEquals(1, run.servers.tracking.lines().size());
    }

    /** An unregistered device keeps tracking off; password 1234 opens the developer section, whose server
     * switch moves the SDK to the debug domain and back and saves the choice. */
    @Test
    public void developerSectionSwitchesServer() {
        // With this device id the device is reported as not verified, so settings show the notice
        // and tracking stays off.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000001");
        View s = openSettings();
        assertNotNull(run.text("Device not verified"));
        assertFalse(PrefUtils.isLocationServiceEnabled(app));
        run.tap(run.text("OK"));

        View dev = s.findViewById(R.id.dev__container);
        assertFalse(dev.isShown());
        s.findViewById(R.id.about_btn).performLongClick();
        run.settle();
        Dialog pass = ShadowDialog.getLatestDialog();
        TextView field = pass.findViewById(R.id.dialog__devpass_pass);
        // A wrong password keeps the dialog open, empties its field and leaves the section hidden.
        field.setText("4321");
        run.tap(pass.findViewById(R.id.dialog__devpass_ok));
        assertTrue(pass.isShowing());
        assertEquals("", field.getText().toString());
        assertFalse(dev.isShown());
        field.setText("1234");
        run.tap(pass.findViewById(R.id.dialog__devpass_ok));
        assertFalse(pass.isShowing());
        assertTrue(dev.isShown());
        assertTrue(PrefUtils.isDevSettingsVisible(app));

        // The SDK starts on DOMAIN. Item 1 moves it to DOMAIN_DEBUG and sets the saved flag, and
        // item 0 moves it back and clears the flag.
        assertEquals(RoadClient.DOMAIN, RoadClient.getDOMAIN());
        run.tap(s.findViewById(R.id.dev__server_url_btn));
        choose(1);
        assertEquals(RoadClient.DOMAIN_DEBUG, RoadClient.getDOMAIN());
        assertTrue(PrefUtils.isDevServerApiEnabled(app));
        run.tap(s.findViewById(R.id.dev__server_url_btn));
        choose(0);
        assertEquals(RoadClient.DOMAIN, RoadClient.getDOMAIN());
        assertFalse(PrefUtils.isDevServerApiEnabled(app));
    }
}
