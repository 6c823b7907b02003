/*
 * Backs a ViewPager with a caller-built list of pages, each holding a tag, a title and an already
 * created fragment that getItem returns as is. Pages are added, replaced or removed by position,
 * and titles can be uppercased as they are stored. getItem, getPageTitle, getCount and getTag all
 * read that one list. None of these methods calls notifyDataSetChanged, so callers that change
 * pages must notify the pager themselves.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.prinotec.road.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Immutable record of one page: tag, display title and fragment.
	 */
	static final class PageInfo {

		private final String title, tag;
		private final Fragment fragment;

		PageInfo(String tag, String title, Fragment fragment) {
			this.tag = tag;
			this.title = title;
			this.fragment = fragment;
		}
	}

	private final Context mContext;
	private final ArrayList<PageInfo> mPages = new ArrayList<PageInfo>();
	/**
	 * Set only by the three-argument constructor; when true, titles are uppercased as pages are
	 * stored.
	 */
	private boolean mToUppercase = false;
	private FragmentManager mFragmentManager;
	private Map<Integer, String> mFragmentTags;

	public PagerAdapter(FragmentActivity activity, FragmentManager fm) {
		super(fm);
		mContext = activity;
		mFragmentManager = fm;
		mFragmentTags = new HashMap<Integer, String>();
	}

	public PagerAdapter(FragmentActivity activity, FragmentManager fm, boolean toUppercase) {
		super(fm);
		mContext = activity;
		mToUppercase = toUppercase;
		mFragmentManager = fm;
		mFragmentTags = new HashMap<Integer, String>();
	}

	public void addPage(String tag, String title, Fragment fragment) {
		title = mToUppercase ? title.toUpperCase() : title;
		PageInfo info = new PageInfo(tag, title, fragment);
		mPages.add(info);
	}

	/**
	 * A title resource id of 0 gives an empty title instead of a resource lookup.
	 */
	public void addPage(String tag, int title, Fragment fragment) {
		String titleTmp = "";
		if (title != 0) {
			titleTmp = mContext.getResources().getString(title);
		}
		titleTmp = mToUppercase ? titleTmp.toUpperCase() : titleTmp;
		PageInfo info = new PageInfo(tag, titleTmp, fragment);
		mPages.add(info);
	}

	public void removePage(int position) {
		mPages.remove(position);
	}

	/**
	 * Replaces the page at position in place. The position must already exist, or remove throws
	 * IndexOutOfBoundsException.
	 */
	public void updatePage(int position, String tag, String title, Fragment fragment) {
		mPages.remove(position);
		title = mToUppercase ? title.toUpperCase() : title;
		PageInfo info = new PageInfo(tag, title, fragment);
		mPages.add(position, info);
	}

	/**
	 * Returns the stored fragment instance rather than creating one, so the same object comes back
	 * each time this position is requested.
	 */
	@Override
	public Fragment getItem(int i) {
		L.d("PagerAdapter getItem() " + i);

		PageInfo info = mPages.get(i);

		if (info.fragment.getActivity() == null) {
			L.d("PagerAdapter getItem() info.fragment.getActivity() == null");
			info.fragment.getClass();
			info.fragment.getArguments();
		}

		return info.fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		PageInfo info = mPages.get(position);
		return info.title;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	/**
	 * Returns the caller-supplied tag given when the page at this position was added or updated.
	 */
	public String getTag(int position) {
		PageInfo info = mPages.get(position);
		return info.tag;
	}
}
