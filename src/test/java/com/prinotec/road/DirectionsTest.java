/*
 * Builds a route through the map's Route selector, choosing the start by address search and the
 * finish by a long-press on the picker's map, then checks markers, the polyline, the distance text
 * and the route's archive. The second test feeds location fixes through AppRun to show a visited
 * point dropping out of the line and the last point ending the route. HostGeocoder shadows
 * Geocoder's name lookup so the search returns the place buildRoute stores in a static list. The
 * map field is set by buildRoute or MapTest.openMap and read by marker, so it must be set before
 * marker is called.
 */
package com.prinotec.road;

import static com.prinotec.road.MapTest.assertAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.prinotec.road.database.TableMapDirection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Route directions and the address picker. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = DirectionsTest.HostGeocoder.class)
public class DirectionsTest {
    /**
     * The snippet expected on the start marker and the text of the archived route's row in the
     * selector.
     */
    private static final String START = "Plac Defilad 1, 00-901 Warsaw, Poland";
    private static final String FINISH = "Rynek Glowny 1, 31-042 Krakow, Poland";
    @Rule
    public final AppRun run = new AppRun();
    /**
     * The map of the screen currently under test, replaced whenever the map is reopened.
     */
    private MapboxMap map;

    @Test
    public void pickedPointsGiveARouteThatIsArchivedAndCanBeDeleted() {
        Activity main = buildRoute();
        assertEquals(START, marker(52.2319, 21.0067).getSnippet());
        assertEquals(FINISH, marker(50.0617, 19.9373).getSnippet());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertAt(52.2319, 21.0067, line.get(0));
        assertAt(50.0617, 19.9373, line.get(line.size() - 1));
        // the stand-in's great-circle distance, in km
        assertEquals("252.6", ((TextView) main.findViewById(R.id.direction_distance_txt)).getText().toString());

        // Reopening the selector lists the built route under its start text; its action button
        // deletes it, after which the list shows "No routes" and the direction table returns null.
        Activity selector = openRouteSelector(main);
        run.tap(run.button(START, R.id.action_btn));
        assertNull(run.text(START));
        assertNotNull(run.text("No routes"));
        assertNull(TableMapDirection.getDirectionsFromDb((FragmentActivity) selector));
    }

    @Test
    public void visitedPointLeavesTheRestAndTheLastEndsTheRoute() {
        buildRoute();
        // A fix 0.0001 degrees from the start counts as visiting it; the next fix, away from both
        // points, becomes the line's first point, so the line has two points ending at the finish.
        run.fix(52.2320, 21.0067);
        run.fix(51.0, 20.5);
        assertEquals(1, map.getPolylines().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(2, line.size());
        assertAt(51.0, 20.5, line.get(0));
        assertAt(50.0617, 19.9373, line.get(1));
        assertNotNull(marker(50.0617, 19.9373));
        assertNull(run.text("You have reached the point"));

        // A fix exactly on the finish brings up the reached-point dialog naming the finish, and
        // confirming it removes the polyline.
        run.fix(50.0617, 19.9373);
        assertNotNull(run.text("You have reached the point"));
        assertNotNull(run.text(FINISH));
        run.tap(run.text("OK"));
        assertEquals(0, map.getPolylines().size());

        // Back opens the side menu and the header opens the dashboard, so the map is reopened from
        // scratch and must still show no polyline.
        Activity main = run.top(); // the finished route stays gone when the map opens again
        run.tap(main.findViewById(R.id.abh_view__back_btn));
        run.frames();
        run.tap(main.findViewById(R.id.header_btn)); // the menu header opens the dashboard
        run.frames();
        map = MapTest.openMap(run);
        assertEquals(0, map.getPolylines().size());
    }

    /** Map → Route: a start found by name search, a finish by long-press, then Build route. */
    private Activity buildRoute() {
        run.login();
        map = MapTest.openMap(run);
        Activity main = run.top();
        openRouteSelector(main);
        Activity picker = run.tap(run.text("Add a start point"));
        android.location.Address place = new android.location.Address(Locale.US);
        place.setAddressLine(0, "Plac Defilad 1");
        place.setLatitude(52.2319);
        place.setLongitude(21.0067);
        // Set before the search because the shadow returns whatever list is stored; it is static
        // and nothing here resets it.
        HostGeocoder.places = Collections.singletonList(place);
        run.tap(picker.findViewById(R.id.address_search_panel__selector_btn));
        ((TextView) picker.findViewById(R.id.address_search_panel__edt)).setText("Plac Defilad");
        run.settle();
        ListView results = picker.findViewById(R.id.address_search_panel__result_list);
        // A click on the first result chooses the place; the settle lets that choice reach the
        // confirm button's screen state.
        results.performItemClick(results.getChildAt(0), 0, 0);
        run.settle();
        // The confirm returns to the selector activity, kept for the finish step and for the Build
        // route tap.
        Activity selector = run.tap(picker.findViewById(R.id.selected_address_confirm_btn));

        picker = run.tap(run.text("Add a finish point"));
        // The long-press uses the finish coordinates, which the tests later match exactly against
        // marker positions and line ends.
        MapTest.mapOf(picker).performMapLongClick(new LatLng(50.0617, 19.9373));
        run.settle();
        run.tap(picker.findViewById(R.id.selected_address_confirm_btn));
        // Returns the activity on top after Build route, from which the first test reads the
        // distance text.
        return run.tap(selector.findViewById(R.id.order_action_btn_1));
    }

    /**
     * The floating button opens a menu whose Route item starts the selector; the returned activity
     * is that selector.
     */
    private Activity openRouteSelector(Activity main) {
        run.tap(main.findViewById(R.id.floating_btn));
        return run.tap(run.button("Route", R.id.item_btn));
    }

    /**
     * Exact double comparison works because markers are placed at the same literals the tests
     * pass; returns null when no marker sits there.
     */
    private Marker marker(double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().getLatitude() == lat && m.getPosition().getLongitude() == lng) {
                return m;
            }
        }
        return null;
    }

    /** The device's geocoder answers a place-name search with these places (Robolectric's keeps its answers per instance). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static List<android.location.Address> places;

        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max) {
            return places;
        }
    }
}
