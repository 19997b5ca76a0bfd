/*
 * Lists the professionals returned by members/getfavoriteprofessionals in a grid, or an
 * empty-state layout when there are none. onCreateView starts the call with the stored user id as
 * the user_id parameter. processrequest turns the "data" array into a FollowingAdapter and hands
 * it to the static setFavouriteProf. The grid and empty layout are static, so the setter works on
 * the last inflated view and needs onCreateView to have run first.
 */
package com.welvovo.customer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welvovo.R;
import com.welvovo.adapter.FollowingAdapter;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingProfessionals extends MyFragment {

	public static GridView gvProfessionals;
	private static LinearLayout llNoProfessionals;

	static FollowingAdapter adapFavProfessionals = null,
			adapRecentProfessionals = null;
	static int favProfSize = 0, recentProfSize = 0;

	HttpConnection http;
	Dialog dialog;
	ViewFlipper viewFlipper;
	MyFragment myFragment = this;
	boolean isBackPressed = false;
	String url = "";
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frg_following_prof,
				container, false);

		try {
			gvProfessionals = (GridView) rootView
					.findViewById(R.id.gvProfessionals);

			llNoProfessionals = (LinearLayout) rootView
					.findViewById(R.id.llNoProfessionals);

			// Fetched in onCreateView rather than onResume, so the list reloads when the view is
			// recreated, not on every resume.
			getFavourites();

			Localytics.tagEvent("Following Professionals Screen");
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(this.getActivity(), e, "", "FollowingProfessional > onCreate", "", "");
		}

		return rootView;
	}

	/**
	 * With 4 professionals the grid gets the adapter and the empty layout is hidden; with 0 the
	 * grid is hidden and llNoProfessionals shows. The adapter and count are kept in static fields.
	 */
	public static void setFavouriteProf(FollowingAdapter adap, int size) {
		adapFavProfessionals = adap;
		favProfSize = size;

		if (size > 0) {
			gvProfessionals.setAdapter(adap);
			llNoProfessionals.setVisibility(View.GONE);
			gvProfessionals.setVisibility(View.VISIBLE);
		} else {
			llNoProfessionals.setVisibility(View.VISIBLE);
			gvProfessionals.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		CustomerActivity.changeTitle("Following");
		isBackPressed = true;
		super.onResume();
	}

	private void getFavourites() {
		url = "members/getfavoriteprofessionals";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getFavoriteProfessionals");
		http.setIsloading(true);
		http.setUrl(url);

		// The user id goes as a parameter here, whereas BookingAndRequest puts it in the path;
		// mList keeps the same list object.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_id", Common
				.getSharedPreferences(getActivity(), "userId")));

		http.setParams(nameValuePairs);
		mList = nameValuePairs;

		http.execute("");
	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		try {
			if (requestfor.equals("getFavoriteProfessionals")) {

				// Keyed by requestfor, the same tag the call set isloading for.
				Common.stopProgressDialouge(requestfor);

				// A reply with "error" true shows its "message"; a malformed reply ends in the
				// catch and is reported.
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					setFavouriteProf(new FollowingAdapter(getActivity(), jArray), jArray.length());

				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(this.getActivity(), e, "", "FollowingProfessional > onCreate", "", "");
		}
	}

	@Override
	public void processFailure(int ecode) {

	}
}
