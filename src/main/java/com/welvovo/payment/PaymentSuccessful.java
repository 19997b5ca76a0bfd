/*
 * Shows the booking confirmation screen after a payment: it fetches service group names, then
 * fills in the appointment date, address, total and one row per booked service, and reports the
 * booking to Localytics. Requests go through HttpConnection, which calls back into processrequest
 * with the tag set on the request, so the screen is built in steps. getServiceGroup runs on view
 * creation, fillData runs when the groups answer, and fillData then calls
 * getProfessionalIsFollowed, whose answer decides whether the follow panel appears. Buttons add
 * the slot to the device calendar, follow or unfollow the professional, book the same professional
 * again, or return home. Most booking data is read from static fields on Common, BillDetail and
 * ProfessionalDetail.
 */
package com.welvovo.payment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.bean.Services;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.customer.CustomerHome;
import com.welvovo.professional.ProfessionalDetail;
import com.localytics.android.Localytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentSuccessful extends MyFragment implements View.OnClickListener {
	Dialog dialog;
	TextView tvBookAgain, tvHome, tvSelectedDate, tvAddress, tvAddToCalendar,
			tvTotal, tvFollowProfessional;
	LinearLayout llSelectedServices, llFollowProfessional;
	HttpConnection http;

	/**
	 * quoteDetail is parsed only when isFromViewQuote is true and then supplies the treatment
	 * time; userDetail holds the stored user JSON read from shared preferences.
	 */
	JSONObject quoteDetail, userDetail;
	/**
	 * Turns a treatment time in minutes into milliseconds for the calendar end time.
	 */
	final long ONE_MINUTE_IN_MILLIS = 60000;
	String TAG = "PaymentSuccessful";
	MyFragment myFragment = this;
	/**
	 * isFollowed starts false and changes only when a follow or unfollow request succeeds,
	 * flipping once per success.
	 */
	boolean isFromViewQuote = false, isFollowed = false;
	/**
	 * Stays null until the group request answers without error; without it fillData shows service
	 * names with no group prefix.
	 */
	JSONArray serviceGroupDetail = null;
	String url = "";

	/**
	 * Holds the parameters of the last request sent so that a failure in processrequest can attach
	 * them to its report.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	// The system re-creates the fragment through this one after a rotation or process restore.
	public PaymentSuccessful() {
	}

	// Constructor
	public PaymentSuccessful(boolean isFromViewQuote) {
		// True means the booking came from a quote, so the arguments must carry a "quoteDetail"
		// JSON string and no per-service rows are drawn.
		this.isFromViewQuote = isFromViewQuote;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_payment_successful,
				container, false);
		try {
			tvBookAgain = (TextView) rootView.findViewById(R.id.tvBookAgain);
			tvHome = (TextView) rootView.findViewById(R.id.tvHome);
			tvSelectedDate = (TextView) rootView
					.findViewById(R.id.tvSelectedDate);
			tvAddress = (TextView) rootView.findViewById(R.id.tvAddress);
			tvAddToCalendar = (TextView) rootView
					.findViewById(R.id.tvAddToCalendar);
			tvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
			tvFollowProfessional = (TextView) rootView
					.findViewById(R.id.tvFollowProfessional);
			llSelectedServices = (LinearLayout) rootView
					.findViewById(R.id.llSelectedServices);
			llFollowProfessional = (LinearLayout) rootView
					.findViewById(R.id.llFollowProfessional);
			tvBookAgain.setOnClickListener(this);
			tvHome.setOnClickListener(this);
			tvAddToCalendar.setOnClickListener(this);
			tvFollowProfessional.setOnClickListener(this);

			// If the arguments or the key are absent, the exception is caught below and the rest
			// of this block is skipped, including the request chain.
			if (isFromViewQuote) {
				quoteDetail = new JSONObject(getArguments().getString(
						"quoteDetail"));
			}
			userDetail = new JSONObject(Common.getSharedPreferences(
					getActivity(), "userDetail"));

			// Starts the request chain; the labels and service rows are filled only when this
			// answers, in processrequest.
			getServiceGroup();

			Localytics.tagEvent("Booking Successful Screen");
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "", requestMethod = "PaymentSuccessful > onCreate", requestData = "", responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
		return rootView;
	}

	/**
	 * Opens the device calendar's insert screen prefilled with the booked slot, the billing
	 * address as location and busy availability; the user confirms the event in that app.
	 */
	private void addEvent() {
		try {
			Calendar cal = Common.getSelectedDate();
			float estimateTime = 0;
			// A quote carries one total treatment time; otherwise each selected service index is
			// looked up in ProfessionalDetail.serviceList and the service times are summed.
			if (isFromViewQuote) {
				estimateTime = Float.parseFloat(quoteDetail
						.getString("treatmenttime"));
			} else {
				for (int j = 0; j < Common.selectedServices.size(); j++) {
					estimateTime += Float
							.parseFloat(ProfessionalDetail.serviceList.get(
									Integer.parseInt(Common.selectedServices
											.get(j))).getServiceTime());
				}
			}
			// event ends after the estimated treatment time (in minutes)
			long endTime = Common.selectedDate.getTimeInMillis();
			// The cast truncates before multiplying, so 90.5 minutes becomes 90 and adds 5,400,000
			// ms.
			endTime += (long) estimateTime * ONE_MINUTE_IN_MILLIS;
			Intent intent = new Intent(Intent.ACTION_INSERT)
					.setType("vnd.android.cursor.item/event")
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
					.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime).putExtra(Events.ALL_DAY, false)
					.putExtra(Events.TITLE, "Welvovo: Appointment with Professional")
					.putExtra(Events.EVENT_LOCATION, BillDetail.mAddress)
					.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
					.putExtra(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
			// If no app handles the insert, startActivity throws, and the exception is caught and
			// reported below.
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "", requestMethod = "PaymentSuccessful > addEvent", requestData = "", responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	/**
	 * Exceptions raised inside are caught and reported here, so callers don't receive them; the
	 * follow-status request is sent first, so it goes out even if later rendering fails.
	 */
	private void fillData() throws Exception {

		try {
			getProfessionalIsFollowed();

			// Uses a 12-hour clock with AM/PM; Locale.US keeps day and month names in English
			// whatever the device language.
			tvSelectedDate.setText(new SimpleDateFormat(
					"EEE, dd MMM yyyy hh:mm a", Locale.US)
					.format(Common.getSelectedDate().getTime()));
			tvAddress.setText(BillDetail.mAddress);
			// The "0.00" pattern always shows two decimals, so 12.5 becomes "12.50" after the
			// pound sign taken from resources.
			tvTotal.setText("Total Cost: "
					+ getResources().getString(R.string.unicode_pound)
					+ new DecimalFormat("0.00")
							.format(BillDetail.mFinalTotal));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Quote bookings get no service rows; otherwise each entry in Common.selectedServices
			// is a string index into ProfessionalDetail.serviceList.
			if (!isFromViewQuote) {
				String groupId = "", serviceGroupName = "";
				for (int i = 0; i < Common.selectedServices.size(); i++) {
					Services serviceObj = ProfessionalDetail.serviceList
							.get(Integer
									.parseInt(Common.selectedServices.get(i)));

					// Reset for every row so a group prefix from the previous service does not
					// carry over.
					serviceGroupName = "";
					LinearLayout serviceLayout = new LinearLayout(
							getActivity());
					TextView tvService = new TextView(getActivity()),
							tvTreatmentLable = new TextView(getActivity());
					tvTreatmentLable.setText("Treatment: ");
					tvService.setLayoutParams(layoutParams);

					// Only the first row shows the "Treatment: " label; later ones use INVISIBLE
					// rather than GONE so they keep its width and the service names line up in one
					// column.
					if (i > 0) {
						tvTreatmentLable.setVisibility(View.INVISIBLE);
					}

					// Linear search for the group whose groupid equals the service's group id, and
					// the first match wins. With a group {groupid "3", groupname "Hair"} and a
					// service "Cut" in group "3", the row reads "Hair - Cut"; with no match the
					// row is just "Cut".
					if (serviceGroupDetail != null) {
						for (int j = 0; j < serviceGroupDetail.length(); j++) {
							groupId = serviceGroupDetail.getJSONObject(j)
									.getString("groupid");
							if (groupId.equals(serviceObj.getGroupServiceId())) {
								serviceGroupName = serviceGroupDetail
										.getJSONObject(j).getString(
												"groupname")
										+ " - ";

								break;
							}
						}
					}
					tvService.setText(serviceGroupName
							+ serviceObj.getServiceName());
					tvService.setTextColor(getResources().getColor(
							R.color.all_text_color));
					tvService.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					serviceLayout.setOrientation(LinearLayout.HORIZONTAL);
					serviceLayout.addView(tvTreatmentLable);
					serviceLayout.addView(tvService);
					llSelectedServices.addView(serviceLayout);
				}
			}

			// Records the professional id, the final total as text and the booking date on the
			// Localytics profile at application scope.
			Localytics.addProfileAttributesToSet(
					"Booking",
					new String[] {
							Common.lastVisitedProfessoinalId,
							BillDetail.mFinalTotal + "",
							Common.getSelectedDate().getTime().toLocaleString() },
					Localytics.ProfileScope.APPLICATION);
			Localytics.addProfileAttributesToSet(
					"Professional Id",
					new String[] { Common.lastVisitedProfessoinalId },
					Localytics.ProfileScope.APPLICATION);
			Localytics.addProfileAttributesToSet(
					"Bill Amount",
					new String[] { BillDetail.mFinalTotal + "" },
					Localytics.ProfileScope.APPLICATION);
			Localytics.addProfileAttributesToSet("Date",
					new long[] { 666 }, Localytics.ProfileScope.APPLICATION);
			Localytics.addProfileAttributesToSet(
					"Booking Date",
					new Date[] { Common.getSelectedDate().getTime() },
					Localytics.ProfileScope.APPLICATION);

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "", requestMethod = "PaymentSuccessful > fillData", requestData = "", responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	// Sending request for Professional status is followed or unfollowed
	private void getProfessionalIsFollowed() {
		// Sends the stored user id and the last visited professional's id; the answer comes back
		// under the tag "getProfessionalFollow".
		url = "members/getprofessionalfollow";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalFollow");
		http.setUrl(url);
		http.setIsloading(true);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common
				.getSharedPreferences(getActivity(), "userId")));
		list.add(new BasicNameValuePair("professional_id",
				Common.lastVisitedProfessoinalId));
		http.setParams(list);
		mList = list;
		http.execute("");
	}

	private void getServiceGroup() {
		// Cleared because this request sends no parameters, so an error report does not carry the
		// previous request's list.
		mList = null;
		url = "search/getservicegroups";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getServiceGroups");
		http.setUrl(url);
		http.setIsloading(true);
		http.execute("");
	}

	// This function is to follow and unfollowed professional
	private void professionalFollowUnfollow() {
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("SubmitProfessionalFollowUnfollow");
		http.setIsloading(true);
		// The endpoint follows from the current state: while followed it unfollows, otherwise it
		// follows; isFollowed itself changes only when the answer arrives.
		if (isFollowed) {
			url = "members/submitprofessionalunfollow/";
		} else {
			url = "members/submitprofessionalfollow/";
		}
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common
				.getSharedPreferences(getActivity(), "userId")));
		list.add(new BasicNameValuePair("professional_id",
				Common.lastVisitedProfessoinalId));
		http.setParams(list);
		mList = list;
		http.execute("");
	}

	@Override
	public void onResume() {
		// Sets the host activity's title each time this screen becomes visible again, for example
		// on return from the calendar app.
		CustomerActivity.changeTitle("Booking Complete");
		super.onResume();
	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		try {
			// Each block matches one tag given to setRequestedfor and stops that tag's progress
			// dialog before acting on the answer.
			if (requestfor.equals("getServiceGroups")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);

				if (!jObj.getBoolean("error")) {
					serviceGroupDetail = jObj.getJSONArray("data");
				}
				// fillData runs whether or not the group request reported an error, so the screen
				// is still filled without group names.
				fillData();
			}
			if (requestfor.equals("getProfessionalFollow")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);

				// The follow panel is made visible only when the server says the user does not yet
				// follow this professional; otherwise its visibility is left unchanged.
				if (!jObj.getBoolean("error")) {
					if (!jObj.getBoolean("isfollowed")) {
						llFollowProfessional.setVisibility(View.VISIBLE);
					}
				}
			}
			if (requestfor.equals("SubmitProfessionalFollowUnfollow")) {
				JSONObject jObj = new JSONObject(response);
				Common.stopProgressDialouge(requestfor);

				if (!jObj.getBoolean("error")) {
					// Flips only on success, so the label names the next action: "Unfollow" after
					// a follow, "Follow" after an unfollow; on error the server's message is shown
					// and the state stays.
					isFollowed = isFollowed ? false : true;
					if (isFollowed) {
						tvFollowProfessional.setText("Unfollow Professional");
					} else {
						tvFollowProfessional.setText("Follow Professional");
					}
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "", requestMethod = "PaymentSuccessful > processRequest > "
					+ requestfor, requestData = "", responseData = response;

			// Request parameters are added to the report only when the last request had any.
			if (mList != null) {
				requestData = mList.toString();
			}

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

	@Override
	public void processFailure(int errorCode) {
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.tvAddToCalendar:
				addEvent();
				break;
			case R.id.tvFollowProfessional:
				professionalFollowUnfollow();
				break;
			case R.id.tvBookAgain:
				// Clears the whole back stack so Back cannot return to the payment flow, then
				// opens the professional's detail page with its id; the new entry is named after
				// the back stack count read at that moment.
				Common.getmFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);

				Fragment fragment = new ProfessionalDetail();
				Bundle bundle = new Bundle();
				bundle.putString("Id", Common.lastVisitedProfessoinalId);
				fragment.setArguments(bundle);
				FragmentTransaction ft = Common.getmFragmentManager()
						.beginTransaction();
				int backStateName = Common.getmFragmentManager()
						.getBackStackEntryCount();
				ft.addToBackStack(String.valueOf(backStateName));
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;

			// Home replaces the content without adding a back stack entry, so Back from there does
			// not return to this screen.
			case R.id.tvHome:
				Common.getmFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragment = new CustomerHome();
				ft = Common.getmFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "CustomerHome");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();

				break;
			}
		} catch (Exception e) {
			// Click failures are only printed, not sent through Common.sendException like the
			// other handlers.
			e.printStackTrace();
		}
	}
}
