/*
 * Runs a full-screen viewer over order image pages. The caller passes a list of page items and an
 * optional list of image categories, both wrapped in one Bundle under "ARGS". onCreate reads the
 * categories into a field every time, including after recreation, and getOrderImageCategories
 * exposes them. The page items are used only to build a new OrderImageGalleryViewerFragment when
 * there is no saved state. The fragment sits in content_frame under the tag "mContent", which is
 * also its save key, and getContentFragment finds it by that tag for back handling, result
 * forwarding and saving.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.s2b.roadsdk.model.OrderImageCategory;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.order.OrderImageGalleryViewerFragment;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.view.ActionBarHybrid;

import java.util.ArrayList;

public class OrderImageGalleryViewerActivity extends BaseActivity {

    public final static String TAG = "OrderImageGalleryViewerActivity";

    /**
     * Null when the intent has no "ARGS" bundle or no categories were passed, so callers of
     * getOrderImageCategories must handle null.
     */
    private ArrayList<OrderImageCategory> mCategories;

    public static Intent getIntent(Context context, ArrayList<OrderImageViewerPageItem> orderImageViewerPageItems, ArrayList<OrderImageCategory> imageCategories) {
        Intent intent = new Intent(context, OrderImageGalleryViewerActivity.class);

        Bundle b = new Bundle();
        // The page items are always written, but the categories are optional; when they are left
        // out, onCreate gets null for them.
        b.putParcelableArrayList("ORDER_IMAGE_PAGE_ITEMS", orderImageViewerPageItems);
        if (imageCategories != null) {
            b.putParcelableArrayList("IMAGE_CATEGORIES", imageCategories);
        }

        intent.putExtra("ARGS", b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity__order_image_viewer);

        Bundle b;
        {
            Intent intent = getIntent();
            if (intent != null) {
                b = intent.getBundleExtra("ARGS");
            } else {
                b = null;
            }
        }
        if (b != null) {
            // The categories are reread on every create, because this field is not part of the
            // saved state.
            mCategories = b.getParcelableArrayList("IMAGE_CATEGORIES");
        } else {
            mCategories = null;
        }

        BaseFragment mContent;

        // After recreation the saved fragment is reused, so the page items are not read from the
        // intent again.
        if (savedInstanceState != null) {
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, "mContent");
        } else {
            ArrayList<OrderImageViewerPageItem> orderImageViewerPageItems = null;
            if (b != null) {
                orderImageViewerPageItems = b.getParcelableArrayList("ORDER_IMAGE_PAGE_ITEMS");
            }
            // The page items may be null here when the intent had no args bundle.
            mContent = OrderImageGalleryViewerFragment.newInstance(orderImageViewerPageItems);
        }

        switchContent(mContent);
        setupActionBar();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (getContentFragment() != null) {
            // "mContent" is both the save key here and the fragment tag that switchContent sets
            // and getContentFragment searches for.
            getSupportFragmentManager().putFragment(outState,
                    "mContent", getContentFragment());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when no fragment is shown or the fragment's onBackPressed
        // returns true.
        if (getContentFragment() == null || getContentFragment().onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContentFragment() != null) {
            getContentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fragment Manager methods
     */

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            // The fragment is tagged "mContent" so getContentFragment can find it; the commit runs
            // later, not at once.
            ft.replace(R.id.content_frame, fragment, "mContent");
            ft.commit();
        }
    }

    public BaseFragment getContentFragment() {
        L.d(TAG + " getContentFragment() ");
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag("mContent");
    }

    public ArrayList<OrderImageCategory> getOrderImageCategories() {
        return mCategories;
    }

    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(2);
        abh.setBgSecondResId(R.drawable.abh__main_bg_dark_tr);

        abh.setTitle("Preview title");
        abh.setTitleColor(getResources().getColor(R.color.white));
        abh.setSubTitle("Preview subTitle");
        abh.setSubTitleColor(getResources().getColor(R.color.white));
        abh.setShowShadowBottom(false);
        abh.setActionBtnVisibility(false);
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.drawer_back_light);
        // The bar's back button finishes directly and skips the fragment's onBackPressed.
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
