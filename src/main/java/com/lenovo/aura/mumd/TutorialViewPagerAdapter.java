/*
 * Shows an array of drawable ids as ViewPager pages, each one a new ImageView. The page key is the
 * view, and destroyItem removes it again.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages through one image a page, made from the given drawable ids in their order.
 */
public class TutorialViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private int[] mImageResIDs;

	public TutorialViewPagerAdapter(Context context, int[] imageResIDs) {
		mContext = context;
		mImageResIDs = imageResIDs;
	}

	@Override
	public int getCount() {
		// The length of the array is the page count, so an empty array gives a pager with no
		// pages.
		return mImageResIDs.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new ImageView is made on every call, so a page that is destroyed and shown again gets
		// a fresh view.
		ImageView view = new ImageView(mContext);
		view.setImageResource(mImageResIDs[position]);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
