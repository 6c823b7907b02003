/*
 * Shows the signed-in user's profile as a scrolling list whose headers hold an action-bar spacer,
 * the avatar and name header, a tab strip, and then either the settings panel or the documents
 * panel. onCreateView builds these headers and fills them from the locally stored user. It then
 * refreshes them through RoadSdk.getUserSettings, whose success path stores the user, redraws both
 * panels and may open one edit dialog chosen by the launch command. A second copy of the tab strip
 * floats above the list once the in-list strip reaches the top, and setupTabsViews rebinds the
 * shared tab fields to whichever copy is showing. Avatar changes go from the gallery or camera
 * through onActivityResult to setLogoImageBitmap, which writes PNG files to the image cache on
 * worker threads and applies the circle-cropped result on the UI thread through mUiHandler.
 */
package com.prinotec.road.fragment.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.OrdersCurrentListAdapters;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.image.ImageFileCache;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.ImageUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Relies on BaseFragment for getActionBarHybrid, and on the host activity being a MainActivity,
 * because getMainActivity casts getActivity() without a check.
 */
public class MainUserProfileFragment extends BaseFragment {

    public static final String TAG = "MainUserProfileFragment";

    /**
     * Launch commands passed to newInstance(int). After a successful settings load,
     * checkOpenNewSettingsCommand maps 1001 to the main edit button, 1002 to location, 1003 to
     * language and timezone, and 1004 to authentication.
     */
    public static class Commands {
        public static final int OPEN_PROFILE = 1001;
        public static final int OPEN_LOCATION = 1002;
        public static final int OPEN_LANG_VS_TIMEZONE = 1003;
        public static final int OPEN_AUTHENTICATION = 1004;
    }

    public static MainUserProfileFragment newInstance() {
        MainUserProfileFragment fragment = new MainUserProfileFragment();
        return fragment;
    }

    /**
     * Stores the command under OPEN_SETTINGS_COMMAND, and onCreateView reads it back into
     * mOpenSettingsTag. A fragment made without arguments keeps the tag at 0, which matches no
     * command, so no dialog opens.
     */
    public static MainUserProfileFragment newInstance(int openSettingsCommand) {
        MainUserProfileFragment fragment = newInstance();

        Bundle args = new Bundle();
        args.putInt("OPEN_SETTINGS_COMMAND", openSettingsCommand);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Created in onCreateView on the UI thread, so it is bound to the main looper. Worker threads
     * post their bitmap results through it.
     */
    private Handler mUiHandler;

    private LinearLayout mHeaderTabsContainer;
    /**
     * Floating tab strip placed in mHeaderTabsContainer. It is inflated separately from
     * mTabsViewList, so the two copies are distinct view trees.
     */
    private View mTabsView;
    /**
     * These four tab fields point into whichever strip copy setupTabsViews was last given, so they
     * change each time the floating strip appears or disappears.
     */
    private Button mTabSettingsBtn;
    private FrameLayout mTabSettingsSelector;
    private Button mTabDocsBtn;
    private FrameLayout mTabDocsSelector;
    /**
     * Id of the selected tab button, kept so the selection can be reapplied to the other strip
     * copy. It starts at 0, which setTabSelected records without changing any selector.
     */
    private int mTabSelectedBtnId;

    private ABHListView mList;
    /**
     * Created with an empty list: the screen's content lives in header views, and row button
     * clicks go to a listener that does nothing.
     */
    private OrdersCurrentListAdapters mListAdapter;

    private TextView mFirstLastText;
    private TextView mUserNameText;
    private ImageButton mUserPic;

    private View mTabsViewList;
    /**
     * Shadow holder inside the in-list strip. It shows the bottom shadow only while the floating
     * strip is hidden.
     */
    private FrameLayout mTabsShadowContainer;

    /**
     * Settings panel header. It is null while the documents tab is shown, and mDocsView is null
     * the other way round, so one of the two is always null.
     */
    private View mSettingsView;
    private Button mMainEditBtn;
    private TextView mMainFirstNameTxt;
    private TextView mMainLastNameTxt;
    private TextView mMainEmailTxt;
    private TextView mMainPhoneTxt;
    private TextView mLocationCountryTxt;
    private TextView mLocationRegionTxt;
    private TextView mLocationCityTxt;
    private Button mAuthEditBtn;
    private TextView mAuthPasswordTxt;

    private Button mLocationEditBtn;
    private Button mLangTimeBtn;
    private TextView mLangTimeLanguageTxt;
    private TextView mLangTimeTimezoneTxt;

    private View mDocsView;

    /**
     * Circle-cropped avatar currently shown. updateHeaderView reuses it, and it is recycled
     * whenever a new crop replaces it.
     */
    private Bitmap mTempLogoBitmap;
    /**
     * Launch command from the arguments, reset to 0 by checkOpenNewSettingsCommand after the first
     * successful load.
     */
    private int mOpenSettingsTag;
    /**
     * Latest user data. The edit buttons do nothing while it is null.
     */
    private User mUser;

    /**
     * Largest side in pixels passed to ImageUtils.getBitmapWithMaxSide for picked or captured
     * photos.
     */
    private final int PHOTO__SIZE = 1024;
    /**
     * Request codes used when starting the gallery picker and the camera, and matched again in
     * onActivityResult.
     */
    private final int GALLERY_REQ_CODE = 1022;
    private final int CAMERA_REQ_CODE = 1023;

    /**
     * Adds the headers in a fixed order, so the list positions are: 0 action-bar spacer, 1 avatar
     * header, 2 tab strip, 3 settings or docs panel. The scroll listener relies on the tab strip
     * sitting at position 2.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_user_profile, container, false);

        mUiHandler = new Handler();

        Bundle args = getArguments();
        if(args != null) {
            mOpenSettingsTag = args.getInt("OPEN_SETTINGS_COMMAND");
        }

        // The floating strip starts hidden and unbound; setupTabsViews is called on it only when
        // scrolling shows it.
        mTabsView = getHeaderViewTabs();
        mHeaderTabsContainer = (LinearLayout) view.findViewById(R.id.tabs_container);
        mHeaderTabsContainer.addView(mTabsView);
        mHeaderTabsContainer.setVisibility(View.GONE);

        mListAdapter = new OrdersCurrentListAdapters(getActivity(), R.layout.listitem__orders_current_list,
                new ArrayList<>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);

        /*
         * Add list header ActionBar spacing.
         */
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.abh__list_header, null));
        /*
         * Add list header main content.
         */
        mList.addHeaderView(getHeaderView());

        /*
         * Add list header tabs
         */
        mTabsViewList = getHeaderViewTabs();
        // The shadow container must come from the in-list copy, because the scroll listener
        // toggles this same container when the floating strip shows or hides.
        mTabsShadowContainer = (FrameLayout) mTabsViewList.findViewById(R.id.tabs_shadow_container);
        mTabsShadowContainer.setBackgroundResource(R.drawable.abh__shadow_bottom);
        // Binding the in-list copy here means the shared tab fields point at it until the floating
        // strip first appears.
        mList.addHeaderView(mTabsViewList);
        setupTabsViews(mTabsViewList); // Call this to close tab #2

        /*
         * Add settings header view by default.
         */
        mSettingsView = getSettingsHeaderView();
        mList.addHeaderView(mSettingsView);

        mList.setAdapter(mListAdapter);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                int firstVisibleRow = mList.getFirstVisiblePosition();
                L.d(TAG + " firstVisibleRow: " + firstVisibleRow);

                // Position 2 is the tab strip. Once the spacer and avatar header have scrolled off
                // (firstVisibleRow 2 or more), the floating strip is shown, the tab fields are
                // rebound to it, the saved selection is reapplied and the in-list shadow is
                // cleared. Scrolling back to row 0 or 1 reverses each step.
                if (firstVisibleRow >= 2) {
                    // The visibility checks make each switch run once per crossing, not on every
                    // scroll callback.
                    if (mHeaderTabsContainer.getVisibility() != View.VISIBLE) {
                        mHeaderTabsContainer.setVisibility(View.VISIBLE);
                        setupTabsViews(mTabsView);
                        setTabSelected(mTabSelectedBtnId);
                        mTabsShadowContainer.setBackgroundResource(R.drawable.bg__transparent);
                    }
                } else {
                    if (mHeaderTabsContainer.getVisibility() != View.GONE) {
                        mHeaderTabsContainer.setVisibility(View.GONE);
                        setupTabsViews(mTabsViewList);
                        setTabSelected(mTabSelectedBtnId);
                        mTabsShadowContainer.setBackgroundResource(R.drawable.abh__shadow_bottom);
                    }
                }
            }
        });

        // Must run after mList is created, since the list is handed to the action bar.
        setupActionBar();
        onContentShown();

        // Stored user data fills both panels at once, before the network refresh replaces it.
        User user = AppUtils.getAppUserData(getActivity());
        this.mUser = user;
        updateHeaderView(user);
        updateSettingsHeaderView(user);

        // Without a connection only the stored data is shown, and a long toast says so.
        if(NetworkUtils.isConnected(getActivity())) {
            startUserSettingsRequest();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Re-enables swiping of the main activity's sliding pane, and sets the profile title with no
     * bottom shadow under the action bar. onCreateView also calls it directly.
     */
    @Override
    public void onContentShown() {
        super.onContentShown();

        getMainActivity().getSlidingPaneLayout().enableSwiping();

        getActionBarHybrid().setShowShadowBottom(false);
        getActionBarHybrid().setTitle(getString(R.string.user_profile__actionbar_title));
    }

    /**
     * Handles results from both image sources. Each source decodes off the UI thread and hands the
     * scaled bitmap to setLogoImageBitmap on the UI thread through mUiHandler. Other request codes
     * and results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GALLERY_REQ_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Content Uri of the picked image. It is read through the content resolver
                    // rather than as a file path.
                    final Uri fileUri = data.getData();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream stream = getActivity().getContentResolver().openInputStream(
                                        fileUri);
                                final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                stream.close();

                                final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(bitmap,
                                        PHOTO__SIZE);

                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLogoImageBitmap(bitmapScaled);
                                    }
                                });
                            } catch (Exception ex) {
                                // Any failure while opening or decoding is only logged, and the
                                // current avatar stays.
                                L.ex(ex);
                            }
                        }
                    });
                    thread.start();
                }
            }
            break;
            case CAMERA_REQ_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same cache path and file name that showImageSourceSelector gave the
                            // camera as EXTRA_OUTPUT, so this reads the captured photo.
                            String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
                            File fileDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
                            File outFile = new File(fileDir, "temp_upic.png");

                            Bitmap bitmap = BitmapFactory.decodeFile(outFile.getAbsolutePath());
                            final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(bitmap, PHOTO__SIZE);

                            // The capture file is removed once decoded; setLogoImageBitmap later
                            // writes its own copy into the same directory.
                            ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));

                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setLogoImageBitmap(bitmapScaled);
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
            break;
        }
    }

    /**
     * Wires the action bar to the list and turns its loading state into a refresh trigger. It
     * starts in the non-loading state with the slide-to-update title.
     */
    private void setupActionBar() {
        final ActionBarHybrid abh = getActionBarHybrid();

        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setLoading(false);
        abh.setLoadingTitle(getString(R.string.slide_to_start_update));
        abh.setAbhListView(mList);
        abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
            @Override
            public void onLoadingStateChange(TextView title, boolean isLoading) {
                // When loading starts without a connection, or while the documents tab is shown
                // (mSettingsView null), loading is cancelled at once. Otherwise a settings request
                // runs, and its callbacks clear the loading state.
                if (isLoading) {
                    if (!NetworkUtils.isConnected(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection),
                                Toast.LENGTH_SHORT).show();
                        getActionBarHybrid().setLoading(false);
                    } else {
                        title.setText(getString(R.string.updating_vs_dots));
                        if (mSettingsView != null) {
                            startUserSettingsRequest();
                        } else {
                            getActionBarHybrid().setLoading(false);
                        }
                    }
                } else {
                    title.setText(getString(R.string.slide_to_start_update));
                }
            }
        });
    }

    /**
     * Unchecked cast: the host activity must be a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Inflated with a null root, so the layout's root layout parameters are not applied until the
     * ListView adds it as a header. Both text views load the RobotoCondensed font from assets on
     * each call.
     */
    private View getHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.layout__main_user_profile__header, null);

        mUserPic = (ImageButton) view.findViewById(R.id.icon_btn);
        mUserPic.setOnClickListener(onClickListener);

        mFirstLastText = (TextView) view.findViewById(R.id.firstLast_name);
        mFirstLastText.setTypeface(Typeface.createFromAsset(
                getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));

        mUserNameText = (TextView) view.findViewById(R.id.user_name);
        mUserNameText.setTypeface(Typeface.createFromAsset(
                getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));

        mFirstLastText.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Called twice, once for the in-list strip and once for the floating strip, giving two
     * separate view trees from the same layout.
     */
    private View getHeaderViewTabs() {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.layout__main_user_profile__header_tabs, null);

        return view;
    }

    /**
     * Binds one strip copy: tab 1 (settings) shown, tab 2 (documents) hidden, and both buttons
     * routed to onClickListener. Because the selector and button fields are overwritten, the
     * scroll listener follows each call with setTabSelected to restore the highlighted tab on the
     * newly bound copy.
     */
    public void setupTabsViews(View tabsView) {
        RelativeLayout tab1Container = (RelativeLayout) tabsView.findViewById(R.id.tab_1__container);
        tab1Container.setVisibility(View.VISIBLE);

        TextView tab1Txt = (TextView) tabsView.findViewById(R.id.tab_1__txt);
        tab1Txt.setText(getString(R.string.user_profile__tab__settings).toUpperCase());

        mTabSettingsSelector = (FrameLayout) tabsView.findViewById(R.id.tab_1__selector);
        mTabSettingsBtn = (Button) tabsView.findViewById(R.id.tab_1__btn);
        mTabSettingsBtn.setOnClickListener(onClickListener);

        RelativeLayout tab2Container = (RelativeLayout) tabsView.findViewById(R.id.tab_2__container);
        tab2Container.setVisibility(View.GONE);

        TextView tab2Txt = (TextView) tabsView.findViewById(R.id.tab_2__txt);
        tab2Txt.setText(getString(R.string.user_profile__tab__document).toUpperCase());

        mTabDocsSelector = (FrameLayout) tabsView.findViewById(R.id.tab_2__selector);
        mTabDocsBtn = (Button) tabsView.findViewById(R.id.tab_2__btn);
        mTabDocsBtn.setOnClickListener(onClickListener);
    }

    /**
     * Shows the selected tab's selector and hides the other. The visibility check skips work when
     * the selector is already shown, and any id other than the two tab buttons is only recorded.
     */
    public void setTabSelected(int tabId) {
        mTabSelectedBtnId = tabId;
        switch (tabId) {
            case R.id.tab_1__btn:
                if (mTabSettingsSelector.getVisibility() != View.VISIBLE) {
                    mTabSettingsSelector.setVisibility(View.VISIBLE);
                    mTabDocsSelector.setVisibility(View.GONE);
                }
                break;
            case R.id.tab_2__btn:
                if (mTabDocsSelector.getVisibility() != View.VISIBLE) {
                    mTabDocsSelector.setVisibility(View.VISIBLE);
                    mTabSettingsSelector.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Fills the avatar header. With a null user, both texts show no_data, the name text size is
     * reset and the placeholder avatar is drawn circle-cropped, falling back to the raw drawable
     * if cropping throws.
     */
    private void updateHeaderView(User user) {
        if (user == null) {
            mFirstLastText.setText(getString(R.string.no_data));
            mUserNameText.setText(getString(R.string.no_data));
            mUserNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                    R.dimen.main_user_profile__name_normal_text_size));

            try {
                Bitmap sBmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_inf__no_avatar_mono_white);
                Bitmap cBmp = ImageUtils.getCircleBitmap(sBmp);
                mUserPic.setImageBitmap(cBmp);
            } catch (Exception e) {
                mUserPic.setImageResource(R.drawable.ic_inf__no_avatar_mono_white);
            }
            return;
        }

        // Builds the display name. Firstname "Ann" and lastname "Lee" give "Ann Lee"; firstname
        // alone gives "Ann " with a trailing space; both empty give an empty string, which shows
        // no_data.
        StringBuilder firstLastName = new StringBuilder();
        if (!TextUtils.isEmpty(user.firstname)) {
            firstLastName.append(user.firstname).append(" ");
        }
        if (!TextUtils.isEmpty(user.lastname)) {
            firstLastName.append(user.lastname);
        }

        if (!TextUtils.isEmpty(firstLastName.toString())) {
            mFirstLastText.setText(firstLastName.toString());
        } else {
            mFirstLastText.setText(getString(R.string.no_data));
        }

        // The second line shows the email, not the username field.
        if (!TextUtils.isEmpty(user.email)) {
            mUserNameText.setText(user.email);
        } else {
            mUserNameText.setText(getString(R.string.no_data));
        }

        // A crop already held in memory takes priority over the file cache, so a newly set avatar
        // stays through later refreshes.
        if (mTempLogoBitmap != null) {
            mUserPic.setImageBitmap(mTempLogoBitmap);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mUserPic.startAnimation(anim);
        } else {
            try {
                // temp_logo.png in logo_tmp is the avatar last saved by setLogoImageBitmap. It is
                // read only when no crop is held in memory.
                String filePath = "Android/data/com.prinotec.road/cache/img/logo_tmp";
                File file = new File(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath),
                        "temp_logo.png");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // decodeFile returns null when the file is absent or unreadable, so a user who
                // never set an avatar reaches the placeholder branch.
                if (bitmap != null) {
                    Bitmap cBmp = ImageUtils.getCircleBitmap(bitmap);

                    if (mTempLogoBitmap != null) {
                        mTempLogoBitmap.recycle();
                    }

                    mTempLogoBitmap = cBmp;
                    mUserPic.setImageBitmap(cBmp);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    mUserPic.startAnimation(anim);
                } else {
                    // The circled placeholder is also cached in mTempLogoBitmap, so the next call
                    // reuses it without reading the file.
                    try {
                        Bitmap sBmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_inf__no_avatar_mono_white);
                        Bitmap cBmp = ImageUtils.getCircleBitmap(sBmp);

                        if (mTempLogoBitmap != null) {
                            mTempLogoBitmap.recycle();
                        }

                        mTempLogoBitmap = cBmp;
                        mUserPic.setImageBitmap(cBmp);

                    } catch (Exception e) {
                        mUserPic.setImageResource(R.drawable.ic_inf__no_avatar_mono_white);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Bitmap sBmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_inf__no_avatar_mono_white);
                    Bitmap cBmp = ImageUtils.getCircleBitmap(sBmp);
                    mUserPic.setImageBitmap(cBmp);
                } catch (Exception e) {
                    mUserPic.setImageResource(R.drawable.ic_inf__no_avatar_mono_white);
                }
            }
        }
    }

    /**
     * Binds the settings panel's text views and its four edit buttons. The fields are rebound each
     * time the panel is recreated after a tab switch.
     */
    private View getSettingsHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.layout__main_user_profile__settings, null);

        mMainEditBtn = (Button) view.findViewById(R.id.main_profile_settings_edit_btn);
        mMainEditBtn.setOnClickListener(onClickListener);
        mMainFirstNameTxt = (TextView) view.findViewById(R.id.main_settings__first_name_text);
        mMainLastNameTxt = (TextView) view.findViewById(R.id.main_settings__last_name_text);
        mMainEmailTxt = (TextView) view.findViewById(R.id.main_settings__email_text);
        mMainPhoneTxt = (TextView) view.findViewById(R.id.main_settings__phone_number_text);

        mLocationCountryTxt = (TextView) view.findViewById(R.id.location_settings__country_text);
        mLocationRegionTxt = (TextView) view.findViewById(R.id.location_settings__region_text);
        mLocationCityTxt = (TextView) view.findViewById(R.id.location_settings__city_text);

        mAuthEditBtn = (Button) view.findViewById(R.id.main_profile_auth_edit_btn);
        mAuthEditBtn.setOnClickListener(onClickListener);
        mLocationEditBtn = (Button) view.findViewById(R.id.user_profile_location_edit_btn);
        mLocationEditBtn.setOnClickListener(onClickListener);
        mLangTimeBtn = (Button) view.findViewById(R.id.user_profile_lang_time_edit_btn);
        mLangTimeBtn.setOnClickListener(onClickListener);
        mAuthPasswordTxt = (TextView) view.findViewById(R.id.auth_settings__password_text);

        return view;
    }

    /**
     * A null user is replaced by an empty User, so every field goes through the same empty check.
     */
    private void updateSettingsHeaderView(User user) {
        if (user == null) {
            user = new User();
        }

        String noDataTxt = getString(R.string.no_data);

        mMainFirstNameTxt.setText(!TextUtils.isEmpty(user.firstname) ? user.firstname :
                noDataTxt);
        mMainLastNameTxt.setText(!TextUtils.isEmpty(user.lastname) ? user.lastname :
                noDataTxt);
        mMainEmailTxt.setText(!TextUtils.isEmpty(user.email) ? user.email :
                noDataTxt);
        mMainPhoneTxt.setText(!TextUtils.isEmpty(user.phone) ? user.phone :
                noDataTxt);

        mLocationCountryTxt.setText(!TextUtils.isEmpty(user.countryName) ? user.countryName :
                noDataTxt);
        mLocationRegionTxt.setText(!TextUtils.isEmpty(user.regionName) ? user.regionName :
                noDataTxt);
        mLocationCityTxt.setText(!TextUtils.isEmpty(user.cityName) ? user.cityName :
                noDataTxt);

        String login = AppUtils.getLoginEmail(getActivity());
        if (!TextUtils.isEmpty(login)) {
            StringBuilder passTxt = new StringBuilder();
            for (int i = 0; i < login.length(); i++) {
                passTxt.append("*");
            }
            mAuthPasswordTxt.setText(passTxt.toString());
        } else {
            mAuthPasswordTxt.setText("******");
        }
    }

    /**
     * Requests the user settings. Each callback checks isAdded() first, because the response can
     * arrive after the fragment has left its activity, when getActivity returns null and getString
     * throws.
     */
    private void startUserSettingsRequest() {
        RoadSdk.getInstance().getUserSettings(new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (isAdded()) {
                    // The loading state also blocks tab and edit clicks until onSuccess or
                    // onFailure clears it.
                    getActionBarHybrid().setLoading(true);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.slide_to_start_update));

                    // A parse failure leaves user null and leads to the 1003 error message below.
                    User user = null;
                    try {
                        JSONObject resultJson = response.getResult();
                        user = User.parse(resultJson);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (user != null) {
                        L.d(TAG + " user.username: " + user.username);
                        L.d(TAG + " user.firstname: " + user.firstname);
                        L.d(TAG + " user.lastname: " + user.lastname);
                        L.d(TAG + " user.email: " + user.email);
                        L.d(TAG + " user.phone: " + user.phone);
                        L.d(TAG + " user.localeId: " + user.localeId);
                        L.d(TAG + " user.localeName: " + user.localeName);
                        L.d(TAG + " user.timezoneId: " + user.timezoneId);
                        L.d(TAG + " user.timezoneName: " + user.timezoneName);
                        L.d(TAG + " user.countryId: " + user.countryId);
                        L.d(TAG + " user.countryName: " + user.countryName);
                        L.d(TAG + " user.regionId: " + user.regionId);
                        L.d(TAG + " user.regionName: " + user.regionName);
                        L.d(TAG + " user.cityId: " + user.cityId);
                        L.d(TAG + " user.cityName: " + user.cityName);

                        // Order matters: loading is cleared above, and the user is stored and
                        // assigned to mUser, before checkOpenNewSettingsCommand simulates an edit
                        // click, because that click is ignored while loading or while mUser is
                        // null.
                        AppUtils.setAppUserData(getActivity(), user);
                        MainUserProfileFragment.this.mUser = user;
                        updateHeaderView(user);
                        updateSettingsHeaderView(user);

                        checkOpenNewSettingsCommand();
                    } else {
                        AppUtils.showErrorMessage(getActivity(), 1003);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    getActionBarHybrid().setLoading(false);
                    getActionBarHybrid().setLoadingTitle(getString(R.string.slide_to_start_update));

                    // Only the response's error code is passed on to ErrorList, together with the
                    // context.
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }

    /**
     * Documents panel. Its single button only shows a "future updates" toast.
     */
    private View getDocsHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__main_user_profile__docs,
                null);

        Button fillProfileNowBtn = (Button) view.findViewById(R.id.empty_list_btn);
        fillProfileNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), getString(R.string.available_in_future_updates),
                        Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Single click handler for the avatar, both tab buttons and the four edit buttons, dispatching
     * on the view id. checkOpenNewSettingsCommand also calls it directly.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            L.d(TAG + " view.getId(): " + view.getId());
            switch (view.getId()) {
                case R.id.icon_btn: {
                    showImageSourceSelector();
                }
                break;
                case R.id.tab_1__btn: {
                    // Tab clicks are ignored while loading, so the panel is not swapped during a
                    // running refresh.
                    if (getActionBarHybrid().isLoading()) {
                        return;
                    }
                    setTabSelected(R.id.tab_1__btn);
                    // Switching to settings removes the documents header and appends a new
                    // settings panel, which lands at position 3 after the tab strip, then fills it
                    // from stored user data. Clicking the tab that is already active only scrolls
                    // the list back to the top.
                    if (mSettingsView == null) {
                        mSettingsView = getSettingsHeaderView();
                        mList.removeHeaderView(mDocsView);
                        mDocsView = null;
                        mList.addHeaderView(mSettingsView);

                        User user = AppUtils.getAppUserData(getActivity());
                        mUser = user;
                        updateSettingsHeaderView(user);
                    } else {
                        if (mList.getFirstVisiblePosition() != 0) {
                            mList.smoothScrollToPosition(0);
                        }
                    }
                }
                break;
                case R.id.tab_2__btn: {
                    if (getActionBarHybrid().isLoading()) {
                        return;
                    }
                    setTabSelected(R.id.tab_2__btn);
                    // Switching to documents drops the settings panel and nulls mSettingsView; the
                    // refresh listener then cancels loading instead of requesting settings.
                    if (mDocsView == null) {
                        mDocsView = getDocsHeaderView();
                        mList.removeHeaderView(mSettingsView);
                        mSettingsView = null;
                        mList.addHeaderView(mDocsView);
                    } else {
                        if (mList.getFirstVisiblePosition() != 0) {
                            mList.smoothScrollToPosition(0);
                        }
                    }
                }
                break;
                case R.id.main_profile_settings_edit_btn:
                    // Each edit button is ignored while loading or before any user data exists.
                    // The dialog receives the current mUser, and its save callback hides the
                    // dialog and reloads the settings when online.
                    if (getActionBarHybrid().isLoading() || mUser == null) {
                        return;
                    }
                    UserProfileEditMainDialogFragment.showDialog(getActivity(), mUser,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserProfileEditMainDialogFragment.hideDialog(getActivity());
                                    if (NetworkUtils.isConnected(getActivity())) {
                                        startUserSettingsRequest();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.no_internet_connection),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                    break;
                case R.id.main_profile_auth_edit_btn:
                    if (getActionBarHybrid().isLoading() || mUser == null) {
                        return;
                    }
                    UserProfileEditAuthDialogFragment.showDialog(getActivity(), mUser,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserProfileEditAuthDialogFragment.hideDialog(getActivity());
                                    if (NetworkUtils.isConnected(getActivity())) {
                                        startUserSettingsRequest();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.no_internet_connection),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                    break;
                case R.id.user_profile_location_edit_btn:
                    if (getActionBarHybrid().isLoading() || mUser == null) {
                        return;
                    }
                    // The location and language/time dialogs share onSettingsDialogSaved for the
                    // same reload step.
                    UserProfileEditLocationDialogFragment.showDialog(getActivity(), mUser,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserProfileEditLocationDialogFragment.hideDialog(getActivity());
                                    onSettingsDialogSaved();
                                }
                            }
                    );
                    break;
                case R.id.user_profile_lang_time_edit_btn:
                    if (getActionBarHybrid().isLoading() || mUser == null) {
                        return;
                    }
                    UserProfileEditLangTimeDialogFragment.showDialog(getActivity(), mUser,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UserProfileEditLangTimeDialogFragment.hideDialog(getActivity());
                                    onSettingsDialogSaved();
                                }
                            }
                    );
                    break;
            }
        }
    };

    /**
     * Reloads the user settings after an edit dialog saved them.
     */
    private void onSettingsDialogSaved() {
        if (NetworkUtils.isConnected(getActivity())) {
            startUserSettingsRequest();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row button clicks are accepted and ignored; the adapter has no rows here.
     */
    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int position, Object item, View btnView, int btnTag) {
        }
    };

    /**
     * Offers two sources: index 0 opens the gallery picker, and any other index opens the camera.
     * For the camera, the up_tmp cache directory is cleared first and temp_upic.png inside it is
     * passed as EXTRA_OUTPUT, so the camera writes the full photo there for onActivityResult to
     * read.
     */
    private void showImageSourceSelector() {
        CharSequence imageDeviceSource = getString(R.string.img_source_selector__device);
        CharSequence imagePhotoCameraSource = getString(R.string.img_source_selector__photo_camera);

        DialogSelectorFragment.showDialog(getActivity(), null, getString(R.string.img_source_selector__title),
                new CharSequence[]{imageDeviceSource, imagePhotoCameraSource}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        FragmentActivity mActivity = getActivity();
                        if (which == 0) {
                            DeviceUtils.getImageFromGallery(mActivity, GALLERY_REQ_CODE);
                        } else {
                            String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
                            ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(mActivity,
                                    filePath));
                            File file = new File(ImageFileCache.getOwnCacheDirectory(mActivity,
                                    filePath), "temp_upic.png");

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                            // Started through the activity, so the result is delivered to the
                            // activity's onActivityResult with CAMERA_REQ_CODE unchanged.
                            mActivity.startActivityForResult(intent, CAMERA_REQ_CODE);
                        }
                    }
                }
        );
    }

    /**
     * Saves and shows a new avatar in steps. After 200 ms on the UI thread, a progress dialog
     * opens and a worker thread starts. The worker clears up_tmp and writes the image there as
     * temp_upic.png. Back on the UI thread, the dialog is hidden, and 200 ms later that file is
     * decoded, the image is also written to logo_tmp/temp_logo.png for updateHeaderView, and the
     * decoded bitmap is circle-cropped into mTempLogoBitmap and shown with a fade.
     */
    private void setLogoImageBitmap(final Bitmap image) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
                    // Clearing the directory first leaves only the new file in it; the directory
                    // is requested again before the file is opened.
                    ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));

                    File cacheDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
                    File tempfile = new File(cacheDir, "temp_upic.png");

                    FileOutputStream fOut = new FileOutputStream(tempfile);

                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    File file = new File(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath),
                            "temp_upic.png");
                    L.d(TAG + " setLogoImageBitmap() onClick() file.length(): " + file.length());
                    final String filePathName = file.getAbsolutePath();

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing after the file write runs on the UI thread once the fragment
                            // has been detached.
                            if (isAdded()) {
                                DialogProgressFragment.hideDialog(getActivity(), "PROG_TAG_1");
                                mUiHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Bitmap bitmap = null;
                                        try {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            // The displayed bitmap is decoded from the file just
                                            // written rather than taken from image.
                                            bitmap = BitmapFactory.decodeFile(filePathName, options);

                                            String filePath = "Android/data/com.prinotec.road/cache/img/logo_tmp";
                                            ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));

                                            File cacheDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
                                            File tempfile = new File(cacheDir, "temp_logo.png");

                                            FileOutputStream fOut = new FileOutputStream(tempfile);

                                            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                            fOut.flush();
                                            fOut.close();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // If decoding failed, the current avatar stays. The
                                        // previous crop is recycled only after a new one exists.
                                        if (bitmap != null) {
                                            Bitmap cBmp = ImageUtils.getCircleBitmap(bitmap);

                                            if (mTempLogoBitmap != null) {
                                                mTempLogoBitmap.recycle();
                                            }

                                            mTempLogoBitmap = cBmp;

                                            mUserPic.setImageBitmap(cBmp);
                                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                            mUserPic.startAnimation(anim);
                                        }

                                    }
                                }, 200);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The thread is created above but started only from this delayed runnable, and only while
        // the fragment is attached, so the progress dialog is up before the worker begins.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    DialogProgressFragment.showDialog(getActivity(), "PROG_TAG_1", null, null);
                    thread.start();
                }
            }
        }, 200);
    }

    /**
     * Runs after each successful load. A pending command opens its dialog by passing the matching
     * edit button to onClickListener, and resetting the tag to 0 means later refreshes open
     * nothing. Any other value, including 0, only resets the tag.
     */
    private void checkOpenNewSettingsCommand() {
        L.d(TAG + " checkOpenNewSettingsCommand() mOpenSettingsTag: " + mOpenSettingsTag);
        switch (mOpenSettingsTag) {
            case Commands.OPEN_PROFILE:
                onClickListener.onClick(mMainEditBtn);
                break;
            case Commands.OPEN_LOCATION:
                onClickListener.onClick(mLocationEditBtn);
                break;
            case Commands.OPEN_LANG_VS_TIMEZONE:
                onClickListener.onClick(mLangTimeBtn);
                break;
            case Commands.OPEN_AUTHENTICATION:
                onClickListener.onClick(mAuthEditBtn);
                break;
        }
        mOpenSettingsTag = 0;
    }

}
