/*
 * Builds the appointment-time screen: a horizontal strip of days and a list of open time slots for
 * the professional whose id is in Common.lastVisitedProfessoinalId. onCreateView fills the day
 * strip and at once asks the server for tomorrow's slots, and getProfessionalAvailableTime can be
 * called again for any other date. The HTTP reply comes back through processrequest, which hands
 * its data object to fillAvailableTime. That method sorts the slots and builds a TimeAdapter from
 * the date, the professional id and the length of the chosen services in half-hour slots. Each
 * exception is caught, printed and sent through Common.sendException instead of being thrown.
 */
package com.welvovo.customer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvovo.R;
import com.welvovo.adapter.DayMonthAdapter;
import com.welvovo.adapter.TimeAdapter;
import com.welvovo.bean.DayMonth;
import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.professional.ProfessionalDetail;
import com.localytics.android.Localytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SetAppointment extends MyFragment {

	ListView lvTime;
	String professionalId;
	HttpConnection http;
	/**
	 * Date of the latest slot request, set before the call goes out so fillAvailableTime can pass
	 * the matching day to TimeAdapter.
	 */
	Date selectedDate;
	/**
	 * Grows with every getDaysMonth call and is shared with DayMonthAdapter.
	 */
	ArrayList<DayMonth> itemList = new ArrayList<>();

	MyFragment myFragment = this;

	RecyclerView rv;
	/**
	 * url and mList keep the last request so a failure in processrequest can be reported with the
	 * URL and parameters that caused it.
	 */
	String url = "";
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frg_set_appointment1,
				container, false);

		try {
			lvTime = (ListView) rootView.findViewById(R.id.lvTime);
			rv = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
			professionalId = Common.lastVisitedProfessoinalId;
			// The day strip starts at tomorrow, so the first slot request below also uses tomorrow
			// to match its first entry.
			getDaysMonth();

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			getProfessionalAvailableTime(cal.getTime());
			
			Localytics.tagEvent("Set Appointment Screen");
			
		} catch (Exception e) {
			e.printStackTrace();
			
			String requestUrl = "";
			String requestMethod = "SetAppointment > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}

		return rootView;
	}

	/**
	 * Public so code holding this fragment can load another day; each call replaces http, url,
	 * mList and selectedDate, and the reply arrives tagged "getProfessionalAvailableTime".
	 */
	public void getProfessionalAvailableTime(Date date) {

		url = "members/getproffessionalavailabletime";
		selectedDate = date;
		// Sends the date as zero-padded year, month and day separated by slashes.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		String dateString = dateFormat.format(date);
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalAvailableTime");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("professional_id", professionalId));
		list.add(new BasicNameValuePair("date", dateString));
		http.setParams(list);
		mList=list;
		http.execute(new String[]{""});
	}

	private void fillAvailableTime(JSONObject jObjAllAvailableTime) throws Exception {

		try {
			// Each entry of Common.selectedServices is an index, as a string, into
			// ProfessionalDetail.serviceList, and getServiceTime must parse as an int; for example
			// 45 and 20 give 65, and 65 / 30 = 2.17 rounds up to 3.
			double mTotalDuration = 0;
			for (int i = 0; i < Common.selectedServices.size(); i++) {
				mTotalDuration += Integer.parseInt(ProfessionalDetail.serviceList.get(Integer
						.parseInt(Common.selectedServices.get(i))).getServiceTime());
			}

			// duration rounded up to whole 30-minute slots
			mTotalDuration = Math.ceil(mTotalDuration / 30);

			ArrayList<SetKeyValueCombo> list = new ArrayList<SetKeyValueCombo>();
			// Each key of the data object is a slot, and its value is kept as a string beside it.
			Iterator<String> keys = jObjAllAvailableTime.keys();

			while (keys.hasNext()) {
				String key = keys.next();

				list.add(new SetKeyValueCombo(key,
						jObjAllAvailableTime.get(key).toString()));
			}

			// JSONObject keys come in no set order, so they are sorted here; the comparison is
			// plain string order, so keys sort by time only if they share one zero-padded format.
			Collections.sort(list, new CustomComparator());
			TimeAdapter adap = new TimeAdapter(getActivity(), list, selectedDate,
					professionalId, mTotalDuration);
			lvTime.setAdapter(adap);
			lvTime.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			
			String requestUrl = "";
			String requestMethod = "SetAppointment > fillAvailableTime";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	// Lists the days from tomorrow to the end of this month, then the two following months
	private void getDaysMonth() {

		try {
			SimpleDateFormat monthFormate = new SimpleDateFormat("MMM");
			SimpleDateFormat dateFormate = new SimpleDateFormat("dd");
			SimpleDateFormat weekFormate = new SimpleDateFormat("EEE");
			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.DATE, 1);

			int myMonth = cal.get(Calendar.MONTH);

			while (myMonth == cal.get(Calendar.MONTH)) {
				String monthName = monthFormate.format(cal.getTime());
				String dateOfMonth = dateFormate.format(cal.getTime());
				String weekName = weekFormate.format(cal.getTime());
				DayMonth item = new DayMonth(dateOfMonth, weekName, monthName, cal.getTime());
				itemList.add(item);
				cal.add(Calendar.DATE, 1);
			}

			// The first loop stops on the first day of the next month, and this keeps the calendar
			// there before that month is walked.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			myMonth = cal.get(Calendar.MONTH);

			while (myMonth == cal.get(Calendar.MONTH)) {
				String monthName = monthFormate.format(cal.getTime());
				String dateOfMonth = dateFormate.format(cal.getTime());
				String weekName = weekFormate.format(cal.getTime());
				DayMonth item = new DayMonth(dateOfMonth, weekName, monthName, cal.getTime());
				itemList.add(item);
				cal.add(Calendar.DATE, 1);
			}

			cal.set(Calendar.DAY_OF_MONTH, 1);
			myMonth = cal.get(Calendar.MONTH);

			while (myMonth == cal.get(Calendar.MONTH)) {
				String monthName = monthFormate.format(cal.getTime());
				String dateOfMonth = dateFormate.format(cal.getTime());
				String weekName = weekFormate.format(cal.getTime());
				DayMonth item = new DayMonth(dateOfMonth, weekName, monthName, cal.getTime());
				itemList.add(item);
				cal.add(Calendar.DATE, 1);
			}

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
					LinearLayoutManager.HORIZONTAL, false);
			rv.setLayoutManager(layoutManager);
			// The adapter gets this fragment as well as the days.
			rv.setAdapter(new DayMonthAdapter(getActivity(), itemList, myFragment));
		} catch (Exception e) {
			e.printStackTrace();
			
			String requestUrl = "";
			String requestMethod = "SetAppointment > getDaysMonth";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	@Override
	public void onResume() {

		// Sets the title on CustomerActivity's static title view each time the screen comes back
		// into view.
		CustomerActivity.tvTitle.setText("Appointment Time");
		super.onResume();
	}

	@Override
	public void processFailure(int errorCode) {

	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {

		try {
			// A reply whose error flag is true hides the slot list instead of showing an alert.
			if (requestfor.endsWith("getProfessionalAvailableTime")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					fillAvailableTime(jObj.getJSONObject("data"));
				} else {
					lvTime.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			String requestUrl = url;
			String requestMethod = "SetAppointment > processRequest > " + requestfor;
			String requestData = mList.toString();
			String responseData = response;
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	public class CustomComparator implements Comparator<SetKeyValueCombo> {

		@Override
		public int compare(SetKeyValueCombo o1, SetKeyValueCombo o2) {

			// Compares keys as strings, so "10" sorts before "9".
			return o1.getKey().compareTo(o2.getKey());
		}
	}
}
