/*
 * Keeps an ordered list of pages, each a tag, a display title and a factory callback, and feeds
 * them to a ViewPager through FragmentStatePagerAdapter. The framework calls getCount and
 * getPageTitle for layout. When no fragment exists for a position, getItem builds one from that
 * page's OnNewItemListener. instantiateItem and destroyItem copy the live fragments into a
 * position-keyed SparseArray, so callers can reach the fragment currently shown at a position
 * through getRegisteredFragment.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.prinotec.road.L;

import java.util.ArrayList;

/**
 * PagerAdapter class which wraps instances of fragments
 */
public class MainStatePagerAdapter extends FragmentStatePagerAdapter {
	
	public static class PageInfo {
		private final String tag;
		private final String title;
		/**
		 * Factory that getItem calls to create the fragment for this page.
		 */
		private final OnNewItemListener getNewItemListener;

		public PageInfo(String tag, String title, OnNewItemListener getNewItemListener) {
			this.tag = tag;
			this.title = title;
			this.getNewItemListener = getNewItemListener;
		}
		
		public String getTag() {
			return this.tag;
		}
		
		public String getTitle() {
			return this.title;
		}
	}

	public interface OnNewItemListener {
		Fragment onNewItem(PageInfo pageInfo);
	}

	private final ArrayList<PageInfo> mPages = new ArrayList<PageInfo>();
	private final Context mContext;

	/**
	 * When true, titles are upper-cased once when pages are added, not when they are read.
	 */
	private boolean mToUppercase = false;
	/**
	 * Holds only fragments that are currently instantiated; destroyItem removes an entry when the
	 * pager drops that fragment.
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<>();
	private FragmentManager mFragmentManager;

	public MainStatePagerAdapter(FragmentActivity activity, FragmentManager fm) {
		super(fm);
		mContext = activity;
		mFragmentManager = fm;
	}

	public MainStatePagerAdapter(FragmentActivity activity, FragmentManager fm, boolean toUppercase) {
		super(fm);
		mContext = activity;
		mToUppercase = toUppercase;
		mFragmentManager = fm;
	}

	public void addPage(String tag, String title, OnNewItemListener getNewItemListener) {
		// With upper-casing on, a null title throws here; with it off, null is stored as given.
		String s = mToUppercase ? title.toUpperCase() : title;
		PageInfo info = new PageInfo(tag, s, getNewItemListener);
		mPages.add(info);
	}

	public void addPage(String tag, int titleId, OnNewItemListener getNewItemListener) {
		String title = "";
		// A titleId of 0 means no resource, so the title stays empty; for example, addPage("map",
		// 0, listener) stores the title "".
		if (titleId != 0) {
			title = mContext.getResources().getString(titleId);
		}
		if (mToUppercase) {
			title = title.toUpperCase();
		}
		PageInfo info = new PageInfo(tag, title, getNewItemListener);
		mPages.add(info);
	}
	
	public PageInfo getPage(int pos) {
		return mPages.get(pos);
	}
	
	public void removePage(int pos) {
		mPages.remove(pos);		
	}
	
	/**
	 * Replaces the page in place by removing it and inserting at the same index, so the page count
	 * and the other positions stay unchanged.
	 */
	public void updatePage(int pos, PageInfo pageInfo) {
		mPages.remove(pos);
		mPages.add(pos, pageInfo);		
	}	

	@Override
	public Fragment getItem(int position) {
		L.d("PagerAdapter getItem() " + position);
		PageInfo info = mPages.get(position);
		// The base adapter calls this only when it has no fragment for the position. The listener
		// receives the PageInfo, so one factory can serve several pages by tag.
		return info.getNewItemListener.onNewItem(info);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		PageInfo info = mPages.get(position);
		return (CharSequence) info.title;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}
	
	public String getTag(int position) {
		PageInfo info = mPages.get(position);
		return  info.tag;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base call either reuses a fragment or creates one through getItem; recording it here
		// is what lets getRegisteredFragment find it.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position) {
		// Returns null for a position that is not currently instantiated.
		return registeredFragments.get(position);
	}
	
}
