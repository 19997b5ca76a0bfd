/*
 * Supplies a two-page pager in which position 0 builds a UserProfile and position 1 builds a
 * ServiceDetail. Each getItem call creates a new fragment, and FragmentStatePagerAdapter saves and
 * restores the pages' state.
 */
package com.welvovo.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvovo.common.MyFragment;
import com.welvovo.others.UserProfile;
import com.welvovo.professional.ServiceDetail;

public class ProfilePager extends FragmentStatePagerAdapter {
	private static int NUM_ITEMS = 2;

	public static MyFragment fragmentServiceDetail;

	public ProfilePager(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public MyFragment getItem(int position) {
		// Whichever page is built is also stored in the static fragmentServiceDetail, so that
		// field refers to the page created most recently.
		MyFragment fragment = null;
		switch (position) {
			case 0:
				fragment = new UserProfile();
				fragmentServiceDetail = fragment;
				break;
			case 1:
				fragment = new ServiceDetail();
				fragmentServiceDetail = fragment;
				break;
			default:
				break;
		}
		return fragment;

	}

	// Returns the page title
	@Override
	public CharSequence getPageTitle(int position) {
		return "Page " + position;
	}
}
