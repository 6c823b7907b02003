/*
 * Builds a custom action bar that stacks a status-bar spacer, a back button, a title or custom
 * view, an action button, a second background layer and a pull-to-refresh loading strip. Callers
 * never touch the views directly: they change state through the ActionBarHybrid returned by
 * getActionBarHybrid(), and each override in the inner subclass forwards the change to the base
 * class and then updates the matching view. Drawer height (the bar height plus the status-bar
 * height on KitKat and later) sizes this layout, the second background, the loading strip and an
 * optional external margin view. An attached ABHListView reports slide progress, which fades in
 * the loading strip and starts loading at 95 percent. setActivity must be called before
 * setAbhListView, or the list view receives a null activity.
 */
package com.prinotec.road.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.PrefUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

/**
 * Root view of the bar; it holds the inflated abh_layout as its single child.
 */
public class ActionBarHybridLayout extends RelativeLayout {

    private static final String TAG_DEBUG = "ActionBarHybridLayout";

    /**
     * Created during field initialization, which runs before the constructor body, so the
     * constructor can already call getDrawerHeight on it.
     */
    private ActionBarHybridLocal mActionBarHybrid = new ActionBarHybridLocal();
    
    private Context mContext;

    /**
     * Supplied from outside and null until setContentMarginView is called; the visibility switch
     * checks for null before touching it.
     */
    private LinearLayout mContentMarginView;

    private View mView;

    private FrameLayout mStatusMargin;

    private RelativeLayout mBgImgSecond;
    
    private Button mBackBtn;

    private ImageButton mActionBtn01;

    private ImageView mBackBtnArrow, mBackBtnIcon;

    private TextView mTitle, mSubTitle, mNotifCounter;

    private LinearLayout mTitleViewLayout, mCustomViewLayout;

    private Button mTitleBtn;

    private TextView mLoadingTitle;

    private RelativeLayout mLoadingLayout;

    private LinearLayout mLoadingProgressLayout;

    private SmoothProgressBar mLoadingProgressBar;

    private int mStatusBarHeight;

    /**
     * Null until setActivity; setAbhListView passes it on to each list view as it is attached.
     */
    private FragmentActivity mActivity;

    /**
     * Optional; setShowShadowBottom changes only the stored flag while this is null.
     */
    private View mShadowBottom;

    /**
     * The context must be a FragmentActivity, because it is cast to one here and again in
     * getStatusHeight; any other context throws ClassCastException.
     */
    public ActionBarHybridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        // layout
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so the XML root can be added by hand as the only child.
        mView = inflater.inflate(R.layout.abh_layout, this, false);
        addView(mView);

        // status margin layout
        mStatusMargin = (FrameLayout)  mView.findViewById(R.id.abh__statusbar_margin);
        // Below KitKat the spacer is GONE, so getStatusHeight returns 0 and the drawer height is
        // just abh__height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // set statusbar height, falling back to the stored value
            ViewGroup.LayoutParams sbParams = mStatusMargin.getLayoutParams();
            // The measured status-bar height is preferred; if it is 0 the stored preference is
            // used, and if that is also 0 the measured value is read again and saved.
            sbParams.height = DeviceUtils.getStatusBarHeight((FragmentActivity)context);
            if (sbParams.height == 0) {
                sbParams.height = PrefUtils.getStatusBarHeight(context);
                if (sbParams.height == 0) {
                    sbParams.height = DeviceUtils.getStatusBarHeight((FragmentActivity)context);
                    PrefUtils.setStatusBarHeight(context, sbParams.height);
                }
            }
            mStatusMargin.setLayoutParams(sbParams);
            mStatusMargin.setBackgroundColor(getResources().getColor(R.color.transparent));
            mStatusMargin.setVisibility(View.VISIBLE);
        } else {
            mStatusMargin.setVisibility(View.GONE);
        }

        // back button
        mBackBtn = (Button) mView.findViewById(R.id.abh_view__back_btn);
        mBackBtn.setOnClickListener(onClickListener);

        // action button 01
        mActionBtn01 = (ImageButton) mView.findViewById(R.id.abh_view__action_btn_1);
        mActionBtn01.setOnClickListener(onClickListener);

        // back button images
        mBackBtnArrow = (ImageView) mView.findViewById(R.id.abh_view__back_arrow_img);
        mBackBtnIcon = (ImageView) mView.findViewById(R.id.abh_view__back_icon_img);

        // background image second
        mBgImgSecond = (RelativeLayout) mView.findViewById(R.id.abh_view__bg_second_layout);
        // This has to come after the status margin setup, because getDrawerHeight reads
        // mStatusMargin's visibility; calling it earlier would throw a NullPointerException.
        ViewGroup.LayoutParams biParams = mBgImgSecond.getLayoutParams();
        biParams.height = mActionBarHybrid.getDrawerHeight();
        mBgImgSecond.setLayoutParams(biParams);

        // title
        mTitle = (TextView) mView.findViewById(R.id.abh_view__title_txt);
        Typeface mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
        mTitle.setTypeface(mRobotoCondensedFont);

        // subtitle
        mSubTitle = (TextView) mView.findViewById(R.id.abh_view__subtitle_txt);
        Typeface mRobotoLightFont = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
        mSubTitle.setTypeface(mRobotoLightFont);

        // title button
        mTitleBtn = (Button) mView.findViewById(R.id.abh_view__title_btn);
        mTitleBtn.setOnClickListener(onClickListener);
        // The title button stays hidden until setOnTitleBtnClickListener receives a non-null
        // listener.
        mTitleBtn.setVisibility(GONE);

        // Notification counter
        mNotifCounter = (TextView) mView.findViewById(R.id.abh_view__notif_counter_size);
        mNotifCounter.setTypeface(mRobotoLightFont);
        // The counter stays hidden until setNotificationViewValue gets a non-zero value.
        mNotifCounter.setVisibility(GONE);

        // title layout
        mTitleViewLayout = (LinearLayout) mView.findViewById(R.id.abh_view__title_layout);
        mCustomViewLayout = (LinearLayout) mView.findViewById(R.id.abh_view__custom_view_layout);

        // loading
        mLoadingTitle = (TextView) mView.findViewById(R.id.abh_view__loading_txt);
        mLoadingTitle.setTypeface(mRobotoCondensedFont);

        mLoadingLayout = (RelativeLayout) mView.findViewById(R.id.abh_view__loading_layout);
        ViewGroup.LayoutParams loadParams = mLoadingLayout.getLayoutParams();
        loadParams.height = mActionBarHybrid.getDrawerHeight();
        mLoadingLayout.setLayoutParams(loadParams);
        // Starts hidden; it is shown either by a slide on the list view or by setLoading(true).
        mLoadingLayout.setVisibility(GONE);

        mLoadingProgressLayout = (LinearLayout) mView.findViewById(R.id.abh_view__loading_start_prog_layout);
        // The progress layout is shown at first and is stretched horizontally by onSlide; once
        // loading starts it swaps places with the SmoothProgressBar.
        mLoadingProgressLayout.setVisibility(VISIBLE);

        mLoadingProgressBar = (SmoothProgressBar) mView.findViewById(R.id.abh_view__loading_start_prog_progressbar);
        // Indeterminate white bar with two mirrored sections, moving in reverse and slowing down
        // through a DecelerateInterpolator.
        SmoothProgressDrawable progressDrawable = new SmoothProgressDrawable.Builder(context)
                .color(mContext.getResources().getColor(R.color.white))
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(2)
                .separatorLength(mContext.getResources().getDimensionPixelSize(R.dimen.abh__loading_progressbar_separator_length))
                .speed(1)
                .reversed(true)
                .mirrorMode(true)
                .build();
        mLoadingProgressBar.setIndeterminateDrawable(progressDrawable);
        mLoadingProgressBar.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Overrides whatever height the XML gave this view so that it matches the drawer height,
        // which includes the status bar.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = mActionBarHybrid.getDrawerHeight();
        this.setLayoutParams(layoutParams);
    }

    public ActionBarHybrid getActionBarHybrid() {
        return mActionBarHybrid;
    }

    /**
     * Sizes the given view to the drawer height; visibility values 1 and 2 later show or hide it.
     */
    public void setContentMarginView(LinearLayout linearLayout) {
        this.mContentMarginView = linearLayout;

        ViewGroup.LayoutParams params = mContentMarginView.getLayoutParams();
        params.height = mActionBarHybrid.getDrawerHeight();
        mContentMarginView.setLayoutParams(params);
    }

    /**
     * Must be called before setAbhListView, because the activity is handed over at attach time and
     * is not passed again later.
     */
    public void setActivity(FragmentActivity activity) {
        this.mActivity = activity;
    }

    public void setShadowBottomView(View vShadowBottom) {
        this.mShadowBottom = vShadowBottom;
    }

    /**
     * Every override calls the base implementation and then reflects the new state in the views;
     * the getters overridden at the end compute values from the views instead of storing them.
     */
    private class ActionBarHybridLocal extends ActionBarHybrid {

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);

            // 0 hides the whole bar, while 1 and 2 both show it; they differ only in whether the
            // content margin view is shown or hidden. Any other value changes only the base state.
            switch (visibility) {
                case 0:
                    // hide drawer
                    ActionBarHybridLayout.this.setVisibility(View.GONE);
                    break;
                case 1:
                    // show drawer
                    ActionBarHybridLayout.this.setVisibility(View.VISIBLE);
                    // show top margin view
                    if (mContentMarginView != null && mContentMarginView.getVisibility() != View.VISIBLE)
                        mContentMarginView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // show drawer
                    ActionBarHybridLayout.this.setVisibility(View.VISIBLE);
                    // hide top margin view
                    if (mContentMarginView != null && mContentMarginView.getVisibility() != View.GONE)
                        mContentMarginView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void setTitle(String title) {
            super.setTitle(title);
            mTitle.setText(title);
            // A null or empty title collapses the text view so that it takes no space.
            mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setTitle(String title, boolean anim) {
            super.setTitle(title, anim);
            mTitle.setText(title);
            mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setOnTitleBtnClickListener(View.OnClickListener onTitleBtnClickListener) {
            super.setOnTitleBtnClickListener(onTitleBtnClickListener);
            // Passing null hides the button again, which is how setBackBtnVisible removes it.
            mTitleBtn.setVisibility(onTitleBtnClickListener != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setTitleColor(int color) {
            super.setTitleColor(color);
            mTitle.setTextColor(color);
        }

        @Override
        public void setSubTitle(String subTitle) {
            super.setSubTitle(subTitle);
            mSubTitle.setText(subTitle);
            mSubTitle.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setSubTitleColor(int color) {
            super.setSubTitleColor(color);
            mSubTitle.setTextColor(color);
        }

        @Override
        public void setBackBtnVisible(boolean isVisible) {
            super.setBackBtnVisible(isVisible);
            // Views are only touched when the visibility really changes, so repeated calls with
            // the same value leave the layout as it is.
            if (isVisible) {
                if (mBackBtn.getVisibility() != View.VISIBLE) {
                    mBackBtnIcon.setVisibility(View.VISIBLE);
                    mBackBtn.setVisibility(View.VISIBLE);
                    // update title layout margin
                    RelativeLayout.LayoutParams tvlParams = (RelativeLayout.LayoutParams) mTitleViewLayout.getLayoutParams();
                    tvlParams.setMargins(0, 0, 0, 0);
                    mTitleViewLayout.setLayoutParams(tvlParams);
                    // remove title button
                    setOnTitleBtnClickListener(null);
                }
            } else {
                if (mBackBtn.getVisibility() != View.GONE) {
                    mBackBtnIcon.setVisibility(View.GONE);
                    mBackBtn.setVisibility(View.GONE);
                    // update title layout margin
                    RelativeLayout.LayoutParams tvlParams = (RelativeLayout.LayoutParams) mTitleViewLayout.getLayoutParams();
                    // Without a back button, the title gets the abh__main_title_margin_left indent
                    // in place of the button.
                    tvlParams.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.abh__main_title_margin_left), 0, 0, 0);
                    mTitleViewLayout.setLayoutParams(tvlParams);
                }
            }
        }

        @Override
        public void setBackBtnIconResId(int resId) {
            super.setBackBtnIconResId(resId);
            // A resId of 0 is ignored, so the previous image stays; the same holds for the arrow
            // and the action button icon.
            if (resId != 0)
                mBackBtnIcon.setImageResource(resId);
        }

        @Override
        public void setBackBtnArrowResId(int resId) {
            super.setBackBtnArrowResId(resId);
            if (resId != 0)
                mBackBtnArrow.setImageResource(resId);
        }

        @Override
        public void setBackBtnArrowVisible(boolean visible) {
            super.setBackBtnArrowVisible(visible);
            mBackBtnArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setBackBtnBgVisible(boolean visible) {
            super.setBackBtnBgVisible(visible);
            // Hiding the background swaps in a transparent drawable rather than clearing it.
            mBackBtnIcon.setBackgroundResource(visible ? R.drawable.abh__action_btn_bg : R.drawable.bg_transparent);
        }

        @Override
        public void setCustomView(View view) {
            super.setCustomView(view);
            // At most one custom view is kept: earlier children are removed first, and passing
            // null just empties the container.
            if (mCustomViewLayout.getChildCount() != 0) mCustomViewLayout.removeAllViews();
            if (view != null) {
                mCustomViewLayout.addView(view);
            }
        }

        @Override
        public void setCustomViewVisibility(boolean visible) {
            super.setCustomViewVisibility(visible);
            int vis = visible ? View.VISIBLE : View.GONE;
            // The title layout always takes the opposite visibility of the custom view, but only
            // when the custom view's visibility actually changes.
            if (mCustomViewLayout.getVisibility() != vis) {
                mCustomViewLayout.setVisibility(vis);
                mTitleViewLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void setCustomViewVisibility(boolean visible, boolean hideTitleView) {
            super.setCustomViewVisibility(visible, hideTitleView);
            int vis = visible ? View.VISIBLE : View.GONE;
            if (mCustomViewLayout.getVisibility() != vis) {
                mCustomViewLayout.setVisibility(vis);
                // Same as the one-argument version, except that the title layout is left alone
                // when hideTitleView is false.
                if (hideTitleView) mTitleViewLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void setStatusBarBgColor(int colorResId) {
            super.setStatusBarBgColor(colorResId);
            if (mStatusMargin != null)
                mStatusMargin.setBackgroundColor(colorResId);
        }

        @Override
        public void setBgSecondResId(int resId) {
            // The old id is read before super stores the new one, so nothing is redrawn when the
            // same id is set again; for example, a second clear() leaves the green background as
            // it is.
            int old = getBgSecondResId();
            super.setBgSecondResId(resId);
            if (resId != old) {
                // An id of 0 resets the layer to the transparent drawable.
                if (resId != 0) {
                    try {
                        mBgImgSecond.setBackgroundResource(resId);
                    } catch (Exception ex) {
                        // not a drawable resource, use the value as a color
                        L.ex(ex);
                        mBgImgSecond.setBackgroundColor(resId);
                    }
                } else {
                    mBgImgSecond.setBackgroundResource(R.drawable.bg_transparent);
                }
            }
        }

        @Override
        public void setBgSecondAlpha(float alpha) {
            // The previous alpha is captured before super so that the view alpha is set only on an
            // actual change.
            float old = getBgSecondAlpha();
            super.setBgSecondAlpha(alpha);
            L.d("ActionBarHybridLayout setBgSecondAlpha() bgSecondAlpha = " + alpha);
            if (alpha != old) {
                mBgImgSecond.setAlpha(alpha);
            }
        }

        @Override
        public void setBgSecondAlphaVsAnim(float alpha, long duration) {
            L.d("ActionBarHybridLayout setBgSecondAlpha() BgSecondAlphaVsAnim = " + alpha);
            // The start value is read before super is called, so the animation runs from the
            // current alpha to the new one; for example, 1 to 0 over the given duration.
            ObjectAnimator.ofFloat(mBgImgSecond, "alpha", new float[]{getBgSecondAlpha(), alpha})
                    .setDuration(duration)
                    .start();
            super.setBgSecondAlphaVsAnim(alpha, duration);
        }

        @Override
        public void setActionBtnIconResId(int resId) {
            super.setActionBtnIconResId(resId);
            if (resId != 0)
                mActionBtn01.setImageResource(resId);
        }

        @Override
        public void setActionBtnVisibility(boolean visible) {
            super.setActionBtnVisibility(visible);
            mActionBtn01.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setActionBtnBgVisible(boolean visible) {
            super.setActionBtnBgVisible(visible);
            mActionBtn01.setBackgroundResource(visible ? R.drawable.abh__action_btn_bg : R.drawable.bg_transparent);
        }

        @Override
        public void setAbhListView(ABHListView abhListView) {
            super.setAbhListView(abhListView);
            if (abhListView != null) {
                // Hooks the list view's slide callbacks to onSlideProgressListener below; a null
                // list view only clears the base reference.
                abhListView.setActivity(mActivity);
                abhListView.setOnSlideProgressListener(onSlideProgressListener);
            }
        }
        
        @Override
        public void setLoadingAlpha(float alpha) {
            super.setLoadingAlpha(alpha);
            L.d("ActionBarHybridLayoutsetLoadingAlpha() " + alpha);
            mLoadingLayout.setAlpha(alpha);
        }

        @Override
        public void setLoadingAlpha(float alpha, long duration) {
            L.d("ActionBarHybridLayoutsetLoadingAlpha() " + alpha + "/" + duration);
            super.setLoadingAlpha(alpha, duration);
            ObjectAnimator.ofFloat(mLoadingLayout, "alpha", new float[]{getLoadingAlpha(), alpha})
                    .setDuration(duration)
                    .start();
        }

        @Override
        public void setLoadingVisible(boolean visible) {
            super.setLoadingVisible(visible);
            L.d("ActionBarHybridLayoutsetLoadingVisible() " + visible);
            if (visible) {
                // Visibility is only changed when it differs from the current one.
                if (mLoadingLayout.getVisibility() != View.VISIBLE) mLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                if (mLoadingLayout.getVisibility() != View.GONE) mLoadingLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void setLoading(boolean isLoading) {
            // The previous state is read before super.setLoading so that the comparison below sees
            // the old value.
            boolean lastLoadingState = getActionBarHybrid().isLoading();
            super.setLoading(isLoading);
            L.d("ActionBarHybridLayout setLoading() isLoading != lastLoadingState: " + (isLoading != lastLoadingState));
            L.d("ActionBarHybridLayout setLoading() isLoading && getActionBarHybrid().getLoadingAlpha() == 0: " + (isLoading && getActionBarHybrid().getLoadingAlpha() == 0));
            if (isLoading != lastLoadingState) {
                // This branch only runs when loading starts while the strip is fully transparent,
                // for example a programmatic start with no slide: the strip fades to 1 over 200 ms
                // and the progress bar replaces the progress layout. A start triggered by a slide
                // leaves the alpha non-zero and falls to the else branch.
                if (isLoading && getActionBarHybrid().getLoadingAlpha() == 0) {
                    ActionBarHybrid abh = getActionBarHybrid();
                    abh.setLoadingVisible(true);
                    abh.setLoadingAlpha(1f, 200);
                    mLoadingProgressLayout.setVisibility(GONE);
                    mLoadingProgressBar.setVisibility(VISIBLE);
                } else {
                    if (!isLoading) {
                        ActionBarHybrid abh = getActionBarHybrid();
                        abh.setLoadingVisible(false);
                        abh.setLoadingAlpha(0, 200);
                    }
                    // Reached when loading starts with a visible strip or when loading stops; the
                    // progress views are swapped only if an external loading listener is
                    // registered.
                    onLoadingStateListener.onLoadingStateChange(mLoadingTitle, isLoading);
                }
            }
        }

        @Override
        public void setLoadingTitle(String loadingTitle) {
            super.setLoadingTitle(loadingTitle);
            mLoadingTitle.setText(loadingTitle);
        }

        @Override
        public void setLoadingBgColor(int bgColor) {
            super.setLoadingBgColor(bgColor);
            mLoadingLayout.setBackgroundColor(bgColor);
        }

        @Override
        public void clear() {
            super.clear();

            // Resets through the overrides: the loading strip is hidden and faded to 0, the second
            // background becomes the opaque green drawable, the loading text goes back to its
            // default and the bottom shadow is shown.
            ActionBarHybrid abh = getActionBarHybrid();
            abh.setLoadingVisible(false);
            abh.setLoadingAlpha(0, 200);

            abh.setBgSecondResId(R.drawable.bg__abh__green);
            abh.setBgSecondAlpha(1f);

            mLoadingTitle.setText(mContext.getString(R.string.updating_vs_dots));

            abh.setShowShadowBottom(true);
        }

        @Override
        public void setShowShadowBottom(boolean showShadowBottom) {
            super.setShowShadowBottom(showShadowBottom);
            // Has no visible effect until setShadowBottomView has provided a view.
            if (mShadowBottom != null)
                mShadowBottom.setVisibility(showShadowBottom ? VISIBLE : GONE);
        }

        @Override
        public int getDrawerHeight() {
            // Computed on every call rather than cached; for example, a 168 px bar with a 72 px
            // status bar gives 240 px on KitKat and later, and 168 px on older versions.
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.abh__height);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int sbHeight = getStatusHeight();
                height += sbHeight;
            }
            return height;
        }

        @Override
        public int getStatusHeight() {
            // The status height is counted only while the spacer is visible, which the constructor
            // arranges for KitKat and later; it uses the same measured, stored, then
            // measured-again fallback as the constructor.
            if (mStatusMargin.getVisibility() == VISIBLE) {
                FragmentActivity activity = (FragmentActivity) getContext();
                int height = DeviceUtils.getStatusBarHeight(activity);
                if (height == 0) {
                    height = PrefUtils.getStatusBarHeight(activity);
                    if (height == 0) {
                        height = DeviceUtils.getStatusBarHeight(activity);
                        PrefUtils.setStatusBarHeight(activity, height);
                    }
                }
                return height;
            } else {
                return 0;
            }
        }

        @Override
        public void setNotificationViewValue(int value) {
            super.setNotificationViewValue(value);
            // 0 hides the counter, while any other value, negative ones included, is displayed. A
            // fade runs only on a visibility change, so going from 3 to 5 just updates the text.
            boolean visible = value != 0;
            if (visible) {
                mNotifCounter.setText(String.valueOf(value));
            }
            if (visible && mNotifCounter.getVisibility() != VISIBLE) {
                mNotifCounter.setVisibility(VISIBLE);
                mNotifCounter.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
            } else if (!visible && mNotifCounter.getVisibility() != GONE) {
                mNotifCounter.setVisibility(GONE);
                mNotifCounter.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));
            }
        }
    }

    // event onclick
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click is routed to the listener stored in the base class for that button; a
            // missing listener makes the click a no-op.
            switch (v.getId()) {
                case R.id.abh_view__back_btn:
                    if (getActionBarHybrid().getOnBackBtnClickListener() != null) {
                        getActionBarHybrid().getOnBackBtnClickListener().onClick(v);
                    }
                    break;

                case R.id.abh_view__action_btn_1:
                    if (getActionBarHybrid().getOnActionBtnClickListener() != null) {
                        getActionBarHybrid().getOnActionBtnClickListener().onClick(v);
                    }
                    break;

                case R.id.abh_view__title_btn:
                    if (getActionBarHybrid().getOnTitleBtnClickListener() != null) {
                        getActionBarHybrid().getOnTitleBtnClickListener().onClick(v);
                    }
                    break;
            }
        }
    };

    /**
     * Translates list-view slide percentages into loading-strip alpha; every callback does nothing
     * while loading is already active.
     */
    private ABHListView.OnSlideProgressListener onSlideProgressListener = new ABHListView.OnSlideProgressListener() {
        @Override
        public void onSlideStart(int percentage) {
            ActionBarHybrid abh = getActionBarHybrid();
            L.d("ActionBarHybridLayout onSlideStart: " + percentage + " isLoading: " + abh.isLoading());
            if (!abh.isLoading()) {
                // Percentage maps linearly to alpha, so 40 gives 0.4.
                abh.setLoadingAlpha(percentage / 100f);
            }
        }

        @Override
        public void onSlideStop(int percentage) {
            ActionBarHybrid abh = getActionBarHybrid();
            L.d("ActionBarHybridLayout onSlideStop: " + percentage + " isLoading: " + abh.isLoading());
            // A slide released at 95 percent or less fades the strip back to 0 over 200 ms, unless
            // it is already at 0.
            if (!abh.isLoading() && percentage <= 95) {
                if (abh.getLoadingAlpha() != 0) {
                    abh.setLoadingAlpha(0, 200);
                }
            }
        }

        @Override
        public void onSlide(int percentage) {
            ActionBarHybrid abh = getActionBarHybrid();
            L.d("ActionBarHybridLayout onSlide: " + percentage + " isLoading: " + abh.isLoading());
            if (!abh.isLoading()) {
                if (!abh.isLoadingVisible()) {
                    abh.setLoadingVisible(true);
                }
                // For example, at 60 percent the strip is at 0.6 alpha and the progress layout is
                // at 0.6 of its width.
                abh.setLoadingAlpha(percentage / 100f);
                mLoadingProgressLayout.setScaleX(percentage / 100f);
                // Reaching 95 percent starts loading, and later callbacks are skipped because
                // isLoading() is then true.
                if (percentage >= 95) {
                    abh.setLoading(true);
                }
            }
        }
    };

    /**
     * Acts as a gate: without a listener registered on the base class, the progress views are not
     * swapped and nothing is forwarded.
     */
    private ActionBarHybrid.OnLoadingStateListener onLoadingStateListener = new ActionBarHybrid.OnLoadingStateListener() {
        @Override
        public void onLoadingStateChange(TextView tvLoadingTitle, boolean isLoading) {
            // Loading shows the animated bar and hides the progress layout, and the reverse
            // happens when loading stops; the caller then gets the loading title view so it can
            // change the text.
            if (getActionBarHybrid().getOnLoadingStateListener() != null) {
                if (isLoading) {
                    mLoadingProgressLayout.setVisibility(GONE);
                    mLoadingProgressBar.setVisibility(VISIBLE);
                } else {
                    mLoadingProgressLayout.setVisibility(VISIBLE);
                    mLoadingProgressBar.setVisibility(GONE);
                }
                getActionBarHybrid().getOnLoadingStateListener().onLoadingStateChange(tvLoadingTitle, isLoading);
            }
        }
    };
}
