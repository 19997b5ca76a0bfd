/*
 * Runs the professional sign-up screen: it reads the form, looks up addresses for a postcode,
 * registers the user and then logs them in. A lookup sends the postcode as a GET request, fills
 * the address spinner from the reply, and choosing an entry splits it into the address and city
 * fields. Register validates the form and posts to auth/register. On success processrequest calls
 * login with the same email and password, saves the returned user data and moves to ProfRegiStep.
 * Coordinates come from the device location when one was obtained, otherwise from the lookup
 * reply, and url and mList keep the last request for error reports.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the professional registration form; it handles its own clicks and receives every
 * HTTP reply through processrequest, which tells the replies apart by their requestedfor tag.
 */
@SuppressLint("InflateParams")
public class ProfessionalRegistration extends MyFragment implements
View.OnClickListener {
	Dialog dialog;
	/**
	 * The same fragment as this, passed to each HttpConnection it creates.
	 */
	MyFragment myFragment=this;
	boolean isAddressAvailable=false;
	HttpConnection http;
	ImageView ivBack;
	EditText etFirstname, etLastname, etEmail, etPassword, etTelephone,etCity,etPostCode,etAddress1,etAddress2,etAddress3;
	Button btnRegister,btnLookup;
	TextView tvTerms,tvCustomerRegistration;
	String TAG="ProfessionalRegistration";
	/**
	 * Display strings for the spinner and the backing list of addressAdapter; index i matches
	 * allAddress index i.
	 */
	ArrayList<String> addresses=new ArrayList<String>();
	Spinner spAddress;
	ArrayAdapter<String> addressAdapter;
	/**
	 * Unaltered lookup strings, kept so a spinner position can be split into its full parts.
	 */
	ArrayList<String> allAddress=new ArrayList<String>();
	EditText etBusinessName;
	/**
	 * Zero latitude is read by userRegistration as "no device fix", which makes it fall back to
	 * the lookup coordinates.
	 */
	double longitude=0,latitude=0;
	/**
	 * Filled from the Latitude and Longitude of the last successful postcode lookup; they stay ""
	 * if no lookup was done.
	 */
	String addressLatitude="",addressLongitude="";
	/**
	 * True until the first lookup; before then addressAdapter is null and must not be cleared.
	 */
	boolean isForFirstTimeAddressAdapter=true;
	LocationManager lm;
	Location location;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_prof_registration,
				container, false);

		try {
			lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			etFirstname = (EditText) rootView.findViewById(R.id.etFirstName);
			etLastname = (EditText) rootView.findViewById(R.id.etLastName);
			etTelephone = (EditText) rootView.findViewById(R.id.etTelephone);
			etPostCode = (EditText) rootView.findViewById(R.id.etPostCode);
			etEmail = (EditText) rootView.findViewById(R.id.etEmail);
			etPassword = (EditText) rootView.findViewById(R.id.etPassword);
			etAddress1 = (EditText) rootView.findViewById(R.id.etAddress1);
			etAddress2 = (EditText) rootView.findViewById(R.id.etAddress2);
			etAddress3 = (EditText) rootView.findViewById(R.id.etAddress3);
			etCity = (EditText) rootView.findViewById(R.id.etCity);
			etBusinessName = (EditText) rootView.findViewById(R.id.etBusinessName);

			btnRegister = (Button) rootView.findViewById(R.id.btnRegister);
			btnLookup = (Button) rootView.findViewById(R.id.btnLookup);
			spAddress = (Spinner) rootView.findViewById(R.id.spAddress);
			tvTerms = (TextView) rootView.findViewById(R.id.tvTerms);
			tvCustomerRegistration = (TextView) rootView
					.findViewById(R.id.tvCustomerRegistration);
			tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
			ivBack = (ImageView) rootView.findViewById(R.id.ivBack);
			ivBack.setOnClickListener(this);
			tvCustomerRegistration.setOnClickListener(this);
			btnRegister.setOnClickListener(this);
			btnLookup.setOnClickListener(this);
			
			spAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String[] mFullAddress=Common.addressParts(allAddress.get(position));
					etAddress1.setText(mFullAddress[0].trim());
					etAddress2.setText(mFullAddress[1].trim());
					
					String mAddress3="";
					if(!Common.isStringEmpty(mFullAddress[2]))
					{
						mAddress3=mFullAddress[2].trim();
					}
					if(!Common.isStringEmpty(mFullAddress[3].trim()))
					{
						if(!Common.isStringEmpty(mAddress3))
						{
							mAddress3=mAddress3+", "+mFullAddress[3].trim();
						}
						else
						{
							mAddress3=mFullAddress[3].trim();
						}
					}
					if(!Common.isStringEmpty(mFullAddress[4]))
					{
						String mCity=mFullAddress[4].trim();
						if(!Common.isStringEmpty(mFullAddress[5]))
						{
							mCity=mCity+", "+mFullAddress[5].trim();
						}
						etCity.setText(mCity);
					}else
					{
						// With part 4 empty, the city is part 5 alone, even if that is also empty.
						etCity.setText(mFullAddress[5].trim());
					}
					etAddress3.setText(mAddress3);
					
					//Hide all error
					etAddress1.setError(null);
					etAddress2.setError(null);
					etAddress3.setError(null);
					etCity.setError(null);
					Common.hideShowAddressFields(etAddress2);
					Common.hideShowAddressFields(etAddress3);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			Localytics.tagEvent("Professional Registration Screen");
			// Needs lm, which is set at the top of this try block; any exception that getLatLong
			// does not catch ends up in the catch below.
			getLatLong();
			
		} catch (Exception e) {
			
			// A setup failure is reported with empty request details, and the inflated view is
			// still returned.
			String requestUrl="";
			String requestMethod= TAG+" > onCreate";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(),e, requestUrl, requestMethod, requestData, responseData);
		}
		return rootView;
	}

	/**
	 * Runs every check with no early exit, so each invalid field shows its own message; it returns
	 * false if any check fails. The business name and the second and third address lines are not
	 * checked.
	 */
	private boolean validateRegistration() {
		boolean isvalid = true;

		if (!Common.validationWithMessage(etFirstname, 2, "First name")) {
			isvalid = false;
		}

		if (!Common.validationWithMessage(etLastname, 2, "Last name")) {
			isvalid = false;
		}

		if (!Common.validationWithMessage(etTelephone, 11, "Telephone")) {
			isvalid = false;
		}
		
		if (!Common.validationWithMessage(etPostCode, 5, "Post code")) {
			isvalid = false;
		}
		
		if (!Common.validationWithMessage(etPassword, 6, "Password")) {
			isvalid = false;
		}
		
		if (!Common.validationWithMessage(etAddress1, 0, "Address")) {
			isvalid = false;
		}
		
		if (!Common.validationWithMessage(etCity, 0, "City")) {
			isvalid = false;
		}
		
		if (!Common.validationWithMessage(etPassword, 0, "Password")) {
			isvalid = false;
		}
		
		if (!Common.isValidInput(etEmail,
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			isvalid = false;
		}
		
		return isvalid;
	}
	
	/**
	 * Tries GPS first and the network provider only if GPS gave no last-known location. Each
	 * provider it tries is registered with locationListener at zero minimum time and distance.
	 * Only a NullPointerException is handled here; onDestroy removes the updates.
	 */
	private void getLatLong()
	  {
		try
		{
			boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	        if (isGPSEnabled || isNetworkEnabled) 
	        {
	                    if (isGPSEnabled){
	                        // location starts null, so on the first call this branch always runs
	                        // when GPS is enabled.
	                        if (location == null) 
	                        {
	                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,locationListener);
	                            if (lm != null) 
	                            {
	                                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                              
	                                if (location != null){
	                                	latitude = location.getLatitude();
                                        longitude = location.getLongitude();
	                                }
	                            }
	                        }
	                    }
	                    //Fall back to the network provider if GPS gave no location
	                    if (isNetworkEnabled) {
	                        if (location == null){
	                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,locationListener);
	                            if (lm != null) 
	                            {
	                                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                                if (location != null) {
	                                	latitude = location.getLatitude();
                                        longitude = location.getLongitude();
	                                }
	                            }
	                        }
	                    }
	                }
			
		}catch(NullPointerException ex)
		{
			ex.printStackTrace();
			String requestUrl="";
			String requestMethod= TAG+" > getLatLong";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(),ex, requestUrl, requestMethod, requestData, responseData);
		}
	}
	/**
	 * Each new fix overwrites latitude and longitude, which userRegistration reads later; the
	 * location field itself is not updated here.
	 */
	private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	longitude = location.getLongitude();
        	latitude = location.getLatitude();
              }

        public void onProviderDisabled(String provider){ }


        public void onProviderEnabled(String provider){ }

        public void onStatusChanged(String provider, int status, Bundle extras){}
        
        };
	
	private void userRegistration() {
		String mAddress = etAddress1.getText().toString().trim();
		if(!etAddress2.getText().toString().trim().equals(""))
		{
			mAddress = mAddress+", "+ etAddress2.getText().toString().trim();
		}
		
		if(!etAddress3.getText().toString().trim().equals(""))
		{
			mAddress = mAddress+", "+ etAddress3.getText().toString().trim();
		}
		String mLatitude="";
		String mLongitude="";
		
			// Only a device fix with a non-zero latitude is used; otherwise the lookup coordinates
			// are sent, which are "" if there was no lookup.
			if(latitude != 0)
			{
				mLatitude = latitude+"";
				mLongitude = longitude+"";
			}
			else
			{
				mLatitude = addressLatitude;
				mLongitude = addressLongitude;
			}
		
		// url and mList are kept in fields so the catch block in processrequest can include them
		// in the error report.
		url = "auth/register";
		http = new HttpConnection(myFragment, getActivity());
		// The tag that processrequest checks to route the reply; login responds under a different
		// tag.
		http.setRequestedfor("professionalRegistration");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair1 = new BasicNameValuePair("first_name",
				etFirstname.getText().toString().trim());
		NameValuePair nameValuePair2 = new BasicNameValuePair("last_name",
				etLastname.getText().toString().trim());
		NameValuePair nameValuePair3 = new  BasicNameValuePair("email",
				etEmail.getText().toString().trim());
		NameValuePair nameValuePair4 = new BasicNameValuePair("password",
				etPassword.getText().toString().trim());
		NameValuePair nameValuePair5 = new BasicNameValuePair("phone",
				etTelephone.getText().toString().trim());
		NameValuePair nameValuePair6 = new BasicNameValuePair("postcode",
				etPostCode.getText().toString().trim().toUpperCase(Locale.UK));
		NameValuePair nameValuePair7 = new BasicNameValuePair("address",
				mAddress);
		NameValuePair nameValuePair8 = new BasicNameValuePair("city",
				etCity.getText().toString().trim());
		NameValuePair nameValuePair9 = new BasicNameValuePair("user_type","1");
		NameValuePair nameValuePair10 = new BasicNameValuePair("longitude",mLongitude);
		NameValuePair nameValuePair11 = new BasicNameValuePair("latitude",mLatitude);
		NameValuePair nameValuePair12 = new BasicNameValuePair("business_name",etBusinessName.getText().toString().trim());	
		

		list.add(nameValuePair1);
		list.add(nameValuePair2);
		list.add(nameValuePair3);
		list.add(nameValuePair4);
		list.add(nameValuePair5);
		list.add(nameValuePair6);
		list.add(nameValuePair7);
		list.add(nameValuePair8);
		list.add(nameValuePair9);
		list.add(nameValuePair10);
		list.add(nameValuePair11);
		list.add(nameValuePair12);
		
		
		http.setParams(list);
		mList = list;
		http.execute("");
	}
	
	/**
	 * Called only after a successful registration, with the same email and password. setIsloading
	 * is not called, so the dialog opened by the registration request stays up until the login
	 * reply stops it under the "professionalRegistration" tag.
	 */
	private void login() {
		url = "auth/login";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("ProfessionalLogin");
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair1 = new BasicNameValuePair("email",
				etEmail.getText().toString().trim());
		NameValuePair nameValuePair2 = new BasicNameValuePair("password",
				etPassword.getText().toString().trim());

		list.add(nameValuePair1);
		list.add(nameValuePair2);
		
		http.setParams(list);
		mList = list;
		http.execute("");

	}
	
	/**
	 * Sends a GET whose URL is the postcode uppercased with spaces removed; for example "ab1 2cd"
	 * becomes "AB12CD". addresses is emptied here before the reply arrives.
	 */
	private void getAddress()
	{
		addresses.clear();
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getAddress");
		http.setIsloading(true);
		http.setHttpGet(true);
		http.setUrl(etPostCode.getText().toString().toUpperCase(Locale.UK).replace(" ", ""));
		http.execute("");
	}
	
	/**
	 * Replaces the drawer content with ProfRegiStep and names the back-stack entry after the
	 * current entry count; for example, with 2 entries it is named "2".
	 */
	private void nextStep() {
		Fragment fragment = new ProfRegiStep();
		FragmentTransaction ft = MainActivity.mFragmentManager
				.beginTransaction();
		int count = MainActivity.mFragmentManager.getBackStackEntryCount();
		ft.addToBackStack(String.valueOf(count));
		ft.replace(R.id.flDrawer, fragment, "ProfessionalDetails");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {

			switch (v.getId()) {
			case R.id.ivBack:
				getActivity().onBackPressed();
				break;
				
			case R.id.btnLookup:
				// The lookup needs only a non-empty postcode here; the fuller postcode check with
				// argument 5 runs only at registration.
				if(Common.validationWithMessage(etPostCode,0,"Postcode"))
				{
					getAddress();
				}
				break;
				
			case R.id.btnRegister:

				if (validateRegistration()) {
					userRegistration();
				}

				break;
			// Switches to the customer form with the same back-stack naming used by nextStep.
			case R.id.tvCustomerRegistration:
				Fragment fragment = new CustomerRegistration();
				FragmentTransaction ft = MainActivity.mFragmentManager
						.beginTransaction();
				int count = MainActivity.mFragmentManager
						.getBackStackEntryCount();
				ft.addToBackStack(String.valueOf(count));
				ft.replace(R.id.flDrawer, fragment, "CustomerRegistration");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl="";
			String requestMethod= TAG+" > onClick";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(),e, requestUrl, requestMethod, requestData, responseData);
		}
	}
	
	ArrayList<NameValuePair> mList=new ArrayList<NameValuePair>();
	String url="";
	@Override
	public void processrequest(String response,String requestfor) throws Exception {
		try {
			if(requestfor.equals("professionalRegistration"))
			{
				JSONObject jObj=new JSONObject(response);

				if(!jObj.getBoolean("error"))
				{
					login();
				}
				else
				{
					Common.stopProgressDialouge(requestfor);
					Common.showalert(jObj.getString("message"),getActivity());}
			}
			if(requestfor.equals("ProfessionalLogin"))
			{
				// Stopped under the registration tag because that request opened the dialog.
				Common.stopProgressDialouge("professionalRegistration");
				JSONObject jObj=new JSONObject(response);
				if(!jObj.getBoolean("error"))
				{
					JSONObject jData=jObj.getJSONObject("data");
					// The user id, a firstPage marker and the whole data object are saved before
					// the screen moves on to nextStep.
					Common.setSharedPreferences(getActivity(), "userId", jData.getString("user_id"));
					Common.setSharedPreferences(getActivity(), "firstPage","Professional");
					Common.setSharedPreferences(getActivity(), "userDetail",jData.toString());
					nextStep();
				}else
				{
					Common.showalert(jObj.getString("message"),getActivity());
				}
			}
			
			if(requestfor.equals("getAddress"))
			{
				Common.stopProgressDialouge(requestfor);
				// Only a reply starting with "{" is parsed as JSON; an empty reply throws from
				// substring and is handled by the catch below.
				if(response.trim().substring(0, 1).equals("{"))
				{
					JSONObject jObj = new JSONObject(response);
					JSONArray jAddress = jObj.getJSONArray("Addresses");
					
					if(jAddress !=null)
					{
						// On later lookups, clearing the adapter also empties addresses, its
						// backing list, and allAddress is cleared to keep the two in step.
						if(!isForFirstTimeAddressAdapter)
						{
							allAddress.clear();
							addressAdapter.clear();
						}else
						{
							isForFirstTimeAddressAdapter=false;
						}
						addressLatitude=String.valueOf(jObj.getDouble("Latitude"));
						addressLongitude=String.valueOf(jObj.getDouble("Longitude"));
						int len = jAddress.length();
				        for (int i=0;i<len;i++){ 
				            // The display copy drops every " ,", so "1 High St , , Town" shows as
				            // "1 High St Town", while allAddress keeps the raw string for
				            // splitting.
				            String data = jAddress.get(i).toString().replace(" ,", "");
				            addresses.add(data);
				            allAddress.add(jAddress.get(i).toString());
				        }
				        // A new adapter is built over addresses on every lookup.
				        addressAdapter=new ArrayAdapter<String>(getActivity(), R.layout.list_services_singleline_14sp,addresses);
				        addressAdapter.setDropDownViewResource(R.layout.list_services_14sp);
				        spAddress.setAdapter(addressAdapter);
						
					}else
					{
						Common.showalert("Post code is not recognisable.", getActivity());
					}
				}else
				{
					Common.showalert("Post code is not recognisable.", getActivity());
				}
			}
		} catch (Exception ex) {
			// The dialog is stopped under the registration tag whichever request failed. The
			// report carries the stored url and the filtered mList from the last request, plus the
			// raw response.
			Common.stopProgressDialouge("professionalRegistration");
			String requestUrl=url;
			String requestMethod= TAG+" > processRequest > "+requestfor;
			String requestData="";
			if(mList !=null)
			{
			  // keep the password out of the error report
			  requestData=Common.reportedData(mList);
			}
			String responseData=response;
			
			Common.sendException(getActivity(),ex, requestUrl, requestMethod, requestData, responseData);
		}
	}
	@Override
	public void onDestroy() {
		// stop the location updates that getLatLong requested
		lm.removeUpdates(locationListener);
		super.onDestroy();
	}
	/**
	 * Failure callbacks with an error code are ignored by this screen.
	 */
	@Override
	public void processFailure(int errorCode) {
		
	}
}
