/*
 * Shows a map in a child fragment and lays controls over it: locate and zoom buttons, a compass
 * button that switches on sensor-driven map rotation, a floating menu for choosing, refreshing or
 * removing a route, and bottom panels for the current order. The child map fragment is attached
 * after a delay, and its creation callback does the real set-up: it wires map listeners, draws the
 * configured markers, restores a direction tracked in the database and starts the route helper and
 * the order request. A direction always passes through setMapDirection, which swaps the markers
 * kept in mMapConfig.showDirection and hands the route to MapRouteDirectionsHelper. The helper
 * reports visited points back, and these either shorten the route or end it. Lifecycle calls are
 * forwarded to the helper in order, and a rotation-vector listener turns the camera while
 * auto-rotate is on.
 */
package com.prinotec.road.fragment.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.s2b.roadsdk.model.Address;
import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.model.OrderPoint;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.MapDirectionsSelectorActivity;
import com.prinotec.road.database.TableMapDirection;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.osm.MainOsmMapFragment;
import com.prinotec.road.fragment.order.OrdersCurrentViewHelper;
import com.prinotec.road.map.MapMarker;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.model.MapDirection;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Some state used by auto-rotate and by the floating menu is declared further down, next to the
 * methods that use it, but it belongs to the same instance as the fields here.
 */
public class MainMapFragment extends BaseFragment {

    public static final String TAG = "MainMapFragment";
    /**
     * The same code is passed to the selector intent and to the host activity's
     * startActivityForResult, and onActivityResult matches on it to read the chosen direction.
     */
    public static final int GET_MAP_DIRECTIONS_REQ_CODE = 2001;

    /**
     * Tag under which switchContent adds the child map fragment and under which getMapFragment
     * finds it again; both must use this exact string or every map lookup returns null.
     */
    private String CONTENT_TAG = TAG + "default_content_tag";
    /**
     * Numbered blue marker icons indexed by route point position in setMapDirection: point 0 gets
     * the "1" icon, point 1 the "2" icon, and so on, with nine entries in all.
     */
    private final int[] MARKERS_RES_IDS = {R.drawable.ic__map_marker__numb_1__blue, R.drawable.ic__map_marker__numb_2__blue,
            R.drawable.ic__map_marker__numb_3__blue, R.drawable.ic__map_marker__numb_4__blue,
            R.drawable.ic__map_marker__numb_5__blue, R.drawable.ic__map_marker__numb_6__blue,
            R.drawable.ic__map_marker__numb_7__blue, R.drawable.ic__map_marker__numb_8__blue, R.drawable.ic__map_marker__numb_9__blue};
    /**
     * Armed by a map scroll, by the locate button when the map has more than one marker, or after
     * a direction is spanned; the next back press then zooms out to show all markers once and
     * clears it.
     */
    public boolean isOnBackPressedSpanAll;
    /**
     * Created in onCreateView on the main thread; every delayed step (map attach, map-created
     * set-up, applying a chosen direction, opening an info window) is posted through it.
     */
    private Handler mUiHandler;
    private LinearLayout mBottomContainer;
    private LinearLayout mBottomBarContainer;
    private RelativeLayout mBottomBarTitleContainer;
    private FrameLayout mBottomBarTitleBg;
    private TextView mBottomBarTitleTime;
    private TextView mBottomBarTitleDate;
    private TextView mBottomBarTitleDistance;
    private Button mBottomBarTitleBtn;
    private ImageView mBottomBarTitleTitleIcon;
    private TextView mBottomBarTitleTitleTxt;
    private LinearLayout mBottomBarTitleTitleHide;

    private ImageButton mMapControlBtn;
    private RelativeLayout mMapControlBtnContainer;
    private ImageButton mMapControlPlusBtn;
    private RelativeLayout mMapControlPlusBtnContainer;
    private ImageButton mMapControlMinusBtn;
    private RelativeLayout mMapControlMinusBtnContainer;

    /**
     * Full-screen overlay holding the floating menu; it starts hidden and is toggled only by
     * setFloatingMenuVisibility.
     */
    private RelativeLayout mFloatingMenuContainer;
    private RelativeLayout mFloatingBtnContainer;
    private ImageButton mFloatingBtn;
    private Button mFloatingMenuBgBtn;
    private LinearLayout mFloatingMenuListContainer;
    /**
     * Row of the "remove directions" menu item, kept so it can be shown while a direction is drawn
     * and hidden once it is removed.
     */
    private View mFloationMenuItemRemoveDirection;

    private RelativeLayout mMapControlsContainer;
    private ImageButton mMapCompassBtn;
    private RelativeLayout mMapCompassBtnContainer;

    /**
     * Obtained lazily the first time auto-rotate is switched on, so it stays null until then;
     * onResume and onPause check for null for that reason.
     */
    private SensorManager mSensorManager;

    private boolean isFirstLaunch;
    /**
     * Built anew in every onCreateView and given every lifecycle callback of this fragment, so it
     * must exist before onResume runs.
     */
    private MapRouteDirectionsHelper mMapRouteHelper;
    private OrdersCurrentViewHelper mOrderViewHelper;
    private MapConfig mMapConfig;
    private ArrayList<Order> mOrdersList;
    /**
     * Last non-null order received from the orders helper, used to decide whether a newly fetched
     * order should prompt again.
     */
    private Order mLastOrder;
    /**
     * True only after setOrderMapDirection; setMapDirection resets it to false. It decides whether
     * a visited point shortens the route and whether a fetched order opens the confirm dialog.
     */
    private boolean isOrderDirectionMode;

    /**
     * With a null config no arguments are set, and onCreateView then builds a default config that
     * only has updateMyLocation switched on.
     */
    public static MainMapFragment newInstance(MapConfig mapConfig) {
        MainMapFragment fragment = new MainMapFragment();
        if (mapConfig != null) {
            Bundle args = MapConfig.toBundle(mapConfig);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public static MainMapFragment newInstance() {
        MainMapFragment fragment = MainMapFragment.newInstance(null);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_map, container, false);
        // The config is rebuilt from the arguments on every view creation, so changes made to
        // mMapConfig earlier, such as showDirection, are not carried over.
        Bundle args = getArguments();
        if (args != null) {
            mMapConfig = MapConfig.fromBundle(args);
        } else {
            mMapConfig = new MapConfig();
            // Set def settings
            mMapConfig.updateMyLocation = true;
        }
        isFirstLaunch = true;
        // Get sensor manager to use auto rotate map feature
        SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor rvsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        isRotationSensorAvailable = (rvsensor != null) ? true : false;
        mUiHandler = new Handler();
        // The helper gets the saved state so it can restore itself, and the caller interface so it
        // can reach the activity, this fragment and the current map child.
        mMapRouteHelper = new MapRouteDirectionsHelper(savedInstanceState, fragmentInstanceCaller);
        mMapRouteHelper.setAutoRoutingEnabled(true);
        mMapRouteHelper.setAutoRefreshTimeoutEnabled(true);
        // Views
        final boolean isTabletDevice = DeviceUtils.isTabletDevice(getActivity());
        mBottomContainer = (LinearLayout) view.findViewById(R.id.bottom__container);
        mBottomBarTitleContainer = (RelativeLayout) view.findViewById(R.id.bottom_bar_title_container);
        if (isTabletDevice) {
            ViewGroup.LayoutParams params = mBottomBarTitleContainer.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.main_map__bottom_panel_width);
            mBottomBarTitleContainer.setLayoutParams(params);
        }
        // The order title bar stays hidden until an order route is accepted in
        // showOrderNewDirectionDialog.
        mBottomBarTitleContainer.setVisibility(View.GONE);
        mBottomBarTitleBg = (FrameLayout) view.findViewById(R.id.bottom_bar_title__bg);
        mBottomBarTitleTime = (TextView) view.findViewById(R.id.bottom_bar_title__time);
        mBottomBarTitleDate = (TextView) view.findViewById(R.id.bottom_bar_title__date);
        mBottomBarTitleTitleIcon = (ImageView) view.findViewById(R.id.bottom_bar_title__title_icon);
        mBottomBarTitleTitleTxt = (TextView) view.findViewById(R.id.bottom_bar_title__title);
        mBottomBarTitleTitleHide = (LinearLayout) view.findViewById(R.id.bottom_bar_title__title_hide);
        mBottomBarTitleTitleHide.setVisibility(View.GONE);
        mBottomBarTitleDistance = (TextView) view.findViewById(R.id.direction_distance_txt);
        mBottomBarTitleDistance.setText("0");
        mBottomBarTitleBtn = (Button) view.findViewById(R.id.bottom_bar_title__btn);
        mBottomBarTitleBtn.setOnClickListener(onClickListener);
        mBottomBarContainer = (LinearLayout) view.findViewById(R.id.bottom_panel_container);
        if (isTabletDevice) {
            ViewGroup.LayoutParams params = mBottomBarContainer.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.main_map__bottom_panel_width);
            mBottomBarContainer.setLayoutParams(params);
        }
        mBottomBarContainer.setVisibility(View.GONE);
        // Orders list utils
        mOrderViewHelper = new OrdersCurrentViewHelper(mBottomBarContainer, fragmentInstanceCaller, onOrderStatusChanged);
        // Map control buttons
        mMapControlsContainer = (RelativeLayout) view.findViewById(R.id.map_actions__controls_container);
        mMapControlsContainer.setVisibility(View.VISIBLE);
        mMapControlBtnContainer = (RelativeLayout) view.findViewById(R.id.map_action__map_control);
        mMapControlBtnContainer.setVisibility(View.VISIBLE);
        mMapControlBtn = (ImageButton) view.findViewById(R.id.map_action__map_control_btn);
        mMapControlBtn.setOnClickListener(onClickListener);
        mMapControlPlusBtnContainer = (RelativeLayout) view.findViewById(R.id.map_action__map_zoom_plus);
        mMapControlPlusBtnContainer.setVisibility(View.VISIBLE);
        mMapControlPlusBtn = (ImageButton) view.findViewById(R.id.map_action__map_zoom_plus_btn);
        mMapControlPlusBtn.setOnClickListener(onClickListener);
        mMapControlMinusBtnContainer = (RelativeLayout) view.findViewById(R.id.map_action__map_zoom_minus);
        mMapControlMinusBtnContainer.setVisibility(View.VISIBLE);
        mMapControlMinusBtn = (ImageButton) view.findViewById(R.id.map_action__map_zoom_minus_btn);
        mMapControlMinusBtn.setOnClickListener(onClickListener);
        // Map compass button
        mMapCompassBtnContainer = (RelativeLayout) view.findViewById(R.id.map_action__map_compass);
        // This call only touches mMapCompassBtnContainer, so it can run before the button itself
        // is looked up.
        setMapCompassBtnVisible(true);
        mMapCompassBtn = (ImageButton) view.findViewById(R.id.map_action__map_compass_btn);
        mMapCompassBtn.setOnClickListener(onClickListener);
        // Menu
        mFloatingBtnContainer = (RelativeLayout) view.findViewById(R.id.floating_btn__layout);
        mFloatingBtn = (ImageButton) view.findViewById(R.id.floating_btn);
        mFloatingBtn.setOnClickListener(onClickListener);
        // Must run before any addFloatingMenuItem call, because it assigns the list container that
        // the items are added to.
        setupFloatingMenu(view);
        // Create default menu items
        FloatMenuItem menuItem = new FloatMenuItem();
        menuItem.title = getString(R.string.main_map__floating_menu__remove_directions_item_title);
        menuItem.logoResId = R.drawable.ic_remove_directions_black;
        menuItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is closed first because closing restores the panel visibilities saved
                // when it opened; the panels are hidden only after that, so the restore cannot
                // bring them back.
                setFloatingMenuVisibility(false);
                mFloationMenuItemRemoveDirection.setVisibility(View.GONE);
                setMapCompassBtnVisible(true);
                setAutoRotateEnabled(false);
                // Hide order panels
                setBottomPanelVisibility(false);
                mBottomBarTitleContainer.setVisibility(View.GONE);
                mOrderViewHelper.removeViews();
                // Remove map direction
                mMapRouteHelper.removeDirection();
                setMapDirection(null);
                // Restart helper
                mMapRouteHelper.stopRouteDirection();
                mMapRouteHelper.startRouteDirection();
                // Disable direction in db
                TableMapDirection.disableDirectionTrackedFromDb(getActivity());
            }
        };
        // The returned row is kept so setMapDirection can show it once a direction exists.
        mFloationMenuItemRemoveDirection = addFloatingMenuItem(menuItem);
        mFloationMenuItemRemoveDirection.setVisibility(View.GONE);
        menuItem = new FloatMenuItem();
        menuItem.title = getString(R.string.main_map__floating_menu__update_map_item_title);
        menuItem.logoResId = R.drawable.ic_refresh_arrow_black_48dp;
        // Resets the map like "remove directions" but leaves the database untouched, so the rerun
        // of the map-created set-up reads the tracked direction back and redraws it.
        menuItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFloatingMenuVisibility(false);
                mFloationMenuItemRemoveDirection.setVisibility(View.GONE);
                setMapCompassBtnVisible(true);
                setAutoRotateEnabled(false);
                // Hide order panels
                setBottomPanelVisibility(false);
                mBottomBarTitleContainer.setVisibility(View.GONE);
                mOrderViewHelper.removeViews();
                // Remove map direction
                mMapRouteHelper.removeDirection();
                setMapDirection(null);
                // Restart helper
                mMapRouteHelper.stopRouteDirection();
                mMapRouteHelper.startRouteDirection();
                // Redraw map config
                onMapCreatedListener.onMapCreated(getMapFragment());
            }
        };
        addFloatingMenuItem(menuItem);
        menuItem = new FloatMenuItem();
        menuItem.title = getString(R.string.main_map__floating_menu__directions_item_title);
        menuItem.logoResId = R.drawable.ic_directions_black;
        // Opens the direction selector; its result comes back through onActivityResult under
        // GET_MAP_DIRECTIONS_REQ_CODE.
        menuItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide menu
                setFloatingMenuVisibility(false);
                setMapCompassBtnVisible(true);
                // Start MapDirections activity
                Intent intent = MapDirectionsSelectorActivity.getIntent(getActivity(), GET_MAP_DIRECTIONS_REQ_CODE);
                getActivity().startActivityForResult(intent, GET_MAP_DIRECTIONS_REQ_CODE);
            }
        };
        addFloatingMenuItem(menuItem);
        mOrdersList = new ArrayList<>();
        // Set def views behaviour
        mMapControlBtn.setVisibility(View.VISIBLE);
        mBottomContainer.setVisibility(View.VISIBLE);

        BaseFragment mContent;
        // After recreation the child map is fetched from the saved state and its creation listener
        // is set again, because the listener points at this new instance; otherwise a new map
        // fragment is made with the listener.
        if (savedInstanceState != null) {
            // If has been recreated
            mContent = (MainOsmMapFragment) getChildFragmentManager().getFragment(savedInstanceState, "CONTENT_MAP_FRAGMENT");
            ((MainOsmMapFragment) mContent).setOnMapCreatedListener(onMapCreatedListener);
        } else {
            mContent = MainOsmMapFragment.newInstance(onMapCreatedListener);
        }

        // The child fragment is not attached yet when this returns: switchContent posts the
        // transaction with a delay, so getMapFragment returns null until it runs.
        setupMap(mContent);

        // Set content shown
        onContentShown();

        // Action bar setup
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);
        // Reset hidden state of location settings dialog
        PrefUtils.setLocationEnabledDialogHide(getActivity(), false);
        getMainActivity().getContentWrapper().checkLocationProviders(true);

        return view;
    }

    /**
     * Re-applies the toolbar title and shadow each time the map content is shown; swiping of the
     * sliding pane is turned off only under MainActivity.
     */
    @Override
    public void onContentShown() {
        super.onContentShown();
        L.d("MainMapFragment onContentShown()");

        // Disable swiping only when hosted by MainActivity
        if (getActivity() instanceof MainActivity) {
            getMainActivity().getSlidingPaneLayout().disableSwiping();
        }

        // Show toolbar bottom shadow
        getActionBarHybrid().setShowShadowBottom(true);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__map_item__title));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The child map is saved under the key that onCreateView reads back; the helper writes its
        // own state into the same bundle.
        if (getMapFragment() != null) {
            getChildFragmentManager().putFragment(outState, "CONTENT_MAP_FRAGMENT", getMapFragment());
        }
        mMapRouteHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back press is handled in priority order: switch off auto-rotate, then zoom out to all
     * markers when armed and more than one marker exists, then close the floating menu, and only
     * after that delegate to the route helper. Only the last branch's result is returned; the
     * first three return false.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (isAutoRotateEnabled()) {
            setAutoRotateEnabled(false);
        } else if (isOnBackPressedSpanAll && getMapFragment() != null && getMapFragment().getMarkersCount() > 1) {
            isOnBackPressedSpanAll = false;
            setZoomSpanAll();
        } else if (mFloatingMenuContainer.getVisibility() == View.VISIBLE) {
            setFloatingMenuVisibility(false);
        } else {
            // The helper is set in onCreateView, so the fragment's own handling is used only if
            // the view was never created.
            if (mMapRouteHelper != null) {
                result = mMapRouteHelper.onBackPressed();
            } else {
                result = super.onBackPressed();
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        L.d("MainMapFragment onResume()");
        mMapRouteHelper.onResume();
        super.onResume();

        // Re-registers the rotation listener that onPause removed, so auto-rotate resumes after
        // the screen returns; the flag itself is not changed by pausing.
        if (isAutoRotateEnabled && mSensorManager != null) {
            mSensorManager.registerListener(sensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        L.d("MainMapFragment onPause()");
        mMapRouteHelper.onPause();
        super.onPause();

        // Stops sensor events while the fragment is not in the foreground, keeping
        // isAutoRotateEnabled set so onResume can register again.
        if (isAutoRotateEnabled && mSensorManager != null) {
            mSensorManager.unregisterListener(sensorEventListener);
        }
    }

    @Override
    public void onStop() {
        L.d("MainMapFragment onStop()");
        mMapRouteHelper.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        L.d("MainMapFragment onDestroyView()");
        mMapRouteHelper.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d("MainMapFragment onDestroy()");
        mMapRouteHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the direction selector result is handled here; every result, this one included, is
        // still passed to the helper at the end.
        switch (requestCode) {
            case GET_MAP_DIRECTIONS_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    data.getIntExtra("REQ_CODE", 0);
                    MapDirection direction = data.getParcelableExtra("MAP_DIRECTION");
                    // The direction is stamped with the current time before it is stored as the
                    // new tracked direction.
                    direction.dateCreated = System.currentTimeMillis();
                    for (int i = 0; i < direction.points.length; i++) {
                        L.d("MainMapFragment onActivityResult() direction.point directionPosition: " + direction.points[i].directionPosition);
                        L.d("MainMapFragment onActivityResult() direction.point address: " + direction.points[i].addressText());
                    }
                    // Save selected direction to database
                    final MapDirection directionDb = TableMapDirection.setDirectionNewTrackedToDb(getActivity(), direction);
                    // A leading MY_LOCATION point is dropped only from this in-memory copy, not
                    // from the stored row: for points [MY_LOCATION, A, B] the array becomes [A,
                    // B], so markers are drawn only for A and B. onMapCreated repeats the same
                    // trim when the row is read back.
                    if (!TextUtils.isEmpty(directionDb.points[0].type) && directionDb.points[0].type.equals("MY_LOCATION")) {
                        L.d("MainMapFragment onActivityResult() find MY_LOCATION points.length: " + directionDb.points.length);
                        Address[] addDirect = new Address[directionDb.points.length - 1];
                        for (int i = 1; i < directionDb.points.length; i++) {
                            addDirect[i - 1] = directionDb.points[i];
                        }
                        directionDb.points = addDirect;
                        L.d("MainMapFragment onActivityResult() remove MY_LOCATION points.length: " + directionDb.points.length);
                    }
                    // Set default route direction
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Hide order panel
                                setBottomPanelVisibility(false);
                                mBottomBarTitleContainer.setVisibility(View.GONE);
                                mOrderViewHelper.removeViews();
                                Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                                setAutoRotateEnabled(false);
                                // Auto-rotate is switched off before the new direction is drawn,
                                // so the span-all zoom in setMapDirection is not overridden by the
                                // rotating camera.
                                setMapDirection(directionDb);
                                // Restart helper
                                mMapRouteHelper.stopRouteDirection();
                                mMapRouteHelper.startRouteDirection();
                            }
                        }
                    }, 300);
                }
                break;
        }

        mMapRouteHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The map is never replaced directly; it always goes through switchContent and its delayed
     * transaction.
     */
    private void setupMap(BaseFragment fragment) {
        switchContent(fragment);
    }

    /**
     * Swaps the map for an empty BaseFragment with an immediate commit, and does so only when a
     * map child is currently attached.
     */
    private void hideMap() {
        MainOsmMapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            switchContent(null);
        }
    }

    /**
     * Draws new markers for the direction on the map and calculates the new direction
     */
    private void setMapDirection(MapDirection mapDirection) {
        // The old direction's markers are taken from mMapConfig.showDirection, so that field must
        // always hold the direction whose markers are on the map.
        L.d("MainMapFragment setMapDirection()");
        // Clear maps markers
        MapDirection mapDr = mMapConfig.showDirection;
        // Remove old
        if (mapDr != null && mapDr.points != null) {
            L.d("MainMapFragment setMapDirection() Remove old markers");
            mMapRouteHelper.removeMapDirectionPoints(mapDr.points);
        }
        // The span-all flag is cleared first and set again only if the new direction has points to
        // span.
        isOnBackPressedSpanAll = false;
        mMapConfig.showDirection = mapDirection;
        mapDr = mapDirection;

        // A null direction only clears: old markers go, showDirection becomes null and the
        // remove-direction item keeps its current visibility.
        if (mapDirection != null) {
            // Draw new markers
            for (int i = 0; i < mapDr.points.length; i++) {
                // Set map marker info
                int iconResId = MARKERS_RES_IDS[i];
                String title;
                // Every point but the last is titled as a transit point and the last as the
                // finish; with three points the titles are transit, transit, finish.
                if (i != mapDr.points.length - 1) {
                    title = getString(R.string.map_directions_selector__listitem__add_transit_point__title);
                } else {
                    title = getString(R.string.map_directions_selector__listitem__add_finish_point__title);
                }
                // Add to map
                mMapRouteHelper.addRouteMarker(mapDr.points[i], title, iconResId);
            }

            // Set zoom to span all
            if (mapDr.points.length > 0) {
                setZoomSpanAll();
                isOnBackPressedSpanAll = true;
            }

            // Draw direction
            mMapRouteHelper.setDirectionAsync(mapDr);

            // Set visible remove direction btn
            mFloationMenuItemRemoveDirection.setVisibility(View.VISIBLE);
        }

        // Set disabled default order map direction mode
        isOrderDirectionMode = false;
    }

    /**
     * Builds a direction from an order, merges saved visited flags, stores it as the tracked
     * direction and draws it. Order mode is switched on only after setMapDirection, which would
     * otherwise clear it.
     */
    public void setOrderMapDirection(Order order) {
        // Create empty direction object, show it as points on map and build route
        MapDirection oldDirection = mMapConfig.showDirection;
        if (oldDirection != null && oldDirection.points != null) {
            mMapRouteHelper.removeMapDirectionPoints(oldDirection.points);
        }
        mMapConfig.showDirection = new MapDirection();
        mMapConfig.showDirection.dateCreated = System.currentTimeMillis();
        // An empty order id becomes 0; a non-empty id is parsed as a long and throws if it is not
        // numeric.
        mMapConfig.showDirection.orderId = (!TextUtils.isEmpty(order.id)) ? Long.valueOf(order.id) : 0;
        mMapConfig.showDirection.orderName = order.name;

        // With a status id of 13 or above the route has only the first destination point; below
        // that it runs from the first shipment point to the first destination point.
        if (Integer.valueOf(order.statusId) >= 13) {
            OrderPoint currentPoint = order.destinationOrderPoints[0];
            mMapConfig.showDirection.points = new Address[1];
            mMapConfig.showDirection.points[0] = currentPoint.address;
        } else {
            mMapConfig.showDirection.points = new Address[2];
            mMapConfig.showDirection.points[0] = order.shipmentOrderPoints[0].address;
            mMapConfig.showDirection.points[1] = order.destinationOrderPoints[0].address;
        }

        // Check visited points for current order if saved
        MapDirection trackDirection = TableMapDirection.getDirectionTrackedFromDb(getActivity());
        // Visited flags are carried over only when a tracked direction exists for the same
        // non-zero order id; the old row is removed because a new one is stored below.
        if (trackDirection != null && trackDirection.orderId != 0 && trackDirection.orderId == mMapConfig.showDirection.orderId) {
            L.d("MainMapFragment onMapCreated() showDirection != null Remove old track");
            // Remove old direction from db
            TableMapDirection.removeDirectionTrackedFromDb(getActivity());

            for (int i = 0; i < mMapConfig.showDirection.points.length; i++) {
                Address showDirectionP = mMapConfig.showDirection.points[i];
                for (Address adrr : trackDirection.points) {
                    // Update changes
                    if (showDirectionP.latitude == adrr.latitude && showDirectionP.longitude == adrr.longitude) {
                        showDirectionP.visited = adrr.visited;
                        mMapConfig.showDirection.points[i] = showDirectionP;
                    }
                }
            }
        }

        // Track current direction in db
        // Same as for creating direction from selector activity
        mMapConfig.showDirection = TableMapDirection.setDirectionNewTrackedToDb(getActivity(), mMapConfig.showDirection);
        // Set map direction as usual
        setMapDirection(mMapConfig.showDirection);
        isOrderDirectionMode = true;
        // The helper is restarted after the direction is set, so it tracks the new order route
        // from the start.
        mMapRouteHelper.stopRouteDirection();
        mMapRouteHelper.startRouteDirection();
    }

    /**
     * Fills the time and date fields of the order title bar.
     */
    public void setBottomBarTitleDate(String time, String date) {
        mBottomBarTitleTime.setText(time);
        mBottomBarTitleDate.setText(date);
    }

    /**
     * Sets the title text and its icon; these views are hidden while the bottom panel is open, and
     * the hide handle is shown instead.
     */
    public void setBottomBarTitleText(String text, int iconResId) {
        mBottomBarTitleTitleTxt.setText(text);
        mBottomBarTitleTitleIcon.setImageResource(iconResId);
    }

    /**
     * Replaces the distance text, which starts as "0".
     */
    public void setBottomBarTitleDistance(String distance) {
        mBottomBarTitleDistance.setText(distance);
    }

    /**
     * Does nothing when the panel is already in the requested state. Otherwise the outer container
     * fades out, the panel's visibility changes when that fade ends, and the container fades back
     * in, so the change happens while the container is invisible.
     */
    private void setBottomPanelVisibility(boolean visible) {
        if (visible && mBottomBarContainer.getVisibility() != View.VISIBLE) {
            mBottomContainer.setVisibility(View.GONE);
            Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomBarContainer.setVisibility(View.VISIBLE);
                    mBottomContainer.setVisibility(View.VISIBLE);
                    Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
                    mBottomContainer.startAnimation(a);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomContainer.startAnimation(animOut);

            // While the panel is open the title bar shows the hide handle in place of its icon and
            // text; the else branch swaps them back.
            mBottomBarTitleTitleIcon.setVisibility(View.GONE);
            mBottomBarTitleTitleTxt.setVisibility(View.GONE);

            mBottomBarTitleTitleHide.setVisibility(View.VISIBLE);
        } else if (!visible && mBottomBarContainer.getVisibility() != View.GONE) {
            mBottomContainer.setVisibility(View.GONE);
            Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomBarContainer.setVisibility(View.GONE);
                    mBottomContainer.setVisibility(View.VISIBLE);
                    Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
                    mBottomContainer.startAnimation(a);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomContainer.startAnimation(animOut);

            mBottomBarTitleTitleHide.setVisibility(View.GONE);

            mBottomBarTitleTitleIcon.setVisibility(View.VISIBLE);
            mBottomBarTitleTitleTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the menu views and lets a tap on the dimmed background toggle the menu, keeping the
     * compass button shown exactly when the menu is hidden.
     */
    private void setupFloatingMenu(View view) {
        mFloatingMenuContainer = (RelativeLayout) view.findViewById(R.id.floating_menu_container);
        mFloatingMenuContainer.setVisibility(View.GONE);
        mFloatingMenuListContainer = (LinearLayout) view.findViewById(R.id.floating_menu_list_container);
        mFloatingMenuBgBtn = (Button) view.findViewById(R.id.floating_menu_bg_btn);
        mFloatingMenuBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = (mFloatingMenuContainer.getVisibility() != View.VISIBLE) ? true : false;
                setFloatingMenuVisibility(isVisible);
                setMapCompassBtnVisible((isVisible) ? false : true);
            }
        });
    }

    /**
     * Opening saves the current visibility of both bottom panels and hides them; closing restores
     * them only if something was saved, with -1 meaning the menu has not been opened yet. Any
     * saved value other than VISIBLE is restored as GONE, so INVISIBLE is not kept.
     */
    private void setFloatingMenuVisibility(boolean visible) {
        if (visible && mFloatingMenuContainer.getVisibility() != View.VISIBLE) {
            final Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // The map controls are hidden behind the menu and made visible again on close, each
            // change animated only if it actually changes.
            if (mMapControlsContainer.getVisibility() != View.GONE) {
                mMapControlsContainer.setVisibility(View.GONE);
                mMapControlsContainer.startAnimation(animFadeOut);
            }
            mFloatingBtn.setImageResource(R.drawable.ic__android_close_white);
            mFloatingMenuContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mFloatingMenuContainer.startAnimation(anim);
            // Hide panels
            mBottomBarTitleContainerVisibility = mBottomBarTitleContainer.getVisibility();
            mBottomBarTitleContainer.setVisibility(View.GONE);
            mBottomBarContainerVisibility = mBottomBarContainer.getVisibility();
            mBottomBarContainer.setVisibility(View.GONE);
        } else if (!visible && mFloatingMenuContainer.getVisibility() != View.GONE) {
            mFloatingBtn.setImageResource(R.drawable.ic__floatin_btn_menu__white);
            mFloatingMenuContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mFloatingMenuContainer.startAnimation(anim);
            Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            if (mMapControlsContainer.getVisibility() != View.VISIBLE) {
                mMapControlsContainer.setVisibility(View.VISIBLE);
                mMapControlsContainer.startAnimation(animFadeIn);
            }
            // Show panels
            if (mBottomBarTitleContainerVisibility != -1) {
                mBottomBarTitleContainer.setVisibility((mBottomBarTitleContainerVisibility == View.VISIBLE) ? View.VISIBLE : View.GONE);
            }
            if (mBottomBarContainerVisibility != -1) {
                mBottomBarContainer.setVisibility((mBottomBarContainerVisibility == View.VISIBLE) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Inflates one menu row without a parent, binds the title, icon and click listener to the
     * row's button, appends it at the end of the list and returns the row so the caller can toggle
     * it.
     */
    private View addFloatingMenuItem(FloatMenuItem item) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__floating_list_item, null);
        TextView title = (TextView) view.findViewById(R.id.item_title);
        title.setText(item.title);
        ImageView image = (ImageView) view.findViewById(R.id.item_icon);
        image.setImageResource(item.logoResId);
        Button btn = (Button) view.findViewById(R.id.item_btn);
        btn.setOnClickListener(item.onClickListener);
        mFloatingMenuListContainer.addView(view);

        return view;
    }

    /**
     * A non-null fragment is attached after 400 ms with commitAllowingStateLoss and skipped if the
     * fragment is no longer added; null replaces the content immediately with an empty
     * BaseFragment using a plain commit.
     */
    private void switchContent(final BaseFragment fragment) {
        if (fragment != null) {
            // Switch fragment
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.content_frame, fragment, CONTENT_TAG);
                        ft.commitAllowingStateLoss();
                    }
                }
            }, 400);
        } else {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, new BaseFragment(), CONTENT_TAG);
            ft.commit();
        }
    }

    /**
     * Casts the host activity without checking it, so callers rely on the fragment being hosted by
     * MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Fades the floating button in slowly, only when it is not already visible.
     */
    private void showFloatingBtn() {
        if (mFloatingBtnContainer.getVisibility() != View.VISIBLE) {
            mFloatingBtnContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow);
            mFloatingBtnContainer.startAnimation(anim);
        }
    }

    /**
     * Fades the floating button out slowly, only when it is not already gone.
     */
    private void hideFloatingBtn() {
        if (mFloatingBtnContainer.getVisibility() != View.GONE) {
            mFloatingBtnContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_slow);
            mFloatingBtnContainer.startAnimation(anim);
        }
    }

    /**
     * Informational dialog naming the visited address; both buttons only close it.
     */
    private void showVisitedPointDialog(Address address) {
        DialogConfig config = new DialogConfig();
        config.setCancelable(true);
        config.setTitle(getString(R.string.main_map__visited_point__confirm_dialog_title));
        config.setText(address.addressText());
        config.setCancelBtnText(getString(R.string.main_map__visited_point__confirm_dialog__hide_btn));
        config.setCancelBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
            }
        });
        config.setOkBtnText(getString(R.string.main_map__visited_point__confirm_dialog__ok_btn));
        config.setOkBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
            }
        });
        DialogTextFragment.showDialog(getActivity(), config);
    }

    /**
     * Same dialog text as for a visited point, but confirming clears the whole direction the way
     * the remove menu item does, without hiding the order panels.
     */
    private void showEndDirectionDialog(Address address) {
        DialogConfig config = new DialogConfig();
        config.setCancelable(true);
        config.setTitle(getString(R.string.main_map__visited_point__confirm_dialog_title));
        config.setText(address.addressText());
        config.setCancelBtnText(getString(R.string.main_map__visited_point__confirm_dialog__hide_btn));
        config.setCancelBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
            }
        });
        config.setOkBtnText(getString(R.string.main_map__visited_point__confirm_dialog__ok_btn));
        config.setOkBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
                // Remove directions
                mMapRouteHelper.removeDirection();
                setMapDirection(null);
                // Restart helper
                mMapRouteHelper.stopRouteDirection();
                mMapRouteHelper.startRouteDirection();
                // Disable direction in db
                TableMapDirection.disableDirectionTrackedFromDb(getActivity());
            }
        });
        DialogTextFragment.showDialog(getActivity(), config);
    }

    /**
     * Builds an HTML text with bold labels and <br/> breaks for the order name, status and
     * address, so the dialog is set to long-text mode.
     */
    private void showOrderNewDirectionDialog(final Order order) {
        DialogConfig config = new DialogConfig();
        config.setCancelable(true);
        config.setTitle(getString(R.string.main_map__order__confirm_dialog_title));
        StringBuilder textBuild = new StringBuilder();
        textBuild.append("<b>" + getString(R.string.main_map__order__confirm_dialog__text__order_name) + "</b>").append("<br/>");
        textBuild.append(order.name).append("<br/>").append("<br/>");
        // Set order status
        textBuild.append("<b>" + getString(R.string.main_map__order__confirm_dialog__text__order_status) + "</b>").append("<br/>");
        textBuild.append(order.statusName).append("<br/>").append("<br/>");
        // Set order to address
        OrderPoint point;
        // Uses the same status threshold as setOrderMapDirection, so the address shown matches the
        // first point the route will use.
        if (Integer.valueOf(order.statusId) >= 13) {
            point = order.destinationOrderPoints[0];
        } else {
            point = order.shipmentOrderPoints[0];
        }
        StringBuilder addressBuilder = new StringBuilder();
        // The address is joined as "country, region, city, address"; a null part is appended as
        // the text "null".
        addressBuilder.append(point.address.country).append(", ").append(point.address.region).append(", ").append(point.address.city)
                .append(", ").append(point.address.address);
        textBuild.append("<b>" + getString(R.string.main_map__order__confirm_dialog__text__to_address) + "</b>").append("<br/>");
        textBuild.append(addressBuilder.toString());
        config.setText(textBuild.toString());
        config.setTextLong(true);
        config.setCancelBtnText(getString(R.string.main_map__order__confirm_dialog__cancel_btn));
        config.setCancelBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
            }
        });
        config.setOkBtnText(getString(R.string.main_map__order__confirm_dialog__ok_btn));
        config.setOkBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide dialog
                DialogTextFragment.hideDialog(getActivity());
                // Set or update order additional info
                setBottomPanelVisibility(true);
                if (mBottomBarTitleContainer.getVisibility() != View.VISIBLE) {
                    mBottomBarTitleContainer.setVisibility(View.VISIBLE);
                }
                setAutoRotateEnabled(false);
                mMapRouteHelper.removeDirection();
                // Set route for order
                setOrderMapDirection(order);
            }
        });
        DialogTextFragment.showDialog(getActivity(), config);
    }

    /**
     * Works on the helper's current direction, not on mMapConfig.showDirection. While more than
     * one point is left, every point with the visited point's id is dropped and the shorter route
     * is sent back: ids [5, 7, 9] with 7 visited become [5, 9]. With one point left the end dialog
     * is shown instead.
     */
    private void updateMapDirectionVisiblePoint(Address address) {
        L.d("MainMapFragment updateMapDirectionVisiblePoint()");
        MapDirection currDirect = mMapRouteHelper.getDirection();
        if (currDirect.points.length > 1) {
            // Remove visited point
            L.d("MainMapFragment updateMapDirectionVisiblePoint() edit points");
            ArrayList<Address> adrPointArr = new ArrayList<Address>();
            for (int i = 0; i < currDirect.points.length; i++) {
                Address adr = currDirect.points[i];
                if (adr.id != address.id) {
                    adrPointArr.add(adr);
                }
            }
            Address[] p = adrPointArr.toArray(new Address[adrPointArr.size()]);
            currDirect.points = p;
            // Set updated direction
            mMapRouteHelper.setDirectionAsync(currDirect);
        } else {
            // Show dialog, when last point of direction visited
            L.d("MainMapFragment updateMapDirectionVisiblePoint() last point");
            showEndDirectionDialog(address);
        }
    }

    /**
     * Zooms to all markers without opening an info window.
     */
    public void setZoomSpanAll() {
        setZoomSpanAll(null);
    }

    /**
     * With a marker, the span-all is called with false and the info window is opened 200 ms later,
     * but only if the fragment is still added and the map child still exists; without a marker the
     * span-all is called with true.
     */
    public void setZoomSpanAll(final Marker showInfoWindow) {
        final MainOsmMapFragment osmMapFragment = getMapFragment();
        if (osmMapFragment != null) {
            if (showInfoWindow != null) {
                osmMapFragment.setZoomSpanAll(false);

                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainOsmMapFragment osmMapFr = getMapFragment();
                        if (isAdded() && osmMapFr != null) {
                            osmMapFr.showInfoWindow(showInfoWindow);
                        }
                    }
                }, 200);
            } else {
                osmMapFragment.setZoomSpanAll(true);
            }
        }
    }

    /**
     * The compass button can appear only when a rotation vector sensor exists; without one it is
     * forced to GONE whatever is asked.
     */
    public void setMapCompassBtnVisible(boolean visible) {
        if (isRotationSensorAvailable) {
            mMapCompassBtnContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
        } else {
            if (mMapCompassBtnContainer.getVisibility() != View.GONE) {
                mMapCompassBtnContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Changed only in setAutoRotateEnabled; onResume, onPause and the back press read it to decide
     * on sensor and camera handling.
     */
    private boolean isAutoRotateEnabled;
    private boolean isRotationSensorAvailable;
    /**
     * A 4x4 matrix buffer, reused across sensor events, that getRotationMatrixFromVector fills on
     * each rotation event.
     */
    private float mRotationMatrix[] = new float[16];

    /**
     * Acts only on a change of state, and expects the map child to be attached because the map is
     * used without a null check. The disable branch can run only after an enable, since the flag
     * starts false and is set only here, so mSensorManager is already set there.
     */
    public void setAutoRotateEnabled(boolean autoRotateEnabled) {
        if (isAutoRotateEnabled != autoRotateEnabled) {
            // While rotating, the locate button is hidden and the compass shows the map icon for
            // switching back.
            mMapControlBtnContainer.setVisibility((autoRotateEnabled) ? View.GONE : View.VISIBLE);
            mMapCompassBtn.setImageResource((autoRotateEnabled) ? R.drawable.ic_map_black_48dp : R.drawable.ic__map_compass_enabled_black);
            MainOsmMapFragment map = getMapFragment();
            if (autoRotateEnabled) {
                if (mSensorManager == null) {
                    mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                }
                // Lists every sensor on the device for debug logging only; the rotation vector
                // sensor is requested separately below.
                List<Sensor> sList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
                if (sList != null) {
                    for (Sensor s : sList) {
                        L.d("MainMapFragment setAutoRotateEnabled() av sensor: " + s.getName());
                    }
                }
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                mSensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                map.setMyLocationIcon(R.drawable.ic__map_route_marker_arrow_2);
                // The camera jumps to the last known location at zoom 17, or only changes zoom if
                // no location is known yet.
                Location l = mMapRouteHelper.getLastLocationChanged();
                if (l != null) {
                    // Set to current last position
                    map.setPositionTo(l.getLatitude(), l.getLongitude(), true, 17);
                } else {
                    map.setZoom(17);
                }
                // Disable ability to move and zoom map
                map.setMapScrollGesturesEnabled(false);
                map.setMapZoomGesturesEnabled(false);
            } else {
                mSensorManager.unregisterListener(sensorEventListener);
                map.setMyLocationIcon(R.drawable.ic__map_my_location_marker_vs_rad);
                // Switching off resets tilt and bearing to 0 and zoom to 14 in one animated move,
                // undoing the tilted rotating view.
                CameraPosition position = new CameraPosition.Builder().tilt(0).bearing(0).zoom(14d).build();
                CameraUpdate cap = CameraUpdateFactory.newCameraPosition(position);
                map.animateCamera(cap);
                // Enable ability to move and zoom map
                map.setMapScrollGesturesEnabled(true);
                map.setMapZoomGesturesEnabled(true);
            }
        }
        // Stored even when nothing changed, which has no effect in that case.
        this.isAutoRotateEnabled = autoRotateEnabled;
    }

    public boolean isAutoRotateEnabled() {
        return isAutoRotateEnabled;
    }

    /**
     * Returns null until the delayed transaction in switchContent has run, and also when the empty
     * placeholder replaced the map, since the cast then sees a different type.
     */
    private MainOsmMapFragment getMapFragment() {
        return (MainOsmMapFragment) getChildFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    /**
     * Holds start and stop marker options for one order route.
     */
    public static class OrderRoute {
        public MarkerOptions startMaker;
        public MarkerOptions stopMarker;
    }

    /**
     * Data for one floating menu row, read by addFloatingMenuItem.
     */
    public static class FloatMenuItem {
        public String title;
        public int logoResId;
        public View.OnClickListener onClickListener;
    }

    // Holds the settings passed to MainMapFragment
    public static class MapConfig {

        /**
         * Kept private so markers are only added one by one and read back as an array.
         */
        private ArrayList<MapMarker> markers = new ArrayList<MapMarker>();
        public boolean updateMyLocation;
        public boolean zoomToShowAll;
        public double moveToLat;
        public double moveToLng;
        public MapDirection showDirection;

        public void addMarker(MapMarker mapMarker) {
            markers.add(mapMarker);
        }

        /**
         * Returns null instead of an empty array when no marker was added, so callers test for
         * null.
         */
        public MapMarker[] getMarkers() {
            return (markers.size() != 0) ? markers.toArray(new MapMarker[markers.size()]) : null;
        }

        /**
         * Copies the config into argument keys; markers and the direction are written only when
         * present, and fromBundle treats a missing key the same way.
         */
        public static Bundle toBundle(MapConfig mapConfig) {
            Bundle bundle = new Bundle();
            // Set markers
            MapMarker[] mapMarkers = mapConfig.getMarkers();
            if (mapMarkers != null) {
                bundle.putParcelableArray("MAP_MARKERS", mapMarkers);
            }
            bundle.putBoolean("UPDATE_MY_LOCATION", mapConfig.updateMyLocation);
            bundle.putBoolean("ZOOM_TO_SHOW_ALL", mapConfig.zoomToShowAll);
            bundle.putDouble("MOVE_TO_LAT", mapConfig.moveToLat);
            bundle.putDouble("MOVE_TO_LNG", mapConfig.moveToLng);
            if (mapConfig.showDirection != null) {
                bundle.putParcelable("SHOW_DIRECTION", mapConfig.showDirection);
            }
            return bundle;
        }

        public static MapConfig fromBundle(Bundle bundle) {
            MapConfig mapConfig = new MapConfig();
            // Missing keys read as false or 0.0; a moveToLat of 0 is then taken in onMapCreated as
            // "do not move", so the map zooms to 16 instead.
            mapConfig.updateMyLocation = bundle.getBoolean("UPDATE_MY_LOCATION");
            mapConfig.zoomToShowAll = bundle.getBoolean("ZOOM_TO_SHOW_ALL");
            mapConfig.moveToLat = bundle.getDouble("MOVE_TO_LAT");
            mapConfig.moveToLng = bundle.getDouble("MOVE_TO_LNG");
            // Checked first so that a config without a direction keeps showDirection null.
            if (bundle.containsKey("SHOW_DIRECTION")) {
                mapConfig.showDirection = (MapDirection) bundle.getParcelable("SHOW_DIRECTION");
            }

            // Null when no markers were stored; each element is cast back to MapMarker.
            Parcelable[] paArr = bundle.getParcelableArray("MAP_MARKERS");
            if (paArr != null) {
                for (Parcelable p : paArr) {
                    mapConfig.addMarker((MapMarker) p);
                }
            }

            return mapConfig;
        }
    }

    /**
     * One listener for all the overlay buttons, dispatching on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.floating_btn:
                    // Ignored while the action bar is loading, and without a network connection
                    // only a toast is shown; otherwise the menu is toggled, auto-rotate is
                    // switched off and the compass follows the opposite of the menu.
                    if (!getActionBarHybrid().isLoading()) {
                        if (!NetworkUtils.isConnected(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        } else {
                            boolean isVisible = (mFloatingMenuContainer.getVisibility() != View.VISIBLE) ? true : false;
                            setFloatingMenuVisibility(isVisible);
                            setAutoRotateEnabled(false);
                            setMapCompassBtnVisible((isVisible) ? false : true);
                        }
                    }
                    break;
                case R.id.map_action__map_compass_btn:
                    // Toggles rotation only when the map child is attached and ready, which is
                    // what setAutoRotateEnabled expects.
                    if (getMapFragment() != null && getMapFragment().isMapReady()) {
                        boolean isAutoRotate = !isAutoRotateEnabled();
                        setAutoRotateEnabled(isAutoRotate);
                    }
                    break;
                case R.id.bottom_bar_title__btn:
                    // Opens the order panel when it is not visible and closes it when it is.
                    setBottomPanelVisibility((mBottomBarContainer.getVisibility() == View.VISIBLE) ? false : true);
                    break;
                case R.id.map_action__map_control_btn:
                    if (getMapFragment() == null) {
                        break;
                    }
                    // Arms the back press to zoom out again when there is more than one marker to
                    // show.
                    if (getMapFragment().getMarkersCount() > 1) {
                        isOnBackPressedSpanAll = true;
                    }
                    Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                    // The camera moves to the last known location at zoom 16 only if one exists;
                    // the toast is shown either way.
                    Location l = mMapRouteHelper.getLastLocationChanged();
                    if (l != null) {
                        // Set to current last position
                        getMapFragment().setPositionTo(l.getLatitude(), l.getLongitude(), true, 16);
                    }
                    break;
                case R.id.map_action__map_zoom_plus_btn:
                    if (getMapFragment() == null) {
                        break;
                    }
                    getMapFragment().setZoomIn();
                    break;
                case R.id.map_action__map_zoom_minus_btn:
                    if (getMapFragment() == null) {
                        break;
                    }
                    getMapFragment().setZoomOut();
                    break;
            }
        }
    };

    /**
     * A tap on a marker sitting exactly on the my-location marker's position re-centres the map
     * there. Returning false leaves the map's default marker handling in place.
     */
    private MapboxMap.OnMarkerClickListener onMarkerClickListener = new MapboxMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            MainOsmMapFragment mapFragment = getMapFragment();
            if (mapFragment.getMyLocation() != null && mapFragment.getMyLocation().getPosition().getLatitude() == marker.getPosition().getLatitude()
                    && mapFragment.getMyLocation().getPosition().getLongitude() == marker.getPosition().getLongitude()) {
                mapFragment.setPositionTo(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), true);
            }

            return false;
        }
    };

    /**
     * Any map scroll arms the back press, so back then returns to the all-markers view.
     */
    private MapboxMap.OnScrollListener onScrollListener = new MapboxMap.OnScrollListener() {
        @Override
        public void onScroll() {
            isOnBackPressedSpanAll = true;
        }
    };

    private MainOsmMapFragment.OnMapCreatedListener onMapCreatedListener = new MainOsmMapFragment.OnMapCreatedListener() {
        @Override
        public void onMapCreated(MainOsmMapFragment mapFragment) {
            L.d("MainMapFragment onMapCreated()");
            // Posted with no delay so it runs after the current message, and the map is fetched
            // again by tag rather than taken from the parameter; isAdded skips the work if the
            // fragment was detached in between.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        MainOsmMapFragment mf = getMapFragment();
                        if (mf != null) {
                            mf.setOnMarkerClickListener(onMarkerClickListener);
                            mf.setOnScrollListener(onScrollListener);
                            // The helper is initialised here, after the map exists, with the route
                            // and direction listeners defined below.
                            mMapRouteHelper.initHelper(routeStateListener, directionStateListener);
                            Marker showInfoWindowMarker = null;
                            MapMarker markers[] = mMapConfig.getMarkers();
                            // Each configured marker gets its position, title, snippet and, when a
                            // resource id is non-zero, an icon made from the drawable; only the
                            // first marker flagged for an info window is remembered.
                            if (markers != null && markers.length > 0) {
                                IconFactory iconFactory = IconFactory.getInstance(getActivity());
                                for (MapMarker mm : markers) {
                                    MarkerOptions mo = new MarkerOptions();
                                    mo.position(new LatLng(mm.lat, mm.lng));
                                    mo.title(mm.infoWindowTitle);
                                    mo.snippet(mm.infoWindowDesc);
                                    if (mm.iconResId != 0) {
                                        // Create drawable from resource
                                        Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), mm.iconResId);
                                        Icon icon = iconFactory.fromDrawable(iconDrawable);
                                        mo.icon(icon);
                                    }
                                    // Add to map
                                    mf.addMarker(mo);
                                    // Check if need to show info window
                                    if (mm.infoWindowVisible && showInfoWindowMarker == null) {
                                        showInfoWindowMarker = mo.getMarker();
                                    }
                                }
                            }

                            // A non-zero latitude moves the camera to the configured point at zoom
                            // 4; otherwise it only zooms to 16.
                            if (mMapConfig.moveToLat != 0) {
                                mf.setPositionTo(mMapConfig.moveToLat, mMapConfig.moveToLng, false, 4);
                            } else {
                                mf.setZoom(16);
                            }
                            // Need to restore last state map direction
                            // Get direction from db
                            final MapDirection trackDirection = TableMapDirection.getDirectionTrackedFromDb(getActivity());
                            // A tracked direction wins over the config's zoom-to-all, because
                            // setMapDirection already spans all of its markers.
                            if (trackDirection != null) {
                                // Draw route, compute it first then centered map to span all this position
                                if (!TextUtils.isEmpty(trackDirection.points[0].type) && trackDirection.points[0].type.equals("MY_LOCATION")) {
                                    L.d("MainMapFragment onActivityResult() find MY_LOCATION points.length: " + trackDirection.points.length);
                                    Address[] addDirect = new Address[trackDirection.points.length - 1];
                                    for (int i = 1; i < trackDirection.points.length; i++) {
                                        addDirect[i - 1] = trackDirection.points[i];
                                    }
                                    trackDirection.points = addDirect;
                                    L.d("MainMapFragment onActivityResult() remove MY_LOCATION points.length: " + trackDirection.points.length);
                                }
                                setMapDirection(trackDirection);
                            } else {
                                // Notify about location update if enabled
                                if (mMapConfig.updateMyLocation) {
                                    Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                                    if (mMapConfig.zoomToShowAll) {
                                        setZoomSpanAll(showInfoWindowMarker);
                                    }
                                } else if (mMapConfig.zoomToShowAll) {
                                    setZoomSpanAll(showInfoWindowMarker);
                                }
                            }
                            // Restart listening of new updates
                            mMapRouteHelper.startRouteDirection();
                            mOrderViewHelper.startGetOrdersRequest();
                        }
                    }
                }
            }, 0);
        }
    };

    /**
     * Of these route callbacks only onDirectionPointVisited acts; the others are left empty.
     */
    private MapRouteDirectionsHelper.RouteStateListener routeStateListener = new MapRouteDirectionsHelper.RouteStateListener() {
        @Override
        public void onStart(MapRouteDirectionsHelper helper) {

        }

        @Override
        public void onLocationChanged(MapRouteDirectionsHelper helper, Location location) {

        }

        @Override
        public void onLocationTimeout(MapRouteDirectionsHelper helper) {
            if (helper.isGpsProviderEnabled()) {
            }
        }

        @Override
        public void onDirectionPointVisible(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters) {

        }

        @Override
        public void onDirectionPointVisited(MapRouteDirectionsHelper helper, Address point, LatLng myLatLng, double distanceInMeters) {
            // Outside order mode a visited point shortens the route; in order mode the route is
            // kept and only the order panel is opened if it is closed.
            if (!isOrderDirectionMode) {
                updateMapDirectionVisiblePoint(point);
            } else {
                if (mBottomBarContainer.getVisibility() != View.VISIBLE) {
                    // Passing isVisible() opens the panel only while the fragment is visible, and
                    // does nothing otherwise.
                    setBottomPanelVisibility(isVisible());
                }
            }
        }

        @Override
        public void onStop(MapRouteDirectionsHelper helper) {

        }

        @Override
        public void onFailure(MapRouteDirectionsHelper helper) {

        }
    };

    /**
     * Ends the action bar loading state when a route finishes or fails; a failure also shows a
     * long toast with the error code appended.
     */
    private MapRouteDirectionsHelper.DirectionStateListener directionStateListener = new MapRouteDirectionsHelper.DirectionStateListener() {
        @Override
        public void onStart(MapRouteDirectionsHelper helper, MapDirection mapDirection) {

        }

        @Override
        public void onFinish(MapRouteDirectionsHelper helper, MapDirection mapDirection) {
            // Loading is ended only if it is active, with the loading title reset for the next
            // time.
            if (getActionBarHybrid() != null && getActionBarHybrid().isLoading()) {
                getActionBarHybrid().setLoadingTitle(getString(R.string.update_location_vs_dots));
                getActionBarHybrid().setLoading(false);
            }
        }

        @Override
        public void onFailure(MapRouteDirectionsHelper helper, MapDirection mapDirection, int errorCode) {
            getActionBarHybrid().setLoadingTitle(getString(R.string.update_location_vs_dots));
            getActionBarHybrid().setLoading(false);
            // The code is appended after the localised message, so code 3 gives the message
            // followed by "(Error code: 3)".
            String errorText = getActivity().getString(R.string.main_map__new_map_direction_error) + " (Error code: " + errorCode + ")";
            Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Responds to the orders helper: fetched orders may open the route dialog, and a failed fetch
     * without an order clears the order panels.
     */
    private OrdersCurrentViewHelper.OnOrderStatusChanged onOrderStatusChanged = new OrdersCurrentViewHelper.OnOrderStatusChanged() {
        @Override
        public void onStartGetOrder() {

        }

        @Override
        public void onFinishGetOrder(Order order) {
            // A null order is ignored and leaves mLastOrder unchanged.
            if (order != null) {
                if (!isOrderDirectionMode) {
                    showOrderNewDirectionDialog(order);
                } else {
                    // In order mode the dialog opens again only when a previous order exists and
                    // both its id and its status differ: last {id 10, status 5} followed by {id
                    // 10, status 6} gives no dialog, while {id 11, status 6} opens it.
                    if (mLastOrder != null && (!mLastOrder.id.equals(order.id) && !mLastOrder.statusId.equals(order.statusId))) {
                        showOrderNewDirectionDialog(order);
                    }
                }
                mLastOrder = order;
            }
        }

        @Override
        public void onErrorGetOrder(Order order) {
            // Only an error without an order clears the bottom panels and the helper's views; an
            // error that still carries an order leaves them as they are.
            if (order == null) {
                setBottomPanelVisibility(false);
                if (mBottomBarTitleContainer.getVisibility() != View.GONE) {
                    mBottomBarTitleContainer.setVisibility(View.GONE);
                }
                mOrderViewHelper.removeViews();
            }
        }

        @Override
        public void onStartChangeStatusOrder(Order order, String buttonOldStatusName, String buttonNewStatusName) {

        }

        @Override
        public void onFinishChangeStatusOrder(Order order, String buttonOldStatusName, String buttonNewStatusName) {

        }

        @Override
        public void onErrorChangeStatusOrder(Order order, String buttonOldStatusName, String buttonNewStatusName) {

        }
    };

    /**
     * Lets the helpers reach the current activity, this fragment and the map child; the map is
     * looked up on each call, so they always get whatever child is attached at that moment.
     */
    private MapRouteDirectionsHelper.FragmentInstanceCaller fragmentInstanceCaller = new MapRouteDirectionsHelper.FragmentInstanceCaller() {
        @Override
        public FragmentActivity getActivity() {
            return MainMapFragment.this.getActivity();
        }

        @Override
        public MainMapFragment getHostFragment() {
            return MainMapFragment.this;
        }

        @Override
        public MainOsmMapFragment getMapFragment() {
            return MainMapFragment.this.getMapFragment();
        }
    };

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        // Azimuth in degrees from the previous rotation event; it is compared with the next one to
        // filter out small changes.
        private double angle = 0d;

        @Override
        public void onSensorChanged(SensorEvent event) {
            Location location = mMapRouteHelper.getLastLocationChanged();
            // Events are ignored until the helper has a location, because the declination and the
            // camera target both need it.
            if (location != null && event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Update compass north
                // Get the magnetic declination
                GeomagneticField field = new GeomagneticField(
                        (float) location.getLatitude(),
                        (float) location.getLongitude(),
                        (float) location.getAltitude(),
                        System.currentTimeMillis()
                );
                float declination = field.getDeclination();
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);

                // Get current values
                float[] orientaion = new float[3];
                SensorManager.getOrientation(mRotationMatrix, orientaion);
                // The camera moves only when the azimuth differs from the previous event's by more
                // than 0.8 degrees. The bearing is azimuth plus declination: an azimuth of 30
                // degrees with a declination of 5 gives 35.
                if (Math.abs(Math.toDegrees(orientaion[0]) - angle) > 0.8d) {
                    float dir = (float) Math.toDegrees(orientaion[0]) + declination;
                    MainOsmMapFragment mf = getMapFragment();
                    if (mf != null) {
                        // Setup camera position
                        CameraPosition p = new CameraPosition.Builder()
                                .tilt(60d)
                                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                .bearing(dir).build();
                        CameraUpdate cap = CameraUpdateFactory.newCameraPosition(p);
                        mf.animateCamera(cap);
                    }
                }
                // Updated on every event, animated or not, so the threshold compares with the
                // previous event, not with the last bearing sent to the camera.
                angle = Math.toDegrees(orientaion[0]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Preference key for whether a default map was selected; an unset value reads as false.
     */
    private static final String DEFAULT_MAP_SELECTED_KEY = "default_map_selected_key";
    public static boolean isDefaultMapSelected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(DEFAULT_MAP_SELECTED_KEY, false);
    }

    /**
     * Writes the flag with commit, which saves it before this method returns.
     */
    public static void setDefaultMapSelected(Context context, boolean param) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DEFAULT_MAP_SELECTED_KEY, param);
        editor.commit();
    }

    /**
     * Panel visibilities saved when the floating menu opens, restored when it closes; -1 means
     * nothing was saved yet.
     */
    private int mBottomBarTitleContainerVisibility = -1;
    private int mBottomBarContainerVisibility = -1;

}
