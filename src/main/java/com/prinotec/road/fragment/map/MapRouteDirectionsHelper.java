/*
 * Requests driving routes from the Mapbox Directions v4 service through a direction's points,
 * draws the first returned route as a polyline on the map fragment, and follows device location to
 * request the route again from each new position. Location fixes from DeviceLocationHelper arrive
 * in locationListener, which moves the my-location marker, reports how close the device is to each
 * direction point, and calls startDirection with the current position placed first. Events go out
 * through two internal forwarding listeners to the optional client listeners given to initHelper.
 * initHelper must run before start, stop or any provider query, because it creates the location
 * helper. onPause stops running updates and onResume restarts them.
 */
package com.prinotec.road.fragment.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.commons.ServicesException;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;
import com.mapbox.services.directions.v4.MapboxDirections;
import com.mapbox.services.directions.v4.models.DirectionsResponse;
import com.mapbox.services.directions.v4.models.DirectionsRoute;
import com.mapbox.services.directions.v4.models.Waypoint;
import com.s2b.roadsdk.model.Address;
import com.prinotec.road.DeviceLocationHelper;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.map.osm.MainOsmMapFragment;
import com.prinotec.road.listeners.LiveCycleStateListener;
import com.prinotec.road.model.MapDirection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapRouteDirectionsHelper implements LiveCycleStateListener {
    private static final String TAG = "MapRouteDirectionsHelper";
    /** Directions server; a run may point it elsewhere. */
    public static String DIRECTIONS_BASE_URL = "https://api.mapbox.com";

    public static final int ZOOM_NORMAL = 14;
    public static final int ZOOM_ROUTE = 16;
    public static final int ZOOM_ROUTE_MAX = 17;


    /**
     * Parsed with Color.parseColor in drawRoute and drawn at 0.7 alpha and width 5.
     */
    private final String DIRECTION_LINE_COLOR = "#1E88E5";
    /**
     * Passed together with LOCATION_UPDATE_DIST to every requestUpdates call, both from
     * startRouteDirection and from the timeout runnable.
     */
    private final int LOCATION_UPDATE_DELAY = 1000;
    private final int LOCATION_UPDATE_DIST = 30;
    /**
     * Meters, since it is compared with Location.distanceTo. Visited is tested before visible, so
     * a point 15 m away counts only as visited, one 30 m away as visible, and one 50 m away as
     * neither.
     */
    private final int DISTANCE_TO_POINT_VISITED = 20;
    private final int DISTANCE_TO_POINT_VISIBLE = 40;

    /**
     * Created once in the constructor and never replaced; removeDirection and the callbacks only
     * reset or overwrite its fields.
     */
    private MapRouteDirection mCurrentRouteDirection;
    /**
     * The newest fix seen by locationListener; null until the first update arrives.
     */
    private Location mLastLocationChanged;

    /**
     * Created lazily in initHelper, so every method that dereferences it needs initHelper to have
     * run first.
     */
    private DeviceLocationHelper mLocationHelper;

    private RouteStateListener mClientRouteStateListener;
    private DirectionStateListener mClientDirectionStateListener;

    /**
     * Set by startRouteDirection and cleared by stopRouteDirection; the delayed request runnable
     * and the timeout runnable both check it so they do nothing after a stop.
     */
    private boolean isRouteRun = false;
    private boolean isAutoRoutingEnabled = false;
    private boolean isAutoRefreshTimeoutEnabled = false;
    /**
     * Set only by onPause, when updates were running, so that onResume restarts them once and then
     * clears it.
     */
    private boolean onPauseIsRouteRun = false;

    /**
     * Only keeps the caller; the map fragment, activity and host fragment are fetched through it
     * on each use, never cached.
     */
    public MapRouteDirectionsHelper(Bundle saveInstanceState, FragmentInstanceCaller insCaller) {
        this.insCaller = insCaller;

        mCurrentRouteDirection = new MapRouteDirection();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onResume() {
        // Restarts only when onPause stopped a running session; a session stopped by the client
        // stays stopped.
        if( onPauseIsRouteRun ){
            onPauseIsRouteRun = false;
            startRouteDirection();
        }
    }

    @Override
    public void onPause() {
        // Checks the location helper's own started state rather than isRouteRun; the null check
        // allows a pause before initHelper has run.
        if( mLocationHelper != null && mLocationHelper.isStarted() ){
            onPauseIsRouteRun = true;
            stopRouteDirection();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void initHelper(RouteStateListener routeStateListener, DirectionStateListener directionStateListener){
        L.d(TAG + " initHelper()");
        // The location helper is created only on the first call, so later calls just swap the
        // client listeners while the helper keeps the same locationListener.
        if( mLocationHelper == null){
            mLocationHelper = new DeviceLocationHelper(getActivity(), locationListener);
        }

        // Either listener may be null; the internal forwarders check for null before each call.
        mClientRouteStateListener = routeStateListener;
        mClientDirectionStateListener = directionStateListener;
    }

    public void setAutoRoutingEnabled(boolean isEnabled){
        isAutoRoutingEnabled = isEnabled;
    }

    public boolean isAutoRoutingEnabled(){
        return isAutoRoutingEnabled;
    }

    public void setAutoRefreshTimeoutEnabled(boolean isEnabled){
        isAutoRefreshTimeoutEnabled = isEnabled;
    }

    public boolean isGpsProviderEnabled() {
        return mLocationHelper.isGpsProviderEnabled();
    }

    public boolean isNetworkProviderEnabled() {
        return mLocationHelper.isNetworkProviderEnabled();
    }

    public Location getLastMyLocation(){
        return mLocationHelper.getLastKnownLocation();
    }

    /**
     * Returns at once; the route comes later through directionsResponseCallback, which calls the
     * direction listener's onFinish or onFailure.
     */
    public void setDirectionAsync(MapDirection mapDirection){
        L.d(TAG + " setDirectionAsync()");
        startNewDirection(mapDirection);
    }
    public MapDirection getDirection() {
        return mCurrentRouteDirection.mapDirection;
    }

    /**
     * Clears mapDirection only when it has points, but removes the polyline in every case; the
     * stored route object is left in place.
     */
    public void removeDirection(){
        MapRouteDirection directionItem = mCurrentRouteDirection;

        if( directionItem.mapDirection != null ) {
            if(directionItem.mapDirection.points != null) {
                removeMapDirectionPoints(directionItem.mapDirection.points);
                mCurrentRouteDirection.mapDirection = null;
            }
        }

        removeMapDirectionPolyline(directionItem.polyline);
        mCurrentRouteDirection.polyline = null;
    }

    /**
     * Removes every marker, clears the map, then adds back only the markers whose position matches
     * no direction point. Positions are compared after formatting with %f and parsing back, that
     * is, rounded to six decimals: 48.1234564 and 48.1234558 both become 48.123456 and so match.
     * Nothing happens when points or the marker list is empty.
     */
    public void removeMapDirectionPoints(Address[] points){
        if( points.length > 0 ) {
            MainOsmMapFragment mf = getMapFragment();
            List<Marker> mapMarkers = mf.getMarkersList();
            L.d(TAG + " removeMapDirectionPoints() mapMarkers.size(): " + mapMarkers.size()+ "---------------------------");

            if( mapMarkers.size() > 0) {
                Marker myLocMarker = mf.getMyLocation();
                // Stay 0 when there is no my-location marker, so the later comparison only links a
                // marker whose rounded position is 0,0.
                double latMyLoc = 0;
                double lngMyLoc = 0;

                if (myLocMarker != null) {
                   latMyLoc = Double.valueOf(String.format(Locale.ENGLISH, "%f", myLocMarker.getPosition().getLatitude()));
                   lngMyLoc = Double.valueOf(String.format(Locale.ENGLISH, "%f", myLocMarker.getPosition().getLongitude()));
                }

                for (Marker m : mapMarkers) {
                    mf.removeMarker(m);
                }
                mf.clearMap();
                // The old my-location marker is gone after clearMap, so the reference is dropped
                // here and set again below if that marker is added back.
                mf.setMyLocation(null);

                for (Marker m : mapMarkers) {
                    double latM = Double.valueOf(String.format(Locale.ENGLISH, "%f", m.getPosition().getLatitude()));
                    double lngM = Double.valueOf(String.format(Locale.ENGLISH, "%f", m.getPosition().getLongitude()));
                    boolean containsPoint = false;

                    L.d(TAG + " removeMapDirectionPoints() Compare latM/lngM: " + latM + "/" + lngM);

                    for (Address point : points) {
                        double latP = Double.valueOf(String.format(Locale.ENGLISH, "%f", point.latitude));
                        double lngP = Double.valueOf(String.format(Locale.ENGLISH, "%f", point.longitude));

                        L.d(TAG + " removeMapDirectionPoints() Point latP/lngP: " + latP + "/" + lngP);

                        if (latP == latM && lngP == lngM) {
                            containsPoint = true;
                        }
                    }

                    if (!containsPoint) {
                        // Re-add marker that is not part of the direction
                        L.d(TAG + " removeMapDirectionPoints() Compare addMarker! ---------------------------------------------------------");
                        MarkerOptions mo = new MarkerOptions();
                        mo.title(m.getTitle());
                        mo.icon(m.getIcon());
                        mo.snippet(m.getSnippet());
                        mo.position(m.getPosition());

                        // m now points to the newly added marker, so setMyLocation below gets the
                        // live marker rather than the removed one.
                        m = mf.addMarker(mo);

                        if (latM == latMyLoc && lngM == lngMyLoc) {
                            L.d(TAG + " removeMapDirectionPoints() Compare addMarker! setMyLocation()================================");
                            mf.setMyLocation(m);
                        }
                    }
                }
            }
        }
    }
    private void removeMapDirectionPolyline(Polyline polyline){
        if( polyline != null ) {
            getMapFragment().removePolyline(polyline);
        }
    }

    /**
     * Tells the client first, sets the run flag, then asks for updates after 500 ms when
     * getLastKnownLocationWithCallback returns true, otherwise at once. The runnable checks
     * isRouteRun again, so a stop within that delay cancels the request. new Handler() binds to
     * the calling thread's Looper, so this must run on a thread that has one.
     */
    public void startRouteDirection(){
        L.d(TAG + " startRouteDirection()");

        routeStateListener.onStart(MapRouteDirectionsHelper.this);
        isRouteRun = true;

        long delayed = 0;
        if( mLocationHelper.getLastKnownLocationWithCallback() ){
            delayed = 500;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRouteRun) return;
                // A null provider is passed here, as in the timeout runnable's fallback branch,
                // and that runnable is handed over as the timeout action.
                mLocationHelper.requestUpdates(
                        null,
                        LOCATION_UPDATE_DELAY,
                        LOCATION_UPDATE_DIST,
                        mLocationRequestTimeoutRunnable);
            }
        }, delayed);
    }

    /**
     * Ends location updates only; the direction, its markers and the polyline stay on the map.
     */
    public void stopRouteDirection(){
        L.d(TAG + " stopRouteDirection()");
        routeStateListener.onStop(MapRouteDirectionsHelper.this);

        isRouteRun = false;
        mLocationHelper.removeUpdates();
    }

    public boolean isRouteDirectionRun(){
        return isRouteRun;
    }
    private FragmentInstanceCaller insCaller;

    /**
     * Looked up on each use, so the helper always works with the host's current map fragment,
     * activity and host fragment.
     */
    public interface FragmentInstanceCaller{
        MainOsmMapFragment getMapFragment();
        FragmentActivity getActivity();
        MainMapFragment getHostFragment();
    }
    private MainOsmMapFragment getMapFragment(){
        return insCaller.getMapFragment();
    }
    private FragmentActivity getActivity(){
        return insCaller.getActivity();
    }
    private MainMapFragment getHostFragment(){
        return insCaller.getHostFragment();
    }


    /**
     * The route is requested through the stored points only; the current location is put in front
     * only by location updates.
     */
    private void startNewDirection(MapDirection newDirection){
        mCurrentRouteDirection.mapDirection = newDirection;
        startDirection(mCurrentRouteDirection.mapDirection.points);
    }
    private void startDirection(Address[] points){
        L.d(TAG + " startDirection()");

        // With fewer than two points no request is made and no listener is told.
        if( points.length > 1) {
            MapboxDirections.Builder clientBuilder = new FixBuilder();
            clientBuilder.setAccessToken(getActivity().getString(R.string.mapbox_app_api_road));

            ArrayList<Waypoint> waypoints = new ArrayList<>();
            for(int i = 0; i < points.length; i++) {
                Address trAddr = points[i];
                // Waypoint takes longitude first; FixBuilder writes the same order into the
                // request.
                Waypoint trAddrWp = new Waypoint(trAddr.longitude, trAddr.latitude);

                waypoints.add(trAddrWp);
            }

            clientBuilder.setWaypoints(waypoints);
            clientBuilder.setProfile("mapbox.driving");

            try {
                MapboxDirections client = clientBuilder.build();
                client.setBaseUrl(DIRECTIONS_BASE_URL);
                // onStart is reported after the call is enqueued; a ServicesException from build
                // is only printed, and then no listener is called.
                client.enqueueCall(directionsResponseCallback);

                directionStateListener.onStart(MapRouteDirectionsHelper.this, mCurrentRouteDirection.mapDirection);
            } catch (ServicesException ex) {
                ex.printStackTrace();
            }
        }
    }

    public Location getLastLocationChanged(){
        return mLastLocationChanged;
    }

    private void setMyLocationMarker(double lat, double lng){
        getMapFragment().setMyLocation(lat, lng, "I");
    }

    /**
     * Builds the marker from the address position, uses addressText as the snippet and turns the
     * drawable resource into a map icon.
     */
    public Marker addRouteMarker(Address addr, String title, int iconId){
        MainOsmMapFragment mapFragment = getMapFragment();

        IconFactory iconFactory = IconFactory.getInstance(getActivity());

        MarkerOptions mo = new MarkerOptions();
        mo.position(new LatLng(addr.latitude, addr.longitude));
        mo.title(title);
        mo.snippet(addr.addressText());

        Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), iconId);
        Icon icon = iconFactory.fromDrawable(iconDrawable);
        mo.icon(icon);

        return mapFragment.addMarker(mo);
    }

    /**
     * The MarkerOptions only carries the LatLng; a marker is removed only if the map fragment
     * finds one at those coordinates.
     */
    public void removeRouteMarker(Address address){
        MainOsmMapFragment mapFragment = getMapFragment();

        MarkerOptions mo = new MarkerOptions();
        mo.position(new LatLng(address.latitude, address.longitude));

        Marker marker = mapFragment.getMarker(mo.getPosition().getLatitude(), mo.getPosition().getLongitude());
        if (marker != null) {
            mapFragment.removeMarker(marker);
        }
    }

    /**
     * Decodes the route geometry at precision 6 and adds it as a new polyline; removing any older
     * polyline is left to the caller.
     */
    private Polyline drawRoute(DirectionsRoute route) {
        LineString lineString = route.asLineString(6);

        List<Position> coordinates = lineString.getCoordinates();

        LatLng[] point = new LatLng[coordinates.size()];
        for (int i = 0; i < coordinates.size(); i++) {
            point[i] = new LatLng(coordinates.get(i).getLatitude(), coordinates.get(i).getLongitude());
            L.d(TAG + " drawRoute() point: " + point[i].getLatitude() + "/" + point[i].getLongitude());
        }

        return getMapFragment().addPolyline(new PolylineOptions()
                        .add(point)
                        .color(Color.parseColor(DIRECTION_LINE_COLOR))
                        .alpha(0.7f)
                        .width(5));
    }

    private Callback<DirectionsResponse> directionsResponseCallback = new Callback<DirectionsResponse>() {

        @Override
        public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
            // When the host fragment is no longer added, the whole response is dropped and no
            // listener is told.
            if( getHostFragment().isAdded() ) {// if host Fragment is still available and added
                L.d(TAG + " directionsResponseCallback Response code: " + response.code());

                if (response.code() == 200) {

                    // A 200 response with no routes only shows a toast; neither onFinish nor
                    // onFailure is called.
                    if (response.body().getRoutes().size() != 0) {
                        mCurrentRouteDirection.route = response.body().getRoutes().get(0);

                        int dist = mCurrentRouteDirection.route.getDistance();
                        L.d(TAG + " directionsResponseCallback getDistance(): " + dist);

                        if (isAutoRoutingEnabled()) {
                            String distKm = "";
                            // The distance, in meters, is shown in km with at most one decimal,
                            // using DecimalFormat's default half-even rounding and default locale:
                            // 2345 gives 2.345 and then "2.3", 1040 gives "1", exactly 1000 gives
                            // "1", and 850 gives "0".
                            if (dist > 1000) {
                                double dKm = dist / 1000.0;
                                DecimalFormat dFormat = new DecimalFormat("#.#");
                                distKm = dFormat.format(dKm);
                            } else if (dist == 1000) {
                                distKm = "1";
                            } else {
                                distKm = "0";
                            }

                            getHostFragment().setBottomBarTitleDistance(distKm);
                        }

                        // The new line is drawn before the old one is removed, so the map always
                        // shows a route while they are swapped.
                        Polyline polyline = drawRoute(mCurrentRouteDirection.route);
                        removeMapDirectionPolyline(mCurrentRouteDirection.polyline);
                        mCurrentRouteDirection.polyline = polyline;

                        directionStateListener.onFinish(MapRouteDirectionsHelper.this, mCurrentRouteDirection.mapDirection);

                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.wrong_route), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any status other than 200 shows a toast and is passed to the client listener
                    // as the error code.
                    String errorText = getActivity().getString(R.string.main_map__new_map_direction_error)
                            + " (Error code: " + response.code() + ")";
                    Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();

                    directionStateListener.onFailure(MapRouteDirectionsHelper.this, mCurrentRouteDirection.mapDirection, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<DirectionsResponse> call, Throwable t) {
            if( getHostFragment().isAdded() ) {
                // Network failures, where there is no status code, report the fixed code 5000; the
                // host-added check matches onResponse.
                directionStateListener.onFailure(MapRouteDirectionsHelper.this, mCurrentRouteDirection.mapDirection, 5000);
            }
        }
    };


    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            L.d(TAG + " onLocationChanged() lat/lng: " + location.getLatitude() + "/" + location.getLongitude());
            // Stored and sent to the client before the marker is moved, so getLastLocationChanged
            // already returns this fix inside the client callback.
            mLastLocationChanged = location;
            routeStateListener.onLocationChanged(MapRouteDirectionsHelper.this, location);

            setMyLocationMarker(location.getLatitude(), location.getLongitude());

            if( isAutoRoutingEnabled ) {
                // Recentring follows the auto-routing flag, so without it the marker moves but the
                // camera stays where it is.
                getMapFragment().setPositionTo(location.getLatitude(), location.getLongitude(), true);
            }

            if ( mCurrentRouteDirection.mapDirection != null) {
                Address[] points = mCurrentRouteDirection.mapDirection.points;
                // One slot longer than points, with the current position first: three direction
                // points give a four-point request that starts at the device.
                Address[] pDiretion = new Address[points.length + 1];

                Address myLocAddr = new Address();
                myLocAddr.latitude = location.getLatitude();
                myLocAddr.longitude = location.getLongitude();
                // The string passed here is only a provider label that distanceTo needs; these
                // Location objects exist only to measure distances.
                Location myLoc = new Location("M");
                myLoc.setLatitude(myLocAddr.latitude);
                myLoc.setLongitude(myLocAddr.longitude);
                pDiretion[0] = myLocAddr;

                for (int i = 0; i < points.length; i++) {
                    Address point = points[i];
                    pDiretion[i + 1] = point;

                    Location pointLoc = new Location("P");
                    pointLoc.setLatitude(point.latitude);
                    pointLoc.setLongitude(point.longitude);

                    double distInMtr = myLoc.distanceTo(pointLoc);
                    L.d(TAG + " distInMtr: " + distInMtr);

                    // Every point is tested on every fix, so a point stays visited or visible on
                    // each update while the device is within range.
                    if( distInMtr <= DISTANCE_TO_POINT_VISITED ){
                        routeStateListener.onDirectionPointVisited(MapRouteDirectionsHelper.this, point, new LatLng(myLocAddr.latitude, myLocAddr.longitude), distInMtr);
                    }else if( distInMtr <= DISTANCE_TO_POINT_VISIBLE ){
                        routeStateListener.onDirectionPointVisible(MapRouteDirectionsHelper.this, point, new LatLng(myLocAddr.latitude, myLocAddr.longitude), distInMtr);
                    }
                }

                // Rebuild the route starting from the current location
                startDirection(pDiretion);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            L.d(TAG + " onStatusChanged()");
            // A provider status change restarts updates through stop and start, so the client sees
            // onStop and then onStart.
            if( isRouteDirectionRun() ){
                stopRouteDirection();
                startRouteDirection();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            L.d(TAG + " onProviderEnabled()");
        }

        @Override
        public void onProviderDisabled(String provider) {
            L.d(TAG + " onProviderDisabled()");

            // Only reported to the client; isRouteRun stays true and updates are not removed here.
            routeStateListener.onFailure(MapRouteDirectionsHelper.this);
        }
    };

    /**
     * Forwards each event to the client listener only when one is set, so client listeners are
     * optional and a listener swapped through initHelper takes effect at once.
     */
    private RouteStateListener routeStateListener = new RouteStateListener() {
        @Override
        public void onStart(MapRouteDirectionsHelper helper) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onStart(helper);
            }
        }

        @Override
        public void onLocationChanged(MapRouteDirectionsHelper helper, Location location) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onLocationChanged(helper, location);
            }
        }

        @Override
        public void onLocationTimeout(MapRouteDirectionsHelper helper) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onLocationTimeout(helper);
            }
        }

        @Override
        public void onDirectionPointVisible(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onDirectionPointVisible(helper, point, myLatLng, distanceInMeters);
            }
        }

        @Override
        public void onDirectionPointVisited(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onDirectionPointVisited(helper, point, myLatLng, distanceInMeters);
            }
        }

        @Override
        public void onStop(MapRouteDirectionsHelper helper) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onStop(helper);
            }
        }

        @Override
        public void onFailure(MapRouteDirectionsHelper helper) {
            if (mClientRouteStateListener != null) {
                mClientRouteStateListener.onFailure(helper);
            }
        }
    };

    /**
     * Same forwarding as routeStateListener, for route request events; a null client listener
     * makes each call do nothing.
     */
    private DirectionStateListener directionStateListener = new DirectionStateListener() {
        @Override
        public void onStart(MapRouteDirectionsHelper helper, MapDirection mapDirection) {
            if (mClientDirectionStateListener != null) {
                mClientDirectionStateListener.onStart(helper, mapDirection);
            }
        }

        @Override
        public void onFinish(MapRouteDirectionsHelper helper, MapDirection mapDirection) {
            if (mClientDirectionStateListener != null) {
                mClientDirectionStateListener.onFinish(helper, mapDirection);
            }
        }

        @Override
        public void onFailure(MapRouteDirectionsHelper helper, MapDirection mapDirection, int errorCode) {
            if (mClientDirectionStateListener != null) {
                mClientDirectionStateListener.onFailure(helper, mapDirection, errorCode);
            }
        }
    };

    private boolean onProviderDisabledCalled = false;
    /**
     * Handed to each requestUpdates call as the timeout action. When a session is running it tells
     * the client and, if auto-refresh is on, restarts updates: with GPS enabled and a provider
     * other than network it switches to the network provider, otherwise it asks again with a null
     * provider. So a GPS timeout moves to network, and a network timeout falls back to the null
     * provider.
     */
    private Runnable mLocationRequestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRouteDirectionRun()) {
                routeStateListener.onLocationTimeout(MapRouteDirectionsHelper.this);

                if(isAutoRefreshTimeoutEnabled ){
                    mLocationHelper.removeUpdates();

                    if (mLocationHelper.isGpsProviderEnabled()
                            && !mLocationHelper.getCurrentLocationProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                        L.d(TAG + " LocationRequestTimeoutRunnable use NETWORK_PROVIDER");

                        mLocationHelper.requestUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_DELAY, LOCATION_UPDATE_DIST,
                                MapRouteDirectionsHelper.this.mLocationRequestTimeoutRunnable);
                    } else {
                        L.d(TAG + " LocationRequestTimeoutRunnable use BEST_PROVIDER");

                        mLocationHelper.requestUpdates(null, LOCATION_UPDATE_DELAY, LOCATION_UPDATE_DIST,
                                MapRouteDirectionsHelper.this.mLocationRequestTimeoutRunnable);
                    }
                }
            }
        }
    };


    /**
     * Location-session events: start and stop follow start/stopRouteDirection, onFailure follows a
     * disabled provider, and the point callbacks use the 20 m and 40 m thresholds.
     */
    public interface RouteStateListener {
        void onStart(MapRouteDirectionsHelper helper);
        void onLocationChanged(MapRouteDirectionsHelper helper, Location location);
        void onLocationTimeout(MapRouteDirectionsHelper helper);
        void onDirectionPointVisible(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters);
        void onDirectionPointVisited(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters);
        void onStop(MapRouteDirectionsHelper helper);
        void onFailure(MapRouteDirectionsHelper helper);
    }

    /**
     * Route-request events: onStart after enqueueing, onFinish after the polyline is drawn,
     * onFailure with the status code or 5000.
     */
    public interface DirectionStateListener {
        void onStart(MapRouteDirectionsHelper helper, MapDirection mapDirection);
        void onFinish(MapRouteDirectionsHelper helper, MapDirection mapDirection);
        void onFailure(MapRouteDirectionsHelper helper, MapDirection mapDirection, int errorCode);
    }

    // Builder that formats waypoints with an English locale
    private static class FixBuilder extends MapboxDirections.Builder {
        /**
         * Kept here because the overridden setters never call super, so getWaypoints reads only
         * these fields.
         */
        private List<Waypoint> _waypoints;
        private Waypoint _origin;
        private Waypoint _destination;

        @Override
        public FixBuilder setWaypoints(List<Waypoint> waypoints) {
            _waypoints = waypoints;
            return this;
        }

        @Override
        public FixBuilder setOrigin(Waypoint origin) {
            _origin = origin;
            return this;
        }

        @Override
        public FixBuilder setDestination(Waypoint destination) {
            _destination = destination;
            return this;
        }

        /**
         * When both origin and destination are set they replace the list. Each waypoint becomes
         * longitude,latitude with six decimals, joined by semicolons: lon 2.35 and lat 48.85 give
         * "2.350000,48.850000"; an empty or unset list gives "". A locale with a decimal comma
         * would otherwise mix that comma with the coordinate separator.
         */
        @Override
        public String getWaypoints() {
            String waypointsFormatted = "";
            if (_origin != null && _destination != null) {
                _waypoints = new ArrayList<>(Arrays.asList(_origin, _destination));
            }
            if (_waypoints != null && _waypoints.size() != 0) {
                List<String> pieces = new ArrayList<>();
                for (Waypoint waypoint : _waypoints) {
                    pieces.add(String.format(Locale.ENGLISH, "%f,%f", waypoint.getLongitude(), waypoint.getLatitude()));
                }
                waypointsFormatted = TextUtils.join(";", pieces);
            }
            return waypointsFormatted;
        }

    }

    /**
     * Holds the requested direction, the first route of the latest successful response, and the
     * polyline drawn for that route.
     */
    public static class MapRouteDirection {
        public MapDirection mapDirection;
        public DirectionsRoute route;
        public Polyline polyline;
    }
}
