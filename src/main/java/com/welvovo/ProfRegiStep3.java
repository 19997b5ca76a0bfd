/*
 * Saves the professional profile's title and description. A click on btnNext first checks that
 * both fields are non-blank, then posts user_id, title and description to
 * members/updateprofessionalprofile. The request is tagged "updateProfessionalProfile", and
 * processrequest handles only replies with that tag. A reply without an error calls
 * ProfRegiStep.setPage(3); a reply with an error toasts the server's message.
 */
package com.welvovo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Third registration step: the profile's title and description, saved before the photos step.
 */
public class ProfRegiStep3 extends MyFragment implements View.OnClickListener
{
	HttpConnection http;
	MyFragment myFragment = this;
	EditText etTitle,etDescription;
	Button btnNext;
	/**
	 * Kept in a field so the exception reports in both updateProfile and processrequest can
	 * include the endpoint; it stays empty until the first save.
	 */
	String url = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frg_prof_regi_step3, container, false);
		try
		{
			etTitle = (EditText)rootView.findViewById(R.id.etTitle);
			etDescription = (EditText)rootView.findViewById(R.id.etDescription);
			btnNext = (Button)rootView.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(this);
			Localytics.tagEvent("Professional Registration Step 3 Screen");
		}
		catch(Exception e)
		{
			Common.sendException(getActivity(), e, "", "ProfRegiStep3 > onCreate", "", "");
		}
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		// Minimum length 0 means only blank or whitespace-only text fails, since the text is
		// trimmed. The && stops at the first failure: when the title is blank, the description is
		// not checked and gets no error mark.
		if (v.getId() == R.id.btnNext && !Common.isInvalidEdittext(etTitle, 0) && !Common.isInvalidEdittext(etDescription, 0))
		{
			updateProfile();
		}
	}

	private void updateProfile()
	{
		try
		{
			url = "members/updateprofessionalprofile";
			http = new HttpConnection(myFragment, getActivity());
			// processrequest compares requestfor against this tag, and stopProgressDialouge closes
			// the dialog only when its stored key equals it.
			http.setRequestedfor("updateProfessionalProfile");
			http.setIsloading(true);
			http.setUrl(url);
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			// getSharedPreferences returns the string "NA" when no userId has been stored, and
			// that string is then sent as user_id.
			list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
			list.add(new BasicNameValuePair("title", etTitle.getText().toString().trim()));
			list.add(new BasicNameValuePair("description", etDescription.getText().toString().trim()));
			http.setParams(list);
			http.execute("");
		}
		catch(Exception e)
		{
			Common.sendException(getActivity(), e, url, "ProfRegiStep3 > updateProfile", "", "");
		}
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception
	{
		try
		{
			if (requestfor.equals("updateProfessionalProfile"))
			{
				// Closed before the reply is parsed, so the dialog goes away even when the JSON is
				// malformed and the catch below runs.
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				// A reply without an "error" key makes getBoolean throw; the catch then reports it
				// together with the raw response.
				if (jObj.getBoolean("error") == false)
				{
					ProfRegiStep.setPage(3);
				}
				else
				{
					Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e)
		{
			Common.sendException(getActivity(), e, url, "ProfRegiStep3 > processRequest", "", response);
		}
	}

	@Override
	public void processFailure(int errorCode)
	{
	}
}
