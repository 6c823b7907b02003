package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.prinotec.road.activity.AuthActivity;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.RoadBrowsablActivity;
import com.prinotec.road.activity.SplashScreenActivity;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.AuthUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** Start and routing, login, logout, deep link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAndAuthTest {
    /**
     * JUnit needs rule fields to be public; it gives each test its own AppRun.
     */
    @Rule
    public final AppRun run = new AppRun();

    private static String token() {
        // Dereferences the saved auth params, so call it only while a session is stored; after
        // logout getAuthParams is null, as the tests assert, and this would throw.
        return AuthUtils.getAuthParams(RuntimeEnvironment.getApplication()).getUserToken();
    }

    // ---- start and routing ----

    @Test
    public void freshInstallOpensLogin() {
        assertTrue(run.launch() instanceof AuthActivity);
    }

    @Test
    public void savedSessionOpensMainViaServer() {
        run.login();
        // The server-side record changes after the login, so the name asserted below can only come
        // from a fresh server fetch, not from stored data.
        run.servers.api.user(Servers.EMAIL).put("firstname", "Janek"); // edited elsewhere since the last login
        assertTrue(run.launch() instanceof MainActivity);
        assertEquals("Janek", AppUtils.getAppUserData(run.top()).firstname); // refreshed by Auth/getUserSettings
    }

    @Test
    public void sessionDroppedAtServerOpensLogin() throws Exception {
        run.login();
        run.servers.api.call(new JSONObject().put("action", "Auth").put("method", "getLogout").put("token", token()));
        Activity a = run.launch();
        assertTrue(a instanceof AuthActivity);
        assertNull(AuthUtils.getAuthParams(a));
        assertNull(ShadowToast.getTextOfLatestToast()); // the splash itself routed: no main screen saw error_32800
    }

    @Test
    public void offlineWithSavedTokenOpensMain() {
        run.login();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as disconnected Wi-Fi, so the start cannot reach the server
        // and must rely on the saved token.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(run.launch() instanceof MainActivity);
    }

    // ---- login ----

    @Test
    public void loginStoresUserAndOpensMain() {
        assertTrue(run.login() instanceof MainActivity);
        assertEquals(Servers.EMAIL, AppUtils.getAppUserData(RuntimeEnvironment.getApplication()).email);
        assertTrue(run.servers.api.isSession(token()));
    }

    @Test
    public void emptyPasswordShowsToast() {
        // An empty password must stop at the field check, shown as the requirements toast, with
        // the login screen kept.
        Activity a = run.login(Servers.EMAIL, "");
        assertTrue(a instanceof AuthActivity);
        assertEquals(a.getString(R.string.check_requirements_fields), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsServerError() {
        Activity a = run.login(Servers.EMAIL, "wrong");
        assertTrue(a instanceof AuthActivity);
        assertEquals(a.getString(R.string.error_32803), ShadowToast.getTextOfLatestToast());
        // A refused login must leave no session stored on the device.
        assertNull(AuthUtils.getAuthParams(a));
    }

    @Test
    public void loginWithoutSavingDropsAPasswordSavedEarlier() {
        // Stores a password as if it had been saved last time; login() then logs in without
        // saving, so after logout the field must come up empty.
        AppUtils.setLoginPass(RuntimeEnvironment.getApplication(), "old secret"); // "save password" was on last time
        Activity main = run.login(); // now it is off
        run.back();
        // The logout item is found by its title text inside an item with id item_btn.
        Activity a = run.tap(run.button(main.getString(R.string.main_dashboard__logout_item__title), R.id.item_btn));
        assertEquals("", ((TextView) a.findViewById(R.id.passwordEdt)).getText().toString());
    }

    // ---- logout ----

    @Test
    public void menuLogoutDropsSessionAndWipes() {
        Activity main = run.login();
        // Kept before logout because token() can no longer read it once the session is wiped.
        String token = token();
        run.back(); // Back on the main screen opens the side menu
        Activity a = run.tap(run.button(main.getString(R.string.main_dashboard__logout_item__title), R.id.item_btn));
        assertTrue(a instanceof AuthActivity);
        assertFalse(run.servers.api.isSession(token));
        assertNull(AuthUtils.getAuthParams(a));
        assertNull(AppUtils.getAppUserData(a));
    }

    // ---- deep link ----

    @Test
    public void deepLinkLandsOnSplash() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("road://open"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(RoadBrowsablActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        Activity link = Robolectric.buildActivity(RoadBrowsablActivity.class, view).setup().get();
        // The link activity only forwards to the splash and finishes itself, so the usual start
        // routing handles deep links.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());
    }
}
