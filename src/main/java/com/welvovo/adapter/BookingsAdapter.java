/*
 * Turns a JSON array of customer bookings into list rows. Each getView call inflates
 * list_bookings, fills it from one booking object and nests a TreatmentAdapter for that booking's
 * services. Tapping the professional's name or its label replaces the drawer content with a
 * ProfessionalDetail fragment. The cancel button opens a reason dialog, and a valid submit posts a
 * CANCELED status through HttpConnection. The adapter is its own callback delegate, so
 * httpResponse reads the dialog, URL and parameters left by the last cancel to close the dialog,
 * refresh the fragment tagged Booking, or report a failure.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.customer.BookingAndRequest;
import com.welvovo.professional.ProfessionalDetail;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class BookingsAdapter extends BaseAdapter implements BaseClass {
	private Context context;
	// getCount and getView read this array directly, not bookingData.
	private JSONArray data;
	View rowView;
	HttpConnection http;
	// HttpConnection is given this reference, so its results come back to httpResponse below.
	BaseClass delegate = this;
	// A successful cancel response dismisses the dialog this adapter opened last.
	Dialog dialog;
	// Filled by the constructor with the string form of each booking.
	ArrayList<String> bookingData = new ArrayList<String>();
	// Set to the row's position when its cancel button is tapped.
	int pos = 0;
	// URL of the last cancel request, used by httpResponse when it reports an exception.
	String url = "";
	// Parameters of the last cancel request, kept for the same exception report.
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	public BookingsAdapter(Context context, JSONArray data) {
		this.context = context;
		this.data = data;

		// A JSONException from get stops the copy at that element, and it is only printed.
		try {
			int len = data.length();
			if (data != null) {
				for (int i = 0; i < len; i++) {
					bookingData.add(data.get(i).toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row is inflated first, so a booking that fails below still returns a row.
		rowView = convertView;

		try {

		// The cast requires the adapter to be built with an Activity; any other Context throws
		// here, and the catch below reports it.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		// A new row is inflated on every call, so a recycled convertView is replaced rather than
		// reused.
		rowView = inflater.inflate(R.layout.list_bookings, parent, false);

		JSONObject jObj = data.getJSONObject(position);

		// The IDs are final so the click listeners created below can capture them.
		final String bookingId = jObj.getString("booking_id");
		final String professionalId = jObj.getString("f_professional_id");
		final String userId = jObj.getString("f_user_id");

		final Holder holder = new Holder(rowView, jObj);

		String date = Common.dateFormate(jObj.getString("booking_create")
				.trim(), "dd MMM yyyy");

		holder.tvPrice.setText(context.getString(R.string.unicode_pound) + " "
				+ jObj.getString("booking_price"));
		holder.tvTelephone.setText(jObj.getString("user_phone"));
		// Underlined professional name, clickable to open the profile
		SpannableString content = new SpannableString(jObj.getString("professional_name"));
		content.setSpan(new UnderlineSpan(), 0, jObj.getString("professional_name").length(), 0);
		holder.tvCustomerName.setText(content);
		holder.tvCustomerName.setTextColor(Color.RED);
		
		// The shared list_bookings layout has a customer label, so it is relabelled here for the
		// professional name shown in tvCustomerName.
		holder.tvLableCustomerName.setText("Professional's name:");
		
		holder.tvreqId.setText(jObj.getString("booking_number"));
		holder.tvMadeOn.setText(date);
		holder.tvLocation.setText(jObj.getString("booking_billingAddress"));
		holder.tvDateFrom.setText(jObj.getString("service_date_time"));
		holder.tvDateTo.setText(jObj.getString("service_date_time1"));

		JSONArray jArrayTreatments = jObj.getJSONArray("services");
		TreatmentAdapter adap = new TreatmentAdapter(
				context, jArrayTreatments);
		holder.lvTreatmentDetail.setAdapter(adap);
		holder.lvTreatmentDetail.setVisibility(View.VISIBLE);

		// This runs after setAdapter, so the treatment rows are already in place when the nested
		// list's height is set.
		Common.setListViewHeightBasedOnChildren(holder.lvTreatmentDetail);

		holder.tvCustomerName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfessionalProfile(professionalId);
				
			}
		});
		
		// The label opens the same profile as the name, so either one is a tap target.
		holder.tvLableCustomerName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfessionalProfile(professionalId);
				
			}
		});
		
		// Only the exact string CANCELED disables the button; any other status leaves it active
		// with a cancel listener.
		if (jObj.getString("booking_status").equals("CANCELED")) {
			holder.btnCancelBooking.setText("Cancelled");
			holder.btnCancelBooking.setEnabled(false);
		} else {
			holder.btnCancelBooking.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// pos records the tapped row; the dialog itself only carries the user and
					// booking IDs.
					pos = position;
					openCancelAppointmentDialog(userId, bookingId);

				}
			});

		}

			// The people count comes from the first service only; with no services the field keeps
			// its layout text.
			if (jObj.getJSONArray("services").length() > 0) {
				holder.tvTotalPeople.setText(((JSONObject) jObj.getJSONArray(
						"services").get(0)).getString("no_people"));
			}
		
		} catch (Exception e) {
			// Any failure while filling the row is reported with the method name and empty request
			// fields, and the partly filled row is still returned.
			String requestUrl = "";
			String requestMethod = "BookingAdapter > getView";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod,
					requestData, responseData);
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the booking object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Holds the views of one inflated row; a new Holder is built on every getView call and is not
	// stored as a view tag.
	public class Holder {
		TextView tvLableCustomerName;
		TextView tvreqId;
		TextView tvMadeOn;
		TextView tvLocation;
		TextView tvDateFrom;
		TextView tvDateTo;
		TextView tvTelephone;
		TextView tvPrice;
		TextView tvTotalPeople;
		TextView tvCustomerName;
		Button btnEditBooking;
		Button btnCancelBooking;
		ListView lvTreatmentDetail;

		public Holder(View row, JSONObject jObj) {

			tvLableCustomerName = (TextView) row
					.findViewById(R.id.tvLableCustomerName);
			tvreqId = (TextView) row.findViewById(R.id.tvReqId);
			tvMadeOn = (TextView) row.findViewById(R.id.tvMadeOn);
			tvLocation = (TextView) row.findViewById(R.id.tvLocation);
			tvDateFrom = (TextView) row.findViewById(R.id.tvDateFrom);
			tvDateTo = (TextView) row.findViewById(R.id.tvDateTo);
			tvTelephone = (TextView) row.findViewById(R.id.tvTelephone);
			tvPrice = (TextView) row.findViewById(R.id.tvPrice);
			tvTotalPeople = (TextView) row.findViewById(R.id.tvTotalPeople);
			tvCustomerName = (TextView) row.findViewById(R.id.tvCustomerName);
			btnEditBooking = (Button) row.findViewById(R.id.btnEditBooking);
			btnCancelBooking = (Button) row.findViewById(R.id.btnCancelBooking);
			lvTreatmentDetail = (ListView) row
					.findViewById(R.id.lvTreatmentDetail);

		}
	}

	// Clears the shared service lists in Common before the profile opens, then passes the
	// professional ID under the key Id.
	private void openProfessionalProfile(String professionalId) {
		Common.professionalServiceList.clear();
		Common.selectedServices.clear();
		
		Fragment fragment = new ProfessionalDetail();
		Bundle bundle = new Bundle();
		bundle.putString("Id", professionalId);
		fragment.setArguments(bundle);
		FragmentTransaction ft = Common.getmFragmentManager()
				.beginTransaction();
		// The back-stack entry is named after the current entry count, for example 2 when two
		// entries already exist.
		int count = Common.getmFragmentManager().getBackStackEntryCount();
		ft.addToBackStack(String.valueOf(count));
		ft.setCustomAnimations(R.anim.fragment_slide_in_left,
				R.anim.fragment_slide_out_right, 0, 0);
		ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	// Builds a fresh dialog on every call and stores it in dialog, replacing any earlier
	// reference.
	private void openCancelAppointmentDialog(final String userId,
			final String bookingId) {

		dialog = new Dialog(context);
		// Touches outside the dialog are ignored, so it closes through its cancel button or after
		// a successful response.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.dialog_cancel_booking, null);

		final EditText etReason = (EditText) v.findViewById(R.id.etReason);

		Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When Common.isInvalidEdittext rejects the reason, no request is sent, but the
				// log line below still runs.
				if (!Common.isInvalidEdittext(etReason, 0)) {
					cancelBooking(userId, bookingId, etReason.getText().toString()
							.trim());
				}

				Log.v("BookingAdapterPro", "userId:" + userId + ", bookingId:"
						+ bookingId + ", etReason:"
						+ etReason.getText().toString().trim());
			}
		});

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(v);
		dialog.show();

	}

	// Sends user_id, booking_id, the trimmed reason and status CANCELED; the CancelBooking tag is
	// what httpResponse matches on.
	private void cancelBooking(String userId, String bookingId, String mReason) {
		url = "members/updatebookingstatus";
		http = new HttpConnection(delegate, context);
		http.setRequestedfor("CancelBooking");
		http.setUrl("members/updatebookingstatus");
		http.setIsloading(true);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", userId));
		list.add(new BasicNameValuePair("booking_id", bookingId));
		list.add(new BasicNameValuePair("reason", mReason));
		list.add(new BasicNameValuePair("status", "CANCELED"));

		http.setParams(list);
		mList = list;
		http.execute("");

	}

	@Override
	public void httpResponse(String result, String requestedFor)
			throws Exception {
		try {
			// Only CancelBooking responses are handled; the JSON must hold a boolean error and,
			// when that is true, a message.
			if (requestedFor.equals("CancelBooking")) {
				JSONObject jObj = new JSONObject(result);

				if (!jObj.getBoolean("error")) {
					dialog.dismiss();
					// The refresh needs a fragment tagged Booking that is a BookingAndRequest; if
					// there is none, the cast or the call throws and the catch reports it.
					Fragment fragment = Common.getmFragmentManager()
							.findFragmentByTag("Booking");
					((BookingAndRequest) fragment).updateBookings();

				} else {
					Common.showalert(jObj.getString("message"), context);
				}

			}
		} catch (Exception e) {
			// The report carries the last request's URL and parameters together with the raw
			// response text.
			String requestMethod = "BookingAdapter > httpResponse";
			String requestUrl = url;
			String requestData = mList.toString();
			String responseData = result;
			Common.sendException(context, e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

}
