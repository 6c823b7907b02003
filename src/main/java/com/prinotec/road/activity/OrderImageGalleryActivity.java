/*
 * Shows the image gallery for one order by passing the order from the intent to an
 * OrderImageGalleryFragment, which is hosted in the content frame. The order also supplies the
 * action bar subtitle, so onCreate reads it before calling setupActionBar. onCreate builds a new
 * fragment every time, including after recreation. The fragment is kept in mContent, which back
 * handling and result forwarding use.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.s2b.roadsdk.model.Order;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.order.OrderImageGalleryFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class OrderImageGalleryActivity extends BaseActivity {

    public final static String TAG = "OrderImageGalleryActivity";

    public static Intent getIntent(Context context, Order order) {
        Intent intent = new Intent(context, OrderImageGalleryActivity.class);
        // The order must be present, because onCreate logs its name and setupActionBar uses it as
        // the subtitle.
        intent.putExtra("ORDER", order);

        return intent;
    }

    private BaseFragment mContent;
    private Order mOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__orders_map);

        mOrder = null;
        mOrder = getIntent().getParcelableExtra("ORDER");

        L.d(TAG + " onCreate() mOrder:" + mOrder.name);

        // The factory receives the order read from the intent above.
        mContent = OrderImageGalleryFragment.newInstance(this.mOrder);
        switchContent(mContent);
        // This call must come after mOrder is set, since the subtitle is taken from mOrder.name.
        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the default state saving runs here, and the fragment is not stored.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when no fragment is shown or the fragment's onBackPressed
        // returns true.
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
            // The field is updated before commit, so later back or result calls reach this
            // fragment.
            mContent = fragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);

        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));
        abh.setTitle(getString(R.string.current_order__image_loader__main_subtitle));
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        // The subtitle names the order whose images are shown.
        abh.setSubTitle(mOrder.name);
        abh.setSubTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setShowShadowBottom(true);
        abh.setActionBtnVisibility(false);
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.drawer_back_red);
        // The bar's back button finishes directly, without asking the fragment.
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
