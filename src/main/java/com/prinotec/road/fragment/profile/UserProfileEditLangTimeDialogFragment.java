/*
 * Shows a full-screen dialog where the user picks a language and a timezone and saves them to
 * their profile through RoadSdk. The caller passes a User, whose saved locale and timezone prefill
 * the two buttons, and a listener that runs after a successful save. When the view is built, the
 * locale list is fetched, and that request always chains into the timezone request. A progress
 * overlay stays up from the start of the first request to the end of the second, and both pickers
 * are blocked while it shows. OK sends only the fields that differ from the User. A separate
 * toggle switches between the device timezone and a chosen one, and keeps that choice in
 * PrefUtils.
 */
package com.prinotec.road.fragment.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The dialog is always found by TAG, so at most one instance is expected in the fragment manager
 * at a time.
 */
public class UserProfileEditLangTimeDialogFragment extends DialogFragment {

    public static final String TAG = "UserProfileEditLangTimeDialogFragment";

    /**
     * A selectable entry. The key is the id compared with the User and sent to the server, and the
     * value is the text shown to the user.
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
     * Removing an existing instance and adding the new one happen in one transaction, so a
     * repeated call replaces the dialog instead of stacking a second one. Adding to the back stack
     * lets Back pop the dialog like a screen.
     */
    public static void showDialog(FragmentActivity activity, User user, View.OnClickListener okOnClickListener) {
        if (activity != null) {

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = newInstance(user, okOnClickListener);
            newFragment.show(ft, TAG);
        }
    }

    /**
     * Does nothing when no fragment carries TAG, so calling it twice or after the dialog has
     * closed is harmless.
     */
    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment != null) {
                fragment.dismiss();
            }
        }
    }

    /**
     * The User goes into the arguments Bundle as a Parcelable, so it survives the fragment being
     * rebuilt. The listener is only assigned to a field, so it does not.
     */
    public static UserProfileEditLangTimeDialogFragment newInstance(User user, View.OnClickListener okBtnOnClickListener) {
        UserProfileEditLangTimeDialogFragment btd = new UserProfileEditLangTimeDialogFragment();
        btd.mOkBtnOnClickListener = okBtnOnClickListener;

        Bundle bundle = new Bundle();
        bundle.putParcelable("USER_DATA", user);
        btd.setArguments(bundle);

        return btd;
    }

    /**
     * Called with the OK button as its view, and only after the server accepts a change.
     */
    public View.OnClickListener mOkBtnOnClickListener;

    private User mUser;

    /**
     * Stays null until it is prefilled from the User or set by the locale load or the picker. OK
     * sends nothing while it is null.
     */
    private OptionItem mSelectedLocale;

    /**
     * Both lists are filled from server responses, sorted by display text, and read by index in
     * the picker callbacks.
     */
    private ArrayList<OptionItem> mLocaleList = new ArrayList<OptionItem>();
    private ArrayList<OptionItem> mTimezoneList = new ArrayList<OptionItem>();


    private OptionItem mSelectedTimezone;

    private Button mOk;

    private Button mLangTxtButton;

    private Button mTimezoneTxtButton;

    private FrameLayout mTimezoneTxtHideContainer;

    private ImageView mTimezoneTxtDeviceInd;

    private Button mTimezoneTxtDeviceBtn;

    private LinearLayout mProgressContainer;

    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoCondensedBoldFont;
    private Typeface mRobotoLightFont;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The requestFeature call further down is allowed here because DialogFragment sets the
        // dialog's content only after this method returns.
        View view = inflater.inflate(R.layout.fragment__main_user_profile__edit_lang_vs_time_dialog, container, false);

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        // Back still cancels the dialog, but a touch outside it does not.
        setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);
        // The mask is sized to the whole screen, and the transparent window background lets it
        // cover everything behind the dialog.
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        // A missing or empty locale or timezone on the User leaves that selection null, so the
        // matching list load picks a default.
        mUser = getArguments().getParcelable("USER_DATA");

        mProgressContainer = (LinearLayout) view.findViewById(R.id.progress_container);
        mProgressContainer.setVisibility(View.GONE);

        //title
        TextView t = (TextView) view.findViewById(R.id.dialog_title);
        t.setTypeface(mRobotoCondensedFont);
        t.setText(getString(R.string.user_profile__settings__lang_vs_timezone__title));

        //lang settings
        mLangTxtButton = (Button) view.findViewById(R.id.lang_time_settings__lang_text);
        mLangTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.localeId)) {
            mSelectedLocale = new OptionItem(mUser.localeId, mUser.localeName);
            mLangTxtButton.setText(mUser.localeName);
        }

        //timezone settings
        mTimezoneTxtHideContainer = (FrameLayout) view.findViewById(R.id.lang_time_settings__timezone_text_hide);

        mTimezoneTxtButton = (Button) view.findViewById(R.id.lang_time_settings__timezone_text);
        mTimezoneTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.timezoneId)) {
            mSelectedTimezone = new OptionItem(mUser.timezoneId, mUser.timezoneName);
            mTimezoneTxtButton.setText(mUser.timezoneName);
        }

        mTimezoneTxtDeviceInd = (ImageView) view.findViewById(R.id.checkbox_device_timezone_selector);

        mTimezoneTxtDeviceBtn = (Button) view.findViewById(R.id.checkbox_device_timezone_btn);
        mTimezoneTxtDeviceBtn.setOnClickListener(onClickListener);

        // The toggle's starting state comes from preferences, not from the User, so it persists
        // across dialogs.
        if (PrefUtils.isTimeZoneDevice(getActivity())) {
            updateTimezoneCbxEnabled(true);
        } else {
            updateTimezoneCbxEnabled(false);
        }


        mOk = (Button) view.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        // The label comes from the layout text and is upper-cased at run time.
        mOk.setText(String.valueOf(mOk.getText()).toUpperCase());
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection only a toast appears, and the dialog stays open for a
                // retry.
                if (NetworkUtils.isConnected(getActivity())) {
                    // If either list never loaded and the User had no value for it, there is
                    // nothing to send, so the dialog just closes.
                    if (mSelectedLocale != null && mSelectedTimezone != null) {

                        String locale = mSelectedLocale.key;
                        // Null marks a field as unchanged and becomes null in the settings call.
                        // For example, if the User has "en" and "en" is still selected while the
                        // timezone changed, only the timezone is sent.
                        if (!TextUtils.isEmpty(mUser.localeId) && mUser.localeId.equals(locale)) locale = null;


                        String timezone = mSelectedTimezone.key;
                        if (!TextUtils.isEmpty(mUser.timezoneId) && mUser.timezoneId.equals(timezone)) timezone = null;

                        //Если оба поля не поменяли  - просто закрываем окно
                        if (locale == null && timezone == null) {
                            hideDialog(getActivity());
                        } else {
                            //запускаем апдейт через апи
                            startEditProfile(locale, timezone);
                        }

                    } else {
                        hideDialog(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        Button cancel = (Button) view.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        cancel.setText(String.valueOf(cancel.getText()).toUpperCase());
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideDialog(getActivity());
                    }
                }
        );

        // Starts the locale request, which then starts the timezone request.
        startGetSysLocale();

        return view;
    }

    /**
     * One handler serves the language button, the timezone button and the device-timezone toggle,
     * and picks the action by view id.
     */
    private android.view.View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lang_time_settings__lang_text: {
                    // Opening the picker is refused while the overlay is visible or the list is
                    // empty, for example after a failed fetch. Each tap on the button then does
                    // nothing.
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mLocaleList.size() != 0) {
                        // The labels are copied in list order, so the index the picker returns
                        // maps directly back into the list.
                        CharSequence[] items = new CharSequence[mLocaleList.size()];
                        for (int i = 0; i < mLocaleList.size(); i++) {
                            items[i] = mLocaleList.get(i).value;
                        }

                        DialogSelectorFragment.showDialog(
                                getActivity(),
                                UserProfileEditLangTimeDialogFragment.this,
                                getString(R.string.user_profile__settings__lang_vs_timezone__language_title),
                                items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A choice changes only the local selection and the button
                                        // text. Nothing is saved until OK.
                                        OptionItem item = mLocaleList.get(which);
                                        mSelectedLocale = item;
                                        mLangTxtButton.setText(mSelectedLocale.value);
                                    }
                                }
                        );
                    }
                }
                break;

                case R.id.lang_time_settings__timezone_text: {
                    // This case can only run while the timezone button still has its listener,
                    // which the device mode removes.
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mTimezoneList.size() != 0) {

                        CharSequence[] items = new CharSequence[mTimezoneList.size()];
                        for (int i = 0; i < mTimezoneList.size(); i++) {
                            items[i] = mTimezoneList.get(i).value;
                        }

                        DialogSelectorFragment.showDialog(
                                getActivity(),
                                UserProfileEditLangTimeDialogFragment.this,
                                getString(R.string.user_profile__settings__lang_vs_timezone__timezone_title),
                                items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        OptionItem item = mTimezoneList.get(which);
                                        mSelectedTimezone = item;
                                        mTimezoneTxtButton.setText(mSelectedTimezone.value);
                                    }
                                }
                        );

                    }
                }
                break;

                case R.id.checkbox_device_timezone_btn: {
                    String timezoneFromPref = PrefUtils.getTimeZone(getActivity());
                    //проверка находимся ли в девайс режиме по таймзоне, если да - переключаем в ручной, иначе переключаем в девайс
                    if (TextUtils.isEmpty(timezoneFromPref) || !timezoneFromPref.equals("device")) {
                        PrefUtils.setTimeZone(getActivity(), "device");

                        updateTimezoneCbxEnabled(true);
                    } else {
                        if (mSelectedTimezone != null) {
                            // The manual preference stores the selected option's display text, not
                            // its key.
                            String timecodeFromSelf = mSelectedTimezone.value;

                            PrefUtils.setTimeZone(getActivity(), timecodeFromSelf);
                            updateTimezoneCbxEnabled(false);
                        } else {
                            // With no timezone selected yet, the preference is left unchanged and
                            // the toggle keeps its device state.
                            Toast.makeText(getActivity(), "Get Timezones Error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    };


    /**
     * True means device mode. The indicator shows as checked, the hide container becomes visible,
     * and the timezone button loses its listener so no picker can open. False reverses all three.
     */
    private void updateTimezoneCbxEnabled(boolean isEnabled) {
        if (isEnabled) {
            mTimezoneTxtDeviceInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_enabled);
            mTimezoneTxtHideContainer.setVisibility(View.VISIBLE);
            mTimezoneTxtButton.setOnClickListener(null);
        } else {
            mTimezoneTxtDeviceInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_disabled);
            mTimezoneTxtHideContainer.setVisibility(View.GONE);
            mTimezoneTxtButton.setOnClickListener(onClickListener);
        }
    }


    /**
     * onFinish here leaves the overlay shown on purpose, because the timezone request follows and
     * its onFinish hides the overlay for the whole load.
     */
    private void startGetSysLocale() {
        RoadSdk.getInstance().getSysLocaleList(new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // Each callback checks isAdded, because the response can arrive after the dialog
                // is gone, when views and getActivity can no longer be used.
                if (isAdded()) {
                    mProgressContainer.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    mProgressContainer.startAnimation(animation);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {

                if (isAdded()) {
                    // The list is cleared first, so a second response replaces the entries instead
                    // of adding duplicates.
                    mLocaleList.clear();

                    JSONObject jsonObject = response.getResult();
                    // Each key of the result object is a locale id and its string value is the
                    // display name. JSON key order is not fixed, which is why the list is sorted
                    // afterwards.
                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {

                        String key = it.next();
                        String value = jsonObject.optString(key);

                        mLocaleList.add(new OptionItem(key, value));
                    }

                    Collections.sort(mLocaleList, new NameComparator());

                    for (int i = 0; i < mLocaleList.size(); i++) {
                        OptionItem o = mLocaleList.get(i);
                        L.d(TAG + " key/value: " + o.key + " - " + o.value);
                    }

                    // A User without a saved locale gets the first entry in sorted order as its
                    // default selection.
                    if (TextUtils.isEmpty(mUser.localeId)) {
                        mSelectedLocale = mLocaleList.get(0);
                        mLangTxtButton.setText(mSelectedLocale.value);
                    }

                    // The timezone request starts only after the locale list is fully built, so
                    // the two requests never overlap.
                    startGetSysTimezones();
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {

                if (isAdded()) {
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                    // The timezone request still runs after a failure, so the timezone list can
                    // load and its onFinish hides the overlay shown at the start.
                    startGetSysTimezones();
                }
            }
        });
    }

    /**
     * This is the last step of the load chain, so its onFinish, not onSuccess, hides the overlay
     * and runs after both success and failure.
     */
    private void startGetSysTimezones() {
        RoadSdk.getInstance().getSysTimezoneList(new JsonRpcObjectResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (isAdded()) {
                    mProgressContainer.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mProgressContainer.startAnimation(animation);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {

                if (isAdded()) {

                    mTimezoneList.clear();

                    JSONObject jsonObject = response.getResult();
                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {

                        String key = it.next();
                        String value = jsonObject.optString(key);

                        mTimezoneList.add(new OptionItem(key, value));
                    }

                    Collections.sort(mTimezoneList, new NameComparator());

                    for (int i = 0; i < mTimezoneList.size(); i++) {
                        OptionItem o = mTimezoneList.get(i);
                        L.d(TAG + " key/value: " + o.key + " - " + o.value);
                    }

                    // When the User has no timezone, the first sorted entry becomes the default,
                    // in the same way as for the locale.
                    if (TextUtils.isEmpty(mUser.timezoneId)) {
                        mSelectedTimezone = mTimezoneList.get(0);
                        mTimezoneTxtButton.setText(mSelectedTimezone.value);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {

                if (isAdded()) {
                    // The error code goes to ErrorList. The list stays empty, so the timezone
                    // picker stays blocked.
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }
        });
    }


    /**
     * Either argument may be null, meaning unchanged, but the OK handler never calls this with
     * both null.
     */
    private void startEditProfile(final String localeId, final String timezone) {
        // The settings call takes its fields by position. Only the locale and timezone positions
        // are filled here, and every other field is passed as null.
        RoadSdk.getInstance().setUserSettings(
                null, null, null, null, null,
                localeId, timezone, null, null, null, null,
                new JsonRpcObjectResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();

                        // The overlay shown here also blocks both pickers until onFinish hides it.
                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            mProgressContainer.startAnimation(animation);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.GONE);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            mProgressContainer.startAnimation(animation);
                        }
                    }

                    @Override
                    public void onSuccess(String action, JsonRpcObjectMessage response) {

                        if (isAdded()) {
                            // This handler does not dismiss the dialog itself. With no listener,
                            // for example after the fragment was rebuilt, it shows an error
                            // message instead.
                            if (mOkBtnOnClickListener != null) {
                                mOkBtnOnClickListener.onClick(mOk);
                            } else {
                                AppUtils.showErrorMessage(getActivity(), 1003);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {

                        // On failure the dialog stays open with the user's choices kept, so OK can
                        // be pressed again.
                        if (isAdded()) {
                            ErrorList.getErrorList(response.getErrorCode(), getContext());
                        }
                    }
                }
        );

    }


    /**
     * Sorts by display text with String.compareTo, which compares character codes and is
     * case-sensitive. For example, "Zulu" sorts before "abc" because uppercase letters have lower
     * codes.
     */
    public static class NameComparator implements Comparator<OptionItem> {
        @Override
        public int compare(OptionItem o1, OptionItem o2) {
            return o1.value.compareTo(o2.value);
        }
    }


}
