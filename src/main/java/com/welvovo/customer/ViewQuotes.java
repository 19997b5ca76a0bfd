/*
 * Shows the quotes on one request, either all of them or only the one from a given submitter.
 * onCreateView reads the fragment arguments and sends one request to members/viewquotes. Both
 * paths use the same requestedfor tag, so processrequest treats their replies alike, and only
 * isForSingleQuote tells ViewQuotesAdapter which mode it is in. The last URL and parameters are
 * kept so an exception while reading a reply can be reported with them.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvovo.R;
import com.welvovo.adapter.ViewQuotesAdapter;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ViewQuotes extends MyFragment {

	ListView lvViewQuotes;
	HttpConnection http;
	MyFragment myFragment = this;

	String requestId;
	String submitterId;
	String requestorId;
	Dialog dialog;
	String TAG = "ViewQuotes";
	String url;
	/**
	 * Stays false unless the arguments named a submitter, and it is passed to ViewQuotesAdapter
	 * when the reply is shown.
	 */
	boolean isForSingleQuote = false;

	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frg_viewquotes, container,
				false);

		try {
			lvViewQuotes = (ListView) rootView.findViewById(R.id.lvViewQuote);
			// The arguments must carry "requestId"; the presence of "submitterId" alone picks the
			// single-quote request, and a missing arguments bundle throws here and is reported by
			// the catch below, leaving the list empty.
			if (getArguments().containsKey("submitterId")) {
				requestId = getArguments().getString("requestId");
				submitterId = getArguments().getString("submitterId");
				getSingleQuote(requestId, submitterId);
				isForSingleQuote = true;
			} else {
				requestId = getArguments().getString("requestId");
				getQuotes(requestId);
			}
			
			Localytics.tagEvent("View Quotes Screen");
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ViewQuotes > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}

		return rootView;
	}

	private void getQuotes(String requestId) {

		url = "members/viewquotes";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("ViewQuotes");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("request_id", requestId));
		// The requesting user's id comes from shared preferences under "userId", not from the
		// arguments.
		list.add(new BasicNameValuePair("requestor_user_id", Common.getSharedPreferences(
				getActivity(), "userId")));
		http.setParams(list);
		mList=list;
		http.execute(new String[]{""});

		Log.v(TAG, "request_id" + requestId);
		Log.v(TAG, "requestor_user_id" + Common.getSharedPreferences(getActivity(), "userId"));
	}

	/**
	 * Same endpoint and tag as getQuotes, with submitter_user_id added to narrow the reply to that
	 * submitter's quote.
	 */
	private void getSingleQuote(String requestId, String submitterId) {

		url = "members/viewquotes";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("ViewQuotes");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("request_id", requestId));
		list.add(new BasicNameValuePair("submitter_user_id", submitterId));
		list.add(new BasicNameValuePair("requestor_user_id", Common.getSharedPreferences(
				getActivity(), "userId")));
		http.setParams(list);
		mList=list;
		http.execute(new String[]{""});

		Log.v(TAG, "request_id" + requestId);
		Log.v(TAG, "submitter_user_id" + submitterId);
		Log.v(TAG, "requestor_user_id" + Common.getSharedPreferences(getActivity(), "userId"));
	}

	@Override
	public void onResume() {

		CustomerActivity.changeTitle("View Quotes");
		super.onResume();
	}

	/**
	 * A Fragment has no back callback of its own, so this runs only when called directly, and it
	 * hands the press to the activity.
	 */
	public void onBackPressed() {

		getActivity().onBackPressed();
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {

		try {
			if (requestfor.equals("ViewQuotes")) {

				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				// On success the data array goes straight to the adapter; otherwise the server's
				// message is shown in an alert.
				if (!jObj.getBoolean("error")) {
					JSONArray jArray = jObj.getJSONArray("data");
					lvViewQuotes.setAdapter(new ViewQuotesAdapter(getActivity(), jArray,
							isForSingleQuote, myFragment));
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = url;
			String requestMethod = "ViewQuotes > processRequest > " + requestfor;
			String requestData = mList.toString();
			String responseData = response;
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	@Override
	public void processFailure(int errorCode) {

	}
}
