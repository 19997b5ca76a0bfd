/*
 * Closes professional registration with three choices: view the profile, upload more photos or
 * open the calendar. The first two move the registration pager to page indexes 0 and 3. The
 * calendar choice sets the "firstPage" preference to "Professional", starts ProfessionalActivity
 * with isForCalendar set to "Yes" and finishes the current activity. No network requests are made,
 * so both response callbacks are empty.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;

public class ProfRegiStep5 extends MyFragment implements View.OnClickListener
{
	Button btnViewProfile,btnUploadMore,btnOpenCalendar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frg_prof_regi_step5, container, false);
		try
		{
			btnViewProfile = (Button)rootView.findViewById(R.id.btnViewProfile);
			btnUploadMore = (Button)rootView.findViewById(R.id.btnUploadMore);
			btnOpenCalendar = (Button)rootView.findViewById(R.id.btnOpenCalendar);
			btnViewProfile.setOnClickListener(this);
			btnUploadMore.setOnClickListener(this);
			btnOpenCalendar.setOnClickListener(this);
			Localytics.tagEvent("Professional Registration Complete Screen");
		}
		catch(Exception e)
		{
			String requestUrl = "";
			String requestMethod = "ProfRegiStep5 > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
		return rootView;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnViewProfile:
				ProfRegiStep.setPage(0);
				break;
			case R.id.btnUploadMore:
				ProfRegiStep.setPage(3);
				break;
			case R.id.btnOpenCalendar:
				// The preference is written before the new activity starts, and finish() closes
				// the hosting activity so Back does not return to registration.
				Common.setSharedPreferences(getActivity(), "firstPage", "Professional");
				Intent i = new Intent(getActivity(), ProfessionalActivity.class);
				i.putExtra("isForCalendar", "Yes");
				startActivity(i);
				getActivity().finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void processrequest(String response, String requestfor) throws Exception
	{
	}

	@Override
	public void processFailure(int errorCode)
	{
		
	}
}
