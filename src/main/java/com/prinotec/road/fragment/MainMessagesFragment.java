/*
 * Shows the messages screen as two tabs, chats and a notifications placeholder
 * (CompaniesListStub), in a pager that cannot be swiped and is driven by a tab strip. The selected
 * tab index is saved in onSaveInstanceState under "SELECTED_PAGE" and restored in onCreateView.
 * Each time a tab is selected, that page's onContentShown is called. Activity results and back
 * presses go to the page currently shown. onContentShown turns off swiping of the host's sliding
 * pane and sets the action bar title and background.
 */
package com.prinotec.road.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.adapter.PagerAdapter;
import com.prinotec.road.fragment.chat.MainChatFragment;
import com.prinotec.road.view.NonSwipeableViewPager;

public class MainMessagesFragment extends BaseFragment {

    public static final String TAG = "MainMessagesFragment";


    private NonSwipeableViewPager mPager;

    private PagerAdapter mPagerAdapter;
    /**
     * Tab index to show when the view is built. It defaults to 0, is restored from saved state,
     * and is updated by every page selection.
     */
    private int onPauseLastSelectedPage = 0;


    // === Listeners ===

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            L.d("MainMessagesFragment onPageSelected: " + position);
            // The cast requires every page added to the adapter to be a BaseFragment; the selected
            // page is told it is now visible.
            BaseFragment ff = (BaseFragment) mPagerAdapter.getItem(position);
            ff.onContentShown();

            onPauseLastSelectedPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };


    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MainMessagesFragment.
     */
    public static MainMessagesFragment newInstance() {
        MainMessagesFragment fragment = new MainMessagesFragment();

        return fragment;
    }

    public MainMessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment__main_messages, container, false);

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; if the bundle has no such
            // value, the first tab is shown.
            onPauseLastSelectedPage = savedInstanceState.getInt("SELECTED_PAGE", 0);
        }

        // Pages are nested in this fragment, so they are managed by the child fragment manager,
        // not the activity's.
        mPagerAdapter = new PagerAdapter(getActivity(), getChildFragmentManager(), true);
        mPagerAdapter.addPage("MAIN_CHATS", getString(R.string.main_messages__tab__chats), MainChatFragment.newInstance());
        mPagerAdapter.addPage("MAIN_NOTIFICATIONS", getString(R.string.main_messages__tab__notifications), CompaniesListStub.newInstance());

        mPager = (NonSwipeableViewPager) root.findViewById(R.id.pager);
        // The limit of 3 is higher than the two pages added, so both pages stay alive when the
        // user switches tabs.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(onPauseLastSelectedPage);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        tabs.setShouldExpand(true);

        // The listener is registered on the strip rather than on the pager. Once setViewPager is
        // called, the strip takes the pager's listener slot and forwards events to this one.
        tabs.setOnPageChangeListener(onPageChangeListener);

        tabs.setDividerColorResource(R.color.main__actionbar_bg);

        // A height of 0 removes the strip's underline, so only the indicator marks the current
        // tab.
        tabs.setUnderlineHeight(0);

        tabs.setIndicatorColorResource(R.color.main__actionbar_bg_bottom_line);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tabs_indicator_height));

        tabs.setTextColorResource(R.color.dark_01);

        tabs.setViewPager(mPager);

        tabs.setTabBackground(R.drawable.bg__main_tab_page_indicator);

        // Called here so the action bar title, background and swipe lock take effect the first
        // time the screen is built, not only on later reselection.
        onContentShown();

        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);


        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // persist the selected page
        int selPage = mPager.getCurrentItem();
        // Saves the pager's live current item, which onCreateView reads back on re-creation.
        outState.putInt("SELECTED_PAGE", selPage);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Before the view exists mPager is null, and in that case the result is dropped.
        if (mPager == null || mPagerAdapter.getCount() == 0)
            return;
        // Only the page currently shown receives the result.
        BaseFragment f = (BaseFragment) mPagerAdapter.getItem(mPager.getCurrentItem());
        if (f != null)
            f.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        BaseFragment content = null;
        if (mPager != null && mPagerAdapter.getCount() != 0)
            content = (BaseFragment) mPagerAdapter.getItem(mPager.getCurrentItem());

        // Returns super's result only when the current page handles the back press itself (returns
        // true). If there is no page, or the page returns false, this method returns false.
        final boolean response = content != null && content.onBackPressed();
        if (response)
            return super.onBackPressed();

        return false;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();
        L.d("MainMessagesFragment onContentShown()");
        // Swiping of the host's sliding pane stays off while this screen is shown.
        getMainActivity().getSlidingPaneLayout().disableSwiping();

        getActionBarHybrid().setShowShadowBottom(false);

        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__messages_item__title));
    }


	// === Helpers ===

	private MainActivity getMainActivity() {
		return ((MainActivity) getActivity());
	}

    // === Differents pages stubs ===

    public static class CompaniesListStub extends BaseFragment {
        public static final String TAG = "CompaniesListStub";

        /**
         * Factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment CompaniesListStub.
         */
        public static CompaniesListStub newInstance() {
            CompaniesListStub fragment = new CompaniesListStub();

            return fragment;
        }

        public CompaniesListStub() {
            // Required empty public constructor
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View root = inflater.inflate(R.layout.fragment__main_notifications, container, false);

            // The button switches on the action bar loading state and switches it off 400 ms
            // later. The isAdded check skips that step if the fragment has been detached in the
            // meantime.
            Button repBtn = (Button) root.findViewById(R.id.empty_list_btn);
            repBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
                    getActionBarHybrid().setLoading(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                getActionBarHybrid().setLoading(false);
                        }
                    }, 400);
                }
            });
            return root;
        }

        @Override
        public void onContentShown() {
            super.onContentShown();
            // Only the loading title is set when this page is shown; the loading indicator itself
            // is not switched on here.
            getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
        }
    }

}
