/*
 * Hosts the gallery fragment for picking a file, with an optional request code taken from the
 * launch intent. The getIntent overloads build that intent, and onCreate chooses the fragment
 * factory based on whether a code was supplied. setIntentFileAbsolutePath and
 * getIntentFileAbsolutePath write and read a file path under one shared extra key. Back presses
 * and activity results go to the hosted fragment, which is saved and restored across recreation.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.MainGalleryFragment;
import com.prinotec.road.view.ActionBarHybrid;

public class MainGallerySelectorActivity extends BaseActivity {
    public static final String TAG = "MainGallerySelectorActivity";

    /**
     * The current content fragment; switchContent replaces it, and it is saved under a fixed key
     * so it survives recreation.
     */
    private BaseFragment mContent;

    //=================================================
    // static methods
    //=================================================

    public static Intent getIntent(Context context) {
        // An intent without a request code, which makes onCreate use the no-argument fragment
        // factory.
        Intent intent = new Intent(context, MainGallerySelectorActivity.class);
        return intent;
    }

    /**
     * @param requestCode request code passed on to {@link MainGalleryFragment}
     */
    public static Intent getIntent(Context context, int requestCode) {
        Intent intent = getIntent(context);
        intent.putExtra("REQ_CODE", requestCode);
        return intent;
    }

    //=================================================
    // override methods
    //=================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__main_gallery_selector);

        // On recreation the saved fragment is restored instead of reading the intent, so no
        // duplicate fragment is created.
        if (savedInstanceState != null) {
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState, "MainGallerySelectorActivitymContent");
        } else {
            // -1 marks a missing extra, so a caller passing -1 gets the same fragment as one
            // passing no code. Example: getIntent(context, 7) leads to newInstance(7), while
            // getIntent(context) leads to newInstance().
            int reqCode = getIntent().getIntExtra("REQ_CODE", -1);
            if(reqCode != -1) {
                mContent = MainGalleryFragment.newInstance(reqCode);
            } else {
                mContent = MainGalleryFragment.newInstance();
            }
        }

        switchContent(mContent);

        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back on recreation.
        if (mContent != null) {
            getSupportFragmentManager().putFragment(outState, "MainGallerySelectorActivitymContent", mContent);
        }
    }

    @Override
    public void onBackPressed() {
        // A true return from the fragment finishes the activity and false keeps it open; with no
        // fragment the activity finishes at once.
        if (mContent == null || mContent.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the gallery fragment receive results of activities that were started
        // through this activity.
        if (mContent != null) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    //=================================================
    // Base methods
    //=================================================

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            mContent = fragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    /**
     * Uses the photo item title, a shadowed bar, and a back icon that finishes the activity
     * directly.
     */
    private void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));

        abh.setTitle(getString(R.string.main_dashboard__photo_item__title));
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setShowShadowBottom(true);

        // action button
        abh.setActionBtnVisibility(false);

        // back button
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.drawer_back_red);
        abh.setOnBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        abh.setLoadingTitle(getString(R.string.updating_vs_dots));
        abh.setLoadingBgColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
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

    /**
     * Stores the file's absolute path as an extra of the given {@link android.content.Intent}.
     */
    public static void setIntentFileAbsolutePath(Intent intent, String fileAbsolutePath) {
        // The setter and getter share the "FILE_ABS_PATH" key, so a path stored here is read back
        // by getIntentFileAbsolutePath.
        intent.putExtra("FILE_ABS_PATH", fileAbsolutePath);
    }

    /**
     * @return the file's absolute path stored as an extra of the given {@link android.content.Intent}
     */
    public static String getIntentFileAbsolutePath(Intent intent) {
        // getStringExtra returns null when no path was stored.
        return intent.getStringExtra("FILE_ABS_PATH");
    }

    //=================================================
    // Override methods
    //=================================================

    @Override
    protected String getTag() {
        return TAG;
    }
}
