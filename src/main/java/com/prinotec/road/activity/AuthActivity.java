/*
 * Hosts the sign-in screen: onCreate builds the wrapped layout with hidden progress and error
 * panels, and onResume puts a fresh login fragment into the content frame only while no fragment
 * is held yet. The shown fragment lives in mContent, which is saved into the instance state and
 * restored in onCreate, so a recreated activity keeps its fragment instead of starting over.
 * Public methods let callers show or hide the progress and error panels, swap the content
 * fragment, or leave through enterToApp, which starts MainActivity and finishes this one. Back
 * presses and activity results are passed on to the current fragment.
 */
package com.prinotec.road.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.R;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.auth.AuthLoginFragment;
import com.prinotec.road.view.ActionBarHybrid;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public class AuthActivity extends BaseActivity {
    public static final String TAG = "AuthActivity";
    public static final String ACTION_MAIN = "com.prinotec.road.activity.auth.MAIN";

    // initial progress layout
    private LinearLayout mProgContainer;

    private BaseFragment mContent;

    private SmoothProgressBar mLoadingProgressBar;

    // error layout
    private RelativeLayout mErrContainer;
    private TextView mErrText;
    private ImageView mErrIcon;
    private Button mErrBtn;

    private Animation mAnimIn;

    /**
     * When the caller is SplashScreenActivity, NEW_TASK together with CLEAR_TASK empties the
     * current task, so this activity becomes its root and back cannot return to the splash screen;
     * any other caller gets an intent that just stacks on its task.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(AuthActivity.ACTION_MAIN);

        if (context instanceof SplashScreenActivity){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTracker is assigned in BaseActivity.onCreate, so this line must follow super.onCreate;
        // the base class has already sent a screen view under getTag(), which returns this same
        // TAG.
        mTracker.setScreenName(TAG);

        // set base content view
        setContentView(R.layout.activity__auth);

        getActionBarHybrid().setVisibility(ActionBarHybrid.VISIBILITY__VISIBLE);

        mAnimIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        // initial progress layout
        mProgContainer = (LinearLayout) findViewById(R.id.auth_main__prog_container);
        // Both panels start hidden; showProgressLayout and showErrorLayout reveal them.
        mProgContainer.setVisibility(View.GONE);
        TextView progTitle = (TextView) findViewById(R.id.auth_main__prog_txt);
        Typeface mRobotoCondensedFont = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        progTitle.setTypeface(mRobotoCondensedFont);

        // error layout
        mErrContainer = (RelativeLayout) findViewById(R.id.auth_main__err_container);
        mErrContainer.setVisibility(View.GONE);

        mLoadingProgressBar = (SmoothProgressBar) findViewById(R.id.loading_start_prog_progressbar);
        // Indeterminate drawable for the loading bar, two mirrored, reversed sections; the bar is
        // only shown together with the progress panel.
        SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(this)
                .color(getResources().getColor(R.color.main__actionbar_bg_bottom_line))
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(2)
                .separatorLength(getResources().getDimensionPixelSize(R.dimen.abh__loading_progressbar_separator_length))
                .speed(1.0f)
                .reversed(true)
                .mirrorMode(true)
                .build();

        mLoadingProgressBar.setIndeterminateDrawable(progressDrawable);
        mLoadingProgressBar.setVisibility(View.GONE);

        mErrText = (TextView) findViewById(R.id.auth_main__err_text);
        mErrIcon = (ImageView) findViewById(R.id.auth_main__err_icon);
        mErrBtn = (Button) findViewById(R.id.auth_main__err_btn);

        // A restored mContent makes the null check in onResume skip the login fragment, so the
        // fragment that was visible before recreation stays.
        if (savedInstanceState != null) {
            // restore reference to visible fragment
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground; the null check limits the login
        // fragment to the first time no fragment is held.
        if (mContent == null) {
            checkUserAuthentication();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContent != null) {
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        }
    }

    @Override
    public void onBackPressed() {
        if (mContent != null){
            // A fragment returning true has not consumed the press, so the activity finishes; with
            // no fragment it finishes at once.
            if (mContent.onBackPressed()) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA pixel format for the window surface once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests started by a fragment carry its index in the upper bits and are already
        // dispatched to it by the base class.
        if (mContent != null && (requestCode >> 16) == 0) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void switchContent(BaseFragment fragment) {
        if (fragment != null) {
            // A null fragment is ignored. mContent is set before the asynchronous commit, so
            // getContent() returns the new fragment right away.
            mContent = fragment;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.replace(R.id.content_frame, mContent);
            ft.commit();
        }
    }

    public BaseFragment getContent() {
        return mContent;
    }

    public void showProgressLayout() {
        if (mProgContainer != null){
            // The visibility check keeps repeated calls from restarting the fade-in animation.
            if (mProgContainer.getVisibility() != View.VISIBLE) {
                mProgContainer.setVisibility(View.VISIBLE);
                mProgContainer.startAnimation(mAnimIn);

                mLoadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideProgressLayout() {
        if (mProgContainer != null){
            // Hiding has no animation and also hides the loading bar shown with the panel.
            mProgContainer.setVisibility(View.GONE);
            mLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    public boolean isProgressLayoutVisible(){
        return (mProgContainer != null && mProgContainer.getVisibility() == View.VISIBLE);
    }

    public void showErrorLayout(String txt, String btnTxt, int iconId, View.OnClickListener retryListener) {
        if (mErrContainer != null) {
            // Text, icon, button label and listener are replaced on every call, even when the
            // panel is already visible; only the fade-in is limited to the first show. An iconId
            // of 0 gives a transparent drawable, and a null or empty btnTxt gives the OK string.
            mErrText.setText(txt);
            mErrIcon.setImageResource(iconId == 0 ? R.drawable.bg_transparent : iconId);
            mErrBtn.setText(TextUtils.isEmpty(btnTxt) ? getString(R.string.button_ok) : btnTxt);
            mErrBtn.setOnClickListener(retryListener);

            if (mErrContainer.getVisibility() != View.VISIBLE) {
                mErrContainer.setVisibility(View.VISIBLE);
                mErrContainer.startAnimation(mAnimIn);
            }
        }
    }

    public void hideErrorLayout() {
        if (mErrContainer != null){
            mErrContainer.setVisibility(View.GONE);
        }
    }

    public boolean isErrorLayoutVisible(){
        return (mErrContainer != null && mErrContainer.getVisibility() == View.VISIBLE);
    }

    public void enterToApp(){
        // MainActivity's intent carries CLEAR_TASK, and finish() removes this activity in any
        // case.
        startActivity(MainActivity.getIntent(this));
        finish();
    }

    private void checkUserAuthentication() {
        switchContent(AuthLoginFragment.newInstance());
    }

    public void syncAppUserData(String userId) {
        // Goes straight into the main app through enterToApp().
        enterToApp();
    }
}
