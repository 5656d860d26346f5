/*
 * Supplies the recorder's two pager pages, building a RecorderMainFrag at position 0 and a
 * RecorderAnalyseFrag at position 1, each given its own position, with getCount fixed at two.
 */
package com.ixvovio.recorder;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class RecorderPagerAdapter extends FragmentStatePagerAdapter {

	// Pages are kept alive, so nothing is destroyed here
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	static final int ITEMS = 2;

	public RecorderPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {

		switch (position) {
		case 0:
			return RecorderMainFrag.newInstance(position);
		case 1:
			return RecorderAnalyseFrag.newInstance(position);
		}
		// Only reached for a position other than 0 or 1, which the pager does not ask for while
		// getCount returns 2.
		return null;
	}

	@Override
	public int getCount() {
		return ITEMS;
	}
}
