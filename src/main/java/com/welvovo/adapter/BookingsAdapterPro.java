/*
 * Turns a JSON array of bookings into list rows for the professional side. Rows show the
 * customer's name and add a button that opens a CalendarDetail fragment. Each getView call
 * inflates list_bookings, fills it from one booking and nests a TreatmentAdapter for its services.
 * The cancel button opens a reason dialog, and a valid submit posts a CANCELED status through
 * HttpConnection with this adapter as delegate. httpResponse then closes the latest dialog and
 * asks the fragment tagged CustomerHome to reload its bookings, or shows the server's message.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.welvovo.professional.BookingAndRequestPro;
import com.welvovo.professional.CalendarDetail;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class BookingsAdapterPro extends BaseAdapter implements BaseClass {
	private Context context;
	// getCount and getView read this array directly, not bookingData.
	private JSONArray data;
	View rowView;
	HttpConnection http;
	// HttpConnection is given this reference, so cancel results come back to httpResponse.
	BaseClass delegate = this;
	 // The cancel response dismisses the dialog this adapter opened last.
	 Dialog dialog;
	ArrayList<String> bookingData = new ArrayList<String>();
	// Set to the row's position when its cancel button is tapped.
	int pos = 0;
	// URL of the last cancel request, kept together with mList for the exception report in
	// httpResponse.
	String url = "";
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	
	public BookingsAdapterPro(Context context, JSONArray data) {
		this.context = context;
		this.data = data;
		// Copies the string form of each booking; a JSONException stops the copy and is only
		// printed.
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
		try{
		// The cast requires an Activity context; any other context throws, and the catch below
		// reports it.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		// A new row is inflated on every call, so a recycled convertView is never reused.
		rowView = inflater.inflate(R.layout.list_bookings, parent, false);

		JSONObject jObj = data.getJSONObject(position);

		// The IDs are final so the cancel listener can capture them.
		final String bookingId = jObj.getString("booking_id");
		final String userId = jObj.getString("f_user_id");

		Holder holder = new Holder(rowView, jObj);

		String date = Common.dateFormate(jObj.getString("booking_create")
				.trim(), "dd MMM yyyy");

		holder.tvPrice.setText(context.getString(R.string.unicode_pound) + " "
				+ jObj.getString("booking_price"));
		holder.tvTelephone.setText(jObj.getString("user_phone"));
		// On this side the customer name is shown as plain text, with no link or relabelling.
		holder.tvCustomerName.setText(jObj.getString("user_name"));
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

		// Only the exact status CANCELED disables the button; any other value wires up the cancel
		// dialog.
		if (jObj.getString("booking_status").equals("CANCELED")) {
			holder.btnCancelBooking.setText("Cancelled");
			holder.btnCancelBooking.setEnabled(false);
		} else {
			holder.btnCancelBooking.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pos = position;
					openCancelAppointmentDialog(userId, bookingId);
				}
			});
		}

		// The calendar button is made visible, and it opens CalendarDetail with no arguments,
		// regardless of which booking row was tapped.
		holder.btnViewCalendar.setVisibility(View.VISIBLE);
		holder.btnViewCalendar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Fragment fragment = new CalendarDetail();
				FragmentTransaction ft = Common.getmFragmentManager()
						.beginTransaction();
				int count = Common.getmFragmentManager()
						.getBackStackEntryCount();
				// The back-stack entry is named after the current entry count, for example 3 when
				// three entries already exist.
				ft.addToBackStack(String.valueOf(count));
				ft.setCustomAnimations(R.anim.fragment_slide_in_left,
						R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment, "Calendar");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		});

		// The people count comes from the first service only; an empty services array leaves the
		// layout text.
		if (jObj.getJSONArray("services").length() > 0) {
			holder.tvTotalPeople.setText(((JSONObject) jObj.getJSONArray(
					"services").get(0)).getString("no_people"));
		}
		}catch(Exception e){
			// Any failure while filling the row is reported with empty request fields, and the
			// partly filled row is still returned.
			String requestUrl = "";
				String requestMethod = "BookingAdapterPro > getView";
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
		// Returns the position, not the booking object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Holds the views of one inflated row; a new instance is built for each getView call.
	public class Holder {
		TextView tvreqId;
		TextView tvMadeOn;
		TextView tvLocation;
		TextView tvDateFrom;
		TextView tvDateTo;
		TextView tvTelephone;
		TextView tvPrice;
		TextView tvTotalPeople;
		TextView tvCustomerName;
		Button btnViewCalendar;
		Button btnCancelBooking;
		ListView lvTreatmentDetail;

		public Holder(View row, JSONObject jObj) {

			tvreqId = (TextView) row.findViewById(R.id.tvReqId);
			tvMadeOn = (TextView) row.findViewById(R.id.tvMadeOn);
			tvLocation = (TextView) row.findViewById(R.id.tvLocation);
			tvDateFrom = (TextView) row.findViewById(R.id.tvDateFrom);
			tvDateTo = (TextView) row.findViewById(R.id.tvDateTo);
			tvTelephone = (TextView) row.findViewById(R.id.tvTelephone);
			tvPrice = (TextView) row.findViewById(R.id.tvPrice);
			tvTotalPeople = (TextView) row.findViewById(R.id.tvTotalPeople);
			tvCustomerName = (TextView) row.findViewById(R.id.tvCustomerName);
			btnViewCalendar = (Button) row.findViewById(R.id.btnViewCalendar);
			btnCancelBooking = (Button) row.findViewById(R.id.btnCancelBooking);
			lvTreatmentDetail = (ListView) row
					.findViewById(R.id.lvTreatmentDetail);
		}
	}

	private void openCancelAppointmentDialog(final String userId,
			final String bookingId) {

		// Each call creates a new dialog and overwrites the field, so httpResponse always closes
		// the most recent one.
		dialog = new Dialog(context);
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
				// An invalid reason sends nothing, but the values are still logged below.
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

	// Posts user_id, booking_id, the trimmed reason and status CANCELED; the CancelBooking tag
	// routes the reply in httpResponse.
	private void cancelBooking(String userId, String bookingId, String mReason) {
		url = "members/updatebookingstatus";
		http = new HttpConnection(delegate, context);
		http.setRequestedfor("CancelBooking");
		http.setUrl(url);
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
		// Responses for any other request tag are ignored.
		if (requestedFor.equals("CancelBooking")) {
			try{
			JSONObject jObj = new JSONObject(result);

			// The response JSON must hold a boolean error; when it is true, its message is shown
			// in an alert.
			if (!jObj.getBoolean("error")) {
				dialog.dismiss();
				// The fragment tagged CustomerHome must be a BookingAndRequestPro; if it is
				// missing or of another type, the cast or the call throws into the catch.
				Fragment fragment = Common.getmFragmentManager()
						.findFragmentByTag("CustomerHome");
				((BookingAndRequestPro) fragment).updateBookings();

			} else {
				Common.showalert(jObj.getString("message"), context);
			}
		} catch (Exception e) {
			// The report includes the last request's URL and parameters along with the raw
			// response.
			String requestMethod = "BookingAdapterPro > httpResponse";
			String requestUrl = url;
			String requestData = mList.toString();
			String responseData = result;
			Common.sendException(context, e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}
	}

}
