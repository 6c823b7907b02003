/*
 * Base for the app's activities: onCreate fetches the application's shared analytics tracker,
 * sends a screen view under the subclass's getTag(), and locks tablets to sensor landscape. By
 * default setContentView(int) nests the requested layout inside an action bar wrapper layout,
 * links the ActionBarHybridLayout to this activity and to its margin and shadow views, and then
 * installs the wrapper as the real content view. A subclass that wants no wrapper must call
 * hasRootActionBarHybrid(false) before setContentView(int); abhInstance is then never assigned.
 */
package com.prinotec.road.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.RoadApplication;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.view.ActionBarHybrid;
import com.prinotec.road.view.ActionBarHybridLayout;

public abstract class BaseActivity extends FragmentActivity {
    /** Keep reference to tracker */
    protected Tracker mTracker;
    /**
     * Null until onCreate has run.
     */
    public final Tracker getTracker() { return mTracker; }
    private boolean hasRootActionBarHybrid = true;

    private ActionBarHybridLayout abhInstance;
    private LinearLayout abhContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain reference to application object
        RoadApplication mApplication = ((RoadApplication)getApplication());

        // Obtain the app level, shared Tracker with which to send analytics.
        mTracker = mApplication.getDefaultTracker();

        // tracker hits - activity tag
        mTracker.setScreenName(getTag());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        L.d("BaseActivity setContentView() isTabletDevice: " + DeviceUtils.isTabletDevice(this));

        // Tablets get sensor landscape; other devices keep the orientation set elsewhere.
        if (DeviceUtils.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Installs the plain layout first; when the wrapper is enabled, this is replaced by the
        // wrapper at the end of this method.
        super.setContentView(layoutResID);

        // The flag must be set before this call to have any effect.
        if (hasRootActionBarHybrid) {
            // inflate wrapper abh layout
            View contentView = getLayoutInflater().inflate(R.layout.abh_wrapper_layout, null, false);

            // get action bar hybrid layout instance
            abhInstance = (ActionBarHybridLayout) contentView.findViewById(R.id.abh__action_bar_layout);
            abhInstance.setActivity(this);

            // get margin container
            LinearLayout contMarg = (LinearLayout) contentView.findViewById(R.id.abh__content_margin_layout);
            abhInstance.setContentMarginView(contMarg);

            // get and set div line instance
            View abhLineView = contentView.findViewById(R.id.abh__action_bar_shadow_layout);
            abhInstance.setShadowBottomView(abhLineView);

            // get and set action bar hybrid view
            ActionBarHybrid abh = abhInstance.getActionBarHybrid();
            abh.setTitle(getString(R.string.app__name));
            abh.setSubTitle("");
            abh.setBgSecondResId(R.color.abh__green_dark);

            // get content container
            abhContent = (LinearLayout) contentView.findViewById(R.id.abh__content_layout);

            // embed content view to wrapper abh layout
            View mainLayout = getLayoutInflater().inflate(layoutResID, null, false);
            abhContent.addView(mainLayout);
            // Calls the View overload, which only calls super, so this does not re-enter the
            // wrapping code.
            setContentView(contentView);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /** Abstract Methods ---------------------------------------------------- */
    protected abstract String getTag();

    /** Getters ------------------------------------------------------------- */
    public ActionBarHybrid getActionBarHybrid() { return abhInstance.getActionBarHybrid(); }

    protected BaseFragment getContentWrapperFragment() {
        return null;
    }

    /** Setters ------------------------------------------------------------- */
    public void hasRootActionBarHybrid(boolean value) {
        // Only takes effect if called before setContentView(int); MainActivity calls it before
        // super.onCreate.
        hasRootActionBarHybrid = value;
    }
}
