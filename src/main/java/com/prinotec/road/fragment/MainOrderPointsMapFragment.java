/*
 * Hosts a swappable child map fragment inside a content frame, keeps it across state saves, and
 * drives it from arguments and two buttons. onCreateView wires the buttons and a UI handler; if
 * arguments exist, it posts a 350 ms delayed call to showMap with the stored order, location flag
 * and target point. showMap records the order, schedules a fresh map child through switchContent
 * (another 400 ms), and when asked, after 500 ms either requests orders or starts a location
 * update. hideMap swaps in an empty BaseFragment at once. Each delayed runnable checks isAdded
 * first, so none acts on a detached fragment.
 */
package com.prinotec.road.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.s2b.roadsdk.model.Order;
import com.prinotec.road.DeviceLocationHelper;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.map.MapBaseFragment;
import com.prinotec.road.fragment.map.osm.MainOsmMapFragment;
import com.prinotec.road.utils.NetworkUtils;

import java.util.ArrayList;

public class MainOrderPointsMapFragment extends BaseFragment {
    public static final String TAG = "MainOrderPointsMapFragment";

    private BaseFragment mContent;
    /**
     * One fixed tag is used for every child transaction, so each replace fills the same slot in
     * content_frame.
     */
    private String mContentTag = TAG + "default_content_tag";

    private DeviceLocationHelper mLocationHelper;
    private Location mLastLocation;

    private Handler mUiHandler;
    /**
     * Set to true on each onCreateView and cleared only by the first showMap call that has
     * updateMyLocation true and no order, so the order-request branch runs at most once per
     * created view.
     */
    private boolean isFirstLaunch;

    private RelativeLayout mFloatingBtnContainer;
    private ImageButton mFloatingBtn;
    private ImageButton mMyLocationBtn;

    /**
     * Set by showMap and cleared by hideMap.
     */
    private Order mCurrentOrder;
    private ArrayList<Order> mOrdersList;

    public static MainOrderPointsMapFragment newInstance() {
        MainOrderPointsMapFragment fragment = new MainOrderPointsMapFragment();
        return fragment;
    }

    /**
     * The order and target are left out of the bundle when null, so getParcelable later returns
     * null and showMap treats them as absent; for example, newInstance(null, true, null) stores
     * only UPDATE_MY_LOCATION=true.
     */
    public static MainOrderPointsMapFragment newInstance(Order currentOrder, boolean updateMyLocation, LatLng moveToLatLng) {
        MainOrderPointsMapFragment fragment = new MainOrderPointsMapFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("UPDATE_MY_LOCATION", updateMyLocation);
        if (currentOrder != null) {
            arguments.putParcelable("ORDER", currentOrder);
        }
        if (moveToLatLng != null) {
            arguments.putParcelable("MOVE_TO_LAT", moveToLatLng);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment__main_map, container, false);
        isFirstLaunch = true;
        mUiHandler = new Handler();
        mLocationHelper = new DeviceLocationHelper(getActivity());
        mMyLocationBtn = (ImageButton) root.findViewById(R.id.explore__map_show_location_btn);
        mMyLocationBtn.setOnClickListener(onClickListener);
        mFloatingBtnContainer = (RelativeLayout) root.findViewById(R.id.floating_btn__layout);
        mFloatingBtn = (ImageButton) root.findViewById(R.id.floating_btn);
        mFloatingBtn.setOnClickListener(onClickListener);
        mOrdersList = new ArrayList<>();

        if (savedInstanceState != null) {
            // Reattaches the child saved under the same key in onSaveInstanceState, so mContent
            // points at the restored map rather than nothing.
            mContent = (MapBaseFragment) getChildFragmentManager().getFragment(savedInstanceState, "CONTENT_MAP_FRAGMENT");
        }

        if (mContent != null) {
        }

        if (getArguments() != null) {
            // The runnable rereads the arguments when it runs rather than capturing them now.
            // Together with the later 400 ms and 500 ms posts in showMap and switchContent, the
            // map replace lands about 750 ms after view creation.
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded())
                        return;

                    Bundle bundle = getArguments();
                    boolean updateLocation = bundle.getBoolean("UPDATE_MY_LOCATION");
                    Order currentOrder = bundle.getParcelable("ORDER");
                    LatLng moveToLatLng = bundle.getParcelable("MOVE_TO_LAT");
                    showMap(currentOrder, updateLocation, moveToLatLng);
                }
            }, 350);
        }

        // Called directly so the title, shadow and swipe setting are applied on creation as well
        // as whenever the content is shown again.
        onContentShown();
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment needs a fragment attached to this child manager, so the child is saved only
        // while added.
        if (mContent != null && mContent.isAdded()) {
            getChildFragmentManager().putFragment(outState, "CONTENT_MAP_FRAGMENT", mContent);
        }
    }

    @Override
    public void onContentShown() {
        super.onContentShown();
        L.d("MainOrderPointsMapFragment onContentShown()");

        // Guards the cast in getMainActivity, so a different host activity skips the swipe change
        // instead of failing.
        if (getActivity() instanceof MainActivity) {
            getMainActivity().getSlidingPaneLayout().disableSwiping();
        }

        getActionBarHybrid().setShowShadowBottom(true);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__map_item__title));
    }

    public void showMap(Order currentOrder, boolean updateMyLocation) {
        showMap(currentOrder, updateMyLocation, null);
    }

    public void showMap(final Order currentOrder, final boolean updateMyLocation, LatLng moveToLatLng) {
        mCurrentOrder = currentOrder;

        // With a target point both flags are false, so the location update neither moves the
        // camera nor zooms to span everything; without one both are true.
        final boolean myLocationMoveToPosition = moveToLatLng == null;
        final boolean myLocationZoomSpanAll = moveToLatLng == null;
        // Each call builds a new MainOsmMapFragment, replacing whatever child was there.
        switchContent(MainOsmMapFragment.newInstance());

        if (updateMyLocation) {
            // For example, the first showMap(null, true, null) waits 500 ms, then with a
            // connection calls startGetOrdersRequest(true); without one it shows two toasts and
            // calls startMyLocation(true, true). A repeat call with the same arguments takes the
            // else branch.
            if (currentOrder == null && isFirstLaunch) {
                isFirstLaunch = false;
                mUiHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isAdded())
                            return;

                        if (!NetworkUtils.isConnected(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                            Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                            startMyLocation(myLocationMoveToPosition, myLocationZoomSpanAll);
                        } else {
                            startGetOrdersRequest(true);
                        }
                    }
                }, 500);
            } else {
                mUiHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isAdded())
                            return;

                        Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                        startMyLocation(myLocationMoveToPosition, myLocationZoomSpanAll);
                    }
                }, 500);
            }
        }
    }

    public void hideMap() {
        mCurrentOrder = null;
        // Swaps only when a child exists, so repeated hideMap calls do no transaction.
        if (mContent != null) {
            switchContent(null);
        }
    }

    /**
     * A non-null fragment is stored at once but committed 400 ms later, with
     * commitAllowingStateLoss because the post can run after state is saved. The runnable reads
     * mContent when it runs: two calls within 400 ms both commit the latest fragment, and a
     * hideMap in between sets mContent to null, so the pending replace is skipped.
     */
    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            mContent = fragment;
            mUiHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mContent != null && isAdded()) {
                        FragmentManager childFragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = childFragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, mContent, mContentTag);
                        transaction.commitAllowingStateLoss();
                    }
                }
            }, 400);
        } else {
            // Unlike the posted branch, this runs at once with commit(), which the framework
            // rejects after the fragment's state has been saved; the blank BaseFragment clears the
            // frame.
            mContent = null;
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, new BaseFragment(), mContentTag);
            transaction.commit();
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The floating button is ignored while the action bar shows loading and needs a network
     * connection. The location button always toasts, then calls startMyLocation(true, false): move
     * to the position without zooming to span all.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.floating_btn:
                    if (!getActionBarHybrid().isLoading()) {
                        if (!NetworkUtils.isConnected(getActivity())) {
                            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        } else {
                            startGetOrdersRequest(false);
                        }
                    }
                    break;
                case R.id.explore__map_show_location_btn:
                    Toast.makeText(getActivity(), getString(R.string.update_location_vs_dots), Toast.LENGTH_SHORT).show();
                    startMyLocation(true, false);
                    break;
            }
        }
    };

    private void showFloatingBtn() {
        // Checking visibility first keeps a repeated call from restarting the fade on a container
        // that is already shown.
        if (mFloatingBtnContainer.getVisibility() != View.VISIBLE) {
            mFloatingBtnContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow);
            mFloatingBtnContainer.startAnimation(anim);
        }
    }

    private void hideFloatingBtn() {
        // Same guard for hiding, so the fade-out plays only on a real change to GONE.
        if (mFloatingBtnContainer.getVisibility() != View.GONE) {
            mFloatingBtnContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_slow);
            mFloatingBtnContainer.startAnimation(anim);
        }
    }

    private void startMyLocation(final boolean moveToPosition, final boolean zoomSpanAll) {
        // Logs the zoom flag only.
        L.d(TAG + " startMyLocation() zoomSpanAll: " + zoomSpanAll);
    }

    private void startGetOrdersRequest(boolean startUpdateMyLocation) {

    }


}
