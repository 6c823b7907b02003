/*
 * Checks the Orders tab pages against the test servers' seed orders, with the JVM default zone
 * pinned to UTC so a card's printed time depends only on the zone the app is told to use. page()
 * digs the wanted fragment out of the orders screen's child fragments, unwrapping list containers,
 * and AppRun.texts collects its strings. The tests advance order 1001 with its action button,
 * start a call to the shipment contact, and reopen the app offline. They also list the archive and
 * format the creation time in a chosen zone.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.order.MainOrdersFragment;
import com.prinotec.road.fragment.order.MainOrdersListFragment;
import com.prinotec.road.fragment.order.OrderArchiveListFragment;
import com.prinotec.road.fragment.order.OrdersCurrentListFragment;
import com.prinotec.road.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.TimeZone;

/** Current order, order archive, and the order card's date in the chosen time zone. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OrdersTest {
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Captured at construction so tearDown can restore the JVM's zone. TimeZone.setDefault is
     * global and would otherwise leak into later tests.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the device's zone
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** Taps the dashboard's Orders tile. */
    private void openOrders() {
        run.tap(run.button("Orders", R.id.item_btn));
    }

    /** The view of the Orders tab page of this type. */
    private View page(Class<?> type) {
        MainOrdersFragment orders = (MainOrdersFragment) ((MainActivity) run.top()).getContent();
        for (Fragment f : orders.getChildFragmentManager().getFragments()) {
            // List pages sit inside a MainOrdersListFragment, so its inner content is what gets
            // matched against the type.
            if (f instanceof MainOrdersListFragment) f = ((MainOrdersListFragment) f).getContent();
            if (type.isInstance(f)) return f.getView();
        }
        // Returns null when no child matches, and callers then fail on the null view.
        return null;
    }

    private List<String> current() {
        return AppRun.texts(page(OrdersCurrentListFragment.class));
    }

    @Test
    public void currentOrderAdvancesAndIsKeptOffline() throws Exception {
        run.login();
        openOrders();
        assertTrue(current().containsAll(List.of("RD-1001", "Moving to shipment", "Poland, Masovia, Warsaw, ul. Grochowska 10")));

        View card = page(OrdersCurrentListFragment.class);
        // The contact button sits in the card's full description, which must be expanded first.
        run.tap(card.findViewById(R.id.order_full_desc_show_btn));
        // Uses performClick without settling so the dial intent is still next when it is peeked.
        card.findViewById(R.id.shipment_contact_btn).performClick();
        Intent dial = shadowOf(run.top()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        run.settle();

        // The action needs the CONFIRM step. After it, the server must hold status 10 and the card
        // must show the next state.
        run.tap(card.findViewById(R.id.order_action_btn_1));
        run.tap(run.text("CONFIRM"));
        assertEquals(10, run.servers.api.orderStatus("1001"));
        assertTrue(current().contains("Waiting at shipment"));
        run.tap(page(OrdersCurrentListFragment.class).findViewById(R.id.current_order_company_vs_address_btn));
        assertTrue(((MainActivity) run.top()).getContent() instanceof MainMapFragment);

        // With no active network, the relaunch can show the order only from what the app kept
        // earlier.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        run.launch(); // the driver opens the app again, offline
        openOrders();
        assertTrue(current().containsAll(List.of("RD-1001", "Waiting at shipment")));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void archiveListsCompletedOrders() {
        run.login();
        openOrders();
        run.tap(run.text("ARCHIVE"));
        List<String> shown = AppRun.texts(page(OrderArchiveListFragment.class));
        assertTrue(shown.containsAll(List.of("RD-0998", "RD-0995", "RD-0990")));
        assertFalse(shown.contains("RD-1001"));
    }

    @Test
    public void cardDateIsInTheChosenTimeZone() {
        run.login();
        PrefUtils.setTimeZone(run.top(), "Europe/Kiev");
        openOrders();
        // Worked value: 07:30 UTC plus three hours for Europe/Kiev in May gives 10:30. Using the
        // UTC device zone would print 07:30.
        assertTrue(current().contains("02.05.2024 10:30")); // created 07:30 UTC
    }
}
