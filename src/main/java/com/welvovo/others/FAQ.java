/*
 * Shows the FAQ screen, whose content comes entirely from the inflated layout. On every resume it
 * reads the stored "firstPage" preference to pick which host activity's title to set, tags an
 * analytics event, then calls the superclass. Both request callbacks have empty bodies.
 */
package com.welvovo.others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;

public class FAQ extends MyFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView =	inflater.inflate(R.layout.frg_faq, container, false);
		
		
		
		return rootView;
	}
	@Override
	public void onResume() {
		// Only the exact value "Professional" selects the professional title. Any other value,
		// including an empty one, falls through to the customer activity.
		if (Common.getSharedPreferences(getActivity(), "firstPage").equals(
			"Professional")) {

			ProfessionalActivity.changeTitle("FAQ");
		} else {
				CustomerActivity.changeTitle("FAQ");
		}
		Localytics.tagEvent("FAQ Screen");
		super.onResume();
	}
	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		

	}
	@Override
	public void processFailure(int reponseCode) {
		
	}
}
