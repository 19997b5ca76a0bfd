/*
 * Supplies the five professional registration steps as pager pages, with positions 0 through 4
 * mapping to steps 1 through 5. Each getItem call builds a new fragment, and
 * FragmentStatePagerAdapter saves and restores the pages' state.
 */
package com.welvovo.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvovo.ProfRegiStep1;
import com.welvovo.ProfRegiStep2;
import com.welvovo.ProfRegiStep3;
import com.welvovo.ProfRegiStep4;
import com.welvovo.ProfRegiStep5;
import com.welvovo.common.MyFragment;

public class RegistratoinPager extends FragmentStatePagerAdapter {

	private static int NUM_ITEMS = 5;

	public RegistratoinPager(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public MyFragment getItem(int position) {
		// Any position outside 0 to 4 returns null; getCount keeps the pager from asking for such
		// a position.
		MyFragment fragment = null;
		switch (position) {
			case 0:
				fragment = new ProfRegiStep1();
				break;
			case 1:
				fragment = new ProfRegiStep2();
				break;
			case 2:
				fragment = new ProfRegiStep3();
				break;
			case 3:
				fragment = new ProfRegiStep4();
				break;
			case 4:
				fragment = new ProfRegiStep5();
				break;
			default:
				break;
		}
		return fragment;

	}

	// Returns the page title
	@Override
	public CharSequence getPageTitle(int position) {
		// The title is only the zero-based index; for example, position 2 gives Page 2.
		return "Page " + position;
	}

}
