/*
 * Builds the main dashboard: a grid of square tiles sized to the screen width, where each tile
 * opens another screen through MainActivity.switchContent or starts logout. While the view is
 * created, it may show a timezone notice once, tracked by a flag in default shared preferences.
 * Filling the grid also fetches the server's locale list and sorts it by display name. If the
 * stored user has no locale, the code picks one from the device language, restricted to "ru" or
 * "pl". When online, it sends that locale and the device timezone ID to the server if it differs
 * from the user's stored locale.
 */
package com.prinotec.road.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.GridListviewAdapter;
import com.prinotec.road.adapter.MainDashboardGridAdapter;
import com.prinotec.road.fragment.company.MainCompaniesFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.fragment.order.MainOrdersFragment;
import com.prinotec.road.fragment.profile.MainUserProfileFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;
import com.prinotec.road.view.ABHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MainDashboardFragment extends BaseFragment {
    public final static String TAG = "MainDashboardFragment";

    /**
     * List that hosts the dashboard grid rows, with one header and one footer view.
     */
    private ABHListView mList;

    private MainDashboardGridAdapter mListAdapter;
    /**
     * Maps the two supported language codes to display names; it is used to name the locale chosen
     * from the device language.
     */
    public HashMap localehash;


    /**
     * Tile IDs stored in GridItem.id; the click listener switches on these values rather than on
     * positions, so tiles can be left out or reordered safely.
     */
    public final int ORDER_ITEM_ID = 10;
    public final int MSG_ITEM_ID = 11;
    public final int MAP_ITEM_ID = 12;
    public final int PHOTO_ITEM_ID = 13;
    public final int ACCOUNT_ITEM_ID = 14;
    public final int SETTINGS_ITEM_ID = 15;
    public final int COMPANIES_ITEM_ID = 16;
    public final int LOGOUT_ITEM_ID = 17;

    /**
     * Loaded in onCreateView. The locale callback reads localeId from it, so it must not be null.
     */
    private User mUser;
    /**
     * Cleared and refilled on each successful locale-list response, then sorted by display name.
     */
    private ArrayList<OptionItem> mLocaleList = new ArrayList<OptionItem>();
    /**
     * Starts as the user's stored locale when one exists. In the locale callback it becomes the
     * locale sent to the server.
     */
    private OptionItem mSelectedLocale;
    private String nameLanguage;
    private String code;
    private OptionItem item;


    /**
     * Takes no arguments, so the fragment needs no Bundle state.
     */
    public static MainDashboardFragment newInstance() {
        MainDashboardFragment fragment = new MainDashboardFragment();

        return fragment;
    }

    /**
     * Order matters: sizes are computed before the adapter is built, the adapter is attached
     * before fillGrid adds tiles, and fillGrid also starts the locale request.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__main_dashboard, container, false);

        int paddingSize = getResources().getDimensionPixelSize(R.dimen.main_dashboard__container_padding);
        LinearLayout.LayoutParams params = DeviceUtils.getFullScreenLayoutParams(getActivity());
        GridListviewAdapter.Options options = new GridListviewAdapter.Options();

        // Phones use 2 columns: width 1080 with padding 16 gives (1080 - 32) / 2 = 524 px square
        // tiles. Tablets use 4 columns and also subtract the sliding panel: 1920 - 400 - 48 =
        // 1472, / 4 = 368. Integer division drops any remainder.
        if (!DeviceUtils.isTabletDevice(getActivity())) {
            options.columns = 2;
            options.itemWidth = (params.width - (paddingSize * 2)) / options.columns;
            options.itemHeight = options.itemWidth;
        } else {
            int sPanelW = getResources().getDimensionPixelSize(R.dimen.inf__slidingmenu_left_pane__large_width);

            options.columns = 4;
            options.itemWidth = (params.width - sPanelW - (paddingSize * 2)) / options.columns;
            options.itemHeight = options.itemWidth;
        }

        mUser = AppUtils.getAppUserData(getActivity());
        localehash = new HashMap();
        localehash.put("ru", "Русский");
        localehash.put("pl", "Польский");

        if (!TextUtils.isEmpty(mUser.localeId)) {
            mSelectedLocale = new OptionItem(mUser.localeId, mUser.localeName);
        }

        // The adapter starts empty; fillGrid supplies the tiles.
        mListAdapter = new MainDashboardGridAdapter(getActivity(),
                R.layout.griditem__main_dashboard,
                new ArrayList(),
                options);
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);

        // A separate header instance is inflated for each call, since one View cannot have two
        // parents.
        mList.addHeaderView(getHeaderView());
        mList.addFooterView(getHeaderView());
        mList.setAdapter(mListAdapter);

        fillGrid();

        // Called directly so swiping and the title are set up as soon as the view exists.
        onContentShown();

        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);

        // Runs after the grid is set up, so the timezone notice appears over a filled dashboard.
        checkNewSettings();

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        // Enables swiping of the sliding pane on the host MainActivity while the dashboard is
        // shown.
        getMainActivity().getSlidingPaneLayout().enableSwiping();

        getActionBarHybrid().setShowShadowBottom(true);
        getActionBarHybrid().setTitle(getString(R.string.app__name).toUpperCase());
    }

    private View getHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__main_dashboard_grid_header, null);

        return view;
    }

    /**
     * Cast fails with a ClassCastException if the host is not a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Tiles are added in a fixed order: companies, orders, map, account, settings, logout. Each
     * one is a new GridItem because the adapter keeps the object references it is given.
     */
    private void fillGrid() {
        // Clearing first keeps a repeated call from duplicating tiles.
        if (mListAdapter.getData().size() != 0) {
            mListAdapter.clear();
        }

        MainDashboardGridAdapter.GridItem item = new MainDashboardGridAdapter.GridItem();

        item.id = COMPANIES_ITEM_ID;
        item.title = getString(R.string.main_dashboard__companies_item__title);
        item.iconResId = R.drawable.ic__dashboard_company_red_1;

        mListAdapter.add(item);

        item = new MainDashboardGridAdapter.GridItem();

        item.id = ORDER_ITEM_ID;
        item.title = getString(R.string.main_dashboard__order_item__title);
        item.iconResId = R.drawable.ic__dashboard_clipboard_red;

        mListAdapter.add(item);

        // The map tile is added only on API level 16 and above; below that the grid has five
        // tiles.
        if (Build.VERSION.SDK_INT > 15) {
            item = new MainDashboardGridAdapter.GridItem();

            item.id = MAP_ITEM_ID;
            item.title = getString(R.string.main_dashboard__map_item__title);
            item.iconResId = R.drawable.ic__dashboard_map_pin_red;

            mListAdapter.add(item);
        }

        item = new MainDashboardGridAdapter.GridItem();

        item.id = ACCOUNT_ITEM_ID;
        item.title = getString(R.string.main_dashboard__account_item__title);
        item.iconResId = R.drawable.ic__dashboard_person_red;

        mListAdapter.add(item);

        item = new MainDashboardGridAdapter.GridItem();

        item.id = SETTINGS_ITEM_ID;
        item.title = getString(R.string.main_dashboard__settings_item__title);
        item.iconResId = R.drawable.ic__dashboard_gear_red;

        mListAdapter.add(item);

        item = new MainDashboardGridAdapter.GridItem();

        item.id = LOGOUT_ITEM_ID;
        item.title = getString(R.string.main_dashboard__logout_item__title);
        item.iconResId = R.drawable.ic__dashboard_logout_red;

        mListAdapter.add(item);

        // Every grid fill also starts a locale-list request.
        startGetSysLocale();
    }

    /**
     * The name passed to MainActivity.switchContent identifies the new screen.
     */
    private void switchFragment(BaseFragment newFragment, String name) {
        MainActivity activity = (MainActivity) getActivity();
        activity.switchContent(newFragment, name);
    }

    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter,
                                          int itemPosition,
                                          Object item,
                                          View btnView,
                                          int btnId) {
            // Every item in this adapter is a GridItem, so the cast holds; ids that match no case
            // fall to default and do nothing.
            MainDashboardGridAdapter.GridItem gridItem = (MainDashboardGridAdapter.GridItem) item;

            switch (gridItem.id) {
                case COMPANIES_ITEM_ID:
                    switchFragment(MainCompaniesFragment.newInstance(), "MainCompaniesFragment");

                    break;

                case ORDER_ITEM_ID:
                    switchFragment(MainOrdersFragment.newInstance(), "MainOrdersFragment");

                    break;

                case MSG_ITEM_ID:
                    switchFragment(MainMessagesFragment.newInstance(), "MainMessagesFragment");

                    break;

                case MAP_ITEM_ID:
                    switchFragment(MainMapFragment.newInstance(), "MainMapFragment");

                    break;

                case PHOTO_ITEM_ID:
                    switchFragment(MainGalleryFragment.newInstance(), "MainGalleryFragment");

                    break;

                case ACCOUNT_ITEM_ID:
                    switchFragment(MainUserProfileFragment.newInstance(), "MainUserProfileFragment");

                    break;

                case SETTINGS_ITEM_ID:
                    switchFragment(MainSettingsFragment.newInstance(), "MainSettingsFragment");

                    break;

                case LOGOUT_ITEM_ID:
                    getMainActivity().startUserLogout();

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Parses versionName as a double. "0.035" passes the 0.034 threshold, while "0.033" does not.
     * A non-numeric name such as "1.2.3" throws, leaving appVer at 0, so the notice is skipped.
     */
    private void checkNewSettings() {
        double appVer = 0;

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            appVer = Double.valueOf(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((0 != appVer)
                && (appVer >= 0.034)
                && (!isNewSettingsTimezoneDialogShown(getActivity()))) {
            DialogConfig dialogConfig = new DialogConfig();
            dialogConfig.setTitle(getString(R.string.new_settings_dialog__timezone_title));

            StringBuilder descTxtBuilder = new StringBuilder();

            descTxtBuilder.append(getString(R.string.new_settings_dialog__timezone_desc));
            // The current timezone setting is placed between bold tags at the end of the
            // description; an empty setting leaves the tags empty.
            descTxtBuilder.append("<b>");

            String timezone = PrefUtils.getTimeZone(getActivity());

            if (!TextUtils.isEmpty(timezone)) {
                // The stored value "device" means the device timezone is used, so a localized
                // label is shown instead of the raw value.
                if (timezone.equals("device")) {
                    descTxtBuilder.append(getString(R.string.user_profile__settings__lang_vs_timezone__timezone_from_device_title));
                } else {
                    descTxtBuilder.append(timezone);
                }
            }

            descTxtBuilder.append("</b>");

            dialogConfig.setText(descTxtBuilder.toString());
            dialogConfig.setTextLong(false);

            dialogConfig.setOkBtnText(getString(R.string.button_ok));
            // Both buttons hide the dialog and set the shown flag, so the notice appears only
            // until one of them is pressed.
            dialogConfig.setOkBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogTextFragment.hideDialog(getActivity());

                    setNewSettingsTimezoneDialogShown(getContext(), true);
                }
            });

            dialogConfig.setCancelBtnText(getString(R.string.setup_btn));
            dialogConfig.setCancelBtnOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogTextFragment.hideDialog(getActivity());

                    setNewSettingsTimezoneDialogShown(getContext(), true);

                    // The setup button also opens the user profile screen, built with the argument
                    // 1003.
                    switchFragment(MainUserProfileFragment.newInstance(1003),
                            "MainUserProfileFragment");
                }
            });

            DialogTextFragment.showDialog(getActivity(), dialogConfig);
        }
    }

    /**
     * Reads the flag from default shared preferences; it is false until
     * setNewSettingsTimezoneDialogShown stores true.
     */
    public static boolean isNewSettingsTimezoneDialogShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean("pref_main__new_settings_timezone_dialog_shown_key", false);
    }

    public static void setNewSettingsTimezoneDialogShown(Context context, boolean isNewSettingsTimezoneDialogShown){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_main__new_settings_timezone_dialog_shown_key", isNewSettingsTimezoneDialogShown);
        // commit() writes synchronously on the calling thread, which is the UI thread in the
        // dialog callbacks.
        editor.commit();
    }



    private void startGetSysLocale() {
        RoadSdk.getInstance().getSysLocaleList(new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                // The response may arrive after the fragment has detached, when getActivity()
                // would be null, so all work is gated on isAdded().
                if (isAdded()) {
                    mLocaleList.clear();

                    JSONObject resultJson = response.getResult();
                    // Result keys are locale ids and values are display names. JSONObject key
                    // order is not defined, hence the sort afterwards.
                    Iterator<String> keys = resultJson.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = resultJson.optString(key);

                        mLocaleList.add(new OptionItem(key, value));
                        Log.d("mLocaleList ",mLocaleList.toString());
                    }

                    // String.compareTo orders by character code, so the ordering is
                    // case-sensitive.
                    Collections.sort(mLocaleList, new NameComparator());

                    for (int i = 0; i < mLocaleList.size(); i++) {
                        OptionItem item = mLocaleList.get(i);
                        L.d("MainDashboardFragment key/value: " + item.key + " - " + item.value);
                    }

                    // This runs only when the user has no stored locale. Device language "en"
                    // gives "ru" / "Русский", and "pl" gives "pl" / "Польский".
                    if (TextUtils.isEmpty(mUser.localeId)) {
                        code = Locale.getDefault().getLanguage();
                        Log.d("CODE: ",code);
                        if (code.equals("ru")||code.equals("pl")){

                        }else{
                            code = "ru";
                        }
                        // The lookup cannot miss, because code is always "ru" or "pl" at this
                        // point.
                        nameLanguage = localehash.get(code).toString();
                       // Assigns the item field; the loop variable of the same name is out of
                       // scope here.
                       item = new OptionItem(code,nameLanguage);
                        mSelectedLocale = item;

                        Log.d("mSelectedLocale", "key " + mSelectedLocale.key + "; value " + mSelectedLocale.value);
                    }
                    // Example: a stored "pl" with a selected "pl" sets localeId to null and
                    // nothing is sent. No stored locale with a selected "ru" sends "ru" along with
                    // the device timezone ID, such as "Europe/Moscow".
                    if (NetworkUtils.isConnected(getActivity())) {
                        if(mSelectedLocale!=null) {
                            String localeId = mSelectedLocale.key;

                            if (!TextUtils.isEmpty(mUser.localeId)
                                    && mUser.localeId.equals(localeId)) {
                                localeId = null;
                            }
                            if (localeId != null) {
                                TimeZone tz = TimeZone.getDefault();
                                String name = tz.getID();
                                startEditProfile(localeId, name);
                                Log.d("TimeZone: ", name);
                            }
                        }else { Toast toast = Toast.makeText(getActivity(),
                                "ТУТ", Toast.LENGTH_LONG);
                        toast.show();}
                    }
                    // After the upload decision, the selection is replaced by the device-language
                    // default on every successful response, whatever the user's stored locale is.
                    code = Locale.getDefault().getLanguage();
                    Log.d("CODE: ",code);
                    if (code.equals("ru")||code.equals("pl")){

                    }else{
                        code = "ru";
                    }
                    nameLanguage = localehash.get(code).toString();
                    item = new OptionItem(code,nameLanguage);
                    mSelectedLocale = item;
                    Log.d("mSelectedLocale", "key " + mSelectedLocale.key + "; value " + mSelectedLocale.value);
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                // Error reporting needs the activity as a context, so it runs only while the
                // fragment is attached.
                if (isAdded()) {
                    ErrorList.getErrorList(response.getErrorCode(), getActivity());
                }
            }
        });
    }

    /**
     * Sends only the locale id and timezone; every other setUserSettings argument is null. The
     * callbacks react only on failure.
     */
    private void startEditProfile(String localeId, String timezone){
        RoadSdk.getInstance().setUserSettings(null, null, null, null, null, localeId, timezone, null, null, null, null, new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart(){
                super.onStart();

                if (isAdded()){

                }
            }

            @Override
            public void  onFinish(){
                super.onFinish();

                if (isAdded()){

                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response){
                if (!isAdded()){
                }
            }
            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }
    /**
     * Holds one locale from the server list: key is the locale id and value is its display name.
     */
    public static class OptionItem {
        public String key;
        public String value;

        public OptionItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Orders by display name. optString returns an empty string rather than null for a present
     * key, so value is non-null for items built from the response.
     */
    public static class NameComparator implements Comparator<OptionItem> {
        @Override
        public int compare(final OptionItem lhs, final OptionItem rhs) {
            return lhs.value.compareTo(rhs.value);
        }
    }
}
