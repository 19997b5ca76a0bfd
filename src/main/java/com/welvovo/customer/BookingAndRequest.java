/*
 * Shows the customer's requests and bookings as two tabs of a ViewFlipper, each with a list, an
 * empty-state layout and an extra button. Each onResume starts a requests call, and its answer or
 * failure starts the bookings call. processrequest turns each JSON reply into an adapter and
 * passes it to the static setRequests or setBookings. The views, adapters and list sizes are
 * static, so the setters work on whatever view onCreateView last inflated and must not run before
 * it. onClick switches tabs using the stored sizes, or replaces the drawer content with the
 * request form or the home screen.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.welvovo.R;
import com.welvovo.adapter.BookingsAdapter;
import com.welvovo.adapter.RequestsAdapter;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingAndRequest extends MyFragment implements View.OnClickListener {
	Button btnRequest, btnBookings, btnBookProfessional, btnMakeRequest;
	/**
	 * Static so the static setters can reach the layout; each onCreateView overwrites these with
	 * the newest views, and until one has run they are null and the setters throw a
	 * NullPointerException.
	 */
	public static ListView lvRequest, lvBookings;
	private static Button btnMakeRequest1, btnBookProfessional1;
	private static LinearLayout llNoReq, llNoBooking;
	static ViewFlipper viewFlipper;
	static View rootView;
	/**
	 * Row counts from the last setRequests and setBookings; onClick reads them to decide whether
	 * the active tab's extra button shows, so 0 hides it.
	 */
	static int requestSize = 0, bookingSize = 0;

	static RequestsAdapter adapRequest;
	static BookingsAdapter adapBooking;

	HttpConnection http;
	Dialog dialog;
	Context myContext;
	String url = "";
	MyFragment myFragment = this;
	static boolean isForFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frg_booking_and_request,
				container, false);

		// All lookups and listener setup share one try; an exception is reported through
		// Common.sendException and the possibly partly wired view is still returned.
		try {

			btnRequest = (Button) rootView.findViewById(R.id.btnRequest);
			btnBookings = (Button) rootView.findViewById(R.id.btnBookings);
			btnMakeRequest = (Button) rootView.findViewById(R.id.btnMakeRequest);
			btnMakeRequest1 = (Button) rootView
					.findViewById(R.id.btnMakeRequest1);
			viewFlipper = (ViewFlipper) rootView
					.findViewById(R.id.viewFlipper);
			lvRequest = (ListView) rootView
					.findViewById(R.id.lvRequest);
			lvBookings = (ListView) rootView
					.findViewById(R.id.lvBookings);
			btnBookProfessional = (Button) rootView
					.findViewById(R.id.btnBookProfessional);
			btnBookProfessional1 = (Button) rootView
					.findViewById(R.id.btnBookProfessional1);
			llNoReq = (LinearLayout) rootView.findViewById(R.id.llNoReq);
			llNoBooking = (LinearLayout) rootView
					.findViewById(R.id.llNoBooking);

			btnRequest.setOnClickListener(this);
			btnBookings.setOnClickListener(this);
			btnBookProfessional.setOnClickListener(this);
			btnMakeRequest.setOnClickListener(this);
			btnBookProfessional1.setOnClickListener(this);
			btnMakeRequest1.setOnClickListener(this);

			myContext = getActivity();

			Localytics.tagEvent("Customer Bookings & Requests Screen");
			
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(this.getActivity(), e, "", "BookingAndRequest > onAcitivityResult", "", "");
		}

		return rootView;
	}

	/**
	 * Calling the onResume life cycle method to get data of previous and coming
	 * bookings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reset so the bookings tab keeps btnBookProfessional1 hidden until a fresh bookings reply
		// sets bookingSize; the performClick below reads this 0. requestSize is not reset and
		// keeps its last value.
		bookingSize = 0;
		btnBookProfessional1.setVisibility(View.GONE);
		// Only requests are fetched here. Bookings are fetched once the requests call answers or
		// fails, so the two calls always run in that order.
		getRequests();
		CustomerActivity.changeTitle("Bookings and Requests");

		// Opens the bookings tab on each resume; the click runs before any reply arrives, so
		// btnBookProfessional1 stays GONE here and appears only when setBookings later finds rows
		// while this tab is shown.
		btnBookings.performClick();
	}

	/**
	 * Stores the adapter and count, then shows either the list or llNoReq. The make-request button
	 * is shown only when the requests tab is displayed, so a reply that lands while bookings are
	 * open leaves it hidden until onClick shows the tab. With 0 rows the button becomes INVISIBLE,
	 * while onClick uses GONE for the same case.
	 */
	public static void setRequests(RequestsAdapter adap, int size) {
		adapRequest = adap;
		requestSize = size;
		if (size > 0) {
			lvRequest.setAdapter(adap);
			llNoReq.setVisibility(View.GONE);
			lvRequest.setVisibility(View.VISIBLE);

			if (viewFlipper.getDisplayedChild() == viewFlipper
					.indexOfChild(rootView.findViewById(R.id.tab_request))) {
				btnMakeRequest1.setVisibility(View.VISIBLE);
			}
		} else {
			llNoReq.setVisibility(View.VISIBLE);
			lvRequest.setVisibility(View.GONE);
			btnMakeRequest1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same pattern for bookings: with 3 rows and the bookings tab displayed, the list and
	 * btnBookProfessional1 become visible and llNoBooking is hidden; with 0 rows the empty layout
	 * shows and the button is GONE.
	 */
	public static void setBookings(BookingsAdapter adap, int size) {
		adapBooking = adap;
		bookingSize = size;
		if (size > 0) {
			lvBookings.setAdapter(adap);
			llNoBooking.setVisibility(View.GONE);
			lvBookings.setVisibility(View.VISIBLE);

			if (viewFlipper.getDisplayedChild() == viewFlipper
					.indexOfChild(rootView.findViewById(R.id.tab_bookings))) {
				btnBookProfessional1.setVisibility(View.VISIBLE);
			}
		} else {
			llNoBooking.setVisibility(View.VISIBLE);
			lvBookings.setVisibility(View.GONE);
			btnBookProfessional1.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Getting requests from the server.
	 */
	private void getRequests() {
		// The user id from shared preferences is the last path segment. Only this call sets
		// isloading to true; getBookings and updateBookings leave it unset.
		url = "members/getrequests/"
				+ Common.getSharedPreferences(myContext, "userId");
		// A new HttpConnection is made per call and kept in http, which processFailure reads to
		// tell which call failed.
		http = new HttpConnection(myFragment, myContext);
		http.setRequestedfor("getRequests");
		http.setIsloading(true);
		http.setUrl(url);
		http.execute("");
	}

	/**
	 * Getting bookings from the server.
	 */
	private void getBookings() {
		url = "members/bookings/"
				+ Common.getSharedPreferences(myContext, "userId");
		http = new HttpConnection(myFragment, myContext);
		http.setRequestedfor("getBookings");
		http.setUrl(url);
		http.execute("");
	}

	/**
	 * Reloading the bookings from the server and refreshing the list with
	 * the result.
	 */
	public void updateBookings() {
		// Same endpoint as getBookings but a distinct tag, so processrequest calls
		// stopProgressDialouge with "CancelBooking" instead of "getRequests" before refreshing the
		// list.
		url = "members/bookings/"
				+ Common.getSharedPreferences(myContext, "userId");
		http = new HttpConnection(myFragment, myContext);
		http.setRequestedfor("updateBookings");
		http.setUrl(url);
		http.execute("");
	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {

		try {
			
			// Request status...
			if (requestfor.equals("getRequests")) {
				// Started before the reply is parsed, so bookings load even when the requests JSON
				// is malformed or reports an error.
				getBookings();
				// Replies are read as an object with a boolean "error", a "data" array when it is
				// false and a "message" shown by Common.showalert when it is true; a missing key
				// throws and ends in the catch below.
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					RequestsAdapter adapter = new RequestsAdapter(myContext,
							jArray);

					setRequests(adapter, jArray.length());

				} else {
					Common.showalert(jObj.getString("message"), myContext);
				}
			}

			// Booking status...
			if (requestfor.equals("getBookings")) {
				// Keyed by the getRequests tag, the call that set isloading, so it runs only once
				// both calls have answered.
				Common.stopProgressDialouge("getRequests");
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					BookingsAdapter adapter = new BookingsAdapter(myContext,
							jArray);

					setBookings(adapter, jArray.length());

				} else {
					Common.showalert(jObj.getString("message"), myContext);
				}

				isForFirstTime = true;
			}

			// Booking status...
			if (requestfor.equals("updateBookings")) {
				Common.stopProgressDialouge("CancelBooking");
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					BookingsAdapter adapter = new BookingsAdapter(myContext,
							jArray);

					setBookings(adapter, jArray.length());

				} else {
					Common.showalert(jObj.getString("message"), myContext);
				}

				isForFirstTime = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// url is the path of the most recently started call, which after getBookings above is
			// the bookings path even when it was the requests reply that failed to parse.
			Common.sendException(this.getActivity(), e, url, "BookingAndRequest > processRequest", "", response);
		}
	}

	@Override
	public void processFailure(int ecode) {
		if (ecode == 404) {
			isForFirstTime = true;
		}
		// A failed requests call still loads the bookings, as processrequest does for an error
		// reply.
		if (http.getRequestedfor().equals("getRequests")) {
			getBookings();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		try {
			Fragment fragment;

			// Taken before the switch; the make-request cases name their back stack entry with it,
			// so with two entries already stacked the new one is named "2".
			int count = Common.getmFragmentManager().getBackStackEntryCount();

			FragmentTransaction ft;

			switch (v.getId()) {
			// Tab cases: the flipper shows the tab, the other tab's button is hidden, this tab's
			// button follows the stored size, and the two tab buttons swap transparent/white
			// backgrounds and white/dark grey text to mark the active one.
			case R.id.btnRequest:
				viewFlipper.setDisplayedChild(viewFlipper
						.indexOfChild(rootView.findViewById(R.id.tab_request)));
				btnBookProfessional1.setVisibility(View.GONE);
				if (requestSize > 0)
					btnMakeRequest1.setVisibility(View.VISIBLE);
				else
					btnMakeRequest1.setVisibility(View.GONE);

				btnRequest.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				btnRequest.setTextColor(getResources().getColor(
						android.R.color.white));
				btnBookings.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				btnBookings.setTextColor(getResources().getColor(
						R.color.dark_grey));
				break;

			case R.id.btnBookings:
				viewFlipper.setDisplayedChild(viewFlipper
						.indexOfChild(rootView.findViewById(R.id.tab_bookings)));
				btnMakeRequest1.setVisibility(View.GONE);

				if (bookingSize > 0)
					btnBookProfessional1.setVisibility(View.VISIBLE);
				else
					btnBookProfessional1.setVisibility(View.GONE);
				btnBookings.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				btnBookings.setTextColor(getResources().getColor(
						android.R.color.white));
				btnRequest.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				btnRequest.setTextColor(getResources().getColor(
						R.color.dark_grey));
				break;

			// Pushes MakeRequest onto the back stack, so pressing back returns to this screen.
			case R.id.btnMakeRequest1:
				fragment = new MakeRequest();

				ft = Common.getmFragmentManager().beginTransaction();
				ft.addToBackStack(String.valueOf(count));
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "MakeRequest");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			// Clears the whole back stack, then replaces the drawer content with CustomerHome
			// without adding an entry, so back does not return here. Both book-professional
			// buttons run identical code.
			case R.id.btnBookProfessional1:
				fragment = new CustomerHome();

				Common.getmFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ft = Common.getmFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "CustomerHome");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			case R.id.btnBookProfessional:

				fragment = new CustomerHome();

				Common.getmFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ft = Common.getmFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "CustomerHome");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			// Same steps as btnMakeRequest1.
			case R.id.btnMakeRequest:
				fragment = new MakeRequest();

				ft = Common.getmFragmentManager().beginTransaction();
				ft.addToBackStack(String.valueOf(count));
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "MakeRequest");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(this.getActivity(), e, "", "BookingAndRequest > onClick", "", "");
		}
	}
}
