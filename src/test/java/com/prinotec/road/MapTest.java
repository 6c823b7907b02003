/*
 * Tests the map screen and supplies static helpers used by other tests: openMap opens the map from
 * the dashboard tile, mapOf finds an activity's MapboxMap by walking its view tree, and assertAt
 * compares coordinates. The first test feeds location fixes and taps the camera buttons, checking
 * zoom, target and scroll gestures. The second opens the map from an order card, builds the
 * order's route and confirms the next order step against the server API.
 */
package com.prinotec.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSensor;

/** The map screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void myPositionFollowsFixesAndButtonsMoveTheCamera() throws Exception {
        Activity main = run.login();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is registered before the map opens, and the compass button is
        // asserted shown further down.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        MapboxMap map = openMap(run);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        run.fix(52.2319, 21.0067);
        // After two fixes there is still one marker, at the latest fix, and the camera is centred
        // on it.
        run.fix(52.2460, 21.0840);
        assertEquals(1, map.getMarkers().size());
        assertAt(52.2460, 21.0840, map.getMarkers().get(0).getPosition());
        assertAt(52.2460, 21.0840, map.getCameraPosition().target);

        // Zoom minus goes from 16 to 15; after a scroll the control button brings the camera back
        // to the last fix at zoom 16.
        run.tap(main.findViewById(R.id.map_action__map_zoom_minus_btn));
        assertEquals(15, map.getCameraPosition().zoom, 0);
        map.performScroll(200, 0);
        run.tap(main.findViewById(R.id.map_action__map_control_btn));
        assertAt(52.2460, 21.0840, map.getCameraPosition().target);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        View compass = main.findViewById(R.id.map_action__map_compass_btn);
        assertTrue(compass.isShown());
        // The first compass tap zooms to 17 and turns scroll gestures off; the second turns them
        // back on.
        run.tap(compass);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        run.tap(compass);
        assertTrue(map.getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void showOnMapFromTheOrderCardCentresThereAndTheBarCarriesTheOrder() throws Exception {
        run.login();
        run.tap(run.button("Orders", R.id.item_btn));
        // The order card's company-address button opens the map centred on the shipment at zoom 4,
        // and that activity is returned.
        Activity main = run.tap(run.button("Furniture to Krakow", R.id.current_order_company_vs_address_btn));
        MapboxMap map = mapOf(main);
        assertAt(52.246, 21.084, map.getCameraPosition().target);
        assertEquals(4, map.getCameraPosition().zoom, 0);

        assertNotNull(run.text("Build a route for the order?"));
        // Building the route adds a marker exactly at the shipment coordinates and one polyline,
        // and the bar shows the order's status and address.
        run.tap(run.text("BUILD THE ROUTE"));
        Marker shipment = null;
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().getLatitude() == 52.246 && m.getPosition().getLongitude() == 21.084) {
                shipment = m;
            }
        }
        assertNotNull(shipment);
        assertEquals(1, map.getPolylines().size());
        assertTrue(run.text("Moving to shipment").isShown());
        assertTrue(run.text("Poland, Masovia, Warsaw, ul. Grochowska 10").isShown());

        // Confirming the order action moves order "1001" to status 10 in the server API and the
        // bar shows the next status.
        run.tap(main.findViewById(R.id.order_action_btn_1));
        run.tap(run.text("CONFIRM"));
        assertEquals(10, run.servers.api.orderStatus("1001"));
        assertNotNull(run.text("Waiting at shipment"));
    }

    /** Opens the map from the dashboard tile and declines the current order's route prompt. */
    static MapboxMap openMap(AppRun run) {
        // A current order makes the map ask about a route, so "NOT NOW" is tapped before the map
        // is read.
        run.tap(run.button("Map", R.id.item_btn));
        run.tap(run.text("NOT NOW"));
        return mapOf(run.top());
    }

    /**
     * Latitude and longitude must each match within 1e-6 degrees.
     */
    static void assertAt(double lat, double lng, LatLng p) {
        assertEquals(lat, p.getLatitude(), 1e-6);
        assertEquals(lng, p.getLongitude(), 1e-6);
    }

    static MapboxMap mapOf(Activity activity) {
        return find(activity.getWindow().getDecorView()).getMapboxMap();
    }

    /**
     * Depth-first search returning the first MapView in child order, or null; the loop condition
     * also stops at views that are not ViewGroups.
     */
    private static MapView find(View v) {
        if (v instanceof MapView) {
            return (MapView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MapView m = find(((ViewGroup) v).getChildAt(i));
            if (m != null) {
                return m;
            }
        }
        return null;
    }
}
