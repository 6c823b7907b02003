/*
 * Login screen that fills in the last email and any saved password, lets the user mask or show the
 * password, and keeps a "save password" flag in default SharedPreferences. Login runs as a chain
 * of three asynchronous RoadSdk calls. startLogin gets a token, startUpdateUserProfileAsync loads
 * and stores the user, and checkImeiEndEnterToApp checks the device id before calling enterToApp.
 * Each callback does its work only while isAdded() is true, so a detached fragment drops the
 * reply. When the fragment is built with an email and password, onCreateView fills the fields and
 * starts login at once if the network is up.
 */
package com.prinotec.road.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.AuthParams;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.AuthUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.PrefUtils;

import org.json.JSONObject;

public class AuthLoginFragment extends AuthBaseFragment {

    public static final String TAG = "AuthLoginFragment";

    private EditText mEmailEdt;
    private EditText mPasswordEdt;

    private ImageButton mEmailEdtClearBtn;
    private ImageButton mPasswordEdtClearBtn;

    private Button mShowPassBtn;
    private ImageView mShowPassInd;
    private Button mSavePassBtn;
    private ImageView mSavePassInd;

    /**
     * Starts false, so the password field is masked at first; only the show-password checkbox
     * flips it.
     */
    private boolean showPassword = false;
    /**
     * Set once in onCreateView. When true, the argument credentials replace the restored ones and
     * login starts without a button press.
     */
    private boolean isFastLogin;

    public AuthLoginFragment() {
        // Required empty public constructor
    }

    public static AuthLoginFragment newInstance() {
        AuthLoginFragment fragment = new AuthLoginFragment();
        return fragment;
    }

    /**
     * Stores the credentials under U_E and U_P. Only a non-empty U_E turns on fast login, so an
     * empty email gives the normal screen with only the password prefilled.
     */
    public static AuthLoginFragment newInstance(String email, String password) {
        AuthLoginFragment fragment = new AuthLoginFragment();
        Bundle args = new Bundle();
        args.putString("U_E", email);
        args.putString("U_P", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment__auth_login, container, false);
        // Computed before any field is filled, because the fast-login branch at the end of
        // onCreateView depends on it.
        isFastLogin = getArguments() != null && !TextUtils.isEmpty(getArguments().getString("U_E"));

        // Any lookup failure is only printed, so the version label keeps its layout text and view
        // creation carries on.
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView appVerTxt = (TextView) view.findViewById(R.id.app_version_txt);
            appVerTxt.setText("v" + pi.versionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Typeface robotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");

        mEmailEdtClearBtn = (ImageButton) view.findViewById(R.id.emailEdt_clear_btn);
        mEmailEdtClearBtn.setOnClickListener(onClickListener);
        // Clear buttons start hidden; the text watchers show them only once their field holds
        // text.
        mEmailEdtClearBtn.setVisibility(View.GONE);

        mEmailEdt = (EditText) view.findViewById(R.id.emailEdt);
        mEmailEdt.setTypeface(robotoCondensedFont);
        // The watcher is attached before the saved email is set, so setText below already runs it
        // and fades the clear button in.
        mEmailEdt.addTextChangedListener(emaiTextWatcher);
        String lastEmail = AppUtils.getLoginEmail(getActivity());
        if (!TextUtils.isEmpty(lastEmail)) {
            mEmailEdt.setText(lastEmail);
            mEmailEdtClearBtn.setVisibility(View.VISIBLE);
        }

        mPasswordEdtClearBtn = (ImageButton) view.findViewById(R.id.passwordEdt_clear_btn);
        mPasswordEdtClearBtn.setOnClickListener(onClickListener);
        mPasswordEdtClearBtn.setVisibility(View.GONE);

        mPasswordEdt = (EditText) view.findViewById(R.id.passwordEdt);
        mPasswordEdt.setTypeface(robotoCondensedFont);
        // As with the email, attaching the watcher first means restoring a saved password fires
        // it. The unlock branch is skipped because the text is not empty.
        mPasswordEdt.addTextChangedListener(passTextWatcher);

        mShowPassInd = (ImageView) view.findViewById(R.id.checkbox_selector);
        mShowPassBtn = (Button) view.findViewById(R.id.checkbox_btn);
        mShowPassBtn.setOnClickListener(onClickListener);
        // Applies the initial masked state, since showPassword is false here.
        updatePasswordVisibility();

        mSavePassInd = (ImageView) view.findViewById(R.id.checkbox_save_pass_selector);
        mSavePassBtn = (Button) view.findViewById(R.id.checkbox_save_pass_btn);
        mSavePassBtn.setOnClickListener(onClickListener);
        // The indicator is drawn from the persisted flag, not from a field, so it matches the last
        // choice even across restarts.
        updateSavePassVisibility(isSavePassEnabled(getActivity()));

        // A restored password locks the show-password toggle, so it cannot be switched to plain
        // text. It unlocks when the password clear button is pressed, or when the field is emptied
        // while saving is enabled.
        String lastPass = AppUtils.getLoginPass(getActivity());
        if (!TextUtils.isEmpty(lastPass)) {
            mPasswordEdt.setText(lastPass);
            mPasswordEdtClearBtn.setVisibility(View.VISIBLE);
            updatePasswordVisibilityCbxEnabled(false);
        } else {
            updatePasswordVisibilityCbxEnabled(true);
        }

        TextView logoTitle = (TextView) view.findViewById(R.id.app_logo_txt);
        Typeface mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        logoTitle.setTypeface(mRobotoCondensedFont);

        TextView logo2Title = (TextView) view.findViewById(R.id.app_logo_2_txt);
        logo2Title.setTypeface(mRobotoCondensedFont);

        Button loginBtn = (Button) view.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(onClickListener);
        // A long press shows both clear buttons, sends an "auth/test_selected" Analytics event and
        // an Answers custom event, and shows a toast. It does not touch the entered credentials.
        loginBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEmailEdtClearBtn.setVisibility(View.VISIBLE);
                mPasswordEdtClearBtn.setVisibility(View.VISIBLE);

                getAuthActivity().getTracker().setScreenName("LoginScreen");
                getAuthActivity().getTracker().send(new HitBuilders.EventBuilder()
                        .setAction("test_selected")
                        .setCategory("auth")
                        .setLabel("Test User Selected")
                        .build());

                Answers.getInstance().logCustom(new CustomEvent("Tester Selected"));

                Toast.makeText(getActivity(), "Selected TEST user", Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press, so the ordinary click that would start
                // login does not also fire.
                return true;
            }
        });

        Button regBtn = (Button) view.findViewById(R.id.reg_btn);
        regBtn.setOnClickListener(onClickListener);

        // Argument values overwrite any restored email and password. Without a connection only a
        // toast is shown, and the user can still press login by hand.
        if (isFastLogin) {
            mEmailEdt.setText(getArguments().getString("U_E"));
            mPasswordEdt.setText(getArguments().getString("U_P"));

            if (NetworkUtils.isConnected(getActivity())) {
                startLogin();
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        }

        return view;
    }

    /**
     * A single listener handles every button by view id. updatePasswordVisibilityCbxEnabled(true)
     * re-attaches it to the show-password button after that button was locked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.emailEdt_clear_btn: {
                    mEmailEdt.setText("");
                    mEmailEdtClearBtn.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mEmailEdtClearBtn.startAnimation(anim);
                } break;
                case R.id.passwordEdt_clear_btn: {
                    mPasswordEdt.setText("");
                    mPasswordEdtClearBtn.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    mPasswordEdtClearBtn.startAnimation(anim);

                    // Clearing the password removes the restored secret, so the show-password
                    // toggle is unlocked again.
                    updatePasswordVisibilityCbxEnabled(true);
                } break;
                case R.id.checkbox_btn: {
                    showPassword = !showPassword;
                    updatePasswordVisibility();
                } break;
                // The preference is the source of truth. It is read, inverted, written back and
                // then redrawn. The stored password itself changes only at the next startLogin.
                case R.id.checkbox_save_pass_btn: {
                    boolean savePass = isSavePassEnabled(getActivity());
                    setSavePassEnabled(getActivity(), !savePass);
                    updateSavePassVisibility(!savePass);
                } break;
                // The connection check comes first, so startLogin never runs offline from this
                // button.
                case R.id.login_btn: {
                    if (NetworkUtils.isConnected(getActivity())) {
                        startLogin();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                } break;
                case R.id.reg_btn: {
                    if (NetworkUtils.isConnected(getActivity())) {
                        startRegistration();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                } break;
            }
        }
    };

    /**
     * Visibility is compared before animating, so the fade plays only when the field switches
     * between empty and non-empty, not on every keystroke.
     */
    private TextWatcher emaiTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String email = mEmailEdt.getText().toString();
            if (!TextUtils.isEmpty(email) && mEmailEdtClearBtn.getVisibility() != View.VISIBLE) {
                mEmailEdtClearBtn.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mEmailEdtClearBtn.startAnimation(anim);
            } else if (TextUtils.isEmpty(email) && mEmailEdtClearBtn.getVisibility() != View.GONE) {
                mEmailEdtClearBtn.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mEmailEdtClearBtn.startAnimation(anim);
            }
        }
    };

    private TextWatcher passTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Does the same clear-button handling as the email watcher, and can also unlock the
        // show-password toggle.
        @Override
        public void afterTextChanged(Editable s) {
            String pass = mPasswordEdt.getText().toString();
            if (!TextUtils.isEmpty(pass) && mPasswordEdtClearBtn.getVisibility() != View.VISIBLE) {
                mPasswordEdtClearBtn.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mPasswordEdtClearBtn.startAnimation(anim);
            } else if (TextUtils.isEmpty(pass) && mPasswordEdtClearBtn.getVisibility() != View.GONE) {
                mPasswordEdtClearBtn.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mPasswordEdtClearBtn.startAnimation(anim);
            }

            // The toggle is unlocked on an empty field only while saving is enabled. With saving
            // off, only the clear button unlocks it.
            boolean savePass = isSavePassEnabled(getActivity());
            if (savePass) {
                if (TextUtils.isEmpty(pass)) {
                    updatePasswordVisibilityCbxEnabled(true);
                }
            }
        }
    };

    /**
     * Saves the selection before swapping the transformation method and restores it afterwards.
     * For example, a cursor at 4..4 stays at position 4 when the mask is toggled.
     */
    private void updatePasswordVisibility() {
        int start = mPasswordEdt.getSelectionStart();
        int end = mPasswordEdt.getSelectionEnd();

        if (showPassword) {
            // A null transformation method shows the raw characters; PasswordTransformationMethod
            // masks them.
            mPasswordEdt.setTransformationMethod(null);
            mShowPassInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_enabled);
        } else {
            mPasswordEdt.setTransformationMethod(new PasswordTransformationMethod());
            mShowPassInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_disabled);
        }

        mPasswordEdt.setSelection(start, end);
    }

    /**
     * When disabled, the button stays clickable but gets a no-op listener and a translucent
     * background. When enabled, the shared listener comes back, and its checkbox_btn case flips
     * showPassword.
     */
    private void updatePasswordVisibilityCbxEnabled(boolean enabled) {
        if (enabled) {
            mShowPassBtn.setBackgroundResource(R.drawable.btn__simply_white);
            mShowPassBtn.setOnClickListener(onClickListener);
        } else {
            mShowPassBtn.setBackgroundColor(getResources().getColor(R.color.white_transparent_light));
            mShowPassBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* No action */
                }
            });
        }
    }

    /**
     * Only redraws the indicator; callers write the preference themselves.
     */
    private void updateSavePassVisibility(boolean savePass) {
        if (savePass) {
            mSavePassInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_enabled);
        } else {
            mSavePassInd.setBackgroundResource(R.drawable.bg__payment__price_cbx_disabled);
        }
    }

    /**
     * Checks run in order: device id first, then both fields. Any failure shows a toast and
     * returns before anything is stored or sent.
     */
    private void startLogin() {
        String imei = DeviceUtils.getDeviceId(getActivity());
        if (TextUtils.isEmpty(imei)) {
            Toast.makeText(getActivity(), getString(R.string.no_imei_error_msg), Toast.LENGTH_LONG).show();
            return;
        }

        String email = mEmailEdt.getText().toString();
        String password = mPasswordEdt.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), getString(R.string.check_requirements_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The email is always remembered for the next launch. The password is stored only when
        // saving is enabled, and is otherwise overwritten with an empty string. Both are written
        // before the request, so a failed login still updates them.
        AppUtils.setLoginEmail(getActivity(), email);
        if (AuthLoginFragment.isSavePassEnabled(getActivity())) {
            AppUtils.setLoginPass(getActivity(), password);
        } else {
            AppUtils.setLoginPass(getActivity(), "");
        }

        // Step one of the chain: exchange device id, email and password for a token.
        RoadSdk.getInstance().getLogined(imei, email, password, new JsonRpcObjectResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                // getActivity() returns null once the fragment is detached, so getAuthActivity()
                // would fail. Every callback therefore checks isAdded() first.
                if (isAdded()) {
                    getAuthActivity().showProgressLayout();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (!isAdded()) {
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    L.d("AuthLoginFragment onSuccess()");

                    // token stays null if the result is missing or has no "token" key, because
                    // getString throws and the catch only prints. The empty-token branch below
                    // handles both cases.
                    String token = null;

                    try {
                        JSONObject object = response.getResult();
                        L.d("AuthLoginFragment onSuccess() getResult received");
                        token = object.getString("token");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The token is saved in the app's auth storage and also handed to the SDK
                    // before the next request in the chain is sent.
                    if (!TextUtils.isEmpty(token)) {
                        AuthParams authParams = new AuthParams();
                        authParams.setUserToken(token);
                        AuthUtils.saveAuthParams(getActivity(), authParams);
                        RoadSdk.getInstance().updateAuthParams(authParams);

                        // The progress layout stays visible here. Only the error branches hide it;
                        // success ends in enterToApp, which finishes the activity.
                        startUpdateUserProfileAsync();
                    } else {
                        // A reply without a usable token is treated like an error: progress is
                        // hidden and AppUtils.showErrorMessage is given code 2000.
                        getAuthActivity().hideProgressLayout();
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    L.d("AuthLoginFragment onFailure() ErrorMessage: " + response.getErrorMessage() + "; code: " + response.getErrorCode());

                    // Progress is hidden before the error is handled, so the form is usable again
                    // for another try.
                    getAuthActivity().hideProgressLayout();

                    int code = response.getErrorCode();
                    // The server's error code from the response is passed on together with the
                    // context.
                    ErrorList.getErrorList(code, getContext());
                }
            }
        });
    }

    private void startRegistration() {
        getAuthActivity().switchContent(AuthRegFragment.newInstance());
    }

    /**
     * Step two: load the user settings, parse them with User.parse, and store the user through
     * AppUtils.setAppUserData before going on to device verification.
     */
    private void startUpdateUserProfileAsync() {
        RoadSdk.getInstance().getUserSettings(new JsonRpcObjectResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();

                if (!isAdded()) {
                }
            }

            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    User user = null;

                    try {
                        JSONObject resultJson = response.getResult();
                        user = User.parse(resultJson);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A null user, from a missing result or a parse exception, stops the chain
                    // with the same code-2000 error path used for a missing token.
                    if (user != null) {
                        // -- debug
                        L.d("AuthLoginFragment user.username: " + user.username);
                        L.d("AuthLoginFragment user.firstname: " + user.firstname);
                        L.d("AuthLoginFragment user.lastname: " + user.lastname);
                        L.d("AuthLoginFragment user.email: " + user.email);
                        L.d("AuthLoginFragment user.phone: " + user.phone);
                        L.d("AuthLoginFragment user.localeId: " + user.localeId);
                        L.d("AuthLoginFragment user.localeName: " + user.localeName);
                        L.d("AuthLoginFragment user.timezoneId: " + user.timezoneId);
                        L.d("AuthLoginFragment user.timezoneName: " + user.timezoneName);
                        L.d("AuthLoginFragment user.countryId: " + user.countryId);
                        L.d("AuthLoginFragment user.countryName: " + user.countryName);
                        L.d("AuthLoginFragment user.regionId: " + user.regionId);
                        L.d("AuthLoginFragment user.regionName: " + user.regionName);
                        L.d("AuthLoginFragment user.cityId: " + user.cityId);
                        L.d("AuthLoginFragment user.cityName: " + user.cityName);
                        // -- end

                        AppUtils.setAppUserData(getActivity(), user);

                        checkImeiEndEnterToApp();
                    } else {
                        getAuthActivity().hideProgressLayout();
                        AppUtils.showErrorMessage(getActivity(), 2000);
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                if (isAdded()) {
                    // A settings failure hides progress and stops the chain. The token saved in
                    // step one is kept.
                    getAuthActivity().hideProgressLayout();
                    int code = response.getErrorCode();
                    ErrorList.getErrorList(code, getActivity());
                }
            }
        });
    }

    /**
     * Step three: verify the device id. Every reply that arrives while the fragment is added ends
     * in enterToApp, either directly or after the user presses OK in the dialog.
     */
    private void checkImeiEndEnterToApp() {
        RoadSdk.getInstance().imeiVerification(DeviceUtils.getDeviceId(getActivity()), new JsonRpcObjectResponseHandler() {
            @Override
            public void onSuccess(String action, JsonRpcObjectMessage response) {
                if (isAdded()) {
                    boolean imeiValid = false;

                    try {
                        JSONObject resultJson = response.getResult();
                        // optBoolean returns false when the key is absent, and the catch also
                        // leaves imeiValid false. Both outcomes count as an unverified device.
                        imeiValid = resultJson.optBoolean("imeiVerification");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    L.d("AuthLoginFragment imeiValid: " + imeiValid);

                    if (imeiValid) {
                        enterToApp();
                    } else {
                        // The dialog appears only when the location-service preference is on. With
                        // it off, an unverified device goes straight into the app.
                        if (PrefUtils.isLocationServiceEnabled(getActivity())) {
                            DialogConfig dConfig = new DialogConfig();
                            // The dialog cannot be cancelled and gets null cancel text, so OK is
                            // the only way past it.
                            dConfig.setCancelable(false);
                            dConfig.setTitle(getString(R.string.device_imei_verification_error_title));
                            // The device id is placed between bold tags inside the message text.
                            String msgText = getString(R.string.device_imei_verification_error_message_start)
                                    + " <b>" + DeviceUtils.getDeviceId(getActivity()) + "</b> "
                                    + getString(R.string.device_imei_verification_error_message_end);
                            dConfig.setText(msgText);
                            dConfig.setOkBtnText(getString(R.string.button_ok));
                            dConfig.setOkBtnOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // OK broadcasts the STOP_ALL action and then stores the
                                    // location service as disabled before entering the app.
                                    getActivity().sendBroadcast(new Intent("com.prinotec.road.service.location.STOP_ALL"));
                                    PrefUtils.setLocationServiceEnabled(getActivity(), false);
                                    enterToApp();
                                }
                            });
                            dConfig.setCancelBtnText(null);
                            DialogTextFragment.showDialog(getActivity(), dConfig);
                        } else {
                            enterToApp();
                        }
                    }
                }
            }

            @Override
            public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                // A failed verification only reports the error code and still enters the app. The
                // user is already logged in after steps one and two.
                if (isAdded()) {
                    int code = response.getErrorCode();
                    ErrorList.getErrorList(code, getActivity());
                    enterToApp();
                }
            }
        });
    }

    /**
     * Writes the flag with commit(), so the write is synchronous. isSavePassEnabled reads the same
     * key.
     */
    public static void setSavePassEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_main__auth_login__save_pass_cbx__enabled_key", enabled);
        editor.commit();
    }

    /**
     * Defaults to false, so a password is not stored until the user turns saving on.
     */
    public static boolean isSavePassEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("pref_main__auth_login__save_pass_cbx__enabled_key", false);
    }
}
