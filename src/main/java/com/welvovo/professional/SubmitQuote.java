/*
 * Lets a professional submit a new quote for a service request, or edit one already sent. The
 * "quoteData" argument supplies the request id and the service name. If an "isForEdit" argument is
 * present, the fragment fetches the existing quote, fills the form from it and later sends an
 * update; otherwise it sends a new submission. Every network reply comes back through
 * processrequest and is routed by the tag set on each request: "ViewQuotes", "SubmitQuote" or
 * "UpdateQuote". On a successful submit or update, a dialog's OK button clears the back stack and
 * opens BookingAndRequestPro. The fields url and mList keep the last request's endpoint and
 * parameters so error reports can include them.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitQuote extends MyFragment implements View.OnClickListener {

	TextView tvTreatmentName, tvMin;
	EditText etCost, etMessage, etMin;
	Button btnSubmit;
	Dialog dialog;
	Fragment fragment;
	/**
	 * Holds only the most recently started connection; each request method replaces it.
	 */
	static HttpConnection http;
	String TAG = "SubmitQuote";
	MyFragment myFragment = this;
	/**
	 * requestId comes from the arguments. quoteId stays empty until fillQuote reads it from the
	 * ViewQuotes reply, so an update sent before that reply arrives carries an empty quote_id.
	 */
	String requestId = null, quoteId = "";
	boolean isForEdit = false;
	String url = "";
	/**
	 * Only read by the error report in processrequest, so the parameters sent are recorded next to
	 * the failing response.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_submitquote, container,
				false);

		try {
			tvTreatmentName = (TextView) rootView
					.findViewById(R.id.tvTreatmentName);
			tvMin = (TextView) rootView.findViewById(R.id.tvMin);
			etCost = (EditText) rootView.findViewById(R.id.etCost);
			etMessage = (EditText) rootView.findViewById(R.id.etMessage);
			etMin = (EditText) rootView.findViewById(R.id.etMin);
			btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);

			btnSubmit.setOnClickListener(this);
			tvMin.setOnClickListener(this);
			JSONObject jObj = new JSONObject(getArguments().getString(
					"quoteData"));

			requestId = jObj.getString("id");
			tvTreatmentName.setText(jObj.getString("service_name"));
			// Only the presence of the argument counts: any non-null value, even "false", turns on
			// edit mode.
			if (getArguments().getString("isForEdit") != null) {
				// This only starts the fetch; the form is filled later, when the ViewQuotes reply
				// reaches processrequest.
				getQuoteDetail();
				isForEdit = true;
				btnSubmit.setText("Update");
			}

			if (isForEdit) {
				ProfessionalActivity.changeTitle("Edit Quote");
				Localytics.tagEvent("Edit Quote Screen");
			} else {
				ProfessionalActivity.changeTitle("Submit Quote");
				Localytics.tagEvent("Submit Quote Screen");
			}

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "SubmitQuote > onCreate";
			String requestData = "";
			String responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
		return rootView;

	}

	/**
	 * Sends a new quote with the user id from shared preferences, the request id, and the trimmed
	 * cost, treatment time and message.
	 */
	private void submitQuote() {
		url = "members/submitquote";
		http = new HttpConnection(myFragment, getActivity());
		// This tag both routes the reply in processrequest and is passed to
		// Common.stopProgressDialouge there.
		http.setRequestedfor("SubmitQuote");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
		mList.add(new BasicNameValuePair("professional_user_id", Common
				.getSharedPreferences(getActivity(), "userId")));
		mList.add(new BasicNameValuePair("request_id", requestId));
		mList.add(new BasicNameValuePair("cost", etCost.getText().toString()
				.trim()));
		mList.add(new BasicNameValuePair("treatmenttime", etMin.getText()
				.toString().trim()));
		mList.add(new BasicNameValuePair("message", etMessage.getText()
				.toString().trim()));

		http.setParams(mList);
		(SubmitQuote.this).mList = mList;
		http.execute("");

	}

	/**
	 * Same as submitQuote, but posts to the update endpoint and adds quote_id, which is empty
	 * until the existing quote has been loaded.
	 */
	private void editQuote() {
		url = "members/updatequote";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("UpdateQuote");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
		mList.add(new BasicNameValuePair("professional_user_id", Common
				.getSharedPreferences(getActivity(), "userId")));
		mList.add(new BasicNameValuePair("request_id", requestId));
		mList.add(new BasicNameValuePair("quote_id", quoteId));
		mList.add(new BasicNameValuePair("cost", etCost.getText().toString()
				.trim()));
		mList.add(new BasicNameValuePair("treatmenttime", etMin.getText()
				.toString().trim()));
		mList.add(new BasicNameValuePair("message", etMessage.getText()
				.toString().trim()));

		http.setParams(mList);
		(SubmitQuote.this).mList = mList;
		http.execute("");

	}

	/**
	 * Asks for the quotes this user submitted for the request; the reply is handled under the
	 * "ViewQuotes" tag.
	 */
	private void getQuoteDetail() {
		url = "members/viewquotes";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("ViewQuotes");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
		mList.add(new BasicNameValuePair("submitter_user_id", Common
				.getSharedPreferences(getActivity(), "userId")));
		mList.add(new BasicNameValuePair("request_id", requestId));

		http.setParams(mList);
		(SubmitQuote.this).mList = mList;
		http.execute("");

	}

	/**
	 * Reads only the first quote in the array. An empty array or a missing key throws, is
	 * reported, and leaves the fields as they were.
	 */
	private void fillQuote(JSONArray jArray) throws Exception {
		try {
			JSONObject jObj = jArray.getJSONObject(0);
			quoteId = jObj.getString("id");

			etCost.setText(jObj.getString("cost"));
			etMin.setText(jObj.getString("treatmenttime"));
			etMessage.setText(jObj.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "SubmitQuote > fillQuote";
			String requestData = "";
			String responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

	@SuppressLint("InflateParams")
	private void openSuccessDialog(String Message) {
		dialog = new Dialog(getActivity());
		// Touches outside the dialog don't close it, so the user has to press OK, which is what
		// triggers the navigation.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
				getActivity().LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_alert, null);
		TextView tvMessage = (TextView) v.findViewById(R.id.tvAlertMessage);
		tvMessage.setText(Message);
		Button btnClose = (Button) v.findViewById(R.id.btnOk);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Popping with a null name and the inclusive flag empties the whole back stack
				// before the bookings screen replaces the drawer content under the tag
				// "CustomerHome".
				Common.getmFragmentManager().popBackStack(null,
						Common.getmFragmentManager().POP_BACK_STACK_INCLUSIVE);
				Fragment frgment = new BookingAndRequestPro(true);
				Common.getmFragmentManager().beginTransaction()
						.replace(R.id.flDrawer, frgment, "CustomerHome")
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
		});
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * All three checks run with no early return. The form is valid only if none of the fields is
	 * reported invalid.
	 */
	private boolean isValid() {
		boolean isValid = true;

		if (Common.isInvalidEdittext(etCost, 0))
			isValid = false;
		if (Common.isInvalidEdittext(etMessage, 0))
			isValid = false;
		if (Common.isInvalidEdittext(etMin, 0))
			isValid = false;

		return isValid;
	}

	@Override
	public void onResume() {
		// Restores the title on each resume, because other screens share the activity's title.
		if (isForEdit) {
			ProfessionalActivity.changeTitle("Edit Quote");
		} else {
			ProfessionalActivity.changeTitle("Submit Quote");
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		try {

			switch (v.getId()) {
			case R.id.btnSubmit:

				if (isValid()) {
					if (isForEdit) {
						editQuote();
					} else {
						submitQuote();
					}
				}
				break;
			// Tapping the minutes label moves focus to the minutes field next to it.
			case R.id.tvMin:
				etMin.requestFocus();
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "SubmitQuote > onClick";
			String requestData = "";
			String responseData = "";

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		try {
			// The tags are distinct, so at most one of the two branches runs for a reply.
			if (requestfor.equals("ViewQuotes")) {
				Common.stopProgressDialouge(requestfor);

				JSONObject jObj = new JSONObject(response);
				// An "error" value of false means success. The server's "message" is shown either
				// way: in the success dialog, or in an alert.
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					fillQuote(jArray);
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
			// Update and submit replies share one handler because both end in the same success
			// dialog.
			if (requestfor.equals("UpdateQuote")
					|| requestfor.equals("SubmitQuote")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					openSuccessDialog(jObj.getString("message"));
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			// The report joins the endpoint, the reply tag, the last parameters sent and the raw
			// response, so the failing exchange can be rebuilt.
			String requestUrl = url;
			String requestMethod = "SubmitQuote > processRequest > " + requestfor;
			String requestData = "";
			if (mList != null) {
				requestData = mList.toString();
			}
			String responseData = response;

			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);

		}

	}

	@Override
	public void processFailure(int errorCode) {

	}

}
