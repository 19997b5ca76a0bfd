/*
 * Binds a JSON array of customer requests to list rows, inflating a fresh row on each call and
 * filling in the id, phone, name, formatted creation date, treatment, party size, full address and
 * service date range. When a request has at least one quote, its button is restyled and opens a
 * ViewQuotes fragment in the drawer frame. Before opening it, the handler parses the service date
 * into Common's selected date and stores the service id in Common.selectedServiceId, both static
 * state in Common. Binding errors are reported through Common.sendException, and the row is
 * returned as far as it was filled.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.customer.ViewQuotes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class RequestsAdapter extends BaseAdapter {

	private final Context context;
	private final JSONArray data;
	// Shared across calls and overwritten on each one, so it only has meaning while a single
	// getView call runs.
	View rowView;

	public RequestsAdapter(Context context, JSONArray data) {
		this.context = context;
		this.data = data;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		rowView = convertView;

		try {
			final JSONObject jObj = data.getJSONObject(position);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// The recycled convertView is not reused; every call inflates the row and looks up its
			// views anew.
			rowView = inflater.inflate(R.layout.list_requests, parent, false);
			Holder holder = new Holder(rowView, jObj);
			// Format the request date with the specified pattern
			final String date = Common.dateFormate(jObj.getString("datetime").trim(), "dd MMM yyyy");
			holder.tvreqId.setText(jObj.getString("id"));
			holder.tvTelephone.setText(jObj.getString("user_phone"));
			holder.tvCustomerName.setText(jObj.getString("user_name"));
			holder.tvMadeOn.setText(date);
			holder.tvTreatment.setText(jObj.getString("service_name"));
			holder.tvHowMany.setText(jObj.getString("no_people"));
			// Address, city and postcode are joined with commas, and only the postcode is
			// upper-cased, using UK locale rules.
			holder.tvLocation.setText(jObj.getString("user_address") + ", " + jObj.getString("user_city") + ", " + jObj.getString("user_postCode").toUpperCase(Locale.UK));

			// Kept final so the click listener can parse this same text later.
			final String serviceDate = jObj.getString("service_date_time").trim();
			holder.tvDateFrom.setText(serviceDate);
			holder.tvDateTo.setText(jObj.getString("service_date_time1").trim());

			final String requestId = jObj.getString("id");
			final String serviceId = jObj.getString("service_id");

			// Requests with no quotes keep the button as the layout defines it and get no click
			// listener.
			if (jObj.getInt("totalquote") > 0) {
				// View.setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					holder.btnViewQuotes.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.login_base));
				}
				else {
					holder.btnViewQuotes.setBackground(context.getResources().getDrawable(R.drawable.login_base));
				}
				holder.btnViewQuotes.setText("View quotes");
				holder.btnViewQuotes.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.btnViewQuotes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Fragment fragment;

						// The pattern expects day, short month, year, 12-hour time and an AM/PM
						// marker in English, as the server writes them. If parsing fails, the error
						// is reported and mDate stays at the current time.
						SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.ENGLISH);
						// Holds the date from service date and time
						Date mDate = new Date();
						try {
							mDate = mSimpleDateFormat.parse(serviceDate);
						}
						catch (ParseException e) {
							Common.sendException(context, e, "", "RequestAdapter > getView > onClick", serviceDate, "");
						}
						// The calendar takes mDate after the parse attempt, so a failed parse
						// stores the moment of the click as the selected date.
						Calendar mCalendar = Calendar.getInstance();
						mCalendar.setTime(mDate);
						// The selected date and service id go into static state in Common; only
						// the request id travels in the fragment's arguments.
						Common.setSelectedDate(mCalendar);
						Common.selectedServiceId = serviceId;

						fragment = new ViewQuotes();
						Bundle b = new Bundle();
						b.putString("requestId", requestId);
						fragment.setArguments(b);

						FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
						int count = Common.getmFragmentManager().getBackStackEntryCount();
						// The back-stack entry is named after the entry count before this commit.
						ft.addToBackStack(String.valueOf(count));
						ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
						ft.replace(R.id.flDrawer, fragment, "ViewQuotes");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						// commit only schedules the transaction, so the title can change before
						// the quotes fragment appears.
						CustomerActivity.changeTitle("QUOTES");
					}
				});
			}
		}
		catch (Exception e) {
			String requestMethod = "RequestAdapter > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);

		}
		return rowView;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the request object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class Holder {
		TextView tvCustomerName, tvreqId, tvMadeOn, tvTreatment, tvHowMany, tvLocation, tvDateFrom, tvDateTo, tvTelephone;
		Button btnViewQuotes;

		public Holder(View row, JSONObject jObj) {
			tvCustomerName = (TextView) row.findViewById(R.id.tvCustomerName);
			tvreqId = (TextView) row.findViewById(R.id.tvReqId);
			tvMadeOn = (TextView) row.findViewById(R.id.tvMadeOn);
			tvTreatment = (TextView) row.findViewById(R.id.tvTreatment);
			tvHowMany = (TextView) row.findViewById(R.id.tvHowMany);
			tvLocation = (TextView) row.findViewById(R.id.tvLocation);
			tvDateFrom = (TextView) row.findViewById(R.id.tvDateFrom);
			tvDateTo = (TextView) row.findViewById(R.id.tvDateTo);
			tvTelephone = (TextView) row.findViewById(R.id.tvTelephone);
			btnViewQuotes = (Button) row.findViewById(R.id.btn);
		}
	}

}
