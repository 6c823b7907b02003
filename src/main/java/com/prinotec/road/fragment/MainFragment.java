/*
 * Hosts the main screen: an action bar, one child content fragment swapped inside content_frame,
 * and two status icons built from preferences and location providers. switchContent decides how a
 * new child goes in: at once, after the sliding pane closes (through onPanelClosed), or after a
 * timed delay with a progress bar when the outgoing child is the map. The current child is kept in
 * mContent with its tag mContentTag, saved and restored with instance state. Back presses,
 * activity results, content updates and show/hide events are passed on to it. While resumed, the
 * screen is kept on and the indicators refresh every five seconds, and checkLocationProviders can
 * prompt the user to turn location on.
 */
package com.prinotec.road.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.DeviceLocationHelper;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.dialog.DialogConnectionInfoFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.order.MainOrdersFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.view.ActionBarHybrid;
import com.prinotec.road.view.ActionBarHybridLayout;
import com.prinotec.road.view.SlidingPaneLayoutControlled;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

/**
 * The hosting activity must be a MainActivity, because getMainActivity casts to it and
 * switchContent reaches the sliding pane through it.
 */
public class MainFragment extends BaseFragment {
    public static final String TAG = "MainFragment";

    /**
     * Delay in milliseconds before a new child replaces an outgoing MainMapFragment; the map-close
     * progress bar shows during this time.
     */
    public static final long _CLOSE_MAP_DELAYED = 1500;
    /**
     * Period in milliseconds between indicator refreshes; each refresh posts the next one with
     * this delay.
     */
    public static final long _UPDATE_INDICATORS_DELAY = 5000;

    private final String MARKET_APP_LINK = "com.prinotec.road";
    private ActionBarHybridLayout abhInstance;
    private Handler mUiHandler;
    private SmoothProgressBar mMapCloseProgess;
    private RelativeLayout mMapCloseProgessContainer;
    /**
     * Current child; switchContent assigns it before its transaction is committed, since the swap
     * can wait for the pane to close or for the map delay.
     */
    private BaseFragment mContent;
    /**
     * Set by switchContent whenever the pane is slideable; onPanelClosed clears it and performs
     * the pending swap.
     */
    private boolean mReplaceContent = false;
    /**
     * Whether the pending swap should use the map delay; only set when the pane was open at switch
     * time.
     */
    private boolean mReplaceContentDelayed = false;
    /**
     * Tag of the current child in the child fragment manager; switchContent(fragment) reuses it,
     * so children switched without a tag share this value.
     */
    private String mContentTag = "default_content_tag";
    private Handler _mIndicatorWorker;
    private ImageView _mConnectIndicator;
    private ImageView _mLocationIndicator;
    /**
     * Set by switchContent only for the settings child, and reached through the null-tolerant
     * onServiceIndicatorsUpdate wrapper.
     */
    private OnServiceIndicatorsUpdate mOnServiceIndicatorsUpdate;
    private DeviceLocationHelper _mLocationHelper;
    /**
     * Becomes true once the view is created and gates the screen-on toggling in onResume and
     * onPause.
     */
    private boolean _mLockScreenOnEnabled = false;
    public interface OnServiceIndicatorsUpdate {
        public void onUpdate();
    }

    /**
     * Last icon chosen for each indicator, returned by the getters; these initial icons hold until
     * the first refresh.
     */
    private int mConnectIndicatorResId = R.drawable.ic__android_loop_red;
    private int mLocationIndicatorResId = R.drawable.ic__android_locate_grey;

    public static MainFragment newInstance(){
        MainFragment f = new MainFragment();
        return f;
    }

    /**
     * onCreateView reads the tag back only when no child was restored, and only
     * "MainOrdersFragment" is acted on.
     */
    public static MainFragment newInstance(String startFragmentTag){
        MainFragment f = newInstance();
        Bundle args = new Bundle();
        args.putString("START_FRAGMENT_TAG", startFragmentTag);
        f.setArguments(args);
        return f;
    }

    public MainFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_content, container, false);
        // Runs the delayed content swap posted by replaceContentDelayed.
        mUiHandler = new Handler();

        mMapCloseProgess = (SmoothProgressBar) view
                .findViewById(R.id.loading_start_prog_progressbar);
        // Indeterminate bar in the action bar line colour: two sections, reversed and mirrored. It
        // stays hidden until a delayed swap.
        SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(
                getActivity()).color(
                getResources().getColor(
                        R.color.main__actionbar_bg_bottom_line)).interpolator(new DecelerateInterpolator())
                .sectionsCount(2)
                .separatorLength(
                        getResources().getDimensionPixelSize(
                                R.dimen.abh__loading_progressbar_separator_length)).speed(
                        1.0f).reversed(true).mirrorMode(true).build();

        mMapCloseProgess.setIndeterminateDrawable(progressDrawable);
        mMapCloseProgess.setVisibility(View.GONE);

        mMapCloseProgessContainer = (RelativeLayout) view
                .findViewById(R.id.map_close_progress_container);
        mMapCloseProgessContainer.setVisibility(View.GONE);

        // The layout needs the activity, the view it offsets content with and its bottom shadow
        // before setupActionBar configures the bar.
        abhInstance = (ActionBarHybridLayout) view.findViewById(R.id.abh__action_bar_layout);
        abhInstance.setActivity(getActivity());
        // abh margin layout
        LinearLayout contMarg = (LinearLayout) view.findViewById(R.id.abh__content_margin_layout);
        abhInstance.setContentMarginView(contMarg);
        // shad bottom
        abhInstance.setShadowBottomView(view.findViewById(R.id.abh__action_bar_shadow_layout));

        // Builds the custom view that assigns the indicator ImageViews, so it must run before the
        // first indicator refresh in onResume.
        setupActionBar();

        _mLockScreenOnEnabled = true;

        // The child is looked up in the child fragment manager under the key onSaveInstanceState
        // used; the tag is restored with it.
        if (savedInstanceState != null) {
            mContent = (BaseFragment) getChildFragmentManager().getFragment(
                    savedInstanceState, "CONTENT_MAIN_FRAGMENT");
            mContentTag = savedInstanceState.getString("CONTENT_TAG");
        }

        // Without a restored child, the first one is chosen here.
        // newInstance("MainOrdersFragment") opens the orders under that tag. newInstance() opens
        // the dashboard under "default_content_tag". Any other non-null tag opens no child.
        if(mContent == null){
            final Bundle args = getArguments();
            String tag = null;
            if(args != null){
                tag = args.getString("START_FRAGMENT_TAG");
            }

            if(tag != null){
                if(tag.equals("MainOrdersFragment")){
                    switchContent(MainOrdersFragment.newInstance(), "MainOrdersFragment");
                }
            }else{
                switchContent(MainDashboardFragment.newInstance());
            }
        }

        // Created after the initial switchContent; the refresh loop first runs from onResume.
        _mIndicatorWorker = new Handler();

        // Used by checkLocationProviders to test whether the network and GPS providers are
        // enabled.
        _mLocationHelper = new DeviceLocationHelper(getActivity(), null);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("CONTENT_TAG", mContentTag);
        // putFragment needs the fragment to belong to this child manager, so the child is stored
        // only when it is added.
        if (mContent != null && mContent.isAdded())
            getChildFragmentManager().putFragment(outState, "CONTENT_MAIN_FRAGMENT",
                    mContent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the current child even though it was not the one to start the request.
        if (mContent != null)
            mContent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ActionBarHybrid getActionBarHybrid() {
        return abhInstance.getActionBarHybrid();
    }

    public BaseFragment getContent(){
        return mContent;
    }

    @Override
    public void updateContent() {
        super.updateContent();

        if (mContent != null)
            mContent.updateContent();
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        if (mContent != null) {
            mContent.onContentShown();
        }
    }

    @Override
    public void onContentHidden() {
        super.onContentHidden();

        if (mContent != null) {
            mContent.onContentHidden();
        }
    }

    @Override
    public boolean onBackPressed() {
        // When a child exists, its answer is returned as is, even false, and the base behaviour is
        // not consulted.
        return mContent != null ? mContent.onBackPressed() : super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The refresh chain stops here and restarts in onResume, so the indicators only poll while
        // the fragment is resumed.
        stopUpdateIndicators();

        // Undoes the screen-on flag that onResume sets.
        if (_mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(getActivity(), false);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startUpdateIndicators();

        if (_mLockScreenOnEnabled) {
            DeviceUtils.setScreenOn(getActivity(), true);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private SlidingPaneLayoutControlled getSlidingPane() {
        return getMainActivity().getSlidingPaneLayout();
    }

    /**
     * Finishes a switch that switchContent deferred while the pane was open. The flags are cleared
     * first so a later close does not swap again. The child then goes in at once or after the map
     * delay. With nothing pending, the existing child is told it is shown.
     */
    public void onPanelClosed(View panel) {
        if (mReplaceContent) {
            mReplaceContent = false;
            if (mReplaceContentDelayed) {
                mReplaceContentDelayed = false;
                replaceContentDelayed(_CLOSE_MAP_DELAYED);
            } else
                replaceContent();
        }else if(mContent != null)
            mContent.onContentShown();

    }

    public void switchContent(BaseFragment fragment){
        switchContent(fragment, mContentTag);
    }

    public void switchContent(BaseFragment fragment, String tag) {
        // Hides the activity's indeterminate progress before any switch.
        getMainActivity().setProgressBarIndeterminateVisibility(false);
        L.d(TAG + " switchContent() tag: " + tag);

        // Same class and same tag means there is nothing to replace: the new fragment is dropped
        // and only a slideable pane is closed. For example, if the dashboard shows under
        // "default_content_tag", switchContent(MainDashboardFragment.newInstance()) keeps the
        // current instance.
        if (fragment.getClass().isInstance(mContent) && mContentTag.equals(tag)) {
            if (getSlidingPane().isSlideable())
                getSlidingPane().closePane();
        } else {
            // A gallery child leaves selection mode before it is replaced.
            if (mContent != null && mContent instanceof MainGalleryFragment) {
                MainGalleryFragment gf = (MainGalleryFragment) mContent;
                gf.disableSelectionMode();
            }

            // Only leaving a map child delays the swap by _CLOSE_MAP_DELAYED.
            boolean replaceContDelayed = mContent != null
                    && mContent instanceof MainMapFragment ? true : false;

            L.d(TAG + " switchContent() replaceContentDelayed: "
                    + replaceContDelayed);

            // The new child and tag are stored before any transaction, so getContent already
            // returns the new child while the swap is pending.
            mContent = fragment;
            mContentTag = tag;
            L.d(TAG + " switchContent() save content");

            // If the pane is slideable and open, it is closed and onPanelClosed does the swap with
            // the saved delay choice. If it is slideable but closed, or not slideable, the swap
            // happens now or after the delay.
            if (getMainActivity().getSlidingPaneLayout().isSlideable()) {
                mReplaceContent = true;

                if (getMainActivity().getSlidingPaneLayout().isOpen()) {
                    mReplaceContentDelayed = replaceContDelayed;
                    getSlidingPane().closePane();
                } else {
                    if (replaceContDelayed) {
                        replaceContentDelayed(_CLOSE_MAP_DELAYED);
                    } else {
                        replaceContent();
                    }
                }
            } else {
                if (replaceContDelayed)
                    replaceContentDelayed(_CLOSE_MAP_DELAYED);
                else
                    replaceContent();
            }
        }

        // tag must not be null here. Only the settings child gets a listener for indicator
        // refreshes; any other tag clears it.
        if (tag.equals("MainSettingsFragment")){
            setOnServiceIndicatorsUpdate(new OnServiceIndicatorsUpdate() {
                @Override
                public void onUpdate() {
                    ((MainSettingsFragment) mContent).updateServiceLastPosition();
                }
            });
        }else{
            setOnServiceIndicatorsUpdate(null);
        }
    }

    /**
     * Re-enables swiping and clears the action bar's loading state and listeners, including the
     * loading listener from setupActionBar, so the incoming child starts without leftovers.
     */
    public void replaceContent() {
        L.d(TAG + " replaceContent()");

        getSlidingPane().enableSwiping();
        getActionBarHybrid().setLoading(false);
        getActionBarHybrid().setOnTitleBtnClickListener(null);
        getActionBarHybrid().setOnLoadingStateListener(null);

        // Replaces whatever is in content_frame with mContent under mContentTag, fading both ways;
        // the transaction is not added to the back stack.
        FragmentTransaction ft = getChildFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in,
                android.R.anim.fade_out, android.R.anim.fade_in,
                android.R.anim.fade_out);

        ft.replace(R.id.content_frame, mContent, mContentTag);
        ft.commit();
    }

    public void replaceContentDelayed(long delayed) {
        L.d(TAG + " replaceContentDelayed() delayed: " + delayed);

        // Removing the pending runnable first restarts the timer, so only one swap runs. Calls at
        // 0 ms and 1000 ms with 1500 give a single swap near 2500 ms.
        mUiHandler.removeCallbacks(repHandRunnable);

        setMapCloseProgressVisible(true);
        mUiHandler.postDelayed(repHandRunnable, delayed);
    }

    private Runnable repHandRunnable = new Runnable() {
        @Override
        public void run() {
            // The swap is skipped if the fragment is no longer added when the delay runs out.
            if (isAdded()){
                setMapCloseProgressVisible(false);
                replaceContent();
            }
        }
    };

    public void setupActionBar() {
        ActionBarHybrid abh = getActionBarHybrid();

        abh.setVisibility(1);
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setStatusBarBgColor(getResources().getColor(R.color.main_menu__bg));
        abh.setTitle(getString(R.string.road_upper_vs_trademark));
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setSubTitle("");
        abh.setBackBtnArrowVisible(false);
        abh.setLoadingTitle(getString(R.string.updating_vs_dots));
        abh.setLoadingBgColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        // The title shows an updating text while loading and a slide-to-update hint otherwise.
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean loading) {
                if(loading){
                    title.setText(getString(R.string.updating_vs_dots));
                }else{
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
        // This custom view carries the connection and location indicators that
        // startUpdateIndicators refreshes.
        abh.setCustomView(getAbhCustomView());
        abh.setCustomViewVisibility(true, false);
        abh.setTitle(getString(R.string.actionbar_main__profile));
        abh.setShowShadowBottom(true);
        abh.setBackBtnVisible(true);
        abh.setBackBtnIconResId(R.drawable.ic_drawer_red);
        // The drawer button toggles the sliding pane.
        abh.setOnBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSlidingPane().isOpen())
                    getSlidingPane().closePane();
                else
                    getSlidingPane().openPane();
            }
        });
    }

    /**
     * Inflates the indicator strip with no parent and keeps both ImageViews for
     * startUpdateIndicators. Its button opens the connection info dialog.
     */
    private View getAbhCustomView() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout__main_actionbar_custom_view, null, false);

        _mConnectIndicator = (ImageView) view.findViewById(R.id.connection_indicator);
        _mLocationIndicator = (ImageView) view.findViewById(R.id.location_indicator);

        Button button = (Button) view.findViewById(R.id.location_indicator_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogConnectionInfoFragment.showDialog(getActivity());
            }
        });

        return view;
    }

    /**
     * Drives the refresh loop: each run recomputes the indicators and posts itself again.
     */
    private Runnable onUpdateIndicatorsRunnable = new Runnable() {
        @Override
        public void run() {
            startUpdateIndicators();
        }
    };

    private void startUpdateIndicators(){
        if(_mIndicatorWorker != null)
            _mIndicatorWorker = new Handler();

        // Any pending run is cancelled before computing, so one refresh chain stays queued.
        // Nothing is computed or posted until the custom view has set _mConnectIndicator.
        stopUpdateIndicators();

        if(_mConnectIndicator != null){
            boolean enabled = PrefUtils.isLocationServiceEnabled(getActivity());
            boolean available = PrefUtils.isServerAvailableEnabled(getActivity());
            boolean disconnectTimeout = PrefUtils.isServerDisconnectTimeout(getActivity());

            L.d(TAG+" onUpdateIndicatorsRunnable Server Available = "+available);
            L.d(TAG+" onUpdateIndicatorsRunnable Server disconnectTimeout = "+disconnectTimeout);

            // The connection icon is grey when the location service preference is off or a
            // disconnect timeout is flagged. Otherwise it is green if the server is available and
            // red if not. For example, enabled with no timeout and no server gives red.
            if(!enabled){
                mConnectIndicatorResId = R.drawable.ic__android_loop_grey;
            }else if(disconnectTimeout){
                mConnectIndicatorResId = R.drawable.ic__android_loop_grey;
            }else{
                if(available)
                    mConnectIndicatorResId = R.drawable.ic__android_loop_green;
                else
                    mConnectIndicatorResId = R.drawable.ic__android_loop_red;
            }

            _mConnectIndicator.setImageResource(mConnectIndicatorResId);

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // A missing LocationManager counts as both providers off.
            boolean netOn = locationManager != null && DeviceLocationHelper.isNetworkProviderEnabled(locationManager);
            boolean gpsOn = locationManager != null && DeviceLocationHelper.isGpsProviderEnabled(locationManager);

            // The location icon is grey only when both the network and GPS providers are off;
            // either one on gives green.
            if(!netOn && !gpsOn){
                mLocationIndicatorResId = R.drawable.ic__android_locate_grey;
            }else{
                mLocationIndicatorResId = R.drawable.ic__android_locate_green;
            }

            _mLocationIndicator.setImageResource(mLocationIndicatorResId);

            // Goes through the null-tolerant wrapper, so with no listener set this does nothing.
            // For the settings child, it refreshes the last service position.
            onServiceIndicatorsUpdate.onUpdate();

            // Schedules the next refresh in _UPDATE_INDICATORS_DELAY ms.
            _mIndicatorWorker.postDelayed(onUpdateIndicatorsRunnable, _UPDATE_INDICATORS_DELAY);
        }
    }

    private void stopUpdateIndicators(){
        // Removes only pending indicator runs; a refresh already running still posts its next run.
        if(_mIndicatorWorker != null)
            _mIndicatorWorker.removeCallbacks(onUpdateIndicatorsRunnable);
    }

    public int getConnectIndicatorResId() {
        return mConnectIndicatorResId;
    }

    public int getLocationIndicatorResId() {
        return mLocationIndicatorResId;
    }

    /**
     * Shows at most one dialog per call. The all-providers dialog takes priority over the GPS-only
     * one, and each dialog's cancel button stores a preference that hides that dialog on later
     * calls. The activity must be attached, since its strings and preferences are read at once.
     */
    public void checkLocationProviders(boolean checkAllProviders){
        final FragmentActivity act = getActivity();
        final DialogConfig config = new DialogConfig();
        config.setTitle(act.getString(R.string.my_geolocation));
        final StringBuilder message = new StringBuilder();
        // Stored choices from the two dialogs' cancel buttons; each one suppresses only its own
        // dialog.
        boolean hideLocationDialog = PrefUtils.isLocationEnabledDialogHide(act);
        boolean hideLocationGpsDialog = PrefUtils.isLocationGpsEnabledDialogHide(act);

        if (checkAllProviders){
            // Clears only the all-providers hide flag; the GPS flag stays as stored.
            PrefUtils.setLocationEnabledDialogHide(act, false);
        }

        L.d(TAG + " checkLocationProviders*() !hideLocationDialog: " + !hideLocationDialog);

        L.d(TAG + " checkLocationProviders*() !_mLocationHelper.isNetworkProviderEnabled(): "
            + !_mLocationHelper.isNetworkProviderEnabled());

        L.d(TAG + " checkLocationProviders*() !_mLocationHelper.isGpsProviderEnabled(): "
                + !_mLocationHelper.isGpsProviderEnabled());

        // With both providers off and neither flag set, the first dialog shows. If that dialog is
        // hidden, or only GPS is off, the GPS dialog shows instead when its flag is not set. With
        // both flags set, nothing shows.
        if(!hideLocationDialog || !hideLocationGpsDialog){
            if(!hideLocationDialog && !_mLocationHelper.isNetworkProviderEnabled() && !_mLocationHelper.isGpsProviderEnabled()) {
                message.append(act.getString(R.string.dialog__my_geolocation_desc));
                config.setText(message.toString());
                config.setCancelable(true);
                config.setOkBtnText(act.getString(R.string.settings));
                // Closes the dialog, then opens the system location source settings.
                config.setOkBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(act);
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        act.startActivity(myIntent);
                    }
                });
                config.setCancelBtnText(act.getString(R.string.do_not_show));
                // Stores the hide flag so this dialog stops appearing until checkAllProviders
                // resets it.
                config.setCancelBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(act);
                        PrefUtils.setLocationEnabledDialogHide(act, true);
                    }
                });
                DialogTextFragment.showDialog(act, config);
            }else if(!hideLocationGpsDialog && !_mLocationHelper.isGpsProviderEnabled()){
                message.append(act.getString(R.string.dialog__my_geolocation_gps_off_desc));
                config.setText(message.toString());
                config.setCancelable(true);
                config.setOkBtnText(act.getString(R.string.settings));
                config.setOkBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(act);
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        act.startActivity(myIntent);
                    }
                });
                config.setCancelBtnText(act.getString(R.string.skip_btn));
                // Stores the GPS hide flag; nothing in this class clears it.
                config.setCancelBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogTextFragment.hideDialog(act);
                        PrefUtils.setLocationGpsEnabledDialogHide(act, true);
                    }
                });
                DialogTextFragment.showDialog(act, config);
            }
        }
    }

    /**
     * Pass null to stop indicator refreshes from calling back.
     */
    public void setOnServiceIndicatorsUpdate(OnServiceIndicatorsUpdate onServiceIndicatorsUpdate) {
        this.mOnServiceIndicatorsUpdate = onServiceIndicatorsUpdate;
    }

    /**
     * Null-tolerant forwarder, so startUpdateIndicators can call it without checking for a
     * listener.
     */
    private OnServiceIndicatorsUpdate onServiceIndicatorsUpdate = new OnServiceIndicatorsUpdate() {
        @Override
        public void onUpdate() {
            if(mOnServiceIndicatorsUpdate != null)
                mOnServiceIndicatorsUpdate.onUpdate();
        }
    };

    public void setMapCloseProgressVisible(boolean visible){
        // Acts only when the container's visibility actually changes, so repeated calls with the
        // same value neither repeat the fade nor toggle the bar.
        if(visible && mMapCloseProgessContainer.getVisibility() != View.VISIBLE){
            mMapCloseProgess.setVisibility(View.VISIBLE);
            mMapCloseProgessContainer.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
            mMapCloseProgessContainer.startAnimation(anim);
        }else if(!visible && mMapCloseProgessContainer.getVisibility() != View.GONE){
            mMapCloseProgess.setVisibility(View.GONE);
            mMapCloseProgessContainer.setVisibility(View.GONE);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            mMapCloseProgessContainer.startAnimation(anim);
        }
    }
}
