/*
 * Shows a full-screen dialog where the user edits first name, last name, phone and a
 * country/region/city location, then sends only the changed values through
 * RoadSdk.setUserSettings. The caller opens it with showDialog, which parcels the User into the
 * fragment arguments and keeps the success listener in a field. Once the view is built, a country
 * list request starts a chain: each successful list load picks a default entry if none is
 * selected, then requests the next level, so country feeds region and region feeds city. The three
 * location buttons open DialogSelectorFragment lists built from the loaded OptionItem lists, and a
 * new pick clears the levels below it and reloads them. One shared progress overlay signals
 * loading and also makes the location buttons ignore taps while a request runs.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Класс редактирования профиля пользователя
 *
 */
public class UserProfileEditMainDialogFragment extends DialogFragment {

    /* Tag fragment */
    public static final String TAG = "UserProfileEditMainDialogFragment";

    /**
     * Typefaces read from the app assets each time the view is created.
     */
    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoCondensedBoldFont;
    private Typeface mRobotoLightFont;

    /**
     * Supplied by newInstance and called with the OK button as its view after a successful save.
     * It lives only in this field, not in the arguments.
     */
    public View.OnClickListener mOkBtnOnClickListener;
    private Button mOk;

    /**
     * The profile being edited, read back from the "USER_DATA" argument. Its stored values prefill
     * the form and are the baseline for deciding which fields changed.
     */
    private User mUser;

    /**
     * Loading overlay. Besides showing progress, its VISIBLE state makes the location buttons
     * ignore taps, so a selector is not opened while its list is being reloaded.
     */
    private LinearLayout mProgressContainer;

    private EditText mMainFirstNameTxt;
    private EditText mMainLastNameTxt;
    private EditText mMainPhoneTxt;
    private EditText mMainEmailTxt;
    private EditText mMainUserNameTxt;

    private Button mCountryTxtButton;
    private Button mRegionTxtButton;
    private Button mCityTxtButton;

    /**
     * Options for the three selectors, refilled and sorted by name after each successful list
     * request. A selector index maps back into its list because the labels are copied in the same
     * order.
     */
    private ArrayList<OptionItem> mCountryList = new ArrayList<>();
    private ArrayList<OptionItem> mRegionList = new ArrayList<>();
    private ArrayList<OptionItem> mCityList = new ArrayList<>();
    /**
     * Current location picks. Each may come from the user's stored ids, default to the first list
     * entry, or be set by the user. Null means nothing is chosen at that level, and choosing a
     * higher level resets the lower ones to null.
     */
    private OptionItem mSelectedCountry;
    private OptionItem mSelectedRegion;
    private OptionItem mSelectedCity;


    /**
     * Показать диалоговое окно
     *
     * @param activity activity
     */
    public static void showDialog(FragmentActivity activity, User user, View.OnClickListener onClickListener) {
        // A null activity makes this a no-op.
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Any dialog already shown under TAG is removed in the same transaction, so a second
            // call does not stack two copies.
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack lets Back pop the dialog; show commits the
            // transaction.
            ft.addToBackStack(null);

            DialogFragment newFragment = newInstance(user, onClickListener);
            newFragment.show(ft, TAG);
        }
    }

    /**
     * Скрыть диалоговое окно
     *
     * @param activity activity
     */
    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            // Looks up the current instance by TAG; nothing happens if none is showing.
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * Создание экземпляра класса
     *
     * @return New instance UserProfileEditMainDialogFragment.class
     */
    public static UserProfileEditMainDialogFragment newInstance(User user, View.OnClickListener onClickListener) {
        // The listener cannot go into the Bundle, so it is set directly on the instance. The User
        // is parcelled under "USER_DATA", the key that onCreateView reads back.
        UserProfileEditMainDialogFragment dialogFragment = new UserProfileEditMainDialogFragment();
        dialogFragment.mOkBtnOnClickListener = onClickListener;
        Bundle args = new Bundle();
        args.putParcelable("USER_DATA", user);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment__main_user_profile__edit_main_dialog, container, false);

        // Set full screen dialog window size
        Dialog dialog = getDialog();
        // Back still cancels through setCancelable(true), but touches outside the content do not,
        // so a stray tap does not lose a half-filled form.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        // A window feature must be requested before the dialog gets its content view, which
        // DialogFragment sets only after onCreateView returns.
        dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar while the dialog is shown.
        dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background leaves the backdrop to the layout's own dialog_mask.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout dialogMask = (LinearLayout) rootView.findViewById(R.id.dialog_mask);
        // DeviceUtils supplies layout params that stretch the mask over the full screen.
        dialogMask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        // Set fonts
        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        // mUser is dereferenced below without a check, so callers must pass a non-null User.
        mUser = getArguments().getParcelable("USER_DATA");

        // Find progress container
        mProgressContainer = (LinearLayout) rootView.findViewById(R.id.progress_container);
        // Hidden at first; the request callbacks below toggle it.
        mProgressContainer.setVisibility(View.GONE);

        // Set dialog title
        TextView dialogTitleTxt = (TextView) rootView.findViewById(R.id.dialog_title);
        dialogTitleTxt.setTypeface(mRobotoCondensedFont);
        dialogTitleTxt.setText(getString(R.string.user_profile__settings__main_title));

        // The two strings go around the minimum length, so the phone hint names the same
        // 8-character minimum that the OK handler enforces.
        String hintTxtStart = getString(R.string.edit_text__hint_min_symbol_start);
        String hintTxtEnd = getString(R.string.edit_text__hint_min_symbol_end);

        // First name
        mMainFirstNameTxt = (EditText) rootView.findViewById(R.id.main_settings__first_name_text);
        // A null or empty stored value shows as an empty field.
        mMainFirstNameTxt.setText(!TextUtils.isEmpty(mUser.firstname) ? mUser.firstname : "");
        mMainFirstNameTxt.setHint("");
        // Last name
        mMainLastNameTxt = (EditText) rootView.findViewById(R.id.main_settings__last_name_text);
        mMainLastNameTxt.setText(!TextUtils.isEmpty(mUser.lastname) ? mUser.lastname : "");
        mMainLastNameTxt.setHint("");
        // Phone number
        mMainPhoneTxt = (EditText) rootView.findViewById(R.id.main_settings__phone_number_text);
        mMainPhoneTxt.setText(!TextUtils.isEmpty(mUser.phone) ? mUser.phone : "");
        mMainPhoneTxt.setHint(hintTxtStart + " 8 " + hintTxtEnd);
        // Location
        // Country
        mCountryTxtButton = (Button) rootView.findViewById(R.id.location_settings__country_text);
        // All three location buttons share one listener, which switches on the view id.
        mCountryTxtButton.setOnClickListener(onClickListener);
        // A stored country id preselects that country, so the later country list load keeps this
        // choice instead of defaulting to the first entry.
        if (!TextUtils.isEmpty(mUser.countryId)) {
            mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
            mCountryTxtButton.setText(mUser.countryName);
        }
        // Region
        mRegionTxtButton = (Button) rootView.findViewById(R.id.location_settings__region_text);
        mRegionTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.regionId)) {
            mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
            mRegionTxtButton.setText(mUser.regionName);
        }
        // City
        mCityTxtButton = (Button) rootView.findViewById(R.id.location_settings__city_text);
        mCityTxtButton.setOnClickListener(onClickListener);
        if (!TextUtils.isEmpty(mUser.cityId)) {
            mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
            mCityTxtButton.setText(mUser.cityName);
        }

        // Ok button
        mOk = (Button) rootView.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        // Upper-cases the label from the layout at runtime.
        mOk.setText(String.valueOf(mOk.getText()).toUpperCase());
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast; nothing is checked or sent.
                if (NetworkUtils.isConnected(getActivity())) {

                    // Reads the raw field text. The check below requires a first name, a last name
                    // and a phone of at least 8 characters, so "1234567" (7 characters) gets the
                    // requirements toast and "12345678" passes.
                    String firstName = mMainFirstNameTxt.getText().toString();
                    String lastName = mMainLastNameTxt.getText().toString();
                    String phoneNumber = mMainPhoneTxt.getText().toString();
                    // A level with no selection yields a null id.
                    String countryId = mSelectedCountry != null ? mSelectedCountry.key : null;
                    String cityId = mSelectedCity != null ? mSelectedCity.key : null;
                    String regionId = mSelectedRegion != null ? mSelectedRegion.key : null;
                    // Check requires fields
                    if (!TextUtils.isEmpty(firstName) &&
                            !TextUtils.isEmpty(lastName) &&
                            !TextUtils.isEmpty(phoneNumber) &&
                            phoneNumber.length() >= 8) {

                        // Check fields for change
                        if (!TextUtils.isEmpty(firstName) &&
                                !TextUtils.isEmpty(mUser.firstname) &&
                                firstName.equals(mUser.firstname)) {
                            // A value equal to the stored one becomes null, meaning unchanged.
                            // With stored first name "Ann" typed as "Ann", no first name is sent,
                            // while a last name changed from "Lee" to "Li" is sent as "Li". A
                            // field whose stored value is empty is always sent.
                            firstName = null;
                        }
                        if (!TextUtils.isEmpty(lastName) &&
                                !TextUtils.isEmpty(mUser.lastname) &&
                                lastName.equals(mUser.lastname)) {
                            lastName = null;
                        }
                        if (!TextUtils.isEmpty(phoneNumber) &&
                                !TextUtils.isEmpty(mUser.phone) &&
                                phoneNumber.equals(mUser.phone)) {
                            phoneNumber = null;
                        }
                        // Location ids are compared with the stored ones only when all three
                        // levels are picked. If any level is null, the other non-null ids are sent
                        // as they are, even when they equal the stored values.
                        if (mSelectedCountry != null &&
                                mSelectedRegion != null &&
                                mSelectedCity != null) {
                            if (!TextUtils.isEmpty(mUser.countryId) && mUser.countryId.equals(countryId)) {
                                countryId = null;
                            }
                            if (!TextUtils.isEmpty(mUser.regionId) && mUser.regionId.equals(regionId)) {
                                regionId = null;
                            }
                            if (!TextUtils.isEmpty(mUser.cityId) && mUser.cityId.equals(cityId)) {
                                cityId = null;
                            }
                        }

                        // When every value is null nothing changed, so the dialog just closes
                        // without a request. Otherwise only the non-null values go to
                        // startEditProfile.
                        if (countryId == null &&
                                regionId == null &&
                                cityId == null &&
                                firstName == null &&
                                lastName == null &&
                                phoneNumber == null) {
                            hideDialog(getActivity());
                        } else {
                            startEditProfile(firstName, lastName, phoneNumber, countryId, regionId, cityId);
                        }
                    } else {
                        // Shown when a required field is empty or the phone is shorter than 8
                        // characters.
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.check_requirements_fields),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel button
        Button cancel = (Button) rootView.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        cancel.setText(String.valueOf(cancel.getText()).toUpperCase());
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without saving and without calling the caller's listener.
                hideDialog(getActivity());
            }
        });

        // Starts the country → region → city loading chain once the views and prefilled selections
        // exist.
        startGetSysCountries();
        return rootView;
    }

    /**
     * This field initializer runs when the fragment is constructed, before onCreateView. The
     * buttons therefore get a non-null listener even though the field is declared further down.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_settings__country_text:
                    // Taps are ignored while any request runs, and before the country list has
                    // loaded.
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mCountryList.size() != 0) {
                        // Labels are copied in list order, so the index the selector returns is
                        // the index into mCountryList.
                        CharSequence[] items = new CharSequence[mCountryList.size()];
                        for (int i = 0; i < mCountryList.size(); i++) {
                            items[i] = mCountryList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditMainDialogFragment.this,
                                getString(R.string.user_profile__settings__location__country_title), items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        OptionItem mSelectedItem = mCountryList.get(i);
                                        mSelectedCountry = mSelectedItem;
                                        mCountryTxtButton.setText(mSelectedCountry.value);

                                        // A new country invalidates the region and city. Clearing
                                        // both lets the region load default to its first entry and
                                        // go on to the cities: region success with mSelectedRegion
                                        // null picks region 0 and calls startGetSysCity, and city
                                        // success then picks city 0.
                                        mSelectedRegion = null;
                                        mSelectedCity = null;
                                        startGetSysRegions(mSelectedCountry.key);
                                    }
                                });
                    }
                    break;
                case R.id.location_settings__region_text:
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mRegionList.size() != 0) {
                        CharSequence[] items = new CharSequence[mRegionList.size()];
                        for (int i = 0; i < mRegionList.size(); i++) {
                            items[i] = mRegionList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditMainDialogFragment.this,
                                getString(R.string.user_profile__settings__location__region_title), items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        OptionItem mSelectedItem = mRegionList.get(i);
                                        mSelectedRegion = mSelectedItem;
                                        mRegionTxtButton.setText(mSelectedRegion.value);

                                        // A new region invalidates only the city, which the city
                                        // load then defaults to its first entry.
                                        mSelectedCity = null;
                                        startGetSysCity(mSelectedRegion.key);
                                    }
                                });
                    }
                    break;
                case R.id.location_settings__city_text:
                    if (mProgressContainer.getVisibility() != View.VISIBLE && mCityList.size() != 0) {
                        CharSequence[] items = new CharSequence[mCityList.size()];
                        for (int i = 0; i < mCityList.size(); i++) {
                            items[i] = mCityList.get(i).value;
                        }
                        DialogSelectorFragment.showDialog(getActivity(), UserProfileEditMainDialogFragment.this,
                                getString(R.string.user_profile__settings__location__city_title), items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Picking a city ends the chain; no further request
                                        // follows.
                                        OptionItem mSelectedItem = mCityList.get(i);
                                        mSelectedCity = mSelectedItem;
                                        mCityTxtButton.setText(mSelectedCity.value);
                                    }
                                });
                    }
                    break;
            }
        }
    };

    /**
     * Запускает запрос на изменение данных пользователя
     */
    private void startEditProfile(
            String firstName,
            String lastName,
            String phoneNumber,
            String countryId,
            String regionId,
            String cityId) {

        // The SDK call takes more parameters than this form edits, and the slots the form does not
        // edit are always passed as null. Name, phone and the three location ids may also be null
        // here when unchanged.
        RoadSdk.getInstance().setUserSettings(
                null,
                firstName,
                lastName,
                null,
                phoneNumber,
                null,
                null,
                countryId,
                regionId,
                cityId,
                null,
                new JsonRpcObjectResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Set visibility ProgressBar
                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.VISIBLE);
                            Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            mProgressContainer.startAnimation(fadeInAnim);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Set visibility ProgressBar
                        if (isAdded()) {
                            // Unlike the list requests, this request shows and hides the overlay
                            // without checking its current state.
                            mProgressContainer.setVisibility(View.GONE);
                            Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            mProgressContainer.startAnimation(fadeOutAnim);
                        }
                    }

                    @Override
                    public void onSuccess(String action, JsonRpcObjectMessage response) {
                        if (isAdded()) {
                            // On success the caller decides what follows and receives the OK
                            // button as the clicked view. Without a listener, AppUtils shows error
                            // code 1003 instead. This method itself never closes the dialog.
                            if (mOkBtnOnClickListener != null) {
                                mOkBtnOnClickListener.onClick(mOk);
                            } else {
                                // Вывод сообщения об ошибке
                                AppUtils.showErrorMessage(getActivity(), 1003);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                        // The server error code goes to ErrorList with the context; the form stays
                        // open with its values.
                        if (isAdded()) {
                            // Set error
                            ErrorList.getErrorList(response.getErrorCode(), getContext());
                        }
                    }
                });
    }

    /**
     * Запускает запрос на получение списка стран
     */
    private void startGetSysCountries() {
        RoadSdk.getInstance().getSysCountriesList(new JsonRpcObjectResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.VISIBLE) {
                    // The visibility check keeps a request that starts while the overlay is
                    // already up, as in the chained loads, from replaying the fade-in.
                    mProgressContainer.setVisibility(View.VISIBLE);
                    Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    mProgressContainer.startAnimation(fadeInAnim);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.GONE) {
                    // Likewise, the fade-out runs only if the overlay is not already hidden.
                    mProgressContainer.setVisibility(View.GONE);
                    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mProgressContainer.startAnimation(fadeOutAnim);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    // Очищаем список стран
                    mCountryList.clear();
                    // Получаем список стран
                    JSONObject resultJson = response.getResult();
                    // Each JSON key becomes an OptionItem key, the id later passed on to requests,
                    // and its string value becomes the display name. JSONObject does not define
                    // the key order, so the list is sorted below.
                    Iterator keys = resultJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = resultJson.optString(key);
                        mCountryList.add(new OptionItem(key, value));
                    }
                    // Sort
                    Collections.sort(mCountryList, new NameComparator());
                    // Country
                    if (mSelectedCountry == null) {
                        // With no stored or picked country, the first entry by name is chosen and
                        // shown.
                        mSelectedCountry = mCountryList.get(0);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    }
                    // Loads the regions of the selected country, whether stored or defaulted, to
                    // continue the chain.
                    startGetSysRegions(mSelectedCountry.key);
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    // Country
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        // On failure all three buttons fall back to the user's stored location,
                        // replacing any picks made since the dialog opened. A level with no stored
                        // name shows empty text, and mCountryList keeps its previous contents.
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    // Region
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    // City
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }

                    // Set error
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }

        });
    }

    /**
     * Запускает запрос на получение списка регионов
     */
    private void startGetSysRegions(String countryKey) {
        // Handles the overlay the same way as the country load; success continues to the cities of
        // the selected region.
        RoadSdk.getInstance().getSysRegionsList(countryKey, new JsonRpcObjectResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.VISIBLE) {
                    mProgressContainer.setVisibility(View.VISIBLE);
                    Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    mProgressContainer.startAnimation(fadeInAnim);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.GONE) {
                    mProgressContainer.setVisibility(View.GONE);
                    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mProgressContainer.startAnimation(fadeOutAnim);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    // Очищаем список регионов
                    mRegionList.clear();
                    // Получаем список регионов
                    JSONObject resultJson = response.getResult();
                    Iterator keys = resultJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = resultJson.optString(key);
                        mRegionList.add(new OptionItem(key, value));
                    }
                    // Sort
                    Collections.sort(mRegionList, new NameComparator());
                    // Region
                    if (mSelectedRegion == null && !mRegionList.isEmpty()) {
                        // Unlike the country load, this allows an empty region list. No default is
                        // chosen then, and with no region selected no city request follows.
                        mSelectedRegion = mRegionList.get(0);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    }
                    // Переходим к получению списка городов
                    if (mSelectedRegion != null) {
                        // Uses the stored region when there is one, so a prefilled region gets its
                        // cities loaded without user action.
                        startGetSysCity(mSelectedRegion.key);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    // Country
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        // Same fallback as the country failure: the whole location resets to the
                        // stored values.
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    // Region
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    // City
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }

                    // Set error
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }

        });
    }

    /**
     * Запускает запрос на получение списка городов
     */
    private void startGetSysCity(String regionKey) {
        // Last level of the chain. Success fills the city list but starts no further request.
        RoadSdk.getInstance().getSysCitiesList(regionKey, new JsonRpcObjectResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.VISIBLE) {
                    mProgressContainer.setVisibility(View.VISIBLE);
                    Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    mProgressContainer.startAnimation(fadeInAnim);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Set visibility ProgressBar
                if (isAdded() && mProgressContainer.getVisibility() != View.GONE) {
                    mProgressContainer.setVisibility(View.GONE);
                    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mProgressContainer.startAnimation(fadeOutAnim);
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    L.d("UserProfileEditMainDialogFragment onSuccess()");
                    // Очищаем список городов
                    mCityList.clear();
                    // Получаем список городов
                    JSONObject resultJson = response.getResult();
                    // A null result leaves mCityList empty, and the city button then ignores taps.
                    if (resultJson != null && !TextUtils.isEmpty(resultJson.toString())) {
                        Iterator keys = resultJson.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = resultJson.optString(key);
                            mCityList.add(new OptionItem(key, value));
                        }
                        // Sort
                        Collections.sort(mCityList, new NameComparator());
                        // City
                        if (mSelectedCity == null && !mCityList.isEmpty()) {
                            // Defaults to the first city by name only when none is stored or
                            // picked.
                            mSelectedCity = mCityList.get(0);
                            mCityTxtButton.setText(mSelectedCity.value);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    L.d("UserProfileEditMainDialogFragment onFailure()");
                    // Country
                    if (!TextUtils.isEmpty(mUser.countryName)) {
                        // Same reset to the stored location as the other failures, so a failed
                        // city load also undoes a country or region the user just picked.
                        mSelectedCountry = new OptionItem(mUser.countryId, mUser.countryName);
                        mCountryTxtButton.setText(mSelectedCountry.value);
                    } else {
                        mCountryTxtButton.setText("");
                    }
                    // Region
                    if (!TextUtils.isEmpty(mUser.regionName)) {
                        mSelectedRegion = new OptionItem(mUser.regionId, mUser.regionName);
                        mRegionTxtButton.setText(mSelectedRegion.value);
                    } else {
                        mRegionTxtButton.setText("");
                    }
                    // City
                    if (!TextUtils.isEmpty(mUser.cityName)) {
                        mSelectedCity = new OptionItem(mUser.cityId, mUser.cityName);
                        mCityTxtButton.setText(mSelectedCity.value);
                    } else {
                        mCityTxtButton.setText("");
                    }

                    // Set error
                    ErrorList.getErrorList(response.getErrorCode(), getContext());
                }
            }

        });
    }

    /**
     * Id/label pair for one location option. key is the id passed to setUserSettings or to the
     * next list request; value is the text on the button and in the selector.
     */
    public static class OptionItem {
        public String key;
        public String value;

        public OptionItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class NameComparator implements Comparator<OptionItem> {
        @Override
        public int compare(OptionItem c1, OptionItem c2) {
            // Orders by display name with String.compareTo, which compares UTF-16 code units and
            // is case-sensitive: "Zambia" sorts before "angola" because 'Z' (90) is below 'a'
            // (97). List values are read with optString, so they are non-null strings.
            return c1.value.compareTo(c2.value);
        }
    }
}
