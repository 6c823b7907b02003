/*
 * Shows an order's points on a map by hosting a MainOrderPointsMapFragment. The fragment is set up
 * from an order, a flag for updating the user's location and an optional target position.
 * getIntent packs these into one nested Bundle; onCreate unpacks it into fields and hands them to
 * the fragment factory, or, after recreation, restores the fragment that onSaveInstanceState
 * stored. The shown fragment is kept in mContent, which switchContent updates and which back
 * handling, result forwarding and state saving read. Other code can read or replace the order
 * through getMapOrder and setMapOrder.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.s2b.roadsdk.model.Order;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.MainOrderPointsMapFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class MapOrdersActivity extends MainBaseActivity {

    public final static String TAG = "MapOrdersActivity";

    private BaseFragment mContent;

    private Order mMapOrder;

    /**
     * Stays true when the intent carries no argument bundle, for example when it comes from the
     * one-argument getIntent.
     */
    private boolean updateMapMyLocation = true;

    private LatLng mMapMoveToLatLng;

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, MapOrdersActivity.class);
        return intent;
    }

    public static Intent getIntent(Context context, Order order, boolean updateMyLocation, LatLng moveToLatLng) {
        Intent intent = getIntent(context);
        Bundle args = new Bundle();
        // The values go into a nested Bundle saved under "ORDER", and that key is also reused
        // inside the bundle for the order itself; onCreate reads both levels with these same keys.
        args.putBoolean("UPDATE_MY_LOCATION", updateMyLocation);
        if (order != null) {
            args.putParcelable("ORDER", order);
        }
        if (moveToLatLng != null) {
            args.putParcelable("MOVE_TO_LAT", moveToLatLng);
        }
        intent.putExtra("ORDER", args);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__orders_map);

        setDoubleBackToExitEnabled(false);
        setLockScreenOnEnabled(true);

        setupActionBar();
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setShowShadowBottom(true);
        abh.setTitle(getString(R.string.main_dashboard__map_item__title));
        // Tapping the title closes the screen.
        abh.setOnTitleBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        abh.setBackBtnArrowVisible(true);
        abh.setBackBtnArrowResId(R.drawable.abh__ic_ab_back_holo_light);
        abh.setBackBtnVisible(false);

        if (savedInstanceState != null) {
            // If nothing was saved under this key the result is null; switchContent ignores null,
            // so mContent would stay null.
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, TAG + "mContent");
        } else {
            Bundle args = null;
            Intent intent = getIntent();
            if (intent != null) {
                args = intent.getBundleExtra("ORDER");
            }
            if (args != null) {
                // getBoolean would default to false, but getIntent always writes this key, so a
                // bundle from it always carries the caller's value.
                updateMapMyLocation = args.getBoolean("UPDATE_MY_LOCATION");
                mMapOrder = args.getParcelable("ORDER");
                mMapMoveToLatLng = args.getParcelable("MOVE_TO_LAT");
            }
            L.d(TAG + " onCreate() order != null: " + (mMapOrder != null));
            // The order and target position may be null here when the caller left them out or used
            // the one-argument getIntent.
            mContent = MainOrderPointsMapFragment.newInstance(mMapOrder, updateMapMyLocation, mMapMoveToLatLng);
        }
        switchContent(mContent);
    }

    @Override
    public void onServiceIndicatorsUpdate() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContent != null) {
            // Stored under TAG + "mContent", the key onCreate reads after recreation.
            getSupportFragmentManager().putFragment(outState, TAG + "mContent", mContent);
        }
    }

    @Override
    public void onBackPressed() {
        if (mContent == null || mContent.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mContent != null) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragment Manager methods
     */

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            // The field is set before the transaction commits, so back handling and result
            // forwarding target the new fragment even before it is attached.
            mContent = fragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    public void setMapOrder(Order order) {
        mMapOrder = order;
    }

    public Order getMapOrder() {
        return mMapOrder;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
