/*
 * Provides shared behavior for main screens: a connection indicator and a location indicator in
 * the custom action bar, refreshed every five seconds while the activity is resumed; an optional
 * two-press back exit; an optional keep-screen-on mode; and a dialog asking the user to enable
 * location providers. setupActionBar must run before onResume for the indicators to refresh,
 * because the refresh loop only runs once the connection indicator view exists. onResume starts
 * the loop and onPause removes its pending callback. Each refresh ends by calling the subclass
 * hook onServiceIndicatorsUpdate.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotec.road.DeviceLocationHelper;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.dialog.DialogConnectionInfoFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.view.ActionBarHybrid;

public abstract class MainBaseActivity extends BaseActivity {
    public static final String _TAG = "MainBaseActivity";

    /**
     * Interval in milliseconds between indicator refreshes, so a resumed screen re-reads
     * preferences and provider state every five seconds.
     */
    public static final long _UPDATE_INDICATORS_DELAY = 5000l;

    /**
     * Created in onCreate with this activity and a null second argument, and queried only by
     * checkLocationProviders.
     */
    private DeviceLocationHelper _mLocationHelper;

    /**
     * Both indicator views are assigned in getAbhCustomView and stay null until setupActionBar
     * runs; the refresh loop checks the connection view for null before touching either.
     */
    private ImageView _mConnectIndicator;
    private ImageView _mLocationIndicator;

    /**
     * Schedules onUpdateIndicatorsRunnable on the main thread; it is created in onCreate so that
     * stopUpdateIndicators can remove callbacks from it.
     */
    private Handler _mIndicatorWorker;

    private boolean _mLockScreenOnEnabled = false;
    /**
     * Armed by a first back press while double-back exit is on, and cleared 2000 ms later; a
     * second press while it is set exits normally.
     */
    private boolean _mDoubleBackToExitPressedOnce = false;
    private boolean _mDoubleBackToExitEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _mIndicatorWorker = new Handler();
        _mLocationHelper = new DeviceLocationHelper(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startUpdateIndicators();
        // Reapplies keep-screen-on when the screen returns to the foreground, mirroring its
        // release in onPause.
        if (_mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(this, true);
        }
    }

    @Override
    protected void onPause() {
        // Removing the pending refresh before pausing keeps the five-second loop from running
        // while the screen is hidden.
        stopUpdateIndicators();
        if (_mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(this, false);
        }
        super.onPause();
    }

    /**
     * With double-back exit on, the first press only shows a toast and arms the flag, and a second
     * press within 2000 ms uses the default back handling. Example: a press at 0 s shows the
     * toast, and a press at 1.5 s exits; a second press at 2.5 s would instead show the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if (_mDoubleBackToExitEnabled) {
            if (_mDoubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                _mDoubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.click_twice_to_exit, Toast.LENGTH_SHORT).show();

                // A new Handler clears the flag after 2000 ms, so the exit window resets without
                // any further input.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _mDoubleBackToExitPressedOnce = false;
                    }
                }, 2000l);
            }
        } else {
            super.onBackPressed();
        }
    }

    public void setDoubleBackToExitEnabled(boolean enabled){
        _mDoubleBackToExitEnabled = enabled;
    }

    /**
     * Changes the screen-on state only when the value actually changes, so repeated calls with the
     * same value just store it; the stored flag then drives onResume and onPause.
     */
    public void setLockScreenOnEnabled(boolean enabled) {
        if (enabled && !_mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(this, true);
        } else if (!enabled && _mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(this, false);
        }
        _mLockScreenOnEnabled = enabled;
    }

    /**
     * Configures the action bar for main screens and installs the custom indicator view, which
     * also assigns the indicator fields that the refresh loop depends on.
     */
    public void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg);
        abh.setTitle(getString(R.string.actionbar_main__profile));
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setSubTitle("");
        abh.setShowShadowBottom(false);
        abh.setBackBtnArrowVisible(false);
        abh.setBackBtnVisible(false);
        abh.setLoadingTitle(getString(R.string.updating_vs_dots));
        abh.setLoadingBgColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                // While loading, the title shows the updating text; otherwise it shows the
                // slide-to-update hint.
                if (isLoading) {
                    title.setText(getString(R.string.updating_vs_dots));
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
        abh.setCustomView(getAbhCustomView());
        abh.setCustomViewVisibility(true, false);

        abh.setTitle(getString(R.string.actionbar_main__profile));
    }

    /**
     * Custom view inside actionbar hybrid
     */
    private View getAbhCustomView() {
        // The view is inflated without a parent and handed to the action bar by setupActionBar.
        // Its button opens the connection info dialog, and its two image views are kept for the
        // refresh loop.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.layout__main_actionbar_custom_view, null, false);

        _mConnectIndicator = (ImageView) v.findViewById(R.id.connection_indicator);
        _mLocationIndicator = (ImageView) v.findViewById(R.id.location_indicator);

        Button locationIndicatorBtn = (Button) v.findViewById(R.id.location_indicator_btn);
        locationIndicatorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogConnectionInfoFragment.showDialog(MainBaseActivity.this);
            }
        });

        return v;
    }

    /**
     * Called at the end of each indicator refresh, so subclasses can update their own status views
     * on the same five-second cycle.
     */
    public abstract void onServiceIndicatorsUpdate();

    /**
     * Recomputes both indicators and then reschedules itself through onUpdateIndicatorsRunnable,
     * forming a loop that runs until stopUpdateIndicators removes the callback.
     */
    private void startUpdateIndicators() {
        if(_mIndicatorWorker != null){
            _mIndicatorWorker = new Handler();
        }

        // Clearing any queued callback first keeps a single refresh scheduled, even when onResume
        // runs while one is already pending.
        stopUpdateIndicators();
        if (_mConnectIndicator != null) {
            boolean enabled = PrefUtils.isLocationServiceEnabled(this);
            boolean available = PrefUtils.isServerAvailableEnabled(this);
            boolean disconnectTimeout = PrefUtils.isServerDisconnectTimeout(getApplicationContext());

            L.d("MainBaseActivity onUpdateIndicatorsRunnable Server Available = " + available);
            L.d("MainBaseActivity onUpdateIndicatorsRunnable Server disconnectTimeout = " + disconnectTimeout);

            // The connection indicator is grey when the location service preference is off or the
            // disconnect-timeout flag is set; otherwise it is green if the server is marked
            // available and red if not. Example: enabled true, timeout false and available false
            // gives red.
            if (!enabled) {
                // grey
                _mConnectIndicator.setImageResource(R.drawable.ic__android_loop_grey);
            } else {
                if (disconnectTimeout) {
                    // grey
                    _mConnectIndicator.setImageResource(R.drawable.ic__android_loop_grey);
                } else {
                    if (available) {
                        // green
                        _mConnectIndicator.setImageResource(R.drawable.ic__android_loop_green);
                    } else {
                        // red
                        _mConnectIndicator.setImageResource(R.drawable.ic__android_loop_red);
                    }
                }
            }

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The location indicator is green when either the network or the GPS provider is
            // enabled, and grey when both are off or no location manager is returned.
            boolean netOn = locationManager != null
                    && DeviceLocationHelper.isNetworkProviderEnabled(locationManager);

            boolean gpsOn = locationManager != null
                    && DeviceLocationHelper.isGpsProviderEnabled(locationManager);

            if (!netOn && !gpsOn) {
                // grey
                _mLocationIndicator.setImageResource(R.drawable.ic__android_locate_grey);
            } else {
                // green
                _mLocationIndicator.setImageResource(R.drawable.ic__android_locate_green);
            }

            onServiceIndicatorsUpdate();

            // The repost happens only inside this branch, so a refresh skipped because the
            // indicator view is missing also ends the loop.
            _mIndicatorWorker.postDelayed(onUpdateIndicatorsRunnable, _UPDATE_INDICATORS_DELAY);
        }
    }

    /**
     * Only re-enters startUpdateIndicators; it is kept in a field so that removeCallbacks matches
     * the same instance.
     */
    private Runnable onUpdateIndicatorsRunnable = new Runnable() {
        @Override
        public void run() {
            startUpdateIndicators();
        }
    };

    private void stopUpdateIndicators() {
        if (_mIndicatorWorker != null) {
            _mIndicatorWorker.removeCallbacks(onUpdateIndicatorsRunnable);
        }
    }

    /**
     * Shows at most one dialog. The providers-off dialog appears when neither network nor GPS is
     * enabled and it has not been hidden; otherwise the GPS-off dialog appears when GPS is off and
     * that dialog has not been hidden. Passing true clears the stored hide flag for the
     * providers-off dialog, but hideLocationDialog was read earlier, so the cleared flag only
     * affects the next call.
     */
    public void checkLocationProviders(final boolean checkAllProviders) {
        final MainBaseActivity activity = this;
        DialogConfig config = new DialogConfig();
        config.setTitle(getString(R.string.my_geolocation));

        StringBuilder message = new StringBuilder();

        boolean hideLocationDialog = PrefUtils.isLocationEnabledDialogHide(activity);
        boolean hideLocationGpsDialog = PrefUtils.isLocationGpsEnabledDialogHide(activity);

        if(checkAllProviders) {
            PrefUtils.setLocationEnabledDialogHide(activity, false);
        }

        L.d(_TAG + " checkLocationProviders*() !hideLocationDialog: " + (!hideLocationDialog));
        L.d(_TAG + " checkLocationProviders*() !_mLocationHelper.isNetworkProviderEnabled(): " + (!_mLocationHelper.isNetworkProviderEnabled()));
        L.d(_TAG + " checkLocationProviders*() !_mLocationHelper.isGpsProviderEnabled(): " + (!_mLocationHelper.isGpsProviderEnabled() ? true : false));

        if(!hideLocationDialog || !hideLocationGpsDialog) {
            if (!hideLocationDialog && !_mLocationHelper.isNetworkProviderEnabled()
                    && !_mLocationHelper.isGpsProviderEnabled()) {
                message.append(getString(R.string.dialog__my_geolocation_desc));
                config.setText(message.toString());
                config.setCancelable(true);
                config.setOkBtnText(getString(R.string.settings));
                config.setOkBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(activity);
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(myIntent);
                    }
                });
                // Choosing this button stores the hide flag, so later calls skip the providers-off
                // dialog.
                config.setCancelBtnText(getString(R.string.do_not_show));
                config.setCancelBtnOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(activity);
                        PrefUtils.setLocationEnabledDialogHide(activity, true);
                    }
                });
                DialogTextFragment.showDialog(this, config);
            } else if (!hideLocationGpsDialog && !_mLocationHelper.isGpsProviderEnabled()) {
                message.append(getString(R.string.dialog__my_geolocation_gps_off_desc));
                config.setText(message.toString());
                config.setCancelable(true);
                config.setOkBtnText(getString(R.string.settings));
                config.setOkBtnOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(activity);
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(myIntent);
                    }
                });
                // Skipping stores the GPS hide flag, so later calls no longer show the GPS-off
                // dialog.
                config.setCancelBtnText(getString(R.string.skip_btn));
                config.setCancelBtnOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(activity);
                        PrefUtils.setLocationGpsEnabledDialogHide(activity, true);
                    }
                });
                DialogTextFragment.showDialog(this, config);
            }
        }
    }
}
