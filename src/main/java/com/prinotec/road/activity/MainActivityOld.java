/*
 * Main screen built on MainBaseActivity that shows one content fragment in content_frame, a
 * dashboard fragment by default. onCreate turns on the base class's double-back exit and
 * lock-screen-on options, sets the action bar background and shadow, restores the fragment shown
 * before recreation, and shows a changelog dialog when the installed version code differs from the
 * stored one. Back presses and activity results go to the current fragment first, and every resume
 * re-checks the location providers.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;

import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.MainDashboardFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.PrefUtils;

public class MainActivityOld extends MainBaseActivity {
    public static final String TAG = "MainActivity";
    public static final String ACTION_TAG = "com.prinotec.road.activity.MainActivity.VIEW";
    public static final String NOTIFICATIONS_TAG = "com.prinotec.road.activity.MainActivity.NOTIFICATIONS";

    /** Local Fields ----------------------------------------------------- */
    private Handler mUiHandler;
    private BaseFragment mContent;

    public static Intent getIntent(Context context) {
        Intent i = new Intent(ACTION_TAG);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get root layout and setContentView()
        setContentView(R.layout.activity__main);
        setDoubleBackToExitEnabled(true);
        setLockScreenOnEnabled(true);

        // setup actionbar background color
        setupActionBar();
        // setupActionBar() is called before these two lines so that they apply to the configured
        // action bar.
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);
        getActionBarHybrid().setShowShadowBottom(true);

        mUiHandler = new Handler();

        // Initialize ui fragments
        if (savedInstanceState != null) {
            // restore reference to visible fragment
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "MainActivityCONTENT");
        } else {
            mContent = MainDashboardFragment.newInstance();
        }

        // attach content fragment
        switchContent(mContent);

        showAppChangelogDialog();
        checkWriteSettingsPermission();
    }

    /** Abstract Methods Implementation ------------------------------------- */
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a held fragment is saved, which matches the null handling in onCreate.
        if (mContent != null) {
            getSupportFragmentManager().putFragment(outState, "MainActivityCONTENT", mContent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mContent != null) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first.
        checkLocationProviders(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The base class handles the press when there is no fragment or the fragment did not
        // consume it.
        if (mContent == null || mContent.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onServiceIndicatorsUpdate() {
    }

    public void switchContent(BaseFragment fragment) {
        // A null fragment is ignored; mContent is updated before the asynchronous commit.
        if (fragment != null) {
            mContent = fragment;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    private void showAppChangelogDialog() {
        int versionCode = 0; String versionName = "";
        try {
            // If the lookup fails, versionCode stays 0 and versionName stays empty.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int lastCode = PrefUtils.getAppLastVerCode(this);

        // Example: stored 12 and installed 13 stores 13 and shows the title ending in " v." plus
        // the version name; on the next launch 13 equals 13 and no dialog appears.
        if (lastCode != versionCode) {
            PrefUtils.setAppLastVerCode(this, versionCode);

            // Show help dialog
            DialogConfig config = new DialogConfig();
            config.setCancelable(true);
            config.setTitle(getString(R.string.road_upper_vs_trademark) + " v." + versionName);
            config.setText(getString(R.string.dialog__app_version_changelog_text));
            config.setTextLong(true);

            DialogTextFragment.showDialog(this, config);
        }
    }

    private void checkWriteSettingsPermission() {
    }
}
