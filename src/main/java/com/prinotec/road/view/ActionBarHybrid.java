/*
 * An abstract holder for action bar settings: the title and subtitle, back and action buttons, a
 * custom view, a second background, progress and loading states, the bottom shadow and a
 * notification value. Each setter here only stores its value, and most fields have a matching
 * getter that returns it unchanged. Overloads that take an animation flag, a duration or a
 * hideTitleView flag store the same field as the plain setter and ignore the extra argument. clear
 * and setStatusBarBgColor do nothing, and getDrawerHeight and getStatusHeight return 0.
 */
package com.prinotec.road.view;

import android.view.View;
import android.widget.TextView;

public abstract class ActionBarHybrid {
	/**
	 * Values meant for setVisibility; setVisibility stores any int without checking it against
	 * these three.
	 */
	public static final int VISIBILITY__GONE = 0;
	public static final int VISIBILITY__VISIBLE = 1;
	public static final int VISIBILITY__VISIBLE_OVER_CONTENT = 2;
	
	/**
	 * The bar starts gone until setVisibility changes it.
	 */
	private int visibility = VISIBILITY__GONE;
	/**
	 * Text fields start as empty strings rather than null, though a setter can still store null.
	 */
	private String title = "";
	private int titleColor = 0;
	private View.OnClickListener onTitleBtnClickListener = null;
	private String subTitle = "";
	private int subTitleColor = 0;
	/**
	 * Resource ids default to 0, which Android never assigns to a real resource, so 0 means no
	 * resource has been set.
	 */
	private int backBtnIconResId = 0;
	private int backBtnArrowResId = 0;
	/**
	 * The back button, its background and its arrow each start visible.
	 */
	private boolean backBtnVisible = true;
	private boolean backBtnBgVisible = true;
	private boolean backBtnArrowVisible = true;
	private View.OnClickListener onBackBtnClickListener = null;
	private View customView = null;
	private boolean customViewVisibility = false;
	private int bgSecondResId = 0;
	/**
	 * Starts at 1.0, fully opaque. setBgSecondAlpha and setBgSecondAlphaVsAnim store the value as
	 * given, with no clamping.
	 */
	private float bgSecondAlpha = 1.0f;
	private boolean progressVisibility = false;
	private int progressBgResId = 0;
	private String progressTitle = "";
	/**
	 * The action button starts hidden, while its background flag starts visible.
	 */
	private boolean actionBtnVisibility = false;
	private boolean actionBtnBgVisible = true;
	private int actionBtnIconResId = 0;
	private View.OnClickListener onActionBtnClickListener = null;
	/**
	 * Reference to a list view kept for callers, who read it back with getAbhListView.
	 */
	private ABHListView abhListView = null;
	/**
	 * loadingAlpha starts at 0, fully transparent, with the loading layer hidden.
	 */
	private float loadingAlpha = 0;
	private String loadingTitle = "";
	private boolean loadingVisible = false;
	private int loadingBgColor = 0;
	/**
	 * isLoading and loadingVisible are separate flags; setting one leaves the other unchanged.
	 */
	private boolean isLoading = false;	
    private OnLoadingStateListener onLoadingStateListener = null;
    private boolean showShadowBottom = true;
    
    private int notificationViewValue = 0;
    
	/**
	 * Does nothing in this class.
	 */
	public void clear() {}
	/**
	 * Returns 0 in this class, as does getStatusHeight.
	 */
	public int getDrawerHeight() {
		return 0;
	}
	public int getStatusHeight() {
		return 0;
	}
	public int getVisibility() {
		return visibility;
	}
	public String getTitle() {
		return title;
	}
	public View.OnClickListener getOnTitleBtnClickListener() {
		return onTitleBtnClickListener;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public boolean isBackBtnVisible() {
		return backBtnVisible;
	}
	public int getBackBtnIconResId() {
		return backBtnIconResId;
	}
	public int getBackBtnArrowResId() {
		return backBtnArrowResId;
	}
	public boolean isBackBtnArrowVisible() {
		return backBtnArrowVisible;
	}
	public View.OnClickListener getOnBackBtnClickListener() {
		return onBackBtnClickListener;
	}
	public View getCustomView() {
		return customView;
	}
	public boolean isCustomViewVisible() {
		return customViewVisibility;
	}
	public int getBgSecondResId() {
		return bgSecondResId;
	}
	public float getBgSecondAlpha() {
		return bgSecondAlpha;
	}
	public boolean isProgressVisible() {
		return progressVisibility;
	}
	public int getProgressBgResId() {
		return progressBgResId;
	}
	public String getProgressTitle() {
		return progressTitle;
	}
	public View.OnClickListener getOnActionBtnClickListener() {
		return onActionBtnClickListener;
	}
	public int getActionBtnIconResId() {
		return actionBtnIconResId;
	}
	public boolean isActionBtnVisibility() {
		return actionBtnVisibility;
	}
	public boolean isBackBtnBgVisible() {
		return backBtnBgVisible;
	}
	public boolean isActionBtnBgVisible() {
		return actionBtnBgVisible;
	}
	public ABHListView getAbhListView() {
		return abhListView;
	}
	public float getLoadingAlpha() {
		return loadingAlpha;
	}
	public boolean isLoadingVisible() {
		return loadingVisible;
	}
	public boolean isLoading() {
		return isLoading;
	}
	public OnLoadingStateListener getOnLoadingStateListener() {
		return onLoadingStateListener;
	}
	public String getLoadingTitle() {
		return loadingTitle;
	}
	public boolean isShowShadowBottom() {
		return showShadowBottom;
	}
	public int getNotificationViewValue() {
		return notificationViewValue;
	}	
	
	/**
	 * Any int is accepted; no range check against the VISIBILITY__ constants.
	 */
	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	/**
	 * The anim flag is ignored; the effect matches setTitle(String).
	 */
	public void setTitle(String title, boolean anim) {
		this.title = title;
	}
	public void setOnTitleBtnClickListener(View.OnClickListener onTitleBtnClickListener) {
		this.onTitleBtnClickListener = onTitleBtnClickListener;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public void setSubTitleColor(int subTitleColor) {
		this.subTitleColor = subTitleColor;
	}
	public void setBackBtnIconResId(int backBtnIconResId) {
		this.backBtnIconResId = backBtnIconResId;
	}
	public void setBackBtnArrowResId(int backBtnArrowResId) {
		this.backBtnArrowResId = backBtnArrowResId;
	}
	public void setBackBtnVisible(boolean backBtnVisible) {
		this.backBtnVisible = backBtnVisible;
	}
	public void setBackBtnArrowVisible(boolean backBtnArrowVisible) {
		this.backBtnArrowVisible = backBtnArrowVisible;
	}
	public void setOnBackBtnClickListener(View.OnClickListener onBackBtnClickListener) {
		this.onBackBtnClickListener = onBackBtnClickListener;
	}
	public void setCustomView(View customView) {
		this.customView = customView;
	}
	public void setBgSecondResId(int bgSecondResId) {
		this.bgSecondResId = bgSecondResId;
	}
	public void setBgSecondAlpha(float bgSecondAlpha) {
		this.bgSecondAlpha = bgSecondAlpha;
	}
	/**
	 * The duration is ignored; the alpha is stored at once.
	 */
	public void setBgSecondAlphaVsAnim(float bgSecondAlpha, long duration) {
		this.bgSecondAlpha = bgSecondAlpha;
	}
	public void setProgressVisibility(boolean progressVisible) {
		this.progressVisibility = progressVisible;
	}
	public void setProgressBgResId(int progressBgResId) {
		this.progressBgResId = progressBgResId;
	}
	public void setProgressTitle(String progressTitle) {
		this.progressTitle = progressTitle;
	}
	public void setCustomViewVisibility(boolean visible) {
		this.customViewVisibility = visible;
	}
	/**
	 * hideTitleView is ignored; only the visibility flag is stored.
	 */
	public void setCustomViewVisibility(boolean visible, boolean hideTitleView) {
		this.customViewVisibility = visible;
	}
	public void setActionBtnIconResId(int actionBtnIconResId) {
		this.actionBtnIconResId = actionBtnIconResId;
	}
	public void setOnActionBtnClickListener(View.OnClickListener onActionBtnClickListener) {
		this.onActionBtnClickListener = onActionBtnClickListener;
	}
	public void setActionBtnVisibility(boolean actionBtnVisibility) {
		this.actionBtnVisibility = actionBtnVisibility;
	}
	public void setBackBtnBgVisible(boolean backBtnBgVisible) {
		this.backBtnBgVisible = backBtnBgVisible;
	}
	public void setActionBtnBgVisible(boolean actionBtnBgVisible) {
		this.actionBtnBgVisible = actionBtnBgVisible;
	}
	public void setAbhListView(ABHListView abhListView) {
		this.abhListView = abhListView;
	}
	public void setLoadingAlpha(float loadingAlpha) {
		this.loadingAlpha = loadingAlpha;
	}
	/**
	 * The duration is ignored; this matches setLoadingAlpha(float).
	 */
	public void setLoadingAlpha(float loadingAlpha, long duration) {
		this.loadingAlpha = loadingAlpha;
	}
	public void setLoadingVisible(boolean loadingVisible) {
		this.loadingVisible = loadingVisible;
	}
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public void setLoadingBgColor(int loadingBgColor) {
		this.loadingBgColor = loadingBgColor;
	}
	public void setOnLoadingStateListener(OnLoadingStateListener onLoadingStateListener) {
		this.onLoadingStateListener = onLoadingStateListener;
	}
	public void setLoadingTitle(String loadingTitle) {
		this.loadingTitle = loadingTitle;
	}
	public void setShowShadowBottom(boolean showShadowBottom) {
		this.showShadowBottom = showShadowBottom;
	}	
	public void setNotificationViewValue(int notificationViewValue) {
		this.notificationViewValue = notificationViewValue;
	}
	/**
	 * Does nothing in this class.
	 */
	public void setStatusBarBgColor(int colorResId){};
	
	/**
	 * Receives the loading title view and whether loading is visible. This class only stores and
	 * returns the listener and never calls it.
	 */
	public static interface OnLoadingStateListener {
		public void onLoadingStateChange(TextView txtLoadingTitle, boolean isLoadingVisible);
	}
}
