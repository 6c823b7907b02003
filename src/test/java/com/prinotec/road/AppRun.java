package com.prinotec.road;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotec.road.activity.SplashScreenActivity;
import com.prinotec.road.fragment.chat.MainChatMessengerFragment;
import com.prinotec.road.fragment.map.MapRouteDirectionsHelper;
import com.prinotec.road.fragment.order.OrderImageGalleryViewerPageFragment;
import com.prinotec.road.utils.NetworkUtils;
import com.s2b.roadsdk.RoadClient;
import com.s2b.roadsdk.tcp.TcpClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Servers;

/**
 * The host's part of a run: starts the stand-in servers, points the app's settings at them,
 * launches the activities and services the app asks Android for, and lets the main looper run.
 */
public class AppRun extends ExternalResource {
    public static final String DEVICE_ID = Servers.DEVICE_ID;

    public Servers servers;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    /** Starts the stand-ins and sets the settings that are read before the Application is created. */
    @Override
    protected void before() throws Exception {
        servers = Servers.start();
        RoadClient.PROTOCOL = "http://";
        RoadClient.DOMAIN = servers.apiDomain();
        RoadClient.DOMAIN_DEBUG = servers.apiDomainDebug();
        MapRouteDirectionsHelper.DIRECTIONS_BASE_URL = servers.base();
        OrderImageGalleryViewerPageFragment.urlOriginalMask = servers.photoOriginBase();
        NetworkUtils.GEOCODE_URL = servers.base() + "/maps/api/geocode/json";
        NetworkUtils.STATIC_MAP_URL = servers.base() + "/maps/api/staticmap";
        MainChatMessengerFragment.APP_USER_LOGO_URL = servers.base() + "/photos/avatar.png";
        TcpClient.SERVER_IP = "127.0.0.1";
        TcpClient.SERVER_PORT = servers.trackerPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's shared storage
    }

    /** Creates the Application, gives the device its id and its media provider. */
    public Application app() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE_ID);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        return app;
    }

    /** The device's media provider: Android 15 has it turn a camera's file:// output into a content uri (here with the file's path). */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Launches the manifest's launcher activity and answers its permission prompt with Allow. */
    public Activity launch() {
        Application app = app();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        activities.add(splash);
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission() == null ? null
                : shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            splash.get().onRequestPermissionsResult(shadowOf(splash.get()).getLastRequestedPermission().requestCode, asked, granted);
            splash.resume();
        }
        return settle();
    }

    /** Launches the app and logs in through the login screen with the given account. */
    public Activity login(String email, String password) {
        Activity auth = launch();
        ((TextView) auth.findViewById(R.id.emailEdt)).setText(email);
        ((TextView) auth.findViewById(R.id.passwordEdt)).setText(password);
        return tap(auth.findViewById(R.id.login_btn));
    }

    /** Launches the app and logs the seed driver in. */
    public Activity login() {
        return login(Servers.EMAIL, Servers.PASSWORD);
    }

    /** The activity on top. */
    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the app until it is quiet: main looper, network threads, started activities and services. */
    public Activity settle() {
        for (int quiet = 0, i = 0; quiet < 15 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean busy = followStarts();
            try {
                Thread.sleep(busy ? 5 : 20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = busy ? 0 : quiet + 1;
        }
        return top();
    }

    private boolean followStarts() {
        boolean busy = false;
        Application app = RuntimeEnvironment.getApplication();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(activities.get(i).get()).getNextStartedActivity();
            if (next != null) {
                busy = true;
                start(next);
                break;
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            for (Service s : services) {
                if (s.getClass().getName().equals(service.getComponent().getClassName())) {
                    s.stopSelf(); // Android destroys a stopped service, as below
                }
            }
        }
        busy |= destroyStopped();
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            startService(service);
        }
        busy |= destroyStopped();
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                busy = true;
                c.pause().stop().destroy();
                activities.remove(i);
                if (i > 0 && i == activities.size()) {
                    ActivityController<? extends Activity> below = activities.get(i - 1);
                    below.restart().start();
                    try {
                        // Android hands the result to the screen that asked for it
                        shadowOf(below.get()).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    } catch (RuntimeException notAskedForResult) {
                    }
                    below.resume();
                }
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri == null) {
                return; // another app's screen (dialer, store, camera, gallery)
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
            }
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean destroyStopped() {
        boolean any = false;
        for (int i = services.size() - 1; i >= 0; i--) {
            if (shadowOf(services.get(i)).isStoppedBySelf()) {
                any = true;
                services.remove(i).onDestroy();
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (Service s : services) {
                if (s.getClass() == cls) {
                    s.onStartCommand(intent, 0, 1);
                    return;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device turns: the top activity is rebuilt from its saved state. */
    public Activity rotate() {
        activities.get(activities.size() - 1).recreate();
        return settle();
    }

    /** The host's location provider reports a fix. */
    public void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    /** The host draws frames, as the device does, so animations such as the sliding pane run. */
    public void frames() {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            root.draw(new Canvas(bmp));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        settle();
    }

    /** Presses Back on the top activity. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }

    /** Taps a view and lets the app react. */
    public Activity tap(View view) {
        view.performClick();
        return settle();
    }

    /** The view with this id in the row or tile that shows this text, in the top activity (or in a dialog window). */
    public View button(String text, int id) {
        return holding(text(text), id);
    }

    /** The view with this id in the row or tile that shows this text under root. */
    public static View button(View root, String text, int id) {
        return holding(find(root, text), id);
    }

    private static View holding(View view, int id) {
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** The view showing exactly this text in the top activity (or in a dialog window). */
    public View text(String text) {
        View found = find(top().getWindow().getDecorView(), text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (found == null && dialog != null && dialog.isShowing()) {
            found = find(dialog.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** The shown view with exactly this text under view, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @Override
    protected void after() {
        servers.stop();
    }
}
