/*
 * Feeds a ViewPager directly from a list of ready-made page views. The view itself is the page
 * key, so isViewFromObject compares identity.
 */
package com.syvaro.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.syvaro.view.LockViewPagerChildrenLayout;

import java.util.ArrayList;

/**
 * 首页车辆分页: one page per LockViewPagerChildrenLayout of the caller's list, which the caller
 * refills in place; every page is rebuilt on notifyDataSetChanged.
 */
public class BicycleLockAdapter extends PagerAdapter {

	private ArrayList<LockViewPagerChildrenLayout> list;

	public BicycleLockAdapter(ArrayList<LockViewPagerChildrenLayout> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The list's own view is added, so it must not already have a parent; destroyItem removes
		// it, and it can be added back later.
		View page = list.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on each change, so replaced or
		// reordered layouts always show.
		return POSITION_NONE;
	}
}
