/*
 * Runs a two-step sign-up flow inside a pager: a name page collects first name, last name, email
 * and password, and a phone page collects a country prefix and number before one registration
 * request is sent. The child pages reach this host fragment through the activity's current content
 * and push their validated values into it with moveToPhonePage, setUserLocale and
 * setUserPhoneNumber, so the host holds the shared user state. startRegistration reads that state,
 * and the phone page calls it only after the user confirms the full number in a dialog. A reply
 * whose createUser flag is true opens the login fragment with the new email and password, and
 * other server replies end in an error dialog.
 */
package com.prinotec.road.fragment.auth;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.AuthActivity;
import com.prinotec.road.adapter.PagerAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogAuthFullPhoneFragment;
import com.prinotec.road.fragment.dialog.DialogSelectorMaterialFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.Utils;
import com.prinotec.road.view.NonSwipeableViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class AuthRegFragment extends AuthBaseFragment {

    public static final String TAG = "AuthRegFragment";

    private PagerAdapter mPagerAdapter;
    private NonSwipeableViewPager mPager;

    private ImageView mTypeIcon;

    /**
     * Index of the visible pager page, kept in sync by onPageSelected; 0 is the name page and 1
     * the phone page, and onBackPressed branches on it.
     */
    private int mCurrentPage = 0;

    /**
     * Filled by moveToPhonePage from the name page; these stay null until the user passes that
     * page's checks.
     */
    private String mUserFirstName;
    private String mUserLastName;
    private String mUserEmail;
    private String mUserPass;

    /**
     * Filled by the phone page just before registration; the locale is a lowercase country code
     * such as "ua", and the phone is the country prefix joined to the formatted number.
     */
    private String mUserLocale;
    private String mUserPhone;

    /**
     * The name page's Next handler compares these minimums with String.length(), so a first name
     * "Ann" (3 characters) passes while "Al" fails.
     */
    public static final int MIN_NAME_LENGTH = 3;
    public static final int MIN_EMAIL_LENGTH = 8;
    public static final int MIN_PASS_LENGTH = 6;
    public static final int MIN_PHONE_LENGTH = 8;

    /**
     * Error text chosen in onFailure and read later by the delayed dialog runnable, so it must be
     * set before that runnable is posted.
     */
    public String msg;

    public static AuthRegFragment newInstance() {
        AuthRegFragment f = new AuthRegFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__auth_reg,
                container, false);

        TextView logoTitle = (TextView) view.findViewById(R.id.app_logo_txt);
        Typeface mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(),
                "RobotoCondensed-Regular.ttf");
        logoTitle.setTypeface(mRobotoCondensedFont);

        mTypeIcon = (ImageView) view.findViewById(R.id.account_type_icon);
        mTypeIcon.setImageResource(R.drawable.ic__android_person_white);

        // Pages are added in order, so index 0 is the name page and index 1 the phone page;
        // onPageSelected, onBackPressed and the move methods rely on these indexes.
        mPagerAdapter = new PagerAdapter(getActivity(), this.getChildFragmentManager(), true);
        fillPagerAdapter();

        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        // A limit of 3 covers both pages, so neither page's view is dropped while the other is
        // shown, and typed text survives moving back and forth.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        // The listener keeps mCurrentPage and the header icon matched to the selected page.
        mPager.setOnPageChangeListener(onPageChangeListener);
        // With the swype flag off, the shown code changes pages only through moveToNamePage and
        // moveToPhonePage.
        mPager.setSwypeOn(false);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // On the name page, back leaves registration for the login screen; on the phone page it
        // returns to the name page, keeping the pager's fragments and their input.
        if (mCurrentPage == 0) {
            getAuthActivity().switchContent(AuthLoginFragment.newInstance());
        } else {
            moveToNamePage();
        }
        return false;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Recorded before the icon switch, so onBackPressed sees the new page even when the
            // switch below matches no case.
            mCurrentPage = position;

            // Person icon for the name page, device icon for the phone page; any other index
            // leaves the icon as it was.
            switch (position) {
                case 0:
                    mTypeIcon.setImageResource(R.drawable.ic__android_person_white);
                    break;
                case 1:
                    mTypeIcon.setImageResource(R.drawable.ic__android_device_white);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Creates fresh child fragments and registers them with the adapter under the keys NAME_PAGE
     * and PHONE_PAGE, each with an empty title.
     */
    private void fillPagerAdapter() {
        Fragment fragment = AuthRegNamePageFragment.newInstance();
        mPagerAdapter.addPage("NAME_PAGE", "", fragment);

        fragment = AuthRegPhonePageFragment.newInstance();
        mPagerAdapter.addPage("PHONE_PAGE", "", fragment);
    }

    /**
     * The phone page's confirm handler calls this setter and setUserPhoneNumber just before it
     * schedules startRegistration, so both values are in place when the request is built.
     */
    public void setUserLocale(String loc) {
        mUserLocale = loc;
    }

    public void setUserPhoneNumber(String phoneNumb) {
        mUserPhone = phoneNumb;
    }

    public void moveToNamePage() {
        mPager.setCurrentItem(0);
    }

    /**
     * Stores the name page's already validated values, then switches to the phone page; the values
     * are only sent later, by startRegistration.
     */
    public void moveToPhonePage(String firstName, String lastName, String email, String pass) {
        mUserFirstName = firstName;
        mUserLastName = lastName;
        mUserEmail = email;
        mUserPass = pass;

        mPager.setCurrentItem(1);
    }

    /**
     * Needs moveToPhonePage, setUserLocale and setUserPhoneNumber to have run first; an empty
     * device id from DeviceUtils shows a long toast, and no request is made.
     */
    public void startRegistration() {
        String imei = DeviceUtils.getDeviceId(getActivity());
        if (TextUtils.isEmpty(imei)) {
            Toast.makeText(getActivity(), getString(R.string.no_imei_error_msg), Toast.LENGTH_LONG).show();

        } else {
            // Each callback in this handler returns early unless the fragment is still added,
            // because getString and getAuthActivity need a live host.
            RoadSdk.getInstance().setRegisterUserAccount(mUserFirstName, mUserLastName, mUserEmail,
                    mUserPass, mUserPhone, mUserLocale, imei, new JsonRpcObjectResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress layout shown here is hidden by both error paths below;
                            // on success the content is replaced by the login fragment instead.
                            if (isAdded()) {
                                getAuthActivity().showProgressLayout();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            if (!isAdded()) {
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(String action, JsonRpcObjectMessage response) {
                            if (!isAdded()) {
                                return;
                            }
                            L.d(TAG + " onSuccess()");

                            // Starts as false, and optBoolean also gives false when the key is
                            // absent, so a missing flag or any exception while reading the result
                            // leads to the error dialog.
                            boolean createUser = false;
                            try {
                                createUser = response.getResult().optBoolean("createUser");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (createUser) {
                                // The new login fragment receives the email and password that were
                                // just registered.
                                getAuthActivity().
                                        switchContent(AuthLoginFragment.newInstance(mUserEmail, mUserPass));
                            } else {
                                getAuthActivity().hideProgressLayout();
                                // The dialog appears 250 ms after the progress layout is hidden;
                                // the isAdded check inside covers the fragment being removed
                                // during that gap.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        DialogConfig config = new DialogConfig();
                                        config.setTitle(getString(R.string.dialog_error_title));
                                        // Fixed text used when the server replies without a true
                                        // createUser flag.
                                        config.setText("APP: Internal exception CODE: 2000");
                                        DialogTextFragment.showDialog(getActivity(), config);
                                    }
                                }, 250);
                            }
                        }

                        @Override
                        public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                            if (!isAdded()) {
                                return;
                            }
                            L.d(TAG + " onFailure()");
                            // Captured as a final local, so the delayed runnable logs the same
                            // code that the message was chosen from.
                            final int code = response.getErrorCode();
                            // Two codes map to localized strings; any other code is shown raw, so
                            // a code of 500 would display "APP: Internal exception CODE: 500".
                            switch (code) {
                                case 32807:
                                    msg = getString(R.string.error_32807);
                                    break;
                                case 32808:
                                    msg = getString(R.string.error_32808);
                                    break;
                                default:
                                    msg = "APP: Internal exception CODE: " + code;
                                    break;
                            }
                            getAuthActivity().hideProgressLayout();
                            // Same 250 ms deferral as the success branch; msg is read when the
                            // runnable runs, not when it is posted.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    DialogConfig config = new DialogConfig();
                                    config.setTitle(getString(R.string.dialog_error_title));

                                    Log.d("Error", msg +" CODE: "+ code);

                                    config.setText(msg);

                                    DialogTextFragment.showDialog(getActivity(), config);
                                }
                            }, 250);
                        }
                    });
        }
    }

    /**
     * Page - name
     */
    public static class AuthRegNamePageFragment extends BaseFragment {

        private ImageView mTypeCbx01;
        private Button mTypeBtn01;

        private ImageView mTypeCbx02;
        private Button mTypeBtn02;

        private Button mBackBtn;
        private Button mNextBtn;

        private EditText mUserFirstNameEdt;
        private EditText mUserLastNameEdt;
        private EditText mUserEmaiEdt;
        private EditText mUserPassEdt;

        /**
         * Account type picked with the two checkbox buttons; 0 or 1, and set to 1 when the view is
         * created.
         */
        private int mCurrentType = 0;

        public static AuthRegNamePageFragment newInstance() {
            AuthRegNamePageFragment f = new AuthRegNamePageFragment();
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment__auth_reg_user_name,
                    container, false);

            mTypeCbx01 = (ImageView) view.findViewById(R.id.checkbox_1_selector);
            mTypeBtn01 = (Button) view.findViewById(R.id.checkbox_1_btn);
            mTypeBtn01.setOnClickListener(onClickListener);

            mTypeCbx02 = (ImageView) view.findViewById(R.id.checkbox_2_selector);
            mTypeBtn02 = (Button) view.findViewById(R.id.checkbox_2_btn);
            mTypeBtn02.setOnClickListener(onClickListener);

            mBackBtn = (Button) view.findViewById(R.id.back_btn);
            mBackBtn.setOnClickListener(onClickListener);
            mBackBtn.setVisibility(View.VISIBLE);
            mNextBtn = (Button) view.findViewById(R.id.next_btn);
            mNextBtn.setOnClickListener(onClickListener);

            // Selects the second type by default; it must follow the findViewById calls above,
            // because setAccountType changes both checkbox views.
            setAccountType(1);

            // Hints are built as start, the minimum, then end, using 3 for both name fields and 6
            // for the password; the email field gets no generated hint.
            String hintTxtStart = getString(R.string.edit_text__hint_min_symbol_start);
            String hintTxtEnd = getString(R.string.edit_text__hint_min_symbol_end);

            mUserFirstNameEdt = (EditText) view.findViewById(R.id.nameEdt);
            mUserFirstNameEdt.setHint(hintTxtStart + " " +
                    MIN_NAME_LENGTH + " " + hintTxtEnd);
            mUserLastNameEdt = (EditText) view.findViewById(R.id.lastNameEdt);
            mUserLastNameEdt.setHint(hintTxtStart + " " +
                    MIN_NAME_LENGTH + " " + hintTxtEnd);
            mUserPassEdt = (EditText) view.findViewById(R.id.passwordEdt);
            mUserPassEdt.setHint(hintTxtStart + " " +
                    MIN_PASS_LENGTH + " " + hintTxtEnd);

            mUserEmaiEdt = (EditText) view.findViewById(R.id.emailEdt);

            return view;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.checkbox_1_btn:
                        setAccountType(0);
                        break;
                    case R.id.checkbox_2_btn:
                        setAccountType(1);
                        break;

                    case R.id.back_btn:
                        // Back on the first page leaves registration entirely; the cast requires
                        // the hosting activity to be an AuthActivity.
                        FragmentActivity act = getActivity();
                        ((AuthActivity) act).switchContent(AuthLoginFragment.newInstance());
                        break;
                    case R.id.next_btn:
                        final String firstName = mUserFirstNameEdt.getText().toString();
                        final String lastName = mUserLastNameEdt.getText().toString();
                        final String email = mUserEmaiEdt.getText().toString();
                        final String pass = mUserPassEdt.getText().toString();

                        if (!TextUtils.isEmpty(firstName) && firstName.length() >= MIN_NAME_LENGTH &&
                                !TextUtils.isEmpty(lastName) && lastName.length() >= MIN_NAME_LENGTH &&
                                !TextUtils.isEmpty(email) && email.length() >= MIN_EMAIL_LENGTH && email.contains("@") &&
                                !TextUtils.isEmpty(pass) && pass.length() >= MIN_PASS_LENGTH) {

                            // Only input that passes every check reaches the host, which stores it
                            // and moves to the phone page.
                            getAuthRegFragment().moveToPhonePage(firstName, lastName, email, pass);
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.check_requirements_fields),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        /**
         * Stores the choice and swaps the two checkbox backgrounds so the picked one shows the
         * enabled drawable; a value other than 0 or 1 changes only the stored type.
         */
        private void setAccountType(int type) {
            mCurrentType = type;
            switch (mCurrentType) {
                case 0:
                    mTypeCbx01.setBackgroundResource(R.drawable.bg__payment__price_cbx_enabled);
                    mTypeCbx02.setBackgroundResource(R.drawable.bg__payment__price_cbx_disabled);
                    break;
                case 1:
                    mTypeCbx01.setBackgroundResource(R.drawable.bg__payment__price_cbx_disabled);
                    mTypeCbx02.setBackgroundResource(R.drawable.bg__payment__price_cbx_enabled);
                    break;
            }
        }

        /**
         * Reaches the host through the activity's current content; that content must be the
         * AuthRegFragment, otherwise the cast throws ClassCastException.
         */
        private AuthRegFragment getAuthRegFragment() {
            AuthRegFragment regFrag = (AuthRegFragment) ((AuthActivity) getActivity()).getContent();
            return regFrag;
        }
    }

    /**
     * Page - phone
     */
    public static class AuthRegPhonePageFragment extends BaseFragment {

        private EditText mNumberEdt;
        private Button mCodeBtn;
        private Button mBackBtn;
        private Button mNextBtn;
        /**
         * Country entries sorted by name; mCountryArray holds the label for the entry at the same
         * index, and mCountryListSelPos indexes both.
         */
        private ArrayList<CountryPhoneCode> mCodesList;
        private CharSequence[] mCountryArray;
        private int mCountryListSelPos = 0;
        /**
         * Lowercase code of the selected country, passed to the host as the user locale when the
         * number is confirmed.
         */
        private String mLocale;
        /**
         * Last text read from the number field; checkPhoneNumberLength reads it, so it must be
         * assigned before that call.
         */
        private String phone;

        public static AuthRegPhonePageFragment newInstance() {
            AuthRegPhonePageFragment f = new AuthRegPhonePageFragment();
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment__auth_reg_user_phone,
                    container, false);

            mBackBtn = (Button) view.findViewById(R.id.back_btn);
            mBackBtn.setOnClickListener(onClickListener);
            mNextBtn = (Button) view.findViewById(R.id.next_btn);
            mNextBtn.setOnClickListener(onClickListener);
            mNextBtn.setText(getString(R.string.send));

            mCodeBtn = (Button) view.findViewById(R.id.number_code_btn);
            mCodeBtn.setOnClickListener(onClickListener);
            mNumberEdt = (EditText) view.findViewById(R.id.number_code_edt);

            // Runs after the number field and code button are found, because it sets the button
            // text and the field's length filter.
            setupCountryPhoneCodes();

            return view;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.back_btn:
                        getAuthRegFragment().moveToNamePage();
                        break;
                    case R.id.next_btn:
                        // Stores the raw input in the field that checkPhoneNumberLength reads,
                        // then validates it against the selected country's code.
                        phone = mNumberEdt.getText().toString();
                        if(checkPhoneNumberLength(mCodesList.get(mCountryListSelPos).countryCode)) {

                        // The selected country's prefix followed by the formatted input; the
                        // dialog shows it with a leading '+'.
                        final String pNumber = getPhoneFullNumber(phone);

                        L.d(TAG + " OnClick: pNumber - " + pNumber);

                        DialogAuthFullPhoneFragment.showDialog(getActivity(),
                                getString(R.string.dialog__auth_full_phone_title),
                                "+" + pNumber,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogAuthFullPhoneFragment.hideDialog(getActivity());

                                        // The host must have the locale and phone before
                                        // startRegistration runs, because it reads both.
                                        getAuthRegFragment().setUserLocale(mLocale);
                                        getAuthRegFragment().setUserPhoneNumber(pNumber);

                                        // Registration starts 250 ms after the dialog is hidden,
                                        // and only if this page is still added; startRegistration
                                        // shows the progress layout itself.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isAdded()) {
                                                    return;
                                                }

                                                getAuthRegFragment().startRegistration();
                                            }
                                        }, 250);
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogAuthFullPhoneFragment.hideDialog(getActivity());
                                    }
                                });
                    }
                    else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.check_requirements_fields),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.number_code_btn:
                        // Opens a single-choice list over mCountryArray with the current index
                        // preselected; the OK callback passes back the chosen index.
                        DialogSelectorMaterialFragment.showDialog(getActivity(),
                                getString(R.string.auth_reg__user_phone_code_title),
                                mCountryArray, true, mCountryListSelPos, null,
                                getString(R.string.button_ok), null,
                                new DialogSelectorMaterialFragment.OnOkBtnClickListener() {
                                    @Override
                                    public void onClick(View v, CharSequence[] cArr, int sPos) {

                                        // The chosen index updates the locale, the button label
                                        // and the input length limit together, the same steps
                                        // setupCountryPhoneCodes performs on creation.
                                        mCountryListSelPos = sPos;
                                        mLocale = mCodesList.get(mCountryListSelPos).countryCode.toLowerCase();
                                        mCodeBtn.setText(mCountryArray[sPos]);
                                        // UA and RU cap input at 10 characters, matching the exact
                                        // 10 that checkPhoneNumberLength requires; other countries
                                        // allow up to 15. setFilters replaces any filters the
                                        // field had.
                                        if(!mCodesList.get(mCountryListSelPos).countryCode.equals("UA") && !mCodesList.get(mCountryListSelPos).countryCode.equals("RU")){
                                            Log.d(TAG, "!UA");
                                            InputFilter[] FilterArray = new InputFilter[1];
                                            FilterArray[0]= new InputFilter.LengthFilter(15);
                                            mNumberEdt.setFilters(FilterArray);

                                        }
                                        else{
                                            InputFilter[] FilterArray = new InputFilter[1];
                                            FilterArray[0]= new InputFilter.LengthFilter(10);
                                            mNumberEdt.setFilters(FilterArray);
                                        }
                                        Log.d("LOOG ","" + String.valueOf(mCountryArray[sPos]));
                                        DialogSelectorMaterialFragment.hideDialog(getActivity());
                                    }
                                }, null);
                        break;
                }
            }
        };

        private AuthRegFragment getAuthRegFragment() {
            AuthRegFragment regFrag = (AuthRegFragment) ((AuthActivity) getActivity()).getContent();
            return regFrag;
        }


        /**
         * Builds the sorted country list and its labels, selects the entry matching the device
         * locale's country and applies that entry's length limit.
         */
        private void setupCountryPhoneCodes() {
            String countryCode = Locale.getDefault().getCountry();

            L.d(TAG + " setupCountryPhoneCodes() countryCode: " + countryCode);

            // A device locale without a country falls back to RU.
            if(TextUtils.isEmpty(countryCode)) {
                countryCode = "RU";
            }
            countryCode = countryCode.toUpperCase();

            mLocale = countryCode.toLowerCase();

            // Devices in RU, UA, BY or KZ load the Russian names file; any other country loads the
            // English one.
            boolean getEnglishLang = true;
            if (countryCode.equalsIgnoreCase("RU") ||
                    countryCode.equalsIgnoreCase("UA") ||
                    countryCode.equalsIgnoreCase("BY") ||
                    countryCode.equalsIgnoreCase("KZ")) {
                getEnglishLang = false;
            }

            L.d(TAG + " setupCountryPhoneCodes() getEnglishLang: " + getEnglishLang);

            mCodesList = getCountryPhoneCodes(getEnglishLang);
            // Sorting comes before the labels are built, so label i always describes mCodesList
            // entry i.
            Collections.sort(mCodesList, new NameComparator());

            mCountryArray = new CharSequence[mCodesList.size()];

            for (int i = 0; i < mCodesList.size(); i++) {
                CountryPhoneCode code = mCodesList.get(i);

                StringBuilder textBuilder = new StringBuilder();

                // Names longer than 20 characters are cut to 20 and marked with a dot; for
                // example, "Bosnia and Herzegovina" (22 characters) becomes "Bosnia and
                // Herzegovi.".
                if(code.countryName.length() > 20) {
                    textBuilder.append(code.countryName.substring(0, 20)).append(".");
                } else {
                    textBuilder.append(code.countryName);
                }

                // A prefix stored without '+' gets one, so 387 is shown as "(+387)"; a prefix that
                // already has '+' is shown as stored.
                if(code.countryPhone.contains("+")) {
                    textBuilder.append(" (").append(code.countryPhone).append(")");
                } else {
                    textBuilder.append(" (").append("+").append(code.countryPhone).append(")");
                }

                mCountryArray[i] = textBuilder.toString();

                // The last entry whose code equals the device country becomes the selection; with
                // no match, the index keeps its current value, which is 0 (the first name
                // alphabetically) on first creation.
                if(countryCode.equals(code.countryCode)) {
                    mCountryListSelPos = i;
                }
            }

            // Recomputed from the selected entry, so when the device country is missing from the
            // list, the locale becomes that entry's code rather than the device's.
            mLocale = mCodesList.get(mCountryListSelPos).countryCode.toLowerCase();
            mCodeBtn.setText(mCountryArray[mCountryListSelPos]);

            if(!mCodesList.get(mCountryListSelPos).countryCode.equals("UA") && !mCodesList.get(mCountryListSelPos).countryCode.equals("RU")){
                Log.d(TAG, "!UA");
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0]= new InputFilter.LengthFilter(15);
                mNumberEdt.setFilters(FilterArray);
            }
            else{
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0]= new InputFilter.LengthFilter(10);
                mNumberEdt.setFilters(FilterArray);
            }
        }

        // UA and RU numbers must have exactly 10 digits; other countries are not checked
        public boolean checkPhoneNumberLength(String code) {
            // Any other country passes at any length; its input is limited only by the field's
            // filter.
            boolean b = true;
            if (code.equals("UA") || code.equals("RU")) {
                if (phone.length() != 10) {
                    b = false;
                }
            }
            return b;
        }

        /**
         * Pairs each key of the names file with the same key in the phone file; the list follows
         * the JSON key order until the caller sorts it.
         */
        public ArrayList<CountryPhoneCode> getCountryPhoneCodes(boolean getEnglishLang) {
            ArrayList<CountryPhoneCode> cpcArr = null;
            try {
                cpcArr = new ArrayList<CountryPhoneCode>();

                JSONObject jPhones = new JSONObject(loadJSONFromAsset(getActivity(),
                        "country__codes_to_phone.json"));

                String jNamesFile;
                if (getEnglishLang) {
                    jNamesFile = "country__codes_to_names__en.json";
                } else {
                    jNamesFile = "country__codes_to_names__ru.json";
                }

                JSONObject jNames = new JSONObject(loadJSONFromAsset(getActivity(), jNamesFile));

                Iterator<String> x = jNames.keys();

                while (x.hasNext()) {
                    String cKey = x.next();
                    // JSONObject.get throws when a key is missing from the phone file, and the
                    // casts throw for non-string values; the catch below then ends the loop, and
                    // only entries added before the failure are returned.
                    String nValue = (String) jNames.get(cKey);
                    String pValue = (String) jPhones.get(cKey);


                    cpcArr.add(new CountryPhoneCode(cKey, pValue, nValue));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cpcArr;
        }

        /**
         * Reads the whole asset in a single read whose size comes from available() and decodes it
         * as UTF-8; an IOException is printed and gives null.
         */
        public static String loadJSONFromAsset(Context context, String fileName) {
            String json = null;
            try {
                InputStream is = context.getAssets().open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            return json;
        }

        /**
         * Holder for one country: the code that is compared with Locale.getCountry(), its dialing
         * prefix and its display name.
         */
        public static class CountryPhoneCode {
            public String countryCode;
            public String countryPhone;
            public String countryName;

            public CountryPhoneCode(String countryCode, String countryPhone, String countryName) {
                this.countryCode = countryCode;
                this.countryPhone = countryPhone;
                this.countryName = countryName;
            }
        }

        /**
         * Orders by String.compareTo on names, which is case-sensitive and compares UTF-16 units
         * rather than using locale-aware collation.
         */
        public static class NameComparator implements Comparator<CountryPhoneCode> {
            @Override
            public int compare(CountryPhoneCode lhs, CountryPhoneCode rhs) {
                return lhs.countryName.compareTo(rhs.countryName);
            }
        }

        /**
         * Joins the selected prefix and the formatted input with no separator; for example, prefix
         * 380 and a formatted result of 501234567 give 380501234567.
         */
        private String getPhoneFullNumber(String phone) {
            String phoneCode = mCodesList.get(mCountryListSelPos).countryPhone;
            String number = Utils.formatPhoneNumber(phone);
            return phoneCode + number;
        }
    }
}
