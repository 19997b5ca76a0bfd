/*
 * Shows a professional's profile as a two-page pager driven by two tab-like buttons. Tapping the
 * personal button selects page 0 and tapping the service button selects page 1, and each tap
 * restyles both buttons so the chosen one stands out. The pager is also kept in a static field, so
 * other code can switch pages through setPage while this view is alive. Each resume clears the
 * activity title and simulates a tap on the personal button, so the screen always comes back on
 * page 0. Failures in view setup and in clicks are logged and sent through Common.sendException.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvovo.R;
import com.welvovo.adapter.ProfilePager;
import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

public class ProfessionalProfile extends MyFragment implements View.OnClickListener {

	Button btnServiceDetial, btnPersonalDetail;
	/**
	 * Static so setPage can switch pages without an instance; it holds the pager from the most
	 * recently created view until that view is destroyed.
	 */
	static ViewPager defaultViewpager;
	ProfilePager defaultPagerAdapter;
	MyFragment myFragment = this;
	boolean isForFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_professional_profile,
				container, false);

		try {

			btnServiceDetial = (Button) rootView
					.findViewById(R.id.btnServiceDetial);
			btnPersonalDetail = (Button) rootView
					.findViewById(R.id.btnPersonalDetail);
			defaultViewpager = (ViewPager) rootView
					.findViewById(R.id.viewpager_default);
			// The child fragment manager nests the page fragments inside this fragment, so they
			// follow its lifecycle instead of the activity's.
			defaultPagerAdapter = new ProfilePager(getChildFragmentManager());

			defaultViewpager.setAdapter(defaultPagerAdapter);

			btnServiceDetial.setOnClickListener(this);
			btnPersonalDetail.setOnClickListener(this);

			// Records an analytics event each time the view is built, not once per fragment.
			Localytics.tagEvent("Professional Profile Screen");

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ProfessionalProfile > onCreate";
			String requestData = "";
			String responseData = "";

			// No request is involved here, so the URL and data fields are empty and only the
			// method label identifies where the failure happened.
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
		return rootView;

	}

	/**
	 * Precondition: a view of this fragment must currently exist, because the static pager is
	 * cleared in onDestroyView. Index 0 is the personal page and 1 the service page, matching
	 * onClick.
	 */
	public static void setPage(int i) {
		defaultViewpager.setCurrentItem(i);
	}

	@Override
	public void onDestroyView() {
		// Released with this view, unless a newer view's pager has already replaced it.
		if (defaultViewpager != null && defaultViewpager.getAdapter() == defaultPagerAdapter)
			defaultViewpager = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {

		// Tells the pager to query its adapter again, so pages can reflect changed data when the
		// user comes back.
		defaultPagerAdapter.notifyDataSetChanged();
		// Clears the title through the hosting activity's static text view.
		ProfessionalActivity.tvTitle.setText("");

		// Runs onClick as if the personal button were tapped, so every resume resets to page 0 and
		// restores the matching button colours.
		btnPersonalDetail.performClick();
		super.onResume();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		try {

			// The selected button gets a transparent background and white text, and the other gets
			// a white background and dark grey text, so the two always show opposite states.
			switch (v.getId()) {
			case R.id.btnPersonalDetail:
				defaultViewpager.setCurrentItem(0);
				btnPersonalDetail.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				btnPersonalDetail.setTextColor(getResources().getColor(
						android.R.color.white));
				btnServiceDetial.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				btnServiceDetial.setTextColor(getResources().getColor(
						R.color.dark_grey));
				break;
			case R.id.btnServiceDetial:
				defaultViewpager.setCurrentItem(1);
				btnServiceDetial.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				btnServiceDetial.setTextColor(getResources().getColor(
						android.R.color.white));
				btnPersonalDetail.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				btnPersonalDetail.setTextColor(getResources().getColor(
						R.color.dark_grey));
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ProfessionalProfile > onClick";
			String requestData = "";
			String responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {

	}

	@Override
	public void processFailure(int errorCode) {

	}

}
