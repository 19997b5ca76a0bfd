/*
 * Acts as the launch screen. It hides the action bar, registers for push and sets up the image
 * loader, then reads the saved "firstPage" preference to decide where to go. For "Customer" or
 * "Professional" it copies the saved user detail JSON into the analytics profile and starts the
 * matching activity. For "Login" or any other value it shows LoginPage or FirstPage in the
 * flDrawer container. Back presses go to the professional registration steps when those steps are
 * visible and past the first one.
 */
package com.welvovo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity{

	Fragment fragment;
	public static FragmentManager mFragmentManager;
	public static boolean isRegistration=false;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest intent, not the
		// one that first created the activity.
		setIntent(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		// onBackPressed reads this static manager whichever start page is shown.
		mFragmentManager = getSupportFragmentManager();
		try
		{
			Localytics.registerPush(getResources().getString(R.string.push_noti_senderkey));
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			
			
			// Any failure below lands in the catch, so no page is started or shown; this includes
			// unparseable user detail JSON or a missing key that makes getString throw.
			if(Common.getSharedPreferences(getApplicationContext(), "firstPage").equals("Customer"))
			{
				JSONObject jsonUserDetail = new JSONObject(Common.getSharedPreferences(getApplicationContext(), "userDetail"));
				Localytics.setCustomerId(jsonUserDetail.getString("user_id").trim());
				Localytics.setCustomerFullName(jsonUserDetail.getString("user_name"));
				Localytics.setCustomerEmail(jsonUserDetail.getString("user_email"));
				Localytics.setProfileAttribute("Hometown", jsonUserDetail.getString("full_address").trim(),
				Localytics.ProfileScope.ORGANIZATION);
				startActivity(new Intent(MainActivity.this,CustomerActivity.class));

			}
			else if(Common.getSharedPreferences(getApplicationContext(), "firstPage").equals("Professional"))
			{
				JSONObject jsonUserDetail = new JSONObject(Common.getSharedPreferences(getApplicationContext(), "userDetail"));
				Localytics.setCustomerId(jsonUserDetail.getString("user_id").trim());
				Localytics.setCustomerFullName(jsonUserDetail.getString("user_name"));
				Localytics.setCustomerEmail(jsonUserDetail.getString("user_email"));
				Localytics.setProfileAttribute("Hometown", jsonUserDetail.getString("full_address").trim(),
				Localytics.ProfileScope.ORGANIZATION);
				startActivity(new Intent(MainActivity.this,ProfessionalActivity.class));
				
			}
			else if(Common.getSharedPreferences(getApplicationContext(), "firstPage").equals("Login"))
			{
				// Overwrites the flag before the login page is shown. "FirstPage" matches none of
				// these branches, so the next launch takes the final branch unless the value is
				// changed again.
				Common.setSharedPreferences(getApplicationContext(), "firstPage", "FirstPage");
				fragment = new LoginPage();
				mFragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.replace(R.id.flDrawer, fragment, "LoginPage");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();

			}
			else
			{
				fragment = new FirstPage();
				mFragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.replace(R.id.flDrawer, fragment, "FirstPage");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Common.sendException(MainActivity.this, ex, "", "CustomerRegistration > onCreate", "", "");
		}
		
	}
	@Override
	public void onBackPressed() {

		// Only a visible ProfessionalDetails fragment past step 0 takes the press. At step 2, for
		// example, it moves to step 1 instead of closing the screen.
		boolean stepBackInRegistration =false;
		MyFragment fr =(MyFragment) mFragmentManager.findFragmentByTag("ProfessionalDetails");
		if(fr!=null){
			if(fr.isVisible()&&ProfRegiStep.currentItemPosition>0){
				stepBackInRegistration=true;
			}
		}
		if(stepBackInRegistration){
			ProfRegiStep profRegiStep =(ProfRegiStep) fr;
			profRegiStep.onBackPressed();
		}else{
			super.onBackPressed();
		}
		
	}
	


}
