/*
 * A help form that collects name, email, phone and message, prefilled from the stored "userDetail"
 * JSON, and posts them to "search/submitemail". A click goes through onClick, then isValid, then
 * sendMessage, which hands the fields to an HttpConnection. The connection reports back through
 * processrequest under the "submitEmail" tag, which closes the progress dialog and shows the
 * server's message. On resume the title is set the same way as on the FAQ screen.
 */
package com.welvovo.others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Help extends MyFragment implements View.OnClickListener
{

	EditText etName, etEmail, etNumber, etMessage;
	Button btnSendMessage;
	/**
	 * This fragment itself, passed to HttpConnection as the target that receives processrequest
	 * and processFailure.
	 */
	MyFragment myFragment=this;
	HttpConnection http;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frg_help, container, false);
		etName = (EditText) rootView.findViewById(R.id.etName);
		etEmail = (EditText) rootView.findViewById(R.id.etEmail);
		etNumber = (EditText) rootView.findViewById(R.id.etNumber);
		etMessage = (EditText) rootView.findViewById(R.id.etMessage);

		btnSendMessage = (Button) rootView.findViewById(R.id.btnSendMessage);

		btnSendMessage.setOnClickListener(this);
		Common.allowCharacterSpaceOnly(etName);

		// Prefill the form from the stored user profile
		try {
			// getString throws when a key is missing, and the fields already filled stay filled.
			// For example, JSON without "user_phone" leaves the name set and both phone and email
			// empty; invalid JSON leaves all three empty.
			JSONObject userDetail=new JSONObject(Common.getSharedPreferences(getActivity(), "userDetail"));
			etName.setText(userDetail.getString("user_name"));
			etNumber.setText(userDetail.getString("user_phone"));
			etEmail.setText(userDetail.getString("user_email"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Localytics.tagEvent("Help Screen");
		
		return rootView;
	}

	/**
	 * Each check assigns to flag instead of returning early, so every check still runs after an
	 * earlier one fails.
	 */
	private boolean isValid()
	{
		boolean flag = true;

		if (!Common.validationWithMessage(etName, 3, "Name "))
			flag = false;
		
		if (!Common.validationWithMessage(etNumber, 11, "Phone number"))
			flag = false;
		
		if (!Common.validationWithMessage(etMessage, 15, "Message"))
			flag = false;

		if (!Common.isValidInput(
				etEmail,
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
			flag = false;
		

		return flag;
	}

	private void sendMessage()
	{
		{
			http = new HttpConnection(myFragment, getActivity());
			// This tag must match the comparison in processrequest, or the response is ignored.
			http.setRequestedfor("submitEmail");
			http.setUrl("search/submitemail");
			http.setIsloading(true);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", etName.getText()
					.toString().trim()));
			params.add(new BasicNameValuePair("email", etEmail.getText()
					.toString().trim()));
			params.add(new BasicNameValuePair("phone", etNumber.getText()
					.toString().trim()));
			params.add(new BasicNameValuePair("message", etMessage.getText()
					.toString().trim()));

			http.setParams(params);
			http.execute("");
		}
	}

	@Override
	public void onResume() {
		if (Common.getSharedPreferences(getActivity(), "firstPage").equals(
				"Professional")) {

			ProfessionalActivity.changeTitle("Help");
		} else {
			CustomerActivity.changeTitle("Help");
		}
		super.onResume();
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {
		// The dialog is stopped before parsing, so a malformed response still closes it before the
		// JSONException propagates.
		if (requestfor.equals("submitEmail")) {
			Common.stopProgressDialouge(requestfor);
			JSONObject json = new JSONObject(response);
			
			Common.showalert(json.getString("message"), getActivity());
	}
	}
	
	@Override
	public void processFailure(int reponseCode) {
		
	}

	@Override
	public void onClick(View v)
	{
		// Any exception from validation or request setup is printed and swallowed, so a click
		// never crashes the screen.
		try {
			switch (v.getId()) {
			case R.id.btnSendMessage:
				if (isValid()) {
					sendMessage();
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
}
