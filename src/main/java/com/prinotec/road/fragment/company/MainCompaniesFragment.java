/*
 * Hosts a two-tab company screen: a partners list and an all-companies list in a pager that cannot
 * be swiped, driven by a tab strip. The selected tab survives recreation through the
 * saved-instance bundle. Activity results and back presses are passed on to the fragment for the
 * current tab. The class also holds the trusted company ids and two update flags, which other code
 * reads and writes through public accessors. A nested stub fragment briefly shows a loading state
 * when its button is pressed.
 */
package com.prinotec.road.fragment.company;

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
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.view.NonSwipeableViewPager;

import java.util.ArrayList;

public class MainCompaniesFragment extends BaseFragment {
	/**
	 * Debug
	 */
	public static final String TAG = "MainCompaniesFragment";

	/**
	 * Null until onCreateView runs, which is why onActivityResult and onBackPressed check it
	 * first.
	 */
	private NonSwipeableViewPager mPager;

	private PagerAdapter mPagerAdapter;

	// Используется для запоминания текущей вкладки
	private int onPauseLastSelectedPage = 0;

	// подписки
	private ArrayList<String> mTrustedCompaniesIds = new ArrayList<>();


	/**
	 * Only stored and returned through the accessors; nothing in this class reads it itself.
	 */
	private boolean mUpdateAllListFragment = false;

	private boolean mUpdateTrustedListFragment = false;

	public static MainCompaniesFragment newInstance() {
		MainCompaniesFragment fragment = new MainCompaniesFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__main_companies, container, false);

		if (savedInstanceState != null) {
			// Defaults to 0, the partners tab, when the key is absent.
			onPauseLastSelectedPage = savedInstanceState.getInt("SELECTED_PAGE", 0);
		}

		/**
		 * Инициализировать PagerAdapter
		 */
		mPagerAdapter = new PagerAdapter(getActivity(), getChildFragmentManager(), true);
		// Pages must be added in this order: getTrustedFragment assumes index 0 and getAllFragment
		// assumes index 1.
		mPagerAdapter.addPage("MainCompaniesListTrustedFragment", getString(R.string.main_companies__tab__partners), MainCompaniesListTrustedFragment.newInstance());
		mPagerAdapter.addPage("MainCompaniesListAllFragment", getString(R.string.main_companies__tab__all_companies), MainCompaniesListAllFragment.newInstance());
		

		mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
		// A limit of 3 is larger than the two pages, so switching tabs keeps both pages alive
		// instead of destroying the hidden one.
		mPager.setOffscreenPageLimit(3);
		mPager.setAdapter(mPagerAdapter);
		// The listener is not attached yet, so restoring the tab here does not trigger
		// onPageSelected. The host's onContentShown call below sets up the action bar instead.
		mPager.setCurrentItem(onPauseLastSelectedPage);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		// The tab strip takes over as the pager's listener in setViewPager and passes page events
		// on to this listener.
		tabs.setOnPageChangeListener(onPageChangeListener);
		tabs.setDividerColorResource(R.color.main__actionbar_bg);
		tabs.setUnderlineHeight(0);
		tabs.setIndicatorColorResource(R.color.main__actionbar_bg_bottom_line);
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tabs_indicator_height));
		tabs.setTextColorResource(R.color.dark_01);
		tabs.setViewPager(mPager);
		tabs.setTabBackground(R.drawable.bg__main_tab_page_indicator);

		onContentShown();

		getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same key that onCreateView reads back.
		final int selPage = mPager.getCurrentItem();
		outState.putInt("SELECTED_PAGE", selPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPager == null || mPagerAdapter.getCount() == 0) {
			return;
		}
		// The current page comes from the pager's index, so only the visible tab receives the
		// result.
		BaseFragment f = (BaseFragment) mPagerAdapter.getItem(mPager.getCurrentItem());
		if (f != null) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onBackPressed() {
		BaseFragment content = null;
		if (mPager != null && mPagerAdapter.getCount() != 0) {
			content = (BaseFragment) mPagerAdapter.getItem(mPager.getCurrentItem());
		}

		if (content != null && content.onBackPressed()) {
			return super.onBackPressed();
		}
		return false;
	}

	@Override
	public void onContentShown() {
		super.onContentShown();
		L.d("MainCompaniesFragment onContentShown()");
		// Swiping of the sliding pane is turned off while this screen is shown.
		getMainActivity().getSlidingPaneLayout().disableSwiping();
		getActionBarHybrid().setShowShadowBottom(false);
		getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg);
		getActionBarHybrid().setTitle(getString(R.string.main_dashboard__companies_item__title));
	}

	private MainActivity getMainActivity() {
		return ((MainActivity) getActivity());
	}
	
	public MainCompaniesListTrustedFragment getTrustedFragment() {
		return (MainCompaniesListTrustedFragment) mPagerAdapter.getItem(0);
	}

	public MainCompaniesListAllFragment getAllFragment() {
		return (MainCompaniesListAllFragment) mPagerAdapter.getItem(1);
	}

	// -----------
	// Обработать подписки
	// на компании
	// -----------
	public void setTrustedCompaniesIds(ArrayList<String> ids) {
		mTrustedCompaniesIds.clear();
		for (String id : ids) {
			mTrustedCompaniesIds.add(id);
		}
	}

	/**
	 * Returns the stored list itself, so changes made by callers alter this fragment's state.
	 */
	public ArrayList<String> getTrustedCompaniesIds() {
		return mTrustedCompaniesIds;
	}

	// ----------------------------
	// Флаги обновления вкладок
	// ----------------------------
	public void setUpdateAllListFragment(boolean update) {
		mUpdateAllListFragment = update;
	}

	public boolean getUpdateAllListFragment() {
		return mUpdateAllListFragment;
	}

	public void setUpdateTrustedListFragment(boolean updateTrustedListFragment) {
		this.mUpdateTrustedListFragment = updateTrustedListFragment;
	}

	public boolean getUpdateTrustedListFragment() {
		return mUpdateTrustedListFragment;
	}
	
	// -----------
	// Листенер страниц
	// -----------
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			L.d("MainCompaniesFragment onPageSelected: " + position);
			// Each newly selected tab gets onContentShown so it can update the shared action bar.
			// The position is also kept for later restoring.
			BaseFragment fragment = ((BaseFragment) mPagerAdapter.getItem(position));
			fragment.onContentShown();
			onPauseLastSelectedPage = position;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};




	/**
	 * A placeholder page whose button shows the action bar's loading state for 400 ms and then
	 * clears it. No data is loaded.
	 */
	public static class CompaniesListStub extends BaseFragment {
		/**
		 * Debug
		 */
		public static final String TAG = "CompaniesListStub";
		
		public CompaniesListStub() {

		}
		
		public static CompaniesListStub newInstance() {
			CompaniesListStub fragment = new CompaniesListStub();
			return fragment;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment__main_companies_stub, container, false);
			
			Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
			repBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
					getActionBarHybrid().setLoading(true);
					
					// The Handler is created inside onClick on the UI thread, so the runnable runs
					// back on that thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The fragment may have been detached during the delay; the reset is
							// skipped in that case.
							if (isAdded()) {
								getActionBarHybrid().setLoading(false);
							}
						}
					}, 400);
				}
			});
			
			return view;
		}
		
		@Override
		public void onContentShown() {
			super.onContentShown();
			getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
		}
	}
}
