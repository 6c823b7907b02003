/*
 * Shows a full-screen dialog in which the signed-in user changes the login email, the password, or
 * both, after retyping the current password. showDialog opens it with the user passed in the
 * arguments and a success callback held in a field. onCreateView builds the form with the
 * current-password and repeat fields locked. Text watchers on the email and new-password fields
 * run changeEmail or changePass, which unlock those fields once the input passes and give the OK
 * button an email-first or password-first click handler. Either handler re-validates on click and
 * calls startEditProfile, which sends the change through RoadSdk and on success stores the new
 * email and runs the callback.
 */
package com.prinotec.road.fragment.profile;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.prinotec.road.R;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.NetworkUtils;

/**
 * Until a watcher installs one, the OK button has no click handler, so pressing it before editing
 * the email or new password does nothing.
 */
public class UserProfileEditAuthDialogFragment extends DialogFragment {
    private String email;
    private String oldpassword;
    private String newpassword1;
    private String newpassword2;

    /**
     * The fragment-manager tag that showDialog and hideDialog use to find the single live
     * instance.
     */
    public static final String TAG = "UserProfileEditAuthDialogFragment";
    /**
     * Minimum trimmed length of a new password, also built into the hint of the first new-password
     * field.
     */
    public static final int MIN_PASS_LENGTH = 6;

    private EditText mAuthPasswordTxt;
    private EditText newAuthPasswordTxt;

    private EditText mMainEmailTxt;
    private TextView oldPasswordTextView;
    private EditText mOldPassword;
    private TextView mNewPassword1TextView;
    private EditText mNewPassword1;
    private TextView mNewPassword2TextView;
    private EditText mNewPassword2;

    private Button mOk;

    private Typeface mRobotoCondensedFont;
    private Typeface mRobotoCondensedBoldFont;
    private Typeface mRobotoLightFont;

    /**
     * Set only by newInstance and kept outside the arguments Bundle. It is invoked with the OK
     * button as its view after the server accepts the change.
     */
    public View.OnClickListener mOkBtnOnClickListener;

    private LinearLayout mProgressContainer;

    /**
     * Current password as stored by AppUtils, read once per view creation. The typed old password,
     * trimmed, must equal it exactly. If it is null, no input can match and every submit stops at
     * that check.
     */
    private String lastPass;

    /**
     * The user read from the "USER_DATA" argument. Its email is the baseline for telling whether
     * the email was changed.
     */
    private User mUser;

    public UserProfileEditAuthDialogFragment() {
    }

    /**
     * Removing any previous dialog under TAG in the same transaction keeps at most one on screen.
     * addToBackStack lets the back key pop it. A null activity makes this a no-op.
     */
    public static void showDialog(FragmentActivity activity, User user, View.OnClickListener okBtnOnClickListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            UserProfileEditAuthDialogFragment.newInstance(user, okBtnOnClickListener).show(ft, TAG);
        }
    }

    /**
     * Finds the dialog by TAG and dismisses it. It is used by the Cancel button and can be called
     * by the caller after the success callback.
     */
    public static void hideDialog(FragmentActivity activity) {
        if (activity != null) {
            DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * The user goes into the arguments under the key read back in onCreateView. The listener is
     * only assigned to the field.
     */
    public static UserProfileEditAuthDialogFragment newInstance(User user, View.OnClickListener okBtnOnClickListener) {
        final UserProfileEditAuthDialogFragment btd = new UserProfileEditAuthDialogFragment();
        btd.mOkBtnOnClickListener = okBtnOnClickListener;
        Bundle args = new Bundle();
        args.putParcelable("USER_DATA", user);
        btd.setArguments(args);
        return btd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listeners live only in fields, so a dialog that the system rebuilds has lost them. It
        // closes, and the user takes the step again from the caller's screen.
        if (savedInstanceState != null) {
            dismiss();
        }
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the DialogFragment sets it as the
        // dialog's content after this method returns.
        final View view = inflater.inflate(R.layout.fragment__main_user_profile__edit_auth_dialog, container, false);

        final Dialog dialog = getDialog();
        // Touches outside do not close the dialog, but the back key still cancels it because the
        // fragment stays cancelable.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        // requestFeature has to run before the window gets its content, which is why it sits here
        // and not after the view is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the full-screen mask view below provide the dimming
        // and layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        final LinearLayout mask = (LinearLayout) view.findViewById(R.id.dialog_mask);
        mask.setLayoutParams(DeviceUtils.getFullScreenLayoutParams(getActivity()));

        mRobotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
        mRobotoCondensedBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Bold.ttf");
        mRobotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");


        // The email read on the next lines comes from this user, so the arguments must carry a
        // non-null User.
        mUser = getArguments().getParcelable("USER_DATA");

        mProgressContainer = (LinearLayout) view.findViewById(R.id.progress_container);
        // Hidden until a request starts; startEditProfile's onStart and onFinish toggle it.
        mProgressContainer.setVisibility(View.GONE);

        final TextView t = (TextView) view.findViewById(R.id.dialog_title);
        t.setTypeface(mRobotoCondensedFont);
        t.setText(getString(R.string.user_profile__settings__auth__title));

        // The hint is assembled as start + " " + MIN_PASS_LENGTH + " " + end, for example "<start>
        // 6 <end>".
        String hintTxtEnd = getString(R.string.edit_text__hint_min_symbol_end);
        String hintTxtStart = getString(R.string.edit_text__hint_min_symbol_start);
        //old_email
        mMainEmailTxt = (EditText) view.findViewById(R.id.new_email_edt);
        // The email is filled in before the watcher is attached, so the prefill does not trigger
        // validation.
        mMainEmailTxt.setText(!TextUtils.isEmpty(mUser.email) ? mUser.email : "");
        mMainEmailTxt.setHint("your@mail.com");
        // Each callback reruns changeEmail, so every keystroke re-validates and may reinstall the
        // OK handler. The callbacks fire in before, on, after order. When the new password is
        // non-empty, onTextChanged first installs the password-first handler. afterTextChanged
        // then overrides it with the email-first handler if the email passes.
        mMainEmailTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                changeEmail();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                changeEmail();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeEmail();

                // mNewPassword1 is assigned further down, but this callback only runs on later
                // user edits, when the field is already set.
                String text=mNewPassword1.getText().toString().trim();
                if (!text.equals("")) {
                    changePass();
                }
            }
        });
        //проверка на соответствие старого паролю паролю пользователя
        mOldPassword = (EditText) view.findViewById(R.id.old_password_edt);
        // The current-password field starts empty and locked with a grey background. changeEmail
        // or changePass unlocks it once its own checks pass.
        mOldPassword.setText("");
        mOldPassword.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mOldPassword.setBackground(getResources().getDrawable(R.drawable.edit_text__silver));
        }

        //new_password1
        mNewPassword1 = (EditText) view.findViewById(R.id.new_password_edt);
        mNewPassword1.setText("");
        // All three callbacks run changePass, so an emptied field gets the required error and a
        // filled one unlocks the repeat and old-password fields.
        mNewPassword1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                changePass();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                changePass();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changePass();
            }
        });
        mNewPassword1.setHint(hintTxtStart + " "
                + MIN_PASS_LENGTH + " " + hintTxtEnd);

        //new_password2
        mNewPassword2 = (EditText) view.findViewById(R.id.new_password_edt_repeat);
        mNewPassword2.setHint(getString(R.string.new_password_repeat));
        // The repeat field stays locked until changePass has seen a non-empty new password.
        mNewPassword2.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNewPassword2.setBackground(getResources().getDrawable(R.drawable.edit_text__silver));
        }

        oldPasswordTextView = (TextView) view.findViewById(R.id.old_password_txv);
        oldPasswordTextView.setTextColor(getResources().getColor(R.color.silver));

        mNewPassword2TextView = (TextView) view.findViewById(R.id.password_txv2);
        mNewPassword2TextView.setTextColor(getResources().getColor(R.color.silver));

        // Read here and not at submit time, so the comparison uses the value stored when the view
        // was built.
        lastPass = AppUtils.getLoginPass(getActivity());

        mOk = (Button) view.findViewById(R.id.ok_btn);
        mOk.setTypeface(mRobotoCondensedFont);
        mOk.setText(String.valueOf(mOk.getText()).toUpperCase());

        final Button cancel = (Button) view.findViewById(R.id.cancel_btn);
        cancel.setTypeface(mRobotoCondensedFont);
        cancel.setText(String.valueOf(cancel.getText()).toUpperCase());
        cancel.setVisibility(View.VISIBLE);
        // Cancel dismisses through the fragment manager by tag and not through this instance.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDialog(getActivity());
            }
        });

        return view;
    }

    /**
     * The checks run in order and each failing one overwrites the error text, so the last failing
     * check's message shows. Once the email passes, this method enables the old-password field and
     * installs the email-first OK handler. A later failing edit only sets an error; the field
     * stays enabled and the installed handler stays.
     */
    private void changeEmail() {
        View focusView;
        mMainEmailTxt.setError(null);
        boolean cancel = false;
        focusView = null;

        // Compared untrimmed against the stored email, so the unchanged address counts as not new.
        // If the stored email is null, this check never fires.
        if (mMainEmailTxt.getText().toString().equals(mUser.email)) {
            mMainEmailTxt.setError(getString(R.string.error_email_new));
            focusView = mMainEmailTxt;
            cancel = true;
        }
        if (InputValidator.isFieldEmpty(
                mMainEmailTxt.getText().toString().trim())) {
            mMainEmailTxt.setError(getString(R.string.error_field_required));
            focusView = mMainEmailTxt;
            cancel = true;
        }
        if (!InputValidator.isEmailValid(
                mMainEmailTxt.getText().toString().trim())) {
            mMainEmailTxt.setError(getString(R.string.error_email_invalid));
            focusView = mMainEmailTxt;
            cancel = true;
        }

        // Whenever cancel is true, focusView was set in the same branch, so requestFocus cannot
        // hit null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            mOldPassword.setEnabled(true);
            oldPasswordTextView.setTextColor(getResources().getColor(R.color.black));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mOldPassword.setBackground(getResources().getDrawable(R.drawable.edit_text__red));
            }
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection, only a toast is shown and no field is validated.
                    if (NetworkUtils.isConnected(getActivity())) {
                        View focusView =null;
                        boolean cancel = false;


                        if (mMainEmailTxt.getText().toString().equals(mUser.email)) {
                            mMainEmailTxt.setError(getString(R.string.error_email_new));
                            focusView = mMainEmailTxt;
                            cancel = true;
                        }

                        if (InputValidator.isFieldEmpty(
                                mMainEmailTxt.getText().toString().trim())) {
                            mMainEmailTxt.setError(getString(R.string.error_field_required));
                            focusView = mMainEmailTxt;
                            cancel = true;
                        }
                        if (!InputValidator.isEmailValid(
                                mMainEmailTxt.getText().toString().trim())) {
                            mMainEmailTxt.setError(getString(R.string.error_email_invalid));
                            focusView = mMainEmailTxt;
                            cancel = true;
                        }
                        // The current password is required in this flow even when only the email
                        // changes.
                        if (!mOldPassword.getText().toString().trim().equals(lastPass)) {
                            mOldPassword.setError(getString(R.string.error_password));
                            focusView = mOldPassword;
                            cancel = true;
                        }

                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            // An empty new password means an email-only change. That path sends
                            // the trimmed email with a null password and shows no toast.
                            if(!mNewPassword1.getText().toString().trim().equals("")){

                                // The mismatch check runs before the length check. Equal entries
                                // therefore have equal lengths, and the two-sided length test
                                // amounts to requiring at least 6 characters. For example, "abc12"
                                // typed twice fails and "abc123" passes.
                                if (!mNewPassword1.getText().toString().trim().equals
                                        (mNewPassword2.getText().toString().trim())) {
                                    mNewPassword1.setError(getString(R.string.error_password_new1));
                                    mNewPassword2.setError(getString(R.string.error_password_new1));
                                    focusView = mNewPassword2;
                                    cancel = true;
                                }
                                if (mNewPassword1.getText().toString().trim().length() < MIN_PASS_LENGTH
                                        && mNewPassword2.getText().toString().trim().length() < MIN_PASS_LENGTH) {
                                    mNewPassword1.setError(getString(R.string.error_password_new));
                                    mNewPassword2.setError(getString(R.string.error_password_new));
                                    focusView = mNewPassword1;
                                    // The second assignment wins, so focus goes to the repeat
                                    // field.
                                    focusView = mNewPassword2;
                                    cancel = true;
                                }
                                if (!mOldPassword.getText().toString().trim().equals(lastPass)) {
                                    mOldPassword.setError(getString(R.string.error_password));
                                    focusView = mOldPassword;
                                    cancel = true;
                                }

                                if (cancel) {
                                    focusView.requestFocus();
                                } else {
                                    // This path passes the email untrimmed, unlike the email-only
                                    // path below, and shows a fixed toast text right after the
                                    // request is started, before any reply.
                                    startEditProfile(
                                            mMainEmailTxt.getText().toString(),
                                            mNewPassword1.getText().toString().trim()

                                    );
                                    Toast.makeText( getActivity() , "Новый пароль войдет в силу после повторного входа в систему", Toast.LENGTH_LONG).show();
                                }

                            }else{
                                startEditProfile(
                                        mMainEmailTxt.getText().toString().trim(),
                                        null);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Only emptiness is checked while typing; matching and length wait for the click. When
     * non-empty, it unlocks the old-password and repeat fields and installs the password-first
     * handler, replacing any email-first one.
     */
    private void changePass() {
        View focusView;
        mNewPassword1.setError(null);
        mNewPassword2.setError(null);
        boolean cancel = false;
        focusView = null;

        // On the first keystroke, beforeTextChanged sees the still-empty field and sets this error
        // briefly. onTextChanged then clears it.
        if (InputValidator.isFieldEmpty(mNewPassword1.getText().toString().trim())) {
            mNewPassword1.setError(getString(R.string.error_field_required));
            focusView = mNewPassword1;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            mOldPassword.setEnabled(true);
            oldPasswordTextView.setTextColor(getResources().getColor(R.color.black));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mOldPassword.setBackground(getResources().getDrawable(R.drawable.edit_text__red));
            }
            mNewPassword2.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNewPassword2.setBackground(getResources().getDrawable(R.drawable.edit_text__red));
            }
            mNewPassword2TextView.setTextColor(getResources().getColor(R.color.black));

            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isConnected(getActivity())) {
                        View focusView=null;
                        boolean cancel = false;


                            // The pair is checked before the email, so password errors are
                            // reported even when the email is also wrong.
                            if (!mNewPassword1.getText().toString().trim().equals
                                    (mNewPassword2.getText().toString().trim())) {

                                //ошибка несовпадение паролей
                                mNewPassword1.setError(getString(R.string.error_password_new1));
                                mNewPassword2.setError(getString(R.string.error_password_new1));
                                focusView = mNewPassword1;
                                focusView = mNewPassword2;
                                cancel = true;

                            }
                            // Both lengths must be below the minimum to fail; see the matching
                            // note in changeEmail for why this still enforces 6 characters.
                            if (mNewPassword1.getText().toString().trim().length() < MIN_PASS_LENGTH
                                    && mNewPassword2.getText().toString().trim().length() < MIN_PASS_LENGTH) {
                                //несоответствие парвил создания пароля
                                mNewPassword1.setError(getString(R.string.error_password_new));
                                mNewPassword2.setError(getString(R.string.error_password_new));
                                focusView = mNewPassword1;
                                focusView = mNewPassword2;
                                cancel = true;
                            }
                            if (!mOldPassword.getText().toString().trim().equals(lastPass)) {
                                //ошибка неправильно введен старый пароль
                                mOldPassword.setError(getString(R.string.error_password));
                                focusView = mOldPassword;
                                cancel = true;
                            }

                            if (cancel) {
                                focusView.requestFocus();
                            } else {

                                // If the email still equals the stored one, only the password is
                                // sent, with a null email. For example, keeping the address and
                                // typing "abc123" twice calls startEditProfile(null, "abc123").
                                if(!mMainEmailTxt.getText().toString().equals(mUser.email)){
                                    //Если email не равен старому email
                                    if (mMainEmailTxt.getText().toString().equals(mUser.email)) {
                                        //ошибка email молжен отличаться от старого
                                        mMainEmailTxt.setError(getString(R.string.error_email_new));
                                        focusView = mMainEmailTxt;
                                        cancel = true;
                                    }

                                    if (InputValidator.isFieldEmpty(
                                            mMainEmailTxt.getText().toString().trim())) {
                                        //ошибка email required
                                        mMainEmailTxt.setError(getString(R.string.error_field_required));
                                        focusView = mMainEmailTxt;
                                        cancel = true;
                                    }
                                    if (!InputValidator.isEmailValid(
                                            mMainEmailTxt.getText().toString().trim())) {
                                        //ошибка email не верно введен
                                        mMainEmailTxt.setError(getString(R.string.error_email_invalid));
                                        focusView = mMainEmailTxt;
                                        cancel = true;
                                    }
                                    // The old password is checked again here after the earlier
                                    // check in this handler.
                                    if (!mOldPassword.getText().toString().trim().equals(lastPass)) {
                                        //ошибка старый пароль не распознан
                                        mOldPassword.setError(getString(R.string.error_password));
                                        focusView = mOldPassword;
                                        cancel = true;
                                    }
                                    if (cancel) {
                                        focusView.requestFocus();
                                    } else {
                                        //Если email успешно введен
                                        startEditProfile(
                                                mMainEmailTxt.getText().toString(),
                                                mNewPassword1.getText().toString().trim()
                                        );
                                        // The toast is shown as soon as the request is started,
                                        // not after the server replies.
                                        Toast.makeText(getActivity(), getString(R.string.new_password_start), Toast.LENGTH_LONG).show();
                                    }

                                }else{
                                    //Если email равен старому email

                                    startEditProfile(
                                            null,
                                            mNewPassword1.getText().toString().trim()
                                    );
                                    Toast.makeText(getActivity(), getString(R.string.new_password_start), Toast.LENGTH_LONG).show();
                                }
                            }
                    }  else {
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * The email and password fill two positional slots of setUserSettings, with null in every
     * other slot. Either argument may be null: the password is null in the email-only flow and the
     * email is null in the password-only flow. Each call starts a new request; nothing here blocks
     * a second click while one is running.
     */
    private void startEditProfile(String email, String password) {
        // Copied into a final local so the anonymous handler can read it in onSuccess.
        final String newEmail = email;
        RoadSdk.getInstance().setUserSettings(null,
                null, null, email, null, null, null, null, null, null, password,
                new JsonRpcObjectResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The reply can arrive after the dialog is gone. The isAdded check keeps
                        // getActivity and the view fields from being used on a detached fragment.
                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.VISIBLE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            mProgressContainer.startAnimation(anim);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (isAdded()) {
                            mProgressContainer.setVisibility(View.GONE);
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                            mProgressContainer.startAnimation(anim);
                        }

                    }

                    @Override
                    public void onSuccess(String action, JsonRpcObjectMessage response) {
                        if (isAdded()) {
                            // A null or empty email is skipped, so a password-only change leaves
                            // the saved login email as it was.
                            if (!TextUtils.isEmpty(newEmail)) {
                                AppUtils.setLoginEmail(getActivity(), newEmail);

                            }
                            // The dialog does not dismiss itself on success; closing it and any
                            // follow-up are left to the caller's listener. A rebuilt dialog has no
                            // listener and falls to the error branch.
                            if (mOkBtnOnClickListener != null) {
                                mOkBtnOnClickListener.onClick(mOk);
                            } else {
                                AppUtils.showErrorMessage(getActivity(), 1003);
                            }
                        }

                    }

                    @Override
                    public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
                        if (isAdded()) {
                            // The server's error code and the context go to ErrorList; the fields
                            // and the progress state are left unchanged here.
                            ErrorList.getErrorList(response.getErrorCode(), getContext());
                        }
                    }
                });
    }
}
