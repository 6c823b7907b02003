/*
 * Builds and drives the main settings screen. When the view is created it resets the location
 * tracking distance and rate to the first preset values. It also starts a server check of the
 * device IMEI that turns on the location service when the device is accepted, and binds each
 * settings row to a stored preference. Most rows follow one pattern: read a PrefUtils flag to pick
 * a drawable or text, then on click flip or set the flag, restyle the row and, for service
 * switches, send a broadcast to the location service. The about, logout and developer buttons
 * share one listener that dispatches on view id. A hidden developer section, shown or hidden by a
 * long press on the about button, lets the server mode be switched and a crash be forced.
 */
package com.prinotec.road.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadClient;
import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.Position;
import com.s2b.roadsdk.tcp.TcpClient;
import com.prinotec.road.Constants;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.service.location.LocationActiveService;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.AuthUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;

/**
 * Settings screen that expects a MainActivity as host. getMainActivity casts the host, so with any
 * other host onContentShown fails with a ClassCastException.
 */
public class MainSettingsFragment extends BaseFragment {
    public static final String TAG = "MainSettingsFragment";
    /**
     * This is a package name, not a URL. It is handed to DeviceUtils.openGooglePlayMarket when the
     * user chooses to check for updates in the about dialog.
     */
    private final String MARKET_APP_LINK = "com.prinotec.road";
    private final String MARKET_APP_LINK_TEST = "https://play.google.com/apps/testing/" + "com.prinotec.road";

    private LinearLayout mLocBearingToggle;

    private Button mDevServerApiBtn;
    private Button mDevForceCrashBtn;


    /**
     * The map provider row: a label, an icon and the button that opens a two-item chooser. Label
     * and icon are always set from the same boolean, so they stay in step.
     */
    private TextView mMapTypeValue;
    private ImageView mMapTypeIcon;
    private Button mMapTypeBtn;

    /**
     * The master notification switch. Its stored state also decides whether the sound and vibrate
     * buttons react to clicks and how they are styled.
     */
    private LinearLayout mNotifServiceEnabled;
    private Button mNotifServiceEnabledBtn;

    private LinearLayout mNotifSound;
    private Button mNotifSoundBtn;
    private LinearLayout mNotifVibr;
    private Button mNotifVibrBtn;

    /**
     * Cached copies of the stored tracking rate in milliseconds and distance in metres. The update
     * methods refresh them, and the code only logs them as the current value. Both are zero until
     * the first refresh.
     */
    private long mLocRefDelay = 0;
    private long mLocRefDist = 0;


    /**
     * Subtitle that shows when a position was last sent. It stays null until onCreateView finds
     * it, and updateServiceLastPosition checks for that.
     */
    private TextView mLocServSubtutle;
    private LinearLayout mDevMainContainer;
    private TextView mDevServerApiSubItitle;
    /**
     * Loaded from assets on each view creation and applied only to the text of the developer
     * password dialog.
     */
    private Typeface mRobotoCondensedFont;

    public MainSettingsFragment() {
    }

    /**
     * Takes no arguments, because all state comes from preferences when the view is built.
     */
    public static MainSettingsFragment newInstance() {
        MainSettingsFragment fragment = new MainSettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__settings_main, container, false);
        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        // Refreshes the cached rate and distance from preferences first, so the cur log lines
        // below show the values stored before they are overwritten.
        updateLocTrackPrefView();
        updateLocTrackDistanceView();
        // The stored distance is replaced with the first preset every time the view is created, so
        // any earlier stored value is dropped; the rate gets the same treatment below. A stored
        // distance that differs from element 0 is logged as cur and then overwritten.
        long selDistance = Constants.LOCATION_TRACKING_DISTANCE_IN_METERS[0];
        L.d("MainSettingsFragment location_tracking_distance_btn sel: " + selDistance);
        L.d("MainSettingsFragment location_tracking_distance_btn cur: " + mLocRefDist);
        PrefUtils.setLocationTrackingDistance(getActivity(), selDistance);
        updateLocTrackDistanceView();
        long selTime = Constants.LOCATION_TRACKING_RATE_IN_MILLIS[0];
        L.d("MainSettingsFragment location_tracking_btn sel: " + selTime);
        L.d("MainSettingsFragment location_tracking_btn cur: " + mLocRefDelay);
        PrefUtils.setLocationTrackingRefreshRate(getActivity(), selTime);
        updateLocTrackPrefView();

        // Starts the asynchronous IMEI check. Its callbacks test isAdded because the reply may
        // arrive after the fragment has been detached.
        checkImeiEndEnableLocationService();

        mLocServSubtutle = (TextView) view.findViewById(R.id.location_service__subtitle);
        // Called right after the subtitle view is found, because the method does nothing while
        // that field is null.
        updateServiceLastPosition(); //last time send position
        mMapTypeValue = (TextView) view.findViewById(R.id.map_title);
        mMapTypeValue.setText(PrefUtils.isGoogleMapDefaultEnabled(getActivity())
                ? getString(R.string.pref_main__map__in_app__type_google)
                : getString(R.string.pref_main__map__in_app__type_yandex));
        mMapTypeIcon = (ImageView) view.findViewById(R.id.map_value_icon);
        mMapTypeIcon.setImageResource(PrefUtils.isGoogleMapDefaultEnabled(getActivity())
                ? R.drawable.ic__launcher__google_map
                : R.drawable.ic__launcher__yandex_map);
        mMapTypeBtn = (Button) view.findViewById(R.id.map_btn);
        // The chooser puts the first map option at index 0 and the second at index 1. Index 0
        // stores true and any other index stores false. Icon and label are updated at once from
        // that value, without reading the preference again.
        mMapTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] titleItems = {
                        getString(R.string.pref_main__map__in_app__type_google),
                        getString(R.string.pref_main__map__in_app__type_yandex),
                };
                DialogSelectorFragment.showDialog(
                        getActivity(),
                        MainSettingsFragment.this,
                        getString(R.string.pref_main__map__in_app_subtitle),
                        titleItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                boolean param = i == 0;
                                PrefUtils.setGoogleMapDefaultEnabled(getActivity(), param);
                                mMapTypeIcon.setImageResource(param
                                        ? R.drawable.ic__launcher__google_map
                                        : R.drawable.ic__launcher__yandex_map);
                                mMapTypeValue.setText(param
                                        ? getString(R.string.pref_main__map__in_app__type_google)
                                        : getString(R.string.pref_main__map__in_app__type_yandex));
                            }
                        });
            }
        });


        mNotifServiceEnabled = (LinearLayout) view.findViewById(R.id.notif_service_enabled_toggle);
        mNotifServiceEnabled.setBackgroundResource(PrefUtils.isNotifServiceEnabled(getActivity())
                ? R.drawable.bg__exp_filter_cbx__on_1
                : R.drawable.bg__exp_filter_cbx__off);
        mNotifServiceEnabledBtn = (Button) view.findViewById(R.id.notif_service_enabled_btn);
        // Flips the stored master flag, then asks the location service by broadcast to start or
        // stop notifications. mNotifSoundBtn and mNotifVibrBtn are assigned later in this method,
        // which works because no click can arrive before onCreateView has returned.
        mNotifServiceEnabledBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = !PrefUtils.isNotifServiceEnabled(getActivity());
                PrefUtils.setNotifServiceEnabled(getActivity(), enabled);
                mNotifServiceEnabled.setBackgroundResource(enabled
                        ? R.drawable.bg__exp_filter_cbx__on_1
                        : R.drawable.bg__exp_filter_cbx__off);
                if (enabled) {
                    getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.NOTIF_START_ACTIVE"));
                    // A white background marks the sound and vibrate buttons as active. The
                    // transparent colour in the other branch marks them inactive, which matches
                    // the guard in their own listeners.
                    mNotifSoundBtn.setBackgroundResource(R.drawable.btn__simply_white);
                    mNotifVibrBtn.setBackgroundResource(R.drawable.btn__simply_white);
                } else {
                    getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.NOTIF_STOP_ACTIVE"));
                    mNotifSoundBtn.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                    mNotifVibrBtn.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                }
            }
        });

        mNotifSound = (LinearLayout) view.findViewById(R.id.notif_sound_toggle);
        mNotifSound.setBackgroundResource(PrefUtils.isNotifSoundEnabled(getActivity())
                ? R.drawable.bg__exp_filter_cbx__on_1
                : R.drawable.bg__exp_filter_cbx__off);
        mNotifSoundBtn = (Button) view.findViewById(R.id.notif_sound_btn);
        mNotifSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the master switch is off, so the sound flag keeps its
                // value until notifications are turned on again.
                if (PrefUtils.isNotifServiceEnabled(getActivity())) {
                    boolean enabled = !PrefUtils.isNotifSoundEnabled(getActivity());
                    PrefUtils.setNotifSoundEnabled(getActivity(), enabled);
                    mNotifSound.setBackgroundResource(enabled
                            ? R.drawable.bg__exp_filter_cbx__on_1
                            : R.drawable.bg__exp_filter_cbx__off);
                }
            }
        });
        mNotifVibr = (LinearLayout) view.findViewById(R.id.notif_vibrate_toggle);
        mNotifVibr.setBackgroundResource(PrefUtils.isNotifVibrateEnabled(getActivity())
                ? R.drawable.bg__exp_filter_cbx__on_1
                : R.drawable.bg__exp_filter_cbx__off);
        mNotifVibrBtn = (Button) view.findViewById(R.id.notif_vibrate_btn);
        mNotifVibrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as for sound: the vibrate flag only changes while notifications are
                // turned on.
                if (PrefUtils.isNotifServiceEnabled(getActivity())) {
                    boolean enabled = !PrefUtils.isNotifVibrateEnabled(getActivity());
                    PrefUtils.setNotifVibrateEnabled(getActivity(), enabled);
                    mNotifVibr.setBackgroundResource(enabled
                            ? R.drawable.bg__exp_filter_cbx__on_1
                            : R.drawable.bg__exp_filter_cbx__off);
                }
            }
        });
        // Sets the first style of the sound and vibrate buttons from the stored master flag, by
        // the same rule the master listener applies on each toggle.
        if (PrefUtils.isNotifServiceEnabled(getActivity())) {
            mNotifSoundBtn.setBackgroundResource(R.drawable.btn__simply_white);
            mNotifVibrBtn.setBackgroundResource(R.drawable.btn__simply_white);
        } else {
            mNotifSoundBtn.setBackgroundColor(getResources().getColor(R.color.white_transparent));
            mNotifVibrBtn.setBackgroundColor(getResources().getColor(R.color.white_transparent));
        }

        TextView aboutTitleView = (TextView) view.findViewById(R.id.about_title);
        // Kept if the package lookup throws, so the title then reads the version label followed by
        // X.
        String versionName = "X";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder aboutTitleTxt = new StringBuilder();
        aboutTitleTxt.append(getString(R.string.pref_main__about__app_ver_title));
        aboutTitleTxt.append(" ").append(versionName);
        aboutTitleView.setText(aboutTitleTxt.toString());
        Button aboutBtn = (Button) view.findViewById(R.id.about_btn);
        // A short click goes to the shared listener. The long-click handler below returns true,
        // which consumes the long press so no short click follows it.
        aboutBtn.setOnClickListener(onClickListener);
        aboutBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press works as a toggle. While the developer section is hidden it asks
                // for the password; while it is shown it hides the section and stores false.
                // mDevMainContainer is assigned further down in onCreateView, before any press can
                // occur.
                boolean devVisible = mDevMainContainer.getVisibility() == View.VISIBLE;
                if (!devVisible) {
                    LayoutInflater layoutInflater
                            = LayoutInflater.from(getActivity());
                    final Dialog passDialog = new Dialog(getActivity());
                    View passView = layoutInflater
                            .inflate(R.layout.dialog__devpass, null);
                    TextView tw = (TextView) passView.findViewById(R.id.dialog__devpass_textView);
                    tw.setTypeface(mRobotoCondensedFont);
                    final EditText pass = (EditText) passView.findViewById(R.id.dialog__devpass_pass);
                    Button btnOk = (Button) passView.findViewById(R.id.dialog__devpass_ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The input is compared with a fixed string. On a match the visible
                            // flag is saved so that the section is shown again the next time the
                            // view is created.
                            if (pass.getText().toString().equals("1234")) {
                                PrefUtils.setDevSettingsVisible(getActivity(), true);
                                mDevMainContainer.setVisibility(View.VISIBLE);
                                passDialog.dismiss();
                                passDialog.cancel();
                            } else {
                                // On a wrong entry a toast is shown, the field is emptied and
                                // focus is returned, and the dialog stays open for another try.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),
                                                "Неверный пароль разработчика",
                                                Toast.LENGTH_SHORT).show();
                                        //find edit text and clear value trere
                                        pass.setText("");
                                        pass.requestFocus();
                                    }
                                });

                            }
                        }
                    });
                    passDialog.setContentView(passView);
                    passDialog.setTitle("Режим разработчика");
                    // Back or a touch outside closes the dialog without changing the developer
                    // flag.
                    passDialog.setCanceledOnTouchOutside(true);
                    passDialog.setCancelable(true);
                    passDialog.show();
                } else {
                    PrefUtils.setDevSettingsVisible(getActivity(), false);
                    mDevMainContainer.setVisibility(View.GONE);
                }
                return true;
            }
        });
        Button logoutBtn = (Button) view.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(onClickListener);

        // Visibility comes from the stored flag, so once the password has been accepted the
        // section stays visible when the view is created again.
        mDevMainContainer = (LinearLayout) view.findViewById(R.id.dev__container);
        mDevMainContainer.setVisibility(PrefUtils.isDevSettingsVisible(getActivity())? View.VISIBLE:View.GONE);
        mDevServerApiSubItitle = (TextView) view.findViewById(R.id.dev__server_api__subtitle);
        // Needs mDevServerApiSubItitle, which is found on the line before.
        updateDevServerApiViews();
        mDevServerApiBtn = (Button) view.findViewById(R.id.dev__server_url_btn);
        mDevForceCrashBtn = (Button) view.findViewById(R.id.dev__force_crash);
        mDevServerApiBtn.setOnClickListener(onClickListener);
        mDevForceCrashBtn.setOnClickListener(onClickListener);

        ScrollView scrollView = (ScrollView)view.findViewById(R.id.main_scrollview);
        // Scrolls back to the top each time the view is built.
        scrollView.smoothScrollTo(0,0);
        onContentShown();
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);
        return view;
    }

    /**
     * Turns swiping of the host's sliding pane back on and sets the action bar shadow and the
     * settings title. onCreateView calls it directly once the content is ready.
     */
    @Override
    public void onContentShown() {
        super.onContentShown();
        getMainActivity().getSlidingPaneLayout().enableSwiping();
        getActionBarHybrid().setShowShadowBottom(true);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__settings_item__title));
    }

    /**
     * Copies the stored refresh rate into mLocRefDelay and runs it through the label formatter,
     * which logs it.
     */
    private void updateLocTrackPrefView() {
        mLocRefDelay = PrefUtils.getLocationTrackingRefreshRate(getActivity());
        getLocTrackPrefViewFromMillis(mLocRefDelay);
    }

    /**
     * Maps a rate to its display label. Only a value equal to the first rate preset gives the
     * fixed text 5 plus the short minutes string. Any other value, including 0, gives the short
     * off text. It needs an attached activity to read the strings.
     */
    private String getLocTrackPrefViewFromMillis(long rateMillis) {
        L.d("MainSettingsFragment getLocTrackPrefViewFromMillis() rateMillis: " + String.valueOf(rateMillis));
        String valueTxt;
        if (rateMillis == Constants.LOCATION_TRACKING_RATE_IN_MILLIS[0]) {
            valueTxt = "5 " + getActivity().getString(R.string.minutes__short_format);
        } else {
            valueTxt = getActivity().getString(R.string.state_off__short);
        }
        return valueTxt;
    }

    /**
     * Copies the stored distance into mLocRefDist and runs it through the distance label
     * formatter, which logs it.
     */
    private void updateLocTrackDistanceView() {
        mLocRefDist = PrefUtils.getLocationTrackingDistance(getActivity());
        getLocTrackDistanceViewFromMeters(mLocRefDist);
    }

    /**
     * Only a value equal to the first distance preset gives the fixed text 200 plus the metre
     * unit. Every other value, zero included, maps to the off text.
     */
    private String getLocTrackDistanceViewFromMeters(long distMeters) {
        L.d("MainSettingsFragment getLocTrackDistanceViewFromMeters() distMeters: " + String.valueOf(distMeters));
        String valueTxt;
        if (distMeters == Constants.LOCATION_TRACKING_DISTANCE_IN_METERS[0]) {
            valueTxt = "200" + " " + getActivity().getString(R.string.distance_type__m);
        } else {
            valueTxt = getActivity().getString(R.string.state_off__short);
        }
        return valueTxt;
    }

    /**
     * Public so that other code can refresh the subtitle. It reads the last sent position from
     * LocationActiveService and shows its time, or the no-data string when there is none. It does
     * nothing before the view exists.
     */
    public void updateServiceLastPosition() {
        if (mLocServSubtutle != null) {
            Position position = LocationActiveService.getSentPosition(getActivity());
            if (position != null) {
                StringBuilder txt = new StringBuilder();
                // The pattern gives day.month.year hours:minutes, then seconds:milliseconds. The
                // builder adds a leading space before the time.
                String timeTxt = Utils.formatDateToString(
                        position.getTime(),
                        new SimpleDateFormat("dd.MM.yyyy HH:mm ss:SS"));
                L.d("MainSettingsFragment updateServiceLastPosition() " + timeTxt);
                txt.append(" ").append(timeTxt);
                mLocServSubtutle.setText(txt.toString());
            } else {
                L.d("MainSettingsFragment updateLastPosition() no position");
                mLocServSubtutle.setText(getString(R.string.no_data));
            }
        }
    }

    /**
     * Both branches build the same protocol and domain text from RoadClient. Only the prefix
     * follows the stored dev flag, so the label tells the mode that preferences record.
     */
    private void updateDevServerApiViews() {
        String subTitle;
        if (PrefUtils.isDevServerApiEnabled(getActivity())) {
            subTitle = "Dev: " +
                    RoadClient.getPROTOCOL() +
                    RoadClient.getDOMAIN();
        } else {
            subTitle = "Production: " +
                    RoadClient.getPROTOCOL() +
                    RoadClient.getDOMAIN();
        }
        mDevServerApiSubItitle.setText(subTitle);
    }

    /**
     * Stores the enabled flag, which the server-mode switch later reads to decide on a restart
     * broadcast. It then asks the location service by broadcast to start.
     */
    private void enableLocationService() {
        PrefUtils.setLocationServiceEnabled(getActivity(), true);
        getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.START_ACTIVE"));
    }

    /**
     * Sends the device id for verification. A true imeiVerification field in the result turns on
     * the location service. A false or missing field, or an exception while reading it, shows an
     * error dialog instead.
     */
    private void checkImeiEndEnableLocationService() {
        RoadSdk.getInstance().imeiVerification(
                DeviceUtils.getDeviceId(getActivity()), new JsonRpcObjectResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Hides any progress dialog tagged IMEI_DIALOG when the request ends,
                        // whatever the result.
                        DialogProgressFragment.hideDialog(getActivity(), "IMEI_DIALOG");
                    }

                    @Override
                    public void onSuccess(String action, JsonRpcObjectMessage response) {
                        if(isAdded()) {
                            // Starts as false, so a failure to read the result leads to the error
                            // dialog branch.
                            boolean imeiValid = false;
                            try {
                                imeiValid = response.getResult().optBoolean("imeiVerification");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            L.d("MainSettingsFragment imeiValid: " + imeiValid);
                            if (imeiValid) {
                                enableLocationService();
                            } else {
                                // The dialog is built as not cancelable, with only OK text set and
                                // no cancel text; OK hides it. The message puts the device id
                                // between bold tags.
                                final DialogConfig dConfig = new DialogConfig();
                                dConfig.setCancelable(false);
                                dConfig.setTitle(getString(R.string.device_imei_verification_error_title));
                                String msgText = getString(R.string.device_imei_verification_error_message_start)
                                        + " <b>" + DeviceUtils.getDeviceId(getActivity()) + "</b> "
                                        + getString(R.string.device_imei_verification_error_message_end);
                                dConfig.setText(msgText);
                                dConfig.setOkBtnText(getString(R.string.button_ok));
                                dConfig.setOkBtnOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        DialogTextFragment.hideDialog(getActivity());
                                    }
                                });
                                dConfig.setCancelBtnText(null);
                                // Shown after a 300 ms delay on the current thread's looper.
                                // isAdded is checked again because the fragment may have left the
                                // screen in that time.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded())
                                            DialogTextFragment.showDialog(getActivity(), dConfig);
                                    }
                                }, 300);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String action, JsonRpcObjectMessage response, Throwable e) {
                        if(! isAdded())
                            return;
                    }
                });
    }


    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    /**
     * Shared by the about, logout, developer server and crash buttons. Each case is chosen by the
     * clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.about_btn:
                    CharSequence[] aboutTitles = new CharSequence[1];
                    aboutTitles[0] = getString(R.string.pref_main__about__app_ver_dialog__check_updates);
                    // A one-item chooser. Choosing index 0 opens the store page for
                    // MARKET_APP_LINK.
                    DialogSelectorFragment.showDialog(
                            getActivity(), MainSettingsFragment.this,
                            getString(R.string.pref_main__about_main_title),
                            aboutTitles,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0: //google play market

                                            DeviceUtils.openGooglePlayMarket(getActivity(), MARKET_APP_LINK);
                                            break;
                                    }
                                }
                            });
                    break;
                case R.id.logout_btn:
                    // Logout needs a connection; without one a toast is shown and nothing else
                    // happens. Without stored auth params the user is logged out locally with no
                    // server call.
                    if (!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(),
                                getString(R.string.no_internet_connection),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    AuthParams authParams = AuthUtils.getAuthParams(getActivity());
                    if (authParams == null) {
                        AppUtils.logoutAppUser(getActivity(), false);
                        break;
                    }
                    // Server logout with the stored user token. A progress dialog is shown while
                    // the request runs and removed when it finishes. Only a successful reply logs
                    // the user out locally. On failure the error code is passed to ErrorList and
                    // the session is kept.
                    RoadSdk.getInstance().getLogout(authParams.getUserToken(),
                            new JsonRpcObjectResponseHandler() {

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    if (isAdded()) {
                                        DialogProgressFragment.showDialog(getActivity(), "DialogProgressFragment", 0, 0);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    if (isAdded()) {
                                        DialogProgressFragment.hideDialog(getActivity(), "DialogProgressFragment");
                                    }
                                }

                                @Override
                                public void onSuccess(String action, JsonRpcObjectMessage response) {
                                    L.d("MainSettingsFragment onSuccess() ");
                                    AppUtils.logoutAppUser(getActivity(), false);
                                }

                                @Override
                                public void onFailure(String action, JsonRpcObjectMessage response, Throwable e) {
                                    L.d("MainSettingsFragment onFailure() ErrorMessage: " + response.getErrorMessage());
                                    if (isAdded()) {
                                        int code = response.getErrorCode();
                                        ErrorList.getErrorList(code, MainSettingsFragment.this.getContext());

                                    }
                                }
                            });
                    break;
                // Offers production at index 0 and develop at index 1.
                case R.id.dev__server_url_btn:
                    CharSequence[] tit = new CharSequence[2];
                    tit[0] = getString(R.string.pref_main__dev_server_url_production_title);
                    tit[1] = getString(R.string.pref_main__dev_server_url_develop_title);
                    DialogSelectorFragment.showDialog(
                            getActivity(), MainSettingsFragment.this,
                            getString(R.string.pref_main__dev_server_url_title),
                            tit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The current mode is read before acting, so each branch can
                                    // compare it with the choice.
                                    boolean devApiEnabled = PrefUtils.isDevServerApiEnabled(getActivity());
                                    // Acts only when the choice differs from the current mode, so
                                    // picking the mode already in use does nothing. Both branches
                                    // write the same server address and port. They differ only in
                                    // the debug flag passed to the SDK and saved.
                                    if (which == 0 && devApiEnabled) {
                                        //production but previous is dev
                                        PrefUtils.setServerIp(getActivity(), TcpClient.SERVER_IP);
                                        PrefUtils.setServerPort(getActivity(), TcpClient.SERVER_PORT);
                                        // The restart broadcast is sent only when the location
                                        // service is marked enabled.
                                        if (PrefUtils.isLocationServiceEnabled(getActivity())) {
                                            getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.RESTART_ACTIVE"));
                                        }
                                        // The SDK debug mode is switched first, and then the
                                        // matching flag is saved for later launches and for the
                                        // subtitle text.
                                        RoadSdk.getInstance().updateServerDebug(false);
                                        PrefUtils.setDevServerApiEnabled(getActivity(), false);
                                    } else if (which == 1 && !devApiEnabled) {
                                        //develop but previous is production
                                        PrefUtils.setServerIp(getActivity(), TcpClient.SERVER_IP);
                                        PrefUtils.setServerPort(getActivity(), TcpClient.SERVER_PORT);
                                        if (PrefUtils.isLocationServiceEnabled(getActivity())) {
                                            getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.RESTART_ACTIVE"));
                                        }
                                        RoadSdk.getInstance().updateServerDebug(true);
                                        PrefUtils.setDevServerApiEnabled(getActivity(), true);
                                    }
                                }
                            });
                    break;
                // Throws an unchecked exception from a click on the main thread. This ends the app
                // process unless an uncaught-exception handler steps in.
                case R.id.dev__force_crash:
                    throw new RuntimeException("Test crash! Works");
            }
        }
    };

}
