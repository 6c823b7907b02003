/*
 * Hosts one MapDirectionsSelectorFragment in the content frame under an action bar titled for
 * direction selection. Callers build the launch intent with getIntent, which can carry a request
 * code that onCreate passes to the fragment's factory. The fragment is never held in a field:
 * getContent looks it up by CONTENT_TAG each time, so back handling, result forwarding and state
 * saving all act on whatever fragment fills the frame. onCreate sets up the action bar before
 * showing the fragment, and onSaveInstanceState stores the fragment under the key that onCreate
 * reads back after recreation.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.map.MapDirectionsSelectorFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class MapDirectionsSelectorActivity extends BaseActivity {

    public final static String TAG = "MapDirectionsSelectorActivity";

    /**
     * switchContent gives the fragment this tag and getContent searches for it; if the two uses
     * stop matching, getContent returns null.
     */
    public static final String CONTENT_TAG = "MapDirectionsSelectorActivityCONTENT_TAG";

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, MapDirectionsSelectorActivity.class);

        return intent;
    }

    public static Intent getIntent(Context context, int requestCode) {
        Intent intent = getIntent(context);
        // "REQ_CODE" must match the key read in onCreate; the one-argument getIntent leaves it
        // out, so onCreate then sees the default -1.
        intent.putExtra("REQ_CODE", requestCode);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__map_directions_selector);
        BaseFragment mContent;
        L.d(TAG + " onCreate() ");
        if (savedInstanceState != null) {
            L.d(TAG + " onCreate() savedInstanceState != null");
            // After recreation the fragment stored by onSaveInstanceState under "CONTENT_FRAGMENT"
            // is reused instead of building a new one, so its state carries over.
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, "CONTENT_FRAGMENT");
        } else {
            int reqCode = getIntent().getIntExtra("REQ_CODE", -1);
            L.d(TAG + " onCreate() reqCode: " + reqCode);
            // -1 is the getIntExtra default and marks an intent without a request code; a caller
            // that passes -1 explicitly also gets the no-argument factory.
            if (reqCode != -1) {
                mContent = MapDirectionsSelectorFragment.newInstance(reqCode);
            } else {
                mContent = MapDirectionsSelectorFragment.newInstance();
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
        // The fragment is asked first: the activity finishes only when there is no fragment or its
        // onBackPressed returns true, so returning false keeps the screen open.
        if (getContent() == null || getContent().onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContent() != null) {
            // Results are passed on explicitly so the hosted fragment sees results for activities
            // started from this screen.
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
            // commit is scheduled, not run at once, so getContent may not find the new fragment
            // until the transaction executes.
            ft.commit();
        }
    }

    public BaseFragment getContent() {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    private void setupActionBarr() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg);

        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));

        abh.setTitle(getString(R.string.map_directions_selector__title));
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setShowShadowBottom(false);
        abh.setActionBtnVisibility(false);
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.drawer_back_red);
        // The bar's back button finishes straight away and skips the fragment's onBackPressed
        // check used for the system back key.
        abh.setOnBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        abh.setLoadingTitle(getString(R.string.updating_vs_dots));
        abh.setLoadingBgColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        // While loading, the title shows the "updating" text; otherwise it shows the
        // slide-to-update prompt.
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                if (isLoading) {
                    title.setText(getString(R.string.updating_vs_dots));
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
