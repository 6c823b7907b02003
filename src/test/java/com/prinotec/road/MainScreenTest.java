/*
 * Logs in before each test, then drives MainActivity's side menu, dashboard tiles, Back handling,
 * status indicators and post-login dialogs. A screen is identified by the action bar title that
 * title() reads, and the sliding pane's open state shows whether the side menu is open.
 * Robolectric's shadows record the latest toast and every dialog shown, which the tests read to
 * check the exit warning and that the time-zone notice appears once.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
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

/** The main screen after login (side menu, dashboard tiles, Back, notices, dialogs). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest {
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Set by setUp before every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = (MainActivity) run.login();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.abh_view__title_txt)).getText().toString();
    }

    @Test
    public void menuItemsAndTilesOpenTheirScreensAndBackOpensTheMenu() {
        // The notice is dismissed first; its dialog is still recorded, which the count at the end
        // relies on.
        run.tap(run.text("OK")); // the time-zone notice

        // Back with the menu closed opens it; with it open, one Back only warns.
        run.back();
        run.frames();
        assertTrue(main.getSlidingPaneLayout().isOpen());
        run.back();
        assertEquals(main.getString(R.string.click_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        View menu = main.findViewById(R.id.left_pane_frame);
        // Each pair is a menu label and the title its screen shows; "Account" opens a screen
        // titled "Profile".
        String[][] screens = {{"Companies", "Companies"}, {"Orders", "Orders"}, {"Map", "Map"}, {"Messages", "Messages"},
                {"Photos", "Photos"}, {"Account", "Profile"}, {"Settings", "Settings"}};
        for (String[] s : screens) {
            AppRun.button(menu, s[0], R.id.item_btn).performClick();
            run.frames();
            assertEquals(s[1], title());
            run.back();
            run.frames();
            // Back from any opened screen must reopen the side menu; the item label names the
            // failing entry.
            assertTrue(s[0], main.getSlidingPaneLayout().isOpen());
        }
        // Only these five tiles are checked; Messages and Photos are reached from the menu list
        // above.
        String[][] tiles = {{"Companies", "Companies"}, {"Orders", "Orders"}, {"Map", "Map"}, {"Account", "Profile"}, {"Settings", "Settings"}};
        for (String[] s : tiles) {
            // Each round starts from the dashboard, whose title is "ROAD", because Back from a
            // tile's screen is not checked to return there.
            main.findViewById(R.id.header_btn).performClick(); // the menu header opens the dashboard
            run.frames();
            assertEquals("ROAD", title());
            run.tap(AppRun.button(main.findViewById(R.id.content_frame), s[0], R.id.item_btn));
            assertEquals(s[1], title());
            run.back();
            run.frames();
        }
        // The notice is shown once only.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.cancel_btn) != null
                && "SET UP".contentEquals(((TextView) d.findViewById(R.id.cancel_btn)).getText())).count());
    }

    /** The indicators, the connection-info dialog, and two quick Backs leave. */
    @Test
    public void indicatorsConnectionInfoAndExit() {
        MainFragment wrapper = main.getContentWrapper();
        // The resource ids the wrapper reports for its indicators, checked right after login.
        assertEquals(R.drawable.ic__android_loop_grey, wrapper.getConnectIndicatorResId()); // tracking off
        assertEquals(R.drawable.ic__android_locate_green, wrapper.getLocationIndicatorResId());

        run.tap(run.text("OK"));
        // The location indicator opens a dialog showing "Connections"; its OK must close it.
        run.tap(main.findViewById(R.id.location_indicator_btn));
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotNull(run.text("Connections"));
        run.tap(run.text("OK"));
        assertFalse(info.isShowing());

        // The first Back opens the menu; after that the first onBackPressed only warns and the
        // second finishes the activity.
        run.back();
        run.frames();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
