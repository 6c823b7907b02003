package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.MainSettingsFragment;
import com.prinotec.road.service.location.LocationActiveService;
import com.prinotec.road.service.location.LocationPollerService;
import com.s2b.roadsdk.model.Position;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import stubs.Servers;

/** Position tracking, from the app's start to the tracking stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrackingTest {
    @Rule
    public final AppRun run = new AppRun();
    private Application app;

    @Before
    public void setUp() throws Exception {
        run.login();
        app = RuntimeEnvironment.getApplication();
    }

    /** Settings turns tracking on; a fix becomes one $TRCCR line, and once acknowledged it is the sent position,
     * whose time Settings shows. */
    @Test
    public void fixIsSentAndAcknowledged() {
        openSettings();
        fix(50.0614, 19.9372);
        List<String> lines = run.servers.tracking.lines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\$TRCCR,\\d{14},A,50\\.0614,19\\.9372,.*"));
        Position sent = LocationActiveService.getSentPosition(app);
        assertEquals(50.0614, sent.getLatitude(), 1e-9);
        assertEquals(19.9372, sent.getLongitude(), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the indicators' refresh
        assertEquals(" " + new SimpleDateFormat("dd.MM.yyyy HH:mm ss:SS").format(new Date(sent.getTime())),
                ((TextView) run.top().findViewById(R.id.location_service__subtitle)).getText().toString());
    }

    /** Settings chosen in the side menu while the map is still open: indicator refreshes before it is shown pass it by. */
    @Test
    public void settingsFromTheMenuWhileLeavingTheMap() {
        MainActivity main = (MainActivity) run.tap(run.button("Map", R.id.item_btn));
        run.tap(run.text("NOT NOW"));
        run.tap(main.findViewById(R.id.abh_view__back_btn));
        run.frames();
        AppRun.button(main.findViewById(R.id.left_pane_frame), "Settings", R.id.item_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the pane is still closing
        run.frames();
        assertTrue(main.getContent() instanceof MainSettingsFragment);
        assertNotNull(main.findViewById(R.id.location_service__subtitle));
    }

    /** With tracking off (the default) the service the app starts sends nothing. */
    @Test
    public void trackingOffSendsNothing() {
        fix(50.0614, 19.9372);
        assertTrue(run.servers.tracking.lines().isEmpty());
        assertNull(LocationActiveService.getSentPosition(app));
    }

    /** Screen off starts the poller on an alarm, which sends the last fix; reopening the app on a device the
     * server no longer accepts turns tracking off with STOP_ALL, which stops both services: later fixes stay unsent. */
    @Test
    public void screenOffPollsAndStopAllStopsTracking() {
        openSettings();
        fix(50.0614, 19.9372);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run.settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run.settle();
        assertEquals(2, run.servers.tracking.lines().size());

        run.servers.api.user(Servers.EMAIL).put("deviceid", "0");
        run.launch();
        run.tap(run.text(app.getString(R.string.button_ok)));
        assertTrue(run.services.stream().noneMatch(s -> s instanceof LocationActiveService || s instanceof LocationPollerService));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        fix(49.8397, 24.0297);
        assertEquals(2, run.servers.tracking.lines().size());
    }

    private void openSettings() {
        run.tap(run.button("Settings", R.id.item_btn));
    }

    /** A fix one tracking period after the last one (the service asks for no more often). */
    private void fix(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        run.fix(lat, lng);
    }
}
