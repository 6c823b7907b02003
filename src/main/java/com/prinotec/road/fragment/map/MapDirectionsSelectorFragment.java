/*
 * Shows a two-tab pager where the user picks a map direction from a new-direction page or an
 * archive page, with a tab strip driving page changes. The selected page index lives in
 * onPauseLastSelectedPage, which is updated on each page selection and saved and restored through
 * the instance state bundle, so the pager reopens on the same tab. Activity results and back
 * presses go to the fragment on the current page. A direction given to setMapDirectionToSelector
 * is held until the new-direction page is next selected, then handed to it and cleared.
 */
package com.prinotec.road.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.adapter.MainStatePagerAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.model.MapDirection;
import com.prinotec.road.view.NonSwipeableViewPager;

public class MapDirectionsSelectorFragment extends BaseFragment {

    public static final String TAG = "MapDirectionsSelectorFragment";

    private MainStatePagerAdapter mPagerAdapter;

    private NonSwipeableViewPager mPager;

    /**
     * Pending direction, consumed only when the selected page is a
     * MapDirectionsNewSelectorFragment, so it stays pending while the archive page is selected.
     */
    private MapDirection mTempMapDirection;

    public static MapDirectionsSelectorFragment newInstance() {
        MapDirectionsSelectorFragment fragment = new MapDirectionsSelectorFragment();
        return fragment;
    }


    /**
     * Builds a plain instance, then attaches requestCode under the "REQ_CODE" argument key.
     */
    public static MapDirectionsSelectorFragment newInstance(int requestCode) {
        MapDirectionsSelectorFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("REQ_CODE", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    public MapDirectionsSelectorFragment() {
    }

    /**
     * Index of the page to show when the view is built: 0 by default, restored from
     * "SELECTED_PAGE", and updated on each page selection.
     */
    private int onPauseLastSelectedPage = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment__main_directions_selector, container, false);

        // The bundle is null on first creation, so the pager then starts on page 0.
        if (savedInstanceState != null) {
            onPauseLastSelectedPage = savedInstanceState.getInt("SELECTED_PAGE", 0);
        }

        // Pages are added in order, so the new-direction page is index 0 and the archive page is
        // index 1; each listener supplies the fragment for its page.
        mPagerAdapter = new MainStatePagerAdapter(getActivity(), getChildFragmentManager(), true);
        mPagerAdapter.addPage("MapDirectionsNewSelectorFragment", getString(R.string.map_directions_selector__page__new_direction_title), new MainStatePagerAdapter.OnNewItemListener() {
            @Override
            public Fragment onNewItem(MainStatePagerAdapter.PageInfo info) {
                return MapDirectionsNewSelectorFragment.newInstance();
            }
        });


        mPagerAdapter.addPage("MapDirectionsArchiveSelectorFragment", getString(R.string.map_directions_selector__page__archive_direction_title), new MainStatePagerAdapter.OnNewItemListener() {
            @Override
            public Fragment onNewItem(MainStatePagerAdapter.PageInfo info) {
                return MapDirectionsArchiveSelectorFragment.newInstance();
            }
        });


        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        mPager.setSwypeOn(true);
        // A limit of 3 exceeds the two pages, so neither page fragment is destroyed when off
        // screen.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        // Must follow setAdapter, since the pager has no pages to select before then.
        mPager.setCurrentItem(onPauseLastSelectedPage);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        // The strip passes the pager's page changes on to this listener.
        tabs.setOnPageChangeListener(onPageChangeListener);
        tabs.setDividerColorResource(R.color.main__actionbar_bg);
        tabs.setUnderlineHeight(0);
        tabs.setIndicatorColorResource(R.color.main__actionbar_bg_bottom_line);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tabs_indicator_height));
        tabs.setTextColorResource(R.color.dark_01);
        tabs.setViewPager(mPager);
        tabs.setTabBackground(R.drawable.bg__main_tab_page_indicator);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without a view, the last remembered index is saved instead, so the selection survives
        // repeated saves.
        int selPage = mPager != null ? mPager.getCurrentItem() : onPauseLastSelectedPage;
        outState.putInt("SELECTED_PAGE", selPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes only to the current page's fragment; if the adapter has no fragment
        // registered for that position, the result is dropped.
        if (mPager != null && mPagerAdapter.getCount() != 0) {
            BaseFragment f = (BaseFragment) mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());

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
        // True only when the page's fragment handles back and the base implementation also returns
        // true; if the page returns false, super is never called.
        return (content != null && content.onBackPressed()) ? super.onBackPressed() : false;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();
        L.d("MapDirectionsSelectorFragment onContentShown()");
        // The action bar background and title are set each time this content is shown.
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__companies_item__title));

    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            L.d("MapDirectionsSelectorFragment onPageSelected: " + position);
            BaseFragment fragment = (BaseFragment) mPagerAdapter.getRegisteredFragment(position);
            fragment.onContentShown();
            // Example: after setMapDirectionToSelector(d), selecting page 1 leaves d pending;
            // selecting page 0 then passes d and clears the field, so d is delivered once.
            if (mTempMapDirection != null && fragment instanceof MapDirectionsNewSelectorFragment) {
                ((MapDirectionsNewSelectorFragment) fragment).setDirection(mTempMapDirection);
                mTempMapDirection = null;
            }
            // Keeps the index current so onSaveInstanceState has it even after the pager view is
            // gone.
            onPauseLastSelectedPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Only stores the direction, which reaches the new-direction page on the next page selection,
     * not immediately.
     */
    public void setMapDirectionToSelector(MapDirection mapDirection) {
        mTempMapDirection = mapDirection;
    }


    /**
     * mPager is assigned in onCreateView, so this needs the view to exist.
     */
    public void showPage(int pagePosition) {
        mPager.setCurrentItem(pagePosition);
    }
}
