/*
 * Main screen: a sliding pane layout with a menu fragment in the left pane and a MainFragment
 * wrapper in the content frame, which holds the actual content fragments and the action bar.
 * Switching content goes through the wrapper and updates the menu's selected item at the same
 * time, and opening or closing the pane notifies both fragments. Only the wrapper is saved in the
 * instance state and restored, while the menu fragment is recreated every time. Back presses go to
 * the wrapper first, then open the menu, and then need a second press within two seconds to exit.
 * startUserLogout ends the session either locally or through a server logout request.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.MainFragment;
import com.prinotec.road.fragment.MainMenuFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.AuthUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.view.ActionBarHybrid;
import com.prinotec.road.view.SlidingPaneLayoutControlled;

public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";
    public static final String ACTION_TAG = "com.prinotec.road.activity.MainActivity.VIEW";
    public static final String NOTIFICATIONS_TAG = "com.prinotec.road.activity.MainActivity.NOTIFICATIONS";

    private SlidingPaneLayoutControlled mSlidingLayout;
    private BaseFragment mMenuFragment;
    private MainFragment mContentWrapper;

    /** Local Fields ----------------------------------------------------- */
    private int mHomeActionIcon = R.drawable.ic_inf__action_list_white;
    private Handler mUiHandler;
    private boolean mDoubleBackToExitPressedOnce = false;

    /**
     * An implicit intent identified only by its action; the flags clear the task so MainActivity
     * becomes its root, with nothing behind it.
     */
    public static Intent getIntent(Context context) {
        Intent i = new Intent(ACTION_TAG);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return i;
    }

    public static Intent getIntent(Context context, String startFragmentTag) {
        // The extra is read in onCreate only when no wrapper was restored from saved state.
        Intent i = getIntent(context);
        i.putExtra("START_FRAGMENT_TAG", startFragmentTag);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turns off the base action bar wrapper; this activity uses the wrapper fragment's action
        // bar, see getActionBarHybrid().
        hasRootActionBarHybrid(false);
        super.onCreate(savedInstanceState);

        // get root layout and setContentView()
        setContentView(R.layout.activity__main);

        MainMapFragment.setDefaultMapSelected(this, false);
        mUiHandler = new Handler();

        // sliding pane layout
        mSlidingLayout = (SlidingPaneLayoutControlled)findViewById(R.id.sliding_pane_layout);
        // Transparent fade colors leave both panes undimmed while sliding; the shadow drawable is
        // drawn along the pane's edge.
        mSlidingLayout.setCoveredFadeColor(getResources().getColor(R.color.transparent));
        mSlidingLayout.setSliderFadeColor(getResources().getColor(R.color.transparent));
        mSlidingLayout.setShadowResource(R.drawable.abh__shadow);
        mSlidingLayout.setPanelSlideListener(new SliderListener());

        // Initialize ui fragments
        if (savedInstanceState != null) {
            // restore reference to visible fragment
            mContentWrapper = (MainFragment) getSupportFragmentManager().getFragment(savedInstanceState, "CONTENT_FRAGMENT");
        }

        // Built only when nothing was restored; the start tag picks the first fragment the wrapper
        // shows.
        if (mContentWrapper == null) {
            if (getIntent().hasExtra("START_FRAGMENT_TAG")) {
                String startTag = getIntent().getStringExtra("START_FRAGMENT_TAG");
                mContentWrapper = MainFragment.newInstance(startTag);
            } else
                mContentWrapper = MainFragment.newInstance();
        }

        // Runs even for a restored wrapper and puts it back into content_frame under a fixed tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mContentWrapper, "CONTENT_WRAP_FRAGMENT_TAG")
                .commit();

        // attach menu fragment
        mMenuFragment = new MainMenuFragment();
        // The menu is always a new instance and replaces any menu fragment restored into the left
        // pane.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_pane_frame, mMenuFragment)
                .commit();

        checkWriteSettingsPermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always saves the wrapper; this relies on onCreate having added it to the fragment
        // manager, which also makes it non-null here.
        getSupportFragmentManager().putFragment(outState, "CONTENT_FRAGMENT", mContentWrapper);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the wrapper, whatever its request code.
        if (mContentWrapper != null) {
            mContentWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // True from the wrapper means it did not consume the press. The first unconsumed press
        // opens the menu, and with the menu open the next one arms the exit flag and shows a
        // toast. Example: presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the flag was reset
        // at 2000 ms, so the second press only shows the toast again.
        if (mContentWrapper.onBackPressed()) {
            if (!mSlidingLayout.isOpen()) {
                mSlidingLayout.openPane();
            } else {
                if (mDoubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.mDoubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.click_twice_to_exit, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDoubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    public void switchContent(BaseFragment fragment) {
        switchContent(fragment, null);
    }

    public void switchContent(BaseFragment fragment, String tag) {
        // A null or empty tag uses the untagged switch. The menu gets the tag either way, null
        // included, so its selection changes on every switch.
        if (TextUtils.isEmpty(tag)) {
            mContentWrapper.switchContent(fragment);
        } else {
            mContentWrapper.switchContent(fragment, tag);
        }

        ((MainMenuFragment)mMenuFragment).setSelectedItem(tag);
    }

    public BaseFragment getContent() {
        // Delegates to the wrapper, which must already have been set up in onCreate.
        return mContentWrapper.getContent();
    }

    public MainFragment getContentWrapper() { return mContentWrapper; }

    public SlidingPaneLayoutControlled getSlidingPaneLayout() { return mSlidingLayout; }

    public void setSwipingEnabled(boolean enabled) {
        // The null check covers calls made before onCreate has found the layout.
        if (mSlidingLayout != null) {
            if (enabled)
                mSlidingLayout.enableSwiping();
            else
                mSlidingLayout.disableSwiping();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Compares the installed versionCode with the one stored in preferences, and stores the new
     * code before showing the dialog, so it appears once per version change.
     */
    private void showAppChangelogDialog() {
        int versionCode = 0; String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int lastCode = PrefUtils.getAppLastVerCode(this);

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

    /**
     * Opening the pane enables swiping and tells both fragments their content is hidden; closing
     * it calls the wrapper's onPanelClosed and the menu's onContentShown, and leaves swiping as it
     * is.
     */
    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
        public SliderListener() {
        }

        @Override
        public void onPanelSlide(View view, float v) {
            super.onPanelSlide(view, v);
        }

        @Override
        public void onPanelOpened(View view) {
            mSlidingLayout.enableSwiping();

            if (mContentWrapper != null)
                mContentWrapper.onContentHidden();

            if (mMenuFragment != null)
                mMenuFragment.onContentHidden();
        }

        @Override
        public void onPanelClosed(View view) {
            if (mContentWrapper != null)
                mContentWrapper.onPanelClosed(view);

            if (mMenuFragment != null)
                mMenuFragment.onContentShown();
        }
    }

    private void checkWriteSettingsPermission() {
    }

    @Override
    public ActionBarHybrid getActionBarHybrid() {
        // Prefers the wrapper fragment's action bar whenever a wrapper exists.
        return mContentWrapper != null ? mContentWrapper.getActionBarHybrid() : super.getActionBarHybrid();
    }

    /** Abstract Methods Implementation ------------------------------------- */
    @Override
    protected String getTag() {
        return TAG;
    }

    public void checkLocationProviders(boolean checkOnConnection){
        mContentWrapper.checkLocationProviders(checkOnConnection);
    }

    public void startUserLogout(){
        // When offline, the logout is done locally only. When online without stored auth params,
        // it is also done locally and no request is sent.
        if (!NetworkUtils.isConnected(this)){
            AppUtils.logoutAppUser(this, false);
        } else {
            final AuthParams authParams = AuthUtils.getAuthParams(this);

            if (authParams == null) {
                AppUtils.logoutAppUser(this, false);
                return;
            }

            // Server logout with the stored user token; a progress dialog covers the request, and
            // the local logout runs only after a successful response.
            RoadSdk.getInstance().getLogout(authParams.getUserToken(), new JsonRpcObjectResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    if (mSlidingLayout != null) DialogProgressFragment.showDialog(MainActivity.this, "DialogProgressFragment", 0, 0);
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                    if (mSlidingLayout != null) DialogProgressFragment.hideDialog(MainActivity.this, "DialogProgressFragment");
                }

                @Override
                public void onSuccess(String actionName, JsonRpcObjectMessage response) {
                    L.d("MainActivity onSuccess() ");
                    AppUtils.logoutAppUser(MainActivity.this, false);
                }

                @Override
                public void onFailure(String errAction, JsonRpcObjectMessage errorResponse, Throwable throwable) {
                    L.d("MainActivity onFailure() ErrorMessage: " + errorResponse.getErrorMessage());

                    // The error code from the response is handed to ErrorList together with the
                    // application context.
                    if (mSlidingLayout != null) {
                        int errCode = errorResponse.getErrorCode();
                        ErrorList.getErrorList(errCode, getApplicationContext());
                    }
                }
            });
        }
    }
}
