/*
 * Lets the user pick a point on a map and hands it back as the hosting Activity's result. A map
 * child fragment is attached through delayed handler posts. When the map reports it is ready, this
 * class wires its marker, scroll and long-click listeners and then either locates the device or
 * shows the launch address. While the search panel is open, the text field is polled every second
 * and new text is geocoded on a worker thread, with the results posted back into the list. Picking
 * a result, long-pressing the map, tapping a marker or getting a location fix makes an AddressItem
 * the selection and starts a reverse lookup on a worker thread; its text is shown only if that
 * item is still the selection. Confirming turns the selection into an Address extra and finishes
 * the Activity with RESULT_OK.
 */
package com.prinotec.road.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.s2b.roadsdk.model.Address;
import com.s2b.roadsdk.model.Position;
import com.prinotec.road.DeviceLocationHelper;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.adapter.BaseListArrayAdapter;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.map.osm.MainOsmMapFragment;
import com.prinotec.road.map.MapMarker;
import com.prinotec.road.service.location.LocationActiveService;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;

import java.lang.reflect.Field;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainLocationSelectorFragment extends BaseFragment {

    /**
     * Also the prefix of CONTENT_TAG, so the child map fragment's tag is unique to this class.
     */
    public static final String TAG = MainLocationSelectorFragment.class.getSimpleName();

    /**
     * Tag under which the map child fragment is placed in content_frame; getMapFragment finds the
     * map only by this tag, so every map call below depends on it.
     */
    private final String CONTENT_TAG = TAG + "CONTENT_TAG";

    /**
     * Fragment last handed to switchContent; the delayed transaction reads this field when it runs
     * rather than its own argument, so a newer call made within the 400 ms delay decides what gets
     * committed.
     */
    private BaseFragment mContent;

    /**
     * Created in onCreateView with only updateMyLocation set here; markers, zoomToShowAll and
     * moveToLat/moveToLng keep MapConfig's defaults and steer what onMapCreated does.
     */
    private MainMapFragment.MapConfig mMapConfig;

    /**
     * Period in milliseconds of the search text polling: textHandlerRunnable calls
     * startTextHandler again every 1000 ms while polling is on.
     */
    public static final int UPDATE_DELAYED = 1000;

    /**
     * Created on the main thread in onCreateView, so everything posted to it runs on the UI
     * thread, including the fragment transactions, the delayed map steps and the results sent from
     * worker threads.
     */
    private Handler mUiHandler;
    /**
     * Kept apart from mUiHandler so that removeCallbacks(textHandlerRunnable) only ever touches
     * the polling tick.
     */
    private Handler mTextHandler;
    /**
     * Polling switch; set by startTextHandler and cleared by stopTextHandler, and checked again
     * inside the tick so a tick that is already dequeued still stops.
     */
    private boolean isTextHandlerRun;

    private RelativeLayout mSelectedAddressContainer;
    private TextView mSelectedAddressTxtView;
    private ImageButton mSelectedAddressProgressBtn;
    private Button mSelectedAddressBtn;
    private Button mSelectedAddressConfirmBtn;
    private ImageButton mMyLocationBtn;
    private RelativeLayout mMyLocationBtnContainer;
    private Button mSearchPanelSelectorBtn;
    private EditText mSearchPanelEdt;
    private ImageButton mSearchPanelEdtClearBtn;
    private ImageButton mSearchPanelIconBtn;
    private ListArrayAdapter mListAdapter;
    private ListView mSearchResultList;
    private RelativeLayout mSearchResultContainer;
    private ProgressBar mSearchPanelProgress;
    private RelativeLayout mSearchPanelProgressContainer;
    /**
     * Result runnable of the latest forward search, written on the worker thread; a new search
     * removes it from the UI queue if it has not run yet, so an older result list is not shown
     * over a newer one.
     */
    private Runnable mListUpdaterRunnable;
    /**
     * Last posted reverse-lookup result; the next lookup removes it from the UI queue if it is
     * still waiting.
     */
    private Runnable mGetAddressByLocRunnable;
    /**
     * True from the start of a forward search until its result runs on the UI thread;
     * startTextHandler starts no new search while it is set, so one geocode runs at a time.
     */
    private boolean isLoadingRun;
    /**
     * True while a reverse lookup is pending; a tap on the selected marker passes it as
     * updateAddress, so the lookup is started again only when the earlier one has not finished.
     */
    private boolean isGetAddressByLocAsyncLoading;
    /**
     * Address passed in the arguments; when present, device locating is switched off and, once the
     * map is ready, this point becomes the first selection.
     */
    private Address mLaunchAddress;
    /**
     * Options of the single green selection marker; it is moved by removing and re-adding rather
     * than created anew, so at most one such marker is on the map.
     */
    private MarkerOptions mSelectedMarkerOption;
    /**
     * Current selection; confirm reads it, and reverse-lookup results compare against it by
     * reference to decide whether they still apply.
     */
    private AddressItem mSelectedAddressItem;
    /**
     * First device fix from mLocationHelper; once set, startMyLocation uses it before the service
     * position, and confirm tags a selection with exactly these coordinates as MY_LOCATION.
     */
    private Location mLastLocation;
    private DeviceLocationHelper mLocationHelper;
    /**
     * Lower-case country code sent with every reverse lookup; normalised in onCreateView.
     */
    private String mLocaleCountryCode;
    /**
     * Text of the last search that was started; polling compares against it case-insensitively so
     * unchanged text is not searched again, and both clear buttons reset it to null so the same
     * text can be searched again.
     */
    private String lastText;
    /**
     * Request code from the "REQ_CODE" argument, echoed back in the result Intent under the same
     * key.
     */
    private int mSelectorReqCode;

    /**
     * Stores the request code and, only when non-null, the address under "ADDRESS"; onCreateView
     * reads the same two keys.
     */
    public static MainLocationSelectorFragment newInstance(int requestCode, Address address) {
        MainLocationSelectorFragment fragment = new MainLocationSelectorFragment();
        Bundle args = new Bundle();
        args.putInt("REQ_CODE", requestCode);
        if (address != null) {
            args.putParcelable("ADDRESS", address);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static MainLocationSelectorFragment newInstance(int requestCode) {
        // Passing no address leaves updateMyLocation true, so the map starts by locating the
        // device.
        MainLocationSelectorFragment fragment = newInstance(requestCode, null);
        return fragment;
    }

    public MainLocationSelectorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_location_selector, container, false);

        L.d("MainLocationSelectorFragment onCreateView()");

        // Default is to locate the device; a launch address clears this below so the map shows
        // that address instead.
        mMapConfig = new MainMapFragment.MapConfig();
        mMapConfig.updateMyLocation = true;

        Bundle args = getArguments();
        if (args != null) {
            // The default is 0 when the key is missing.
            mSelectorReqCode = getArguments().getInt("REQ_CODE", 0);

            Address address = getArguments().getParcelable("ADDRESS");
            if (address != null) {
                mLaunchAddress = address;
                mMapConfig.updateMyLocation = false;
            }
        }

        mUiHandler = new Handler();
        mTextHandler = new Handler();
        mLocationHelper = new DeviceLocationHelper(getActivity());
        // Normalises the code sent to reverse lookups: an empty value becomes "ru", anything else
        // is lower-cased, and "ua" or "by" is mapped to "ru"; for example "UA" → "ua" → "ru",
        // while "DE" → "de".
        mLocaleCountryCode = DeviceUtils.getDeviceLocaleCountryCode(getActivity());
        if(TextUtils.isEmpty(mLocaleCountryCode)) {
            mLocaleCountryCode = "ru";
        } else {
            mLocaleCountryCode = mLocaleCountryCode.toLowerCase();
            if(mLocaleCountryCode.equalsIgnoreCase("ua") || mLocaleCountryCode.equalsIgnoreCase("by")) {
                mLocaleCountryCode = "ru";
            }
        }

        RelativeLayout navContainer = (RelativeLayout) view.findViewById(R.id.nav_content_container);

        // pad the content below the status bar
        int statBarH = getActionBarHybrid().getStatusHeight();
        // The content is padded only when the reported status bar height is non-zero.
        L.d("MainLocationSelectorFragment onCreateView() statBarH: " + statBarH);
        if (statBarH != 0) {
            navContainer.setPadding(0, statBarH, 0, 0);
        }

        // On tablets the bottom bar, the search panel and the result list all get the same fixed
        // width from one dimension resource.
        if (DeviceUtils.isTabletDevice(getActivity())) {

            int tabletMargW = getResources().getDimensionPixelSize(R.dimen.main_location_selector__content_width);

            LinearLayout bottomCont = (LinearLayout) view.findViewById(R.id.bottom__container);
            ViewGroup.LayoutParams bottomParams = bottomCont.getLayoutParams();
            bottomParams.width = tabletMargW;
            bottomCont.setLayoutParams(bottomParams);

            RelativeLayout searchCont = (RelativeLayout) view.findViewById(R.id.address_search_panel__container);
            ViewGroup.LayoutParams searchParams = searchCont.getLayoutParams();
            searchParams.width = tabletMargW;
            searchCont.setLayoutParams(searchParams);

            LinearLayout searchResultCont = (LinearLayout) view.findViewById(R.id.address_search_panel__result_list_container);
            ViewGroup.LayoutParams resultParams = searchResultCont.getLayoutParams();
            resultParams.width = tabletMargW;
            searchResultCont.setLayoutParams(resultParams);
        }

        // LISTVIEW
        mSearchResultList = (ListView) view.findViewById(R.id.address_search_panel__result_list);
        // The adapter starts with an empty list that ListUpdaterAsyncRunnable refills after each
        // search.
        mSearchResultList.setOnItemClickListener(onItemClickListener);
        mListAdapter = new ListArrayAdapter(getActivity(),
                R.layout.listitem__main_location_serch_result, new ArrayList<AddressItem>());
        mSearchResultList.setAdapter(mListAdapter);

        mSelectedAddressContainer = (RelativeLayout) view.findViewById(R.id.selected_address_container);
        mSelectedAddressTxtView = (TextView) view.findViewById(R.id.selected_address_text);
        mSelectedAddressBtn = (Button) view.findViewById(R.id.selected_address_btn);
        mSelectedAddressBtn.setOnClickListener(onClickListener);
        mSelectedAddressProgressBtn = (ImageButton) view.findViewById(R.id.selected_address_progress_btn);
        mSelectedAddressConfirmBtn = (Button) view.findViewById(R.id.selected_address_confirm_btn);
        mSelectedAddressConfirmBtn.setOnClickListener(onClickListener);

        mMyLocationBtnContainer = (RelativeLayout) view.findViewById(R.id.floating_btn__location_layout);
        mMyLocationBtnContainer.setVisibility(View.VISIBLE);

        mMyLocationBtn = (ImageButton) view.findViewById(R.id.explore__map_show_location_btn);
        mMyLocationBtn.setOnClickListener(onClickListener);

        mSearchPanelSelectorBtn = (Button) view.findViewById(R.id.address_search_panel__selector_btn);
        mSearchPanelSelectorBtn.setOnClickListener(onClickListener);
        mSearchPanelIconBtn = (ImageButton) view.findViewById(R.id.address_search_panel__action_btn);
        mSearchPanelEdt = (EditText) view.findViewById(R.id.address_search_panel__edt);
        mSearchPanelEdt.addTextChangedListener(searchTextWatcher);

        mSearchPanelEdtClearBtn = (ImageButton) view.findViewById(R.id.address_search_panel__edt_clear_btn);
        mSearchPanelEdtClearBtn.setOnClickListener(onClickListener);
        // Hidden until searchTextWatcher sees non-empty text.
        mSearchPanelEdtClearBtn.setVisibility(View.GONE);

        mSearchResultContainer = (RelativeLayout) view.findViewById(R.id.address_search_panel__result_container);
        mSearchResultList = (ListView) view.findViewById(R.id.address_search_panel__result_list);

        mSearchPanelProgressContainer = (RelativeLayout) view.findViewById(R.id.address_search_panel__progress_container);
        mSearchPanelProgress = (ProgressBar) view.findViewById(R.id.dialog_progress__bar);
        // The initial state is hidden without animation; setSelectedAddressTxt(null, false) also
        // leaves mSelectedAddressItem null, so confirming shows the error toast until something is
        // picked.
        setSearchPanelProgressVisible(false);

        setSearchResultVisible(false, false);
        setSelectedAddressTxtVisible(false, false);
        setSelectedAddressTxt(null, false);

        // Local holder for the map to host; setupMap later stores it in the field through
        // switchContent.
        BaseFragment mContent;
        // After recreation, the map saved in onSaveInstanceState is taken back from the child
        // manager and gets this fragment's onMapCreatedListener again; when none was saved, a new
        // map is created.
        if (savedInstanceState != null) {

            // Restore map fragment
            mContent = (MainOsmMapFragment) getChildFragmentManager().getFragment(savedInstanceState, "CONTENT_MAP_FRAGMENT");
            if (mContent != null) {
                ((MainOsmMapFragment) mContent).setOnMapCreatedListener(onMapCreatedListener);
            } else {
                mContent = MainOsmMapFragment.newInstance(onMapCreatedListener);
            }

        } else {
            mContent = MainOsmMapFragment.newInstance(onMapCreatedListener);
        }
        // The map is attached in two posted steps, about 350 ms and then 400 ms later, so
        // getMapFragment returns null until then.
        setupMap(mContent);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if (isSearchResultVisible()) {
            setSearchResultVisible(false, true);

        } else {
            result = super.onBackPressed();
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map is saved under "CONTENT_MAP_FRAGMENT", the key onCreateView reads on restore;
        // nothing is saved before the delayed transaction has run.
        if (getMapFragment() != null) {
            getChildFragmentManager().putFragment(outState, "CONTENT_MAP_FRAGMENT", getMapFragment());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes polling that onPause stopped, but only when the search panel is still open.
        if (isSearchResultVisible()) {
            startTextHandler();
        }
    }

    @Override
    public void onPause() {
        // Stops the polling tick so it does not run while the fragment is paused.
        stopTextHandler();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        L.d("MainLocationSelectorFragment onDestroy()");

        // Removes the location listener so a late fix cannot touch the map after destroy.
        if (mLocationHelper != null) {
            mLocationHelper.removeUpdates();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Field childFragmentManager;
        try {
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits 350 ms before calling switchContent; the isAdded check drops the step if the fragment
     * has been detached in the meantime.
     */
    public void setupMap(final BaseFragment fragment) {
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    switchContent(fragment);
                }
            }
        }, 350);
    }

    /**
     * With a fragment, it stores it and replaces content_frame after 400 ms using
     * commitAllowingStateLoss, so the commit may land after the state was saved. With null, it
     * puts an empty BaseFragment in at once with a plain commit.
     */
    public void switchContent(final BaseFragment fragment) {
        L.d("MainLocationSelectorFragment switchContent() getActivity() != null: " + (getActivity() != null));
        L.d("MainLocationSelectorFragment switchContent() isAdded(): " + isAdded());
        if (fragment != null) {
            mContent = fragment;

            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContent != null && isAdded()) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                        ft.replace(R.id.content_frame, mContent, CONTENT_TAG);
                        ft.commitAllowingStateLoss();
                    }
                }
            }, 400);

        } else {
            mContent = null;

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, new BaseFragment(), CONTENT_TAG);
            ft.commit();
        }
    }

    /**
     * Returns null until the delayed replace has committed, which is why every caller checks for
     * null.
     */
    private MainOsmMapFragment getMapFragment() {
        MainOsmMapFragment fragment = (MainOsmMapFragment) getChildFragmentManager().findFragmentByTag(CONTENT_TAG);
        return fragment;
    }

    /**
     * Zooms to show everything without opening an info window.
     */
    private void setZoomSpanAll() {
        setZoomSpanAll(null);
    }

    /**
     * With a marker, it calls setZoomSpanAll(false) and opens that marker's info window 200 ms
     * later, looking the map up again in case it has gone; without one, it calls
     * setZoomSpanAll(true).
     */
    private void setZoomSpanAll(final Marker showInfoWindow) {
        MainOsmMapFragment osmMapFragment = getMapFragment();

        if (osmMapFragment != null) {
            if(showInfoWindow != null) {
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
     * Null removes the green marker and forgets its options. Otherwise the one marker is moved to
     * the item's coordinates, or created with the green icon the first time, and the camera moves
     * there with animation.
     */
    private void setMapSelectedAddress(AddressItem address) {
        MainOsmMapFragment osmMapFragment = getMapFragment();

        if (osmMapFragment != null) {
            if (address == null) {
                if(mSelectedMarkerOption != null) {
                    osmMapFragment.removeMarker(mSelectedMarkerOption.getMarker());
                }
                mSelectedMarkerOption = null;

            } else {
                if(mSelectedMarkerOption != null) {
                    osmMapFragment.removeMarker(mSelectedMarkerOption.getMarker());
                    // The same MarkerOptions object is reused, so its old marker is removed before
                    // the re-add; this keeps a single selection marker on the map.
                    mSelectedMarkerOption.position(new LatLng(address.lat, address.lng));

                    osmMapFragment.addMarker(mSelectedMarkerOption);
                    osmMapFragment.setPositionTo(address.lat, address.lng, true);

                } else {
                    IconFactory mIconFactory = IconFactory.getInstance(getActivity());
                    Drawable mIconDrawable = ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic__map_marker__green_accept);
                    Icon icon = mIconFactory.fromDrawable(mIconDrawable);

                    mSelectedMarkerOption = new MarkerOptions()
                            .position(new LatLng(address.lat, address.lng))
                            .icon(icon);

                    osmMapFragment.addMarker(mSelectedMarkerOption);
                    osmMapFragment.setPositionTo(address.lat, address.lng, true);
                }
            }
        }
    }

    /**
     * With updateAddress true, the container is shown and a reverse lookup starts, and the text is
     * set later by GetAddressByLocationAsyncRunnable. With false, the item's addressText is shown
     * at once. Null hides the container.
     */
    private void setSelectedAddressTxt(AddressItem addressTxt, boolean updateAddress) {

        if(addressTxt != null) {
            if(updateAddress) {

                setSelectedAddressTxtVisible(true, true);
                startGetAddressByLocationAsync(addressTxt);
                
            } else {
                mSelectedAddressTxtView.setText(addressTxt.addressText);
                
                setSelectedAddressTxtVisible(true, true);
            }
        } else {
            setSelectedAddressTxtVisible(false, true);
        }

        // The item becomes the selection last. The lookup's result is checked on the UI thread
        // only after this method returns, so by then it finds this same item here.
        mSelectedAddressItem = addressTxt;
    }

    /**
     * Acts only when the visibility actually changes, so repeated calls do not restart the fade.
     */
    private void setSelectedAddressTxtVisible(boolean visible, boolean animate) {
        if (visible && !isSelectedAddressTxtVisible()) {
            mSelectedAddressContainer.setVisibility(View.VISIBLE);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mSelectedAddressContainer.startAnimation(anim);
            }
        } else if (!visible && isSelectedAddressTxtVisible()) {
            mSelectedAddressContainer.setVisibility(View.GONE);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mSelectedAddressContainer.startAnimation(anim);
            }
        }
    }

    private boolean isSelectedAddressTxtVisible() {
        return mSelectedAddressContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Same rule for the small progress button beside the address: it acts only on a change of
     * visibility.
     */
    private void setSelectedAddressTxtProgressVisible(boolean visible, boolean animate) {
        if (visible && !isSelectedAddressTxtProgressVisible()) {
            mSelectedAddressProgressBtn.setVisibility(View.VISIBLE);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mSelectedAddressProgressBtn.startAnimation(anim);
            }
        } else if (!visible && isSelectedAddressTxtProgressVisible()) {
            mSelectedAddressProgressBtn.setVisibility(View.GONE);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mSelectedAddressProgressBtn.startAnimation(anim);
            }
        }
    }

    private boolean isSelectedAddressTxtProgressVisible() {
        return mSelectedAddressProgressBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * Places the my-location marker from the first source it has: the cached fix, or else, when
     * the preference enables the location service, the position that service last sent. It then
     * starts the device helper once. zoomSpanAll takes precedence over moveToPosition, and
     * setSelectedAddress only applies when the map moves.
     */
    private void startMyLocation(final boolean moveToPosition, final boolean zoomSpanAll,
                                 final Marker showInfoWindow, final boolean setSelectedAddress) {
        L.d("MainLocationSelectorFragment startMyLocation() zoomSpanAll: " + zoomSpanAll);
        if (isAdded()) {

            // Without a fix from this fragment, it falls back to the service position; if the
            // service is off or has sent nothing, no marker is placed until the helper reports.
            if(mLastLocation == null) {
                boolean servEnabled = PrefUtils.isLocationServiceEnabled(getActivity());
                L.d("MainLocationSelectorFragment startMyLocation() servEnabled: " + servEnabled);
                if(servEnabled) {
                    Position position = LocationActiveService.getSentPosition(getActivity());
                    if(position != null) {
                        MainOsmMapFragment osmap = getMapFragment();
                        if(osmap != null) {
                            osmap.setMyLocation(position.getLatitude(), position.getLongitude(), "Я");

                            // For example, (moveToPosition true, zoomSpanAll false,
                            // setSelectedAddress true) centres on the point and makes it the
                            // selection with a reverse lookup, while zoomSpanAll true ignores both
                            // other flags.
                            if(!zoomSpanAll) {
                                if (moveToPosition) {
                                    osmap.setPositionTo(position.getLatitude(), position.getLongitude(), true, 4F);

                                    if(setSelectedAddress) {
                                        AddressItem addressItem = new AddressItem();
                                        addressItem.lat = position.getLatitude();
                                        addressItem.lng = position.getLongitude();
                                        setSelectedAddressTxt(addressItem, true);
                                    }
                                }
                            } else {
                                setZoomSpanAll(showInfoWindow);
                            }
                        }
                    }
                }
            } else {
                // The cached fix gets the same placement rules as the service position above.
                MainOsmMapFragment osmap = getMapFragment();
                if(osmap != null) {
                    osmap.setMyLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), "Я");

                    if(!zoomSpanAll) {
                        if (moveToPosition) {
                            osmap.setPositionTo(mLastLocation.getLatitude(), mLastLocation.getLongitude(), true, 4F);

                            if(setSelectedAddress) {
                                AddressItem addressItem = new AddressItem();
                                addressItem.lat = mLastLocation.getLatitude();
                                addressItem.lng = mLastLocation.getLongitude();
                                setSelectedAddressTxt(addressItem, true);
                            }
                        }
                    } else {
                        setZoomSpanAll(showInfoWindow);
                    }
                }
            }

            // START INCOMMING UPDATES
            if (!mLocationHelper.isStarted()) {
                // The helper is started only when it is not already running and a network or GPS
                // provider is enabled; otherwise the call just logs and no new listener is set.
                if (mLocationHelper.isNetworkProviderEnabled() || mLocationHelper.isGpsProviderEnabled()) {
                    L.d("MainLocationSelectorFragment startMyLocation()--------------------------------");

                    mLocationHelper.setListener(new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (isAdded()) {
                                L.d("MainLocationSelectorFragment onLocationChanged() location: " + location.getLatitude() + "," + location.getLongitude());

                                // deactivate location helper
                                mLocationHelper.removeUpdates();
                                // Updates are removed before storing the fix, so the listener acts
                                // on one fix only; each later startMyLocation reuses it through
                                // mLastLocation.
                                mLastLocation = location;

                                MainOsmMapFragment osmap = getMapFragment();
                                if(osmap != null) {
                                    osmap.setMyLocation(location.getLatitude(), location.getLongitude(), "Я");

                                    if(!zoomSpanAll) {
                                        if (moveToPosition) {
                                            osmap.setPositionTo(location.getLatitude(), location.getLongitude(), true, 4F);

                                            if(setSelectedAddress) {
                                                AddressItem addressItem = new AddressItem();
                                                addressItem.lat = location.getLatitude();
                                                addressItem.lng = location.getLongitude();
                                                setSelectedAddressTxt(addressItem, true);
                                            }
                                        }
                                    } else {
                                        // For zoom-to-all after a fix, it waits 300 ms and checks
                                        // again that the fragment and map still exist before
                                        // zooming.
                                        mUiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(isAdded()) {
                                                    MainOsmMapFragment osmap = getMapFragment();
                                                    if(osmap != null) {
                                                        setZoomSpanAll(showInfoWindow);
                                                    }
                                                }
                                            }
                                        }, 300);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            if (isAdded()) {
                                // Losing the provider stops updates and tells the user with a
                                // toast; nothing else is reset.
                                mLocationHelper.removeUpdates();

                                Toast.makeText(getActivity(), getString(R.string.my_location_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // When getLastKnownLocationWithCallback reports true, it calls updateLocation
                    // and then requestUpdates 100 ms later, if still added; otherwise it requests
                    // updates at once.
                    if (mLocationHelper.getLastKnownLocationWithCallback()) {
                        mLocationHelper.updateLocation();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    mLocationHelper.requestUpdates();
                                }
                            }
                        }, 100);

                    } else {
                        mLocationHelper.requestUpdates();
                    }
                }
            } else {
                L.d("MainLocationSelectorFragment startMyLocation() isStarted!!!");
            }
        }
    }

    /**
     * Called whenever the user picks a point by hand, so a fix that arrives later cannot move the
     * camera or replace the chosen selection.
     */
    private void stopMyLocationUpdates() {
        if (mLocationHelper != null) {
            mLocationHelper.removeUpdates();
        }
    }

    private boolean isSearchResultVisible() {
        // The panel counts as open only when VISIBLE.
        return mSearchResultContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening starts polling, hides the selector button, turns the icon into a clickable back
     * arrow and shows the keyboard. Closing undoes each of these and clears focus; it runs for any
     * state other than GONE.
     */
    private void setSearchResultVisible(boolean visible, boolean animate) {

        if (visible && mSearchResultContainer.getVisibility() != View.VISIBLE) {
            startTextHandler();

            mSearchPanelSelectorBtn.setVisibility(View.GONE);
            mSearchPanelIconBtn.setImageResource(R.drawable.drawer_back_red);
            mSearchPanelIconBtn.setOnClickListener(onClickListener);

            DeviceUtils.showKeyboard(getActivity(), mSearchPanelEdt);

            mSearchResultContainer.setVisibility(View.VISIBLE);

            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mSearchResultContainer.startAnimation(anim);
            }
        } else if (!visible && mSearchResultContainer.getVisibility() != View.GONE) {
            stopTextHandler();

            mSearchPanelSelectorBtn.setVisibility(View.VISIBLE);
            mSearchPanelIconBtn.setImageResource(R.drawable.ic_search_red);
            mSearchPanelIconBtn.setOnClickListener(null);

            DeviceUtils.hideKeyboard(getActivity(), mSearchPanelEdt);
            mSearchPanelEdt.clearFocus();

            mSearchResultContainer.setVisibility(View.GONE);

            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mSearchResultContainer.startAnimation(anim);
            }
        }
    }

    /**
     * Only showing is animated; hiding is immediate.
     */
    private void setSearchPanelProgressVisible(boolean visible) {
        if (visible && !isSearchPanelProgressVisible()) {
            mSearchPanelProgress.setVisibility(View.VISIBLE);
            mSearchPanelProgressContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mSearchPanelProgressContainer.startAnimation(anim);
        } else if (!visible && isSearchPanelProgressVisible()) {
            mSearchPanelProgressContainer.setVisibility(View.GONE);
            mSearchPanelProgress.setVisibility(View.GONE);
        }
    }
    
    private boolean isSearchPanelProgressVisible() {
        return mSearchPanelProgressContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes one trailing comma: "Main St 5," becomes "Main St 5", and "" or text without a
     * trailing comma comes back unchanged.
     */
    public static String validateAddressText(String address) {
        String result = address;

        if (address.length() > 0 && address.charAt(address.length() - 1) == ',') {
            result = address.substring(0, address.length() - 1);
        }
        return result;
    }

    /**
     * Splits words at word boundaries, strips each piece down to letters and digits, and returns
     * true as soon as one non-empty piece occurs in source as a case-sensitive substring. Example:
     * source "Tverskaya 17, " and words "Tverskaya 7" give the pieces "Tverskaya", " ", "7";
     * "Tverskaya" matches, so the result is true. "7" alone would also match, because it is inside
     * "17".
     */
    public static boolean hasWords(String source, String words) {
        BreakIterator breakIterator = BreakIterator.getWordInstance();
        breakIterator.setText(words);

        int start = breakIterator.first();
        boolean result = false;
        for (int end = breakIterator.next(); end != BreakIterator.DONE; start = end, end = breakIterator.next()) {
            String word = words.substring(start, end);
            L.d("WORDS BRAKE ITERATOR: " + word);

            // Punctuation and space pieces become empty here and are skipped by the isEmpty check.
            word = word.replaceAll("[^\\p{L}\\p{Nd}]", "");
            L.d("WORDS AFTER REGEX: " + word);

            if (!TextUtils.isEmpty(word) && source.contains(word)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Joins the address lines from 0 through getMaxAddressLineIndex with ", ", skipping a line
     * when any of its words already appears in the text built so far. Lines "Tverskaya 7",
     * "Moscow", "Russia" give "Tverskaya 7, Moscow, Russia", while a later line "Moscow Oblast"
     * would be dropped whole. A max index of -1 runs no loop and gives "".
     */
    public static String getAddressTextFormatted(android.location.Address address) {
        StringBuilder addressTextBuilder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String addressLine = address.getAddressLine(i);

            L.d(" addressLine: " + addressLine);
            if (!TextUtils.isEmpty(addressLine) && !hasWords(addressTextBuilder.toString(), addressLine)) {
                addressTextBuilder.append(addressLine).
                        append(", ");
            }
        }
        // trim drops the trailing space and validateAddressText drops the trailing comma left by
        // the last append.
        return validateAddressText(addressTextBuilder.toString().trim());
    }

    /**
     * On each tick it starts a search only if none is running, the text is non-empty, differs from
     * lastText ignoring case, is longer than 2 characters after trimming, and the network is
     * connected. It then schedules the next tick. Example: "ab " trims to length 2 and is skipped;
     * "abc" is searched and stored; "ABC" on the next tick counts as the same text. lastText keeps
     * the untrimmed text, so "abc " and "abc" count as different.
     */
    private void startTextHandler() {
        L.d("MainLocationSelectorFragment startTextHandler() isLoadingRun: " + isLoadingRun);

        isTextHandlerRun = true;
        if(!isLoadingRun) {

            String text = mSearchPanelEdt.getText().toString();
            L.d("MainLocationSelectorFragment startTextHandler() text: " + text);

            boolean sameText = !TextUtils.isEmpty(lastText) && !TextUtils.isEmpty(text)
                    && lastText.equalsIgnoreCase(text);
            L.d("MainLocationSelectorFragment startTextHandler() sameText: " + sameText);

            if (!TextUtils.isEmpty(text) && !sameText && text.trim().length() > 2
                    && NetworkUtils.isConnected(getActivity())) {
                lastText = text;

                L.d("MainLocationSelectorFragment startTextHandler() mListUpdater.execute!");
                startListUpdaterAsync(text);
            }
        }

        // Removing before posting keeps exactly one tick queued, even when onResume and
        // setSearchResultVisible both start polling.
        mTextHandler.removeCallbacks(textHandlerRunnable);
        mTextHandler.postDelayed(textHandlerRunnable, UPDATE_DELAYED);
    }

    private void stopTextHandler() {
        L.d("MainLocationSelectorFragment stopTextHandler()");

        // The flag also stops a tick that was already taken from the queue, because the runnable
        // checks it before rescheduling.
        isTextHandlerRun = false;
        mTextHandler.removeCallbacks(textHandlerRunnable);
    }

    /*Handlers*/
    private Runnable textHandlerRunnable = new Runnable() {
        // Tick body; it reschedules only while polling is on and the fragment is attached.
        @Override
        public void run() {
            if (isTextHandlerRun && isAdded()) {
                startTextHandler();
            }
        }
    };

    /**
     * Marks a search as running and shows the panel progress. On a new thread it geocodes the
     * trimmed text in the device locale, wraps the list (or null on any exception) in a
     * ListUpdaterAsyncRunnable and posts it to the UI thread.
     */
    public void startListUpdaterAsync(final String text) {
        L.d("MainLocationSelectorFragment startListUpdaterAsync text: " + text);

        isLoadingRun = true;

        setSearchPanelProgressVisible(true);

        // Drops an earlier result that is still waiting in the queue, so only the latest search
        // fills the list.
        if(mListUpdaterRunnable != null) {
            mUiHandler.removeCallbacks(mListUpdaterRunnable);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
                    // list of maximum 7 matched addresses
                    List<android.location.Address> addresses = coder.getFromLocationName(text.trim(), 7);

                    // UI RUNNABLE PROCESS RESULT
                    mListUpdaterRunnable = new ListUpdaterAsyncRunnable(addresses);

                } catch (Exception ex) {
                    // A failure is delivered as null, which clears the list and adds nothing while
                    // still resetting isLoadingRun.
                    L.ex(ex);

                    // ERROR UI RUNNABLE PROCESS
                    mListUpdaterRunnable = new ListUpdaterAsyncRunnable(null);

                }

                if (mUiHandler != null) {
                    mUiHandler.post(mListUpdaterRunnable);
                }
            }
        });

        thread.start();
    }

    /**
     * Shows the address progress and, on a new thread, writes the reverse-lookup text into the
     * given item itself, then posts the outcome. The check at the end means only the item that is
     * still the selection gets displayed.
     */
    public void startGetAddressByLocationAsync(final AddressItem addressItem) {
        L.d("MainLocationSelectorFragment startGetAddressByLocationAsync");

        isGetAddressByLocAsyncLoading = true;
        setSelectedAddressTxtProgressVisible(true, true);

        // Removes a previous result that has not run yet.
        if(mGetAddressByLocRunnable != null) {
            mUiHandler.removeCallbacks(mGetAddressByLocRunnable);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                L.d("MainLocationSelectorFragment startGetAddressByLocationAsync localeCountryCode: " + mLocaleCountryCode);

                Runnable resultRunnable;
                try {
                    // The text is written into the caller's object, so a search result item gets
                    // its geocoded text replaced by this lookup's text.
                    addressItem.addressText = NetworkUtils.getAddressByLocation(new com.google.android.gms.maps.model.LatLng(addressItem.lat, addressItem.lng), mLocaleCountryCode);

                    // UI RUNNABLE PROCESS RESULT
                    resultRunnable = new GetAddressByLocationAsyncRunnable(addressItem);

                } catch (Exception ex) {
                    // On failure the null result hides the address container and, through
                    // setSelectedAddressTxt(null, false), clears the selection, so confirm shows
                    // its error toast.
                    L.ex(ex);

                    // ERROR UI RUNNABLE PROCESS
                    resultRunnable = new GetAddressByLocationAsyncRunnable(null);

                }

                final Runnable processRunnable = resultRunnable;
                Runnable postedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A result for a point that is no longer the selection is dropped.
                        if (addressItem == mSelectedAddressItem) {
                            // This runs on the UI thread and compares references, so a new
                            // AddressItem made for a later pick makes this result a no-op even
                            // when the coordinates are equal.
                            processRunnable.run();
                        }
                    }
                };
                // Saved so the next lookup can pull it from the queue if it has not run yet.
                mGetAddressByLocRunnable = postedRunnable;

                if (mUiHandler != null) {
                    mUiHandler.post(postedRunnable);
                }
            }
        });

        thread.start();
    }

    /*Handlers*/
    public class ListUpdaterAsyncRunnable implements Runnable {

        /**
         * Null means the geocode failed; an empty list means no matches. Both leave the list
         * empty.
         */
        private final List<android.location.Address> addresses;

        public ListUpdaterAsyncRunnable(List<android.location.Address> addresses) {
            this.addresses = addresses;
        }

        /**
         * Runs on the UI thread. It clears the loading flag and progress even when the panel has
         * been closed, but refills the list only while the panel is open.
         */
        @Override
        public void run() {
            if (isAdded()) {
                isLoadingRun = false;
                L.d("MainLocationSelectorFragment ListUpdaterAsyncRunnable isSearchResultVisible(): " + isSearchResultVisible());

                setSearchPanelProgressVisible(false);
                
                if (isSearchResultVisible()) {
                    L.d("MainLocationSelectorFragment ListUpdaterAsyncRunnable addresses != null: " + (addresses != null));
                    if (addresses != null) {
                        L.d("MainLocationSelectorFragment ListUpdaterAsyncRunnable addresses.size(): " + addresses.size());
                    }

                    // The old rows are cleared first, so the list shows only the latest search.
                    if (!mListAdapter.isEmpty()) {
                        mListAdapter.clear();
                    }

                    if (addresses != null && !addresses.isEmpty()) {
                        for (android.location.Address address : addresses) {
                            AddressItem item = new AddressItem();
                            // Only search results carry this tag; items from taps, long-presses
                            // and fixes leave it null.
                            item.tag = "ADDRESS";
                            item.lat = address.getLatitude();
                            item.lng = address.getLongitude();
                            item.addressText = getAddressTextFormatted(address);

                            mListAdapter.add(item);
                        }
                    }
                }
            }
        }
    }

    public class GetAddressByLocationAsyncRunnable implements Runnable {

        private final AddressItem address;

        public GetAddressByLocationAsyncRunnable(AddressItem address) {
            this.address = address;
        }

        /**
         * Hides the progress and shows the item's text without a new lookup; it also stores the
         * item as the selection again, or clears it on null.
         */
        @Override
        public void run() {
            if (isAdded()) {
                isGetAddressByLocAsyncLoading = false;

                setSelectedAddressTxtProgressVisible(false, true);
                setSelectedAddressTxt(address, false);
            }
        }
    }

    /*Click listeners*/
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // A single listener handles every button, choosing the action by view id.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.selected_address_btn:
                    MainOsmMapFragment osmMapFragment = getMapFragment();
                    // Re-centres the camera on the selection without changing it.
                    if(osmMapFragment != null && mSelectedAddressItem != null) {
                        osmMapFragment.setPositionTo(mSelectedAddressItem.lat, mSelectedAddressItem.lng, true, 4F);
                    }
                    break;

                case R.id.selected_address_confirm_btn:

                    // Requires a finished reverse lookup: an item whose text is still null, such
                    // as one right after a long-press, gets the error toast instead.
                    if(mSelectedAddressItem != null && !TextUtils.isEmpty(mSelectedAddressItem.addressText)) {
                        Address address = new Address();
                        address.latitude = mSelectedAddressItem.lat;
                        address.longitude = mSelectedAddressItem.lng;
                        address.address = mSelectedAddressItem.addressText;

                        // The coordinates are compared as exact doubles, so MY_LOCATION is set
                        // only when the selection came from the cached or fresh device fix.
                        if(mLastLocation != null && (mLastLocation.getLatitude() == address.latitude) && (mLastLocation.getLongitude() == address.longitude)){
                            address.type = "MY_LOCATION";
                        }

                        Intent intent = new Intent();
                        intent.putExtra("REQ_CODE", mSelectorReqCode);
                        intent.putExtra("ADDRESS", address);

                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.main_location_selector__confirm_selected_address_error_msg), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.explore__map_show_location_btn:
                    Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                    // A network connection is needed because selecting the point starts a reverse
                    // lookup.
                    if (NetworkUtils.isConnected(getActivity())) {
                        startMyLocation(true, false, null, true);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.address_search_panel__action_btn:
                    // The back arrow closes the panel and resets the search text, list and
                    // lastText, but keeps the current selection and marker.
                    setSearchResultVisible(false, true);

                    mSearchPanelEdt.setText("");

                    mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mSearchPanelEdtClearBtn.startAnimation(fadeOutAnim);

                    if (!mListAdapter.isEmpty()) {
                        mListAdapter.clear();
                    }
                    lastText = null;

                    break;

                case R.id.address_search_panel__edt_clear_btn:

                    mSearchPanelEdt.setText("");

                    mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                    Animation fadeOutAnim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mSearchPanelEdtClearBtn.startAnimation(fadeOutAnim2);

                    if (!mListAdapter.isEmpty()) {
                        mListAdapter.clear();
                    }
                    lastText = null;

                    // Remove selected marker
                    setMapSelectedAddress(null);
                    // Unlike the back arrow, this keeps the panel open and also removes the green
                    // marker and the selection.
                    setSelectedAddressTxt(null, true);

                    break;

                case R.id.address_search_panel__selector_btn:
                    // Opening the panel also starts polling, which performs the searching; the
                    // text watcher below does not search.
                    setSearchResultVisible(true, true);

                    break;
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only toggles the clear button with a fade when the text changes between empty and
            // non-empty.
            String text = mSearchPanelEdt.getText().toString();
            if (!TextUtils.isEmpty(text) && !(mSearchPanelEdtClearBtn.getVisibility() == View.VISIBLE)) {
                mSearchPanelEdtClearBtn.setVisibility(View.VISIBLE);
                Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mSearchPanelEdtClearBtn.startAnimation(fadeInAnim);
            } else if (TextUtils.isEmpty(text) && !(mSearchPanelEdtClearBtn.getVisibility() == View.GONE)) {
                mSearchPanelEdtClearBtn.setVisibility(View.GONE);
                Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mSearchPanelEdtClearBtn.startAnimation(fadeOutAnim);
            }
        }
    };

    private MainOsmMapFragment.OnMapCreatedListener onMapCreatedListener = new MainOsmMapFragment.OnMapCreatedListener() {
        @Override
        public void onMapCreated(final MainOsmMapFragment mapFragment) {
            // Posted with no delay so the setup runs after the map's callback returns; it uses
            // getMapFragment rather than the argument, and does nothing if that lookup returns
            // null.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {

                        final MainOsmMapFragment mapFr = getMapFragment();
                        if (mapFr != null) {
                            Marker showInfoWindowMarker = null;

                            // The scroll listener set here has an empty body.
                            mapFr.setOnMarkerClickListener(onMarkerClickListener);
                            mapFr.setOnScrollListener(onScrollListener);
                            mapFr.setOnMapLongClickListener(onMapLongClickListener);

                            // SET MARKERS
                            MapMarker[] marks = mMapConfig.getMarkers();
                            // Markers come from mMapConfig, which onCreateView never fills, so
                            // this runs only when MapConfig supplies markers by default.
                            if (marks != null) {
                                IconFactory mIconFactory = IconFactory.getInstance(getActivity());

                                for (MapMarker mark : marks) {
                                    MarkerOptions mapMark = new MarkerOptions();
                                    mapMark.position(new LatLng(mark.lat, mark.lng));
                                    mapMark.title(mark.infoWindowTitle);
                                    mapMark.snippet(mark.infoWindowDesc);

                                    // An iconResId of 0 keeps the map's default marker icon.
                                    if (mark.iconResId != 0) {
                                        Drawable mIconDrawable = ContextCompat.getDrawable(getActivity(),
                                                mark.iconResId);
                                        Icon icon = mIconFactory.fromDrawable(mIconDrawable);
                                        mapMark.icon(icon);
                                    }


                                    mapFr.addMarker(mapMark);

                                    // Only the first marker flagged infoWindowVisible is
                                    // remembered for an open info window.
                                    if (mark.infoWindowVisible && showInfoWindowMarker == null) {
                                        showInfoWindowMarker = mapMark.getMarker();
                                    }
                                }
                            }
                            // load my position
                            if (mMapConfig.updateMyLocation) {
                                // In locate mode, the map first zooms to all or jumps to the
                                // configured point; a moveToLat of 0 counts as no point.
                                // startMyLocation then centres on the device and selects it only
                                // when moveToLat is 0; for example, moveToLat 55.7 leaves the
                                // camera on the configured point.
                                Toast.makeText(getActivity(),
                                        getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();

                                if (mMapConfig.zoomToShowAll) {
                                    setZoomSpanAll(showInfoWindowMarker);
                                } else {
                                    if (mMapConfig.moveToLat != 0) {
                                        mapFr.setPositionTo(mMapConfig.moveToLat, mMapConfig.moveToLng, false, 4F);
                                    }
                                }
                                // Start locator
                                startMyLocation(mMapConfig.moveToLat == 0, mMapConfig.zoomToShowAll, showInfoWindowMarker, true);


                            } else {
                                // Without locating, the launch address gets the green marker and a
                                // reverse lookup, so the text shown is the lookup's, not the
                                // address passed in.
                                if(mMapConfig.zoomToShowAll) {
                                    setZoomSpanAll(showInfoWindowMarker);

                                } else {
                                    if(mLaunchAddress != null) {
                                        AddressItem addressItem = new AddressItem();
                                        addressItem.lat = mLaunchAddress.latitude;
                                        addressItem.lng = mLaunchAddress.longitude;
                                        setMapSelectedAddress(addressItem);
                                        setSelectedAddressTxt(addressItem, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }, 0);
        }
    };

    private MapboxMap.OnMarkerClickListener onMarkerClickListener = new MapboxMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            // Stops location updates first, so a late fix cannot replace the selection chosen by
            // the tap.
            stopMyLocationUpdates();

            // center marker
            MainOsmMapFragment mapFragment = getMapFragment();
            if (mapFragment != null) {
                LatLng latLng = marker.getPosition();
                mapFragment.setPositionTo(latLng.getLatitude(), latLng.getLongitude(), true);

                // Tapping the current selection keeps the same item; it restarts the lookup only
                // when one is still pending, and otherwise shows the stored text again. Any other
                // marker, including the my-location marker, becomes a new selection without moving
                // the green marker.
                if(mSelectedAddressItem != null && mSelectedAddressItem.lat == latLng.getLatitude() && mSelectedAddressItem.lng == latLng.getLongitude()) {
                    final AddressItem addressItem = mSelectedAddressItem;
                    setSelectedAddressTxt(addressItem, isGetAddressByLocAsyncLoading);
                } else {
                    final AddressItem addressItem = new AddressItem();
                    addressItem.lat = latLng.getLatitude();
                    addressItem.lng = latLng.getLongitude();
                    setSelectedAddressTxt(addressItem, true);
                }
            }

            // Returning false does not consume the click, so the map's own marker handling still
            // runs.
            return false;
        }
    };

    private MapboxMap.OnScrollListener onScrollListener = new MapboxMap.OnScrollListener() {
        @Override
        public void onScroll() {
        }
    };

    private MapboxMap.OnMapLongClickListener onMapLongClickListener = new MapboxMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng point) {
            // Stops updates so a later fix does not override the pressed point.
            stopMyLocationUpdates();

            // With no connection, the press only shows a toast and the selection stays as it was.
            if(NetworkUtils.isConnected(getActivity())) {
                AddressItem addressItem = new AddressItem();
                addressItem.lat = point.getLatitude();
                addressItem.lng = point.getLongitude();
                setMapSelectedAddress(addressItem);
                setSelectedAddressTxt(addressItem, true);

            } else {
                Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    // RESULT LIST ITEM CLICK LISTENER
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            stopMyLocationUpdates();

            if(NetworkUtils.isConnected(getActivity())) {
                // Takes the item itself from the adapter; the reverse lookup below then overwrites
                // that row object's addressText.
                AddressItem addressItem = (AddressItem) parent.getAdapter().getItem(position);

                // Closing the panel first also stops polling and hides the keyboard before the map
                // moves.
                setSearchResultVisible(false, true);

                setMapSelectedAddress(addressItem);
                setSelectedAddressTxt(addressItem, true);

            } else {
                Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows each AddressItem's addressText in one TextView per row; it reads rows from the list it
     * was built with, by position.
     */
    public static class ListArrayAdapter extends BaseListArrayAdapter {
        private Context mContext;
        private int mLayoutResourceId;
        private LayoutInflater mInflater;
        private ArrayList<AddressItem> mData = null;

        public ListArrayAdapter(Context mContext, int layoutResourceId,
                                ArrayList<AddressItem> data) {
            super(mContext, layoutResourceId, data);
            this.mContext = mContext;
            this.mData = data;
            this.mLayoutResourceId = layoutResourceId;

            // The context must be an Activity, since the inflater is taken from it by a cast.
            mInflater = ((Activity) mContext).getLayoutInflater();
        }

        @Override
        public ArrayList getData() {
            return mData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated only when there is none to recycle; recycled rows reuse their
            // ViewHolder from the tag.
            if (row == null) {
                row = mInflater.inflate(mLayoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) row.findViewById(R.id.title);

                row.setTag(holder);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Rows come from the list given to the constructor, which is also returned by getData.
            AddressItem addressItem = mData.get(position);
            String addressText = addressItem.addressText;

            holder.title.setText(addressText);

            return row;
        }

        public class ViewHolder {
            public TextView title;
        }

    }

    /**
     * Mutable holder for a candidate point. lat and lng are always set by whoever creates it;
     * addressText is filled by forward geocoding or by a reverse lookup written from a worker
     * thread.
     */
    public static class AddressItem {
        public String tag;
        public double lat;
        public double lng;
        public String addressText;
    }
}
