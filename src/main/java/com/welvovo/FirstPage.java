/*
 * Landing screen whose three buttons open the login, customer sign-up and professional sign-up
 * screens, each pushed onto the back stack in place of this page.
 */
package com.welvovo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;

public class FirstPage extends MyFragment implements OnClickListener {

	Button btnLogin, btnSignUp, btnProfessionalSignUp;
	Fragment fragment;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.frg_first, container, false);

		try {

			btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
			btnSignUp = (Button) rootView.findViewById(R.id.btnSignUp);
			btnProfessionalSignUp = (Button) rootView
					.findViewById(R.id.btnProfessionalSignUp);
			btnLogin.setOnClickListener(this);
			btnSignUp.setOnClickListener(this);
			btnProfessionalSignUp.setOnClickListener(this);

		} catch (Exception e) {

			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "FirstPage > onCreate",
					"", "");

		}

		return rootView;

	}

	/**
	 * This page sends no requests, so both network callbacks are left empty.
	 */
	public void processrequest(String response, String requestfor)
			throws Exception {
	}

	public void processFailure(int errorCode) {

	}

	@Override
	public void onClick(View v) {
		// Uses the fragment manager held statically by MainActivity. The transaction is begun
		// before the switch, so a click on any other view leaves it uncommitted.
		FragmentTransaction ft = MainActivity.mFragmentManager
				.beginTransaction();
		// Each push is named after the back stack size before it; for example, the first push from
		// an empty stack is named 0.
		int count = MainActivity.mFragmentManager.getBackStackEntryCount();
		try {
			switch (v.getId()) {

			case R.id.btnLogin:
				fragment = new LoginPage();
				ft.addToBackStack(String.valueOf(count));
				// Replacing the content of flDrawer while adding to the back stack lets back
				// return to this page. The tag names the screen that is shown.
				ft.replace(R.id.flDrawer, fragment, "Login");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
			case R.id.btnSignUp:
				fragment = new CustomerRegistration();
				ft.addToBackStack(String.valueOf(count));
				ft.replace(R.id.flDrawer, fragment, "CustomerRegistration");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
			case R.id.btnProfessionalSignUp:
				fragment = new ProfessionalRegistration();
				ft.addToBackStack(String.valueOf(count));
				ft.replace(R.id.flDrawer, fragment, "ProfessionalRegistration");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "FirstPage > onClick",
					"", "");
		}
	}

}
