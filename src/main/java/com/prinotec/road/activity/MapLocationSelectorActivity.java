/*
 * Hosts a MainLocationSelectorFragment that is started with a request code and, optionally, an
 * Address, both carried as intent extras. onCreate either restores the fragment saved earlier or
 * builds a new one from these extras, then shows it through switchContent. Back presses, activity
 * results and state saving all go to the fragment that getContent finds under CONTENT_TAG. The
 * action bar setup here only sets its visibility and the status bar colour.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.s2b.roadsdk.model.Address;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.MainLocationSelectorFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class MapLocationSelectorActivity extends BaseActivity {

    public static final String TAG = "MapLocationSelectorActivity";

    public static final String CONTENT_TAG = "MapLocationSelectorActivityCONTENT_TAG";

    public static Intent getIntent(Context context, int requestCode, Address address) {

        Intent intent = new Intent(context, MapLocationSelectorActivity.class);
        intent.putExtra("REQ_CODE", requestCode);
        // A null address is left out of the extras, so getParcelableExtra in onCreate returns null
        // and the factory that takes only the request code is used.
        if (address != null) {
            intent.putExtra("ADDRESS", address);
        }
        return intent;
    }

    public static Intent getIntent(Context context, int requestCode) {
        // Passes a null address, which gives the same intent as a caller with no address.
        Intent intent = getIntent(context, requestCode, null);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__map_location_selector);
        BaseFragment mContent;
        L.d(TAG + " onCreate() ");
        if (savedInstanceState != null) {
            L.d(TAG + " onCreate() savedInstanceState != null");
            // After recreation the fragment saved under "CONTENT_FRAGMENT" is reused and the
            // intent extras are ignored.
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, "CONTENT_FRAGMENT");
        } else {
            // -1 is not treated as a special value here: when the extra is missing, the fragment
            // factory still receives -1.
            int reqCode = getIntent().getIntExtra("REQ_CODE", -1);
            Address address = getIntent().getParcelableExtra("ADDRESS");
            L.d(TAG + " onCreate() reqCode: " + reqCode);
            // The address only decides which factory runs; the request code is passed in both
            // branches.
            if (address != null) {
                mContent = MainLocationSelectorFragment.newInstance(reqCode, address);
            } else {
                mContent = MainLocationSelectorFragment.newInstance(reqCode);
            }
        }
        setupActionBarr();
        switchContent(mContent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.d(TAG + " onCreate() getContent() != null: " + (getContent() != null));
        if (getContent() != null) {
            getSupportFragmentManager().putFragment(outState,
                    "CONTENT_FRAGMENT", getContent());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when no fragment is shown or the fragment's onBackPressed
        // returns true.
        if (getContent() == null || getContent().onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContent() != null) {
            getContent().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragment Manager methods
     */

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, fragment, CONTENT_TAG);
            // The fragment is tagged here so getContent can find it, and the commit runs later
            // rather than at once.
            ft.commit();
        }
    }

    public BaseFragment getContent() {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    private void setupActionBarr() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(0);

        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
