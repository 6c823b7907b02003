/*
 * Hosts a two-tab orders screen: a non-swipeable pager filled by MainStatePagerAdapter with the
 * current-orders list and the archive, and driven by a PagerSlidingTabStrip. The selected tab
 * index is written to the saved state and read back in onCreateView, so the same tab reappears
 * after recreation. Page selections, activity results and back presses go to whichever child
 * fragment the adapter has registered for the current position. The class also holds an Order for
 * the map screen and opens MainMapFragment through the host MainActivity.
 */
package com.prinotec.road.fragment.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.s2b.roadsdk.model.Order;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.MainStatePagerAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.map.MainMapFragment;
import com.prinotec.road.view.NonSwipeableViewPager;

public class MainOrdersFragment extends BaseFragment {
    public static final String TAG = MainOrdersFragment.class.getSimpleName();

    private NonSwipeableViewPager mPager;
    private MainStatePagerAdapter mPagerAdapter;
    /**
     * Tab index to show when the view is built: 0 unless a saved SELECTED_PAGE value was found.
     */
    private int onPauseLastSelectedPage = 0;
    private Order mMapOrder;

    public static MainOrdersFragment newInstance() {
        MainOrdersFragment fragment = new MainOrdersFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity__main_orders, container, false);
        if (savedInstanceState != null) {
            onPauseLastSelectedPage = savedInstanceState.getInt("SELECTED_PAGE", 0);
        }

        // The child fragment manager makes the page fragments children of this fragment, so they
        // are saved and restored along with it.
        mPagerAdapter = new MainStatePagerAdapter(getActivity(), getChildFragmentManager(), true);
        // Order of addPage calls fixes positions: 0 is the current-orders list, 1 the archive.
        // The saved SELECTED_PAGE index depends on this order.
        mPagerAdapter.addPage("MAIN_PANEL", 
                getString(R.string.main_orders_list__tab_title__current), 
                new MainStatePagerAdapter.OnNewItemListener() {
            @Override
            public Fragment onNewItem(MainStatePagerAdapter.PageInfo pageInfo) {
                return MainOrdersListFragment.newInstance(); 
            }
        });
        mPagerAdapter.addPage("MAIN_SETTINGS", 
                getString(R.string.main_orders_list__tab_title__archive), 
                new MainStatePagerAdapter.OnNewItemListener() {
            @Override
            public Fragment onNewItem(MainStatePagerAdapter.PageInfo pageInfo) {
                return OrderArchiveListFragment.newInstance(); 
            }
        });

        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        // With only two pages, a limit of 3 keeps both page fragments alive, so switching tabs
        // does not destroy and rebuild them.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        // Restores the saved tab; on a fresh start this is page 0, the current-orders list.
        mPager.setCurrentItem(onPauseLastSelectedPage);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        // Once setViewPager runs, the strip takes over the pager's own page listener and forwards
        // events to this one, so the listener is set on the strip and not on the pager.
        tabs.setOnPageChangeListener(onPageChangeListener);
        tabs.setDividerColorResource(R.color.main__actionbar_bg);
        tabs.setUnderlineHeight(0);
        tabs.setIndicatorColorResource(R.color.main__actionbar_bg_bottom_line);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tabs_indicator_height));
        tabs.setTextColorResource(R.color.dark_01);
        tabs.setViewPager(mPager);
        tabs.setTabBackground(R.drawable.bg__main_tab_page_indicator);

        // onPageSelected does not fire for the page shown first, so the screen-level setup is
        // applied here once.
        onContentShown();

        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);
        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();
        getMainActivity().getSlidingPaneLayout().disableSwiping();
        getActionBarHybrid().setShowShadowBottom(false);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__order_item__title));

    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        private int lastPagePosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            L.d("MainOrdersFragment onPageSelected: " + position);

            // Fire the lifecycle event in the child fragment
            BaseFragment fragment = (BaseFragment) 
                    mPagerAdapter.getRegisteredFragment(position);
            fragment.onContentShown();
            
            // Keep the last page position
            this.lastPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the index from the pager rather than from the field, so the tab the user last
        // picked is the one restored.
        int selPage = mPager.getCurrentItem();
        outState.putInt("SELECTED_PAGE", selPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page currently shown receives the result; if its fragment is not registered,
        // the result goes nowhere.
        if (mPager != null && mPagerAdapter.getCount() != 0) {
            BaseFragment f = (BaseFragment)mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);    
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        BaseFragment content = null;
        if (mPager != null && mPagerAdapter.getCount() != 0) {
            content = (BaseFragment) mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());
        }
        return (content != null ? content.onBackPressed() : false)
            ? super.onBackPressed() : false;
    }

    private MainActivity getMainActivity() {
        // Assumes the host activity is a MainActivity; with any other host this cast throws.
        return (MainActivity)getActivity();
    }

    public void setMapOrder(Order order) {
        // Kept only in this field; onSaveInstanceState does not write it, so it is null after
        // recreation until it is set again.
        this.mMapOrder = order;
    }
    
    public Order getMapOrder() {
        return this.mMapOrder;
    }

    /**
     * Minimal page fragment that only inflates fragment__main_order_1 and has no behaviour of its
     * own.
     */
    public static class OrdersListStub extends BaseFragment {
        public static final String TAG = OrdersListStub.class.getSimpleName();

        public static OrdersListStub newInstance() {
            OrdersListStub fragment = new OrdersListStub();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment__main_order_1, container, false);

            return view;
        }
    }

    public void showMapPage(MainMapFragment.MapConfig config) {
        // Replaces the whole main content through MainActivity under the tag MainMapFragment,
        // rather than adding a pager page.
        getMainActivity().switchContent(
                MainMapFragment.newInstance(config), "MainMapFragment");
    }
}
