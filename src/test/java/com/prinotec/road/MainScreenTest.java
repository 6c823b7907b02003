package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.MainFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;

import stubs.Servers;

/** J4: the main screen after login (side menu, dashboard tiles, Back, notices, dialogs). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest {
    @Rule
    public final AppRun run = new AppRun();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = (MainActivity) run.login();
    }

    /** A text view with this text under root (menu rows may be hidden under the closed pane). */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The item button of the row or tile titled so. */
    static View item(View root, String title) {
        View v = find(root, title);
        while (v.findViewById(R.id.item_btn) == null) v = (View) v.getParent();
        return v.findViewById(R.id.item_btn);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.abh_view__title_txt)).getText().toString();
    }

    @Test
    public void menuItemsAndTilesOpenTheirScreensAndBackOpensTheMenu() {
        // The time-zone notice's Set up opens the profile with its language and time zone editor.
        run.tap(run.text("SET UP"));
        assertEquals("Profile", title());
        assertNotNull(run.text("Language and time zone"));
        run.tap(run.text("CANCEL"));

        // Back with the menu closed opens it; with it open, one Back only warns.
        run.back();
        run.frames();
        assertTrue(main.getSlidingPaneLayout().isOpen());
        run.back();
        assertEquals(main.getString(R.string.click_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        View menu = main.findViewById(R.id.left_pane_frame);
        String[][] screens = {{"Companies", "Companies"}, {"Orders", "Orders"}, {"Map", "Map"}, {"Messages", "Messages"},
                {"Photos", "Photos"}, {"Account", "Profile"}, {"Settings", "Settings"}};
        for (String[] s : screens) {
            item(menu, s[0]).performClick();
            run.frames();
            assertEquals(s[1], title());
            run.back();
            run.frames();
            assertTrue(s[0], main.getSlidingPaneLayout().isOpen());
        }
        String[][] tiles = {{"Companies", "Companies"}, {"Orders", "Orders"}, {"Map", "Map"}, {"Account", "Profile"}, {"Settings", "Settings"}};
        for (String[] s : tiles) {
            main.findViewById(R.id.header_btn).performClick(); // the menu header opens the dashboard
            run.frames();
            assertEquals("ROAD", title());
            run.tap(item(main.findViewById(R.id.content_frame), s[0]));
            assertEquals(s[1], title());
            run.back();
            run.frames();
        }
        // The notice is shown once only.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), "SET UP") != null).count());
    }

    /** The silent locale push, the indicators, the connection-info dialog, and two quick Backs leave. */
    @Test
    public void localePushIndicatorsConnectionInfoAndExit() {
        Map<String, String> user = run.servers.api.user(Servers.EMAIL);
        assertEquals("ru", user.get("locale")); // the seed account had "en"
        assertEquals(TimeZone.getDefault().getID(), user.get("timezone"));

        MainFragment wrapper = main.getContentWrapper();
        assertEquals(R.drawable.ic__android_loop_grey, wrapper.getConnectIndicatorResId()); // tracking off
        assertEquals(R.drawable.ic__android_locate_green, wrapper.getLocationIndicatorResId());

        run.tap(run.text("OK"));
        run.tap(main.findViewById(R.id.location_indicator_btn));
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotNull(run.text("Connections"));
        run.tap(run.text("OK"));
        assertFalse(info.isShowing());

        run.back();
        run.frames();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
