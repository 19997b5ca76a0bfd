/*
 * Home screen of the customer side: seven category tiles and a search field, each of which opens
 * SearchProfessionals in the drawer container. A tile passes its label and a fixed service group
 * id with isForSearchName false. The keyboard search action passes the typed text, an empty group
 * id and true. Every opening is added to the back stack, so back returns here.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

@SuppressLint("InflateParams")
public class CustomerHome extends MyFragment implements View.OnClickListener {

	RelativeLayout rlFacial, rlHair, rlMakeup, rlNails, rlTans, rlWaxing,
			rlMassage;
	LinearLayout llMain;

	EditText etSearch;

	Dialog dialog;
	HttpConnection http;

	String TAG = "MakeRequest";
	Fragment fragment;

	MyFragment myFragment = this;
	boolean isForFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_customer_home, container,
				false);

		try {
			llMain = (LinearLayout) rootView.findViewById(R.id.llMain);
			rlFacial = (RelativeLayout) rootView.findViewById(R.id.rlFacial);
			rlHair = (RelativeLayout) rootView.findViewById(R.id.rlHair);
			rlMakeup = (RelativeLayout) rootView.findViewById(R.id.rlMakeup);
			rlNails = (RelativeLayout) rootView.findViewById(R.id.rlNails);
			rlTans = (RelativeLayout) rootView.findViewById(R.id.rlTans);
			rlWaxing = (RelativeLayout) rootView.findViewById(R.id.rlWaxing);
			rlMassage = (RelativeLayout) rootView.findViewById(R.id.rlMassage);
			etSearch = (EditText) rootView.findViewById(R.id.etSearch);

			// Only IME_ACTION_SEARCH is consumed; other editor actions return false and get the
			// default handling.
			etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// The trimmed text is used, so surrounding spaces are dropped and a blank
						// field searches with an empty string.
						String search = "";
						if (etSearch.getText().toString().trim() != null)
							search = etSearch.getText().toString().trim();

						searchProfessional(search, "", true);
						handled = true;
					}
					return handled;
				}
			});

			rlFacial.setOnClickListener(this);
			rlHair.setOnClickListener(this);
			rlMakeup.setOnClickListener(this);
			rlNails.setOnClickListener(this);
			rlTans.setOnClickListener(this);
			rlWaxing.setOnClickListener(this);
			rlMassage.setOnClickListener(this);

			Localytics.tagEvent("Search Professionals Screen");
			
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(this.getActivity(), e, "", "CustomerHome > onCreate", "", "");
		}

		return rootView;
	}

	/**
	 * Open the Search professionals fragment.
	 * 
	 * @param search
	 *            -> for what we want to search the professionals.
	 * @param serviceGroupId
	 *            -> Id for the service group.
	 * @param isForSearchName
	 *            -> to check whether we want to search according to professional
	 *            name or not.
	 */
	private void searchProfessional(String search, String serviceGroupId,
			boolean isForSearchName) {
		Fragment fragment = new SearchProfessionals(isForSearchName);
		// The texts travel as fragment arguments under "title" and "serviceGroupId", while the
		// name-search flag goes through the constructor.
		Bundle bundle = new Bundle();
		bundle.putString("title", search);
		bundle.putString("serviceGroupId", serviceGroupId);
		fragment.setArguments(bundle);
		// The entry is named after the current stack depth, e.g. "0" when opened from an empty
		// stack, the same naming BookingAndRequest uses.
		int count = Common.getmFragmentManager().getBackStackEntryCount();
		FragmentTransaction ft = Common.getmFragmentManager()
				.beginTransaction();
		ft.addToBackStack(String.valueOf(count));
		ft.setCustomAnimations(R.anim.fragment_slide_in_left,
				R.anim.fragment_slide_out_right, 0, 0);
		ft.replace(R.id.flDrawer, fragment, "SearchProfessional");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	@Override
	public void onResume() {
		// ivSort is a static view of CustomerActivity, so this screen needs the activity to have
		// created it before the fragment resumes.
		CustomerActivity.changeTitle("WELVOVO");
		CustomerActivity.ivSort.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rlHair:
			// Each tile pairs its label, sent as "title", with a fixed group id string; the ids do
			// not follow tile order (Facial is "5", Massage "7"), so each tile's pair must be kept
			// together when edited.
			searchProfessional("Hair", "1", false);
			break;

		case R.id.rlMakeup:
			searchProfessional("Makeup", "2", false);
			break;

		case R.id.rlNails:
			searchProfessional("Nail", "3", false);
			break;

		case R.id.rlFacial:
			searchProfessional("Facial", "5", false);
			break;

		case R.id.rlTans:
			searchProfessional("Tans", "8", false);
			break;

		case R.id.rlWaxing:
			searchProfessional("Waxing", "9", false);
			break;

		case R.id.rlMassage:
			searchProfessional("Massage", "7", false);
			break;

		default:
			break;
		}
	}

	/**
	 * This fragment starts no HttpConnection, so both callbacks have nothing to handle.
	 */
	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {

	}

	@Override
	public void processFailure(int ecode) {
	}
}
