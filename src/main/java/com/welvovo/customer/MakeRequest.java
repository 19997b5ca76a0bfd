/*
 * Fragment for a two-page service request form. The user picks a service group and sub-service, a
 * head count, a date and a from/to time, and contact and address details. onCreateView wires the
 * views and fires the account-info request. Its reply starts the service-group request and
 * pre-fills the contact fields; choosing a group requests its sub-services. Every HTTP reply comes
 * back through processrequest, which branches on the tag set with setRequestedfor. The fields url,
 * mList and http always describe the last request sent. One date picker and one time picker are
 * reused, with tvPickerTarget naming the field that receives the result. The static flipper,
 * btnNext and context let openFirstTab page back without an instance.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is itself the click, date and time listener, so the onClick, onDateSet and
 * onTimeSet methods below serve every button and both pickers.
 */
@SuppressLint("InflateParams")
public class MakeRequest extends MyFragment implements View.OnClickListener,DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener {

	EditText etName,etEmail,etCity,etPostcode,etAddress1,etAddress2,etAddress3,etTelphone,etAddComment;
	Spinner spsubService,spGroupService,spPeople,spAddress;
	/**
	 * Static so the static openFirstTab can use it; onCreateView sets it, so it holds the activity
	 * of the most recently created instance.
	 */
	static Context context;
	Calendar calendar;
	/**
	 * Group and sub-service ids from the spinners; the listeners set them back to empty when the
	 * chosen id is "NA".
	 */
	String mService="",mSubService="";
	TextView tvDate,tvFrom,tvTo,tvPickerTarget;
	RelativeLayout rlDate,rlTo,rlFrom;
	DatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;
	MyFragment myFragment=this;
	/**
	 * Each list gets exactly one field in onCreateView; makeRequest serializes them as JSON
	 * arrays, so each array holds one value.
	 */
	List<TextView> allDate = new ArrayList<TextView>();
	List<TextView> allTimeFrom = new ArrayList<TextView>();
	List<TextView> allTimeTo = new ArrayList<TextView>();
	CheckBox cbElse,cbYou;
	String userInfo="";
	LinearLayout llDateTime;
	/**
	 * allAddress keeps the raw lookup strings for Common.addressParts, and addresses keeps the
	 * display strings backing addressAdapter; both are filled in the same loop, so a spinner
	 * position indexes allAddress directly.
	 */
	ArrayList<String> allAddress=new ArrayList<String>();
	ArrayList<String> addresses=new ArrayList<String>();
	Button btnSubmit,btnLookUp;
	Timepoint minTime = new Timepoint(07, 00);
	Timepoint maxTime = new Timepoint(18, 45);
	Dialog dialog;
	ArrayAdapter<String> addressAdapter;
	/**
	 * Lets the first postcode lookup skip clearing the lists; later lookups clear both.
	 */
	boolean isForFirstTimeAddressAdapter=true;
	/**
	 * Empty array used to reset the sub-service spinner when the "NA" group is chosen.
	 */
	JSONArray jArrayEmpty;
	/**
	 * Static for openFirstTab, so they point at the views of the latest onCreateView.
	 */
	static ViewFlipper flipper;
	static Button btnNext;
	
	/**
	 * url and mList describe the last request and are included in exception reports from
	 * processrequest; userDetail holds the account "data" object that fillUserDetail reads.
	 */
	String url="";
	HttpConnection http;
	JSONObject userDetail;
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
	
	/**
	 * Builds the screen and wires every listener, then starts the account-info request. If any
	 * setup step throws, the exception is reported and the inflated view is still returned, so
	 * listeners after the failing step stay unwired.
	 */
	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.frg_make_request, container,false);
		try
	     {   
			context=getActivity();
		calendar=Calendar.getInstance();
		jArrayEmpty=new JSONArray("[]");
		// The pickers are built once, starting at the current date and time, and reused for every
		// open; the final true makes the time picker use 24-hour mode.
		datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setAccentColor(getResources().getColor(R.color.pink));
		timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), true);
		timePickerDialog.setAccentColor(getResources().getColor(R.color.pink));
		
		etEmail=(EditText) v.findViewById(R.id.etEmail);
		etAddComment=(EditText) v.findViewById(R.id.etAddComment);
		
		etName=(EditText) v.findViewById(R.id.etName);
		
		etEmail=(EditText) v.findViewById(R.id.etEmail);
		
		etTelphone=(EditText) v.findViewById(R.id.etTelephone);
		etAddress1=(EditText) v.findViewById(R.id.etAddress1);
		etAddress2=(EditText) v.findViewById(R.id.etAddress2);
		etAddress3=(EditText) v.findViewById(R.id.etAddress3);
		etCity=(EditText) v.findViewById(R.id.etCity);
		etPostcode=(EditText) v.findViewById(R.id.etPostcode);
		llDateTime=(LinearLayout) v.findViewById(R.id.llDateTime);

		tvDate=(TextView) v.findViewById(R.id.tvDate);
		tvFrom=(TextView) v.findViewById(R.id.tvFrom);
		tvTo=(TextView) v.findViewById(R.id.tvTo);
		rlDate=(RelativeLayout) v.findViewById(R.id.rlDate);
		rlFrom=(RelativeLayout) v.findViewById(R.id.rlFrom);
		rlTo=(RelativeLayout) v.findViewById(R.id.rlTo);
		
		cbYou=(CheckBox) v.findViewById(R.id.cbYou);
		cbElse=(CheckBox) v.findViewById(R.id.cbElse);
		
		btnSubmit=(Button) v.findViewById(R.id.btnSubmit);
		btnLookUp=(Button) v.findViewById(R.id.btnLookup); 
		btnNext=(Button) v.findViewById(R.id.btnNext); 
		flipper = (ViewFlipper)v.findViewById(R.id.flipper);
		
		spsubService=(Spinner) v.findViewById(R.id.spService);
		spGroupService=(Spinner) v.findViewById(R.id.spGroupService);
		spPeople=(Spinner) v.findViewById(R.id.spPeople);
		spAddress=(Spinner) v.findViewById(R.id.spAddress);
	
		// Same pattern as convertDateArrayToJsonString parses, so the shown text can be read back
		// when the request is sent.
		SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
		tvDate.setText(dateFormat.format(calendar.getTime()));
		rlDate.setOnClickListener(this);
		rlFrom.setOnClickListener(this);
		rlTo.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnLookUp.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		Common.allowCharacterSpaceOnly(etName);
		
		// set People Adapter
		ArrayList<String> totalPeople=new ArrayList<String>();
		// Runs from 1 to 15, giving head counts "1" through "15".
		for(int i=1;i<16;i++)
		{
			totalPeople.add(""+i);
		}
		ArrayAdapter<String> adap=new ArrayAdapter<String>(getActivity(), R.layout.list_services_14sp,totalPeople);
		adap.setDropDownViewResource(R.layout.list_services);
		spPeople.setAdapter(adap);
		
		 // Not yet attached to spAddress; the first successful postcode lookup attaches a new
		 // adapter.
		 addressAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_services_singleline_14sp,addresses);
	
		allDate.add(tvDate); allTimeFrom.add(tvFrom); allTimeTo.add(tvTo);
		// The two checkboxes toggle each other through setChecked. A change fires the other
		// listener only when the state really changes, so the chain stops after one round trip.
		cbYou.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					// Depends on userDetail already holding the account data from the
					// getUserAccountinfo reply.
					fillUserDetail();
				}
				else
				{
					removeAllError();
					addressAdapter.clear(); addressAdapter.notifyDataSetChanged();
					etName.setText("");
					etAddress1.setText("");
					etAddress2.setText("");
					etAddress3.setText("");
					etEmail.setText("");
					etTelphone.setText("");
					etCity.setText("");
					etPostcode.setText("");
					cbElse.setChecked(true);
				}
			}
		});
		
		cbElse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					removeAllError();
					addressAdapter.clear(); addressAdapter.notifyDataSetChanged();
					etName.setText("");
					etAddress1.setText("");
					etAddress2.setText("");
					etAddress3.setText("");
					etEmail.setText("");
					etTelphone.setText("");
					etCity.setText("");
					etPostcode.setText("");
					cbYou.setChecked(false);
				}
				else
				{
					fillUserDetail();
				}
			}
		});
		
		spAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				String mAddress3="";
				// pos indexes allAddress, which matches the order of the display list.
				String[] mFullAddress=Common.addressParts(allAddress.get(pos));
				etAddress1.setText(mFullAddress[0].trim());
				etAddress2.setText(mFullAddress[1].trim());
				if(!Common.isStringEmpty(mFullAddress[2]))
					mAddress3=mFullAddress[2].trim();
				if(!Common.isStringEmpty(mFullAddress[3].trim()))
					{
						if(!Common.isStringEmpty(mAddress3))
							mAddress3+=", "+mFullAddress[3].trim();
						else mAddress3=mFullAddress[3].trim();
					}
				String mCity="";
				if(!Common.isStringEmpty(mFullAddress[4]))
				{
					
					mCity=mFullAddress[4].trim();
					if(!Common.isStringEmpty(mFullAddress[5]))
						{mCity=mCity+", "+mFullAddress[5].trim();}
					etCity.setText(mCity);
				}
				else
				{
					mCity=mFullAddress[5].trim();
					etCity.setText(mCity);
				}
				etAddress3.setText(mAddress3);
				etCity.setText(mCity);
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

		// Position maps to a group id through Common.getServiceId. The "NA" id clears both ids and
		// empties the sub-service spinner without any request. Any other id loads its
		// sub-services, which refill spsubService when the reply arrives.
		spGroupService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				String serviceGroupID=Common.getServiceId(pos);
				if(serviceGroupID.equals("NA")){
					mService="";
					mSubService="";
					try {
						// A failure while emptying the spinner is ignored here.
						Common.fillSubServiceSpinner(spsubService, getActivity(), jArrayEmpty,null);
					} catch (Exception e) {
						
					}
					return;
				}
				
				getServiceTypes(serviceGroupID);
				mService=serviceGroupID;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// A "NA" sub-service id leaves mSubService empty.
		spsubService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				String subServiceID=Common.getSubServiceId(pos);
				if(subServiceID.equals("NA")){
					mSubService="";
					return;
				}
				mSubService=subServiceID;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
	
		// Starts the load chain: the account-info reply issues the service-group request.
		getUserDetail();
    
		Localytics.tagEvent("Make a Request Screen");
		}catch(Exception e){
        	e.printStackTrace();
        	String url=""; String requestfor="MakeRequest > onCreate";String mList=""; String objectData="";
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }    
		
		return v;		
	}
	/**
	 * Clears the error markers of all eight text fields, so messages from the last validation
	 * don't stay after the form is filled or cleared.
	 */
	private void removeAllError()
	{
		etName.setError(null);
		etEmail.setError(null);
		etCity.setError(null);
		etTelphone.setError(null);
		etPostcode.setError(null);
		etAddress1.setError(null);
		etAddress2.setError(null);
		etAddress3.setError(null);
	}
	/**
	 * Sends no parameters, so mList is null and error reports carry none. It sets no loading flag
	 * of its own; its reply closes the dialog opened by the account-info request.
	 */
	private void getServiceGroups()
	 {
		 url="search/getservicegroups";mList=null;
		 http=new HttpConnection(myFragment,getActivity());
		 http.setRequestedfor("getServiceGroups");
		 http.setUrl(url);
	     http.execute("");
	 }

	/**
	 * Posts the group id as "groupid" and shows a loading dialog. The reply is tagged
	 * "getServiceTypesMain".
	 */
	private void getServiceTypes(String groupId)
	 {
		 url="search/getservicetypes";
		 http=new HttpConnection(myFragment,getActivity());
		 http.setRequestedfor("getServiceTypesMain");
		 http.setUrl(url);
		 http.setIsloading(true);
		 ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		 list.add(new BasicNameValuePair("groupid",groupId));
		 http.setParams(list);
		 this.mList=list;
	     http.execute("");
	 }
	/**
	 * The user id from shared preferences is appended to the path instead of being sent as a
	 * parameter.
	 */
	private void getUserDetail()
	 {
		 url="members/getuseraccountinfo/"+Common.getSharedPreferences(getActivity(), "userId");mList=null;
		 http=new HttpConnection(myFragment,getActivity());
		 http.setRequestedfor("getUserAccountinfo");
		 http.setIsloading(true);
		 http.setUrl(url);
	     http.execute("");
	 }
	private void makeRequest() throws Exception {
		
		 String mAddress="";	
		if(!Common.isStringEmpty(etAddress2.getText().toString()))
	   		 mAddress+=etAddress2.getText().toString().trim();	
		if(!Common.isStringEmpty(etAddress3.getText().toString()))
			 if(Common.isStringEmpty(mAddress))
				 mAddress=etAddress3.getText().toString().trim();	
			 else
				 mAddress+=", "+etAddress3.getText().toString().trim();	
		
		Log.v("Make Request", "All Date:"+convertDateArrayToJsonString(allDate));
	
		 url="search/makerequest";
		 http=new HttpConnection(myFragment,getActivity());
		 http.setRequestedfor("MakeRequest");
		 http.setIsloading(true);
		 http.setUrl(url);
		 ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		 list.add(new BasicNameValuePair("service_name",spsubService.getSelectedItem().toString()));
		 list.add(new BasicNameValuePair("service_type_id",Common.getSubServiceId(spsubService.getSelectedItemPosition())));
		 // Dates go out as year/month/day strings; the time lists are serialized by
		 // Common.convertArrayToJsonString.
		 list.add(new BasicNameValuePair("service_dates",convertDateArrayToJsonString(allDate)));
		 list.add(new BasicNameValuePair("service_to_times", Common.convertArrayToJsonString(allTimeTo)));
		 list.add(new BasicNameValuePair("service_from_times", Common.convertArrayToJsonString(allTimeFrom)));
		 list.add(new BasicNameValuePair("no_people",spPeople.getSelectedItem().toString()));
		 list.add(new BasicNameValuePair("first_name",etName.getText().toString().trim()));
		 list.add(new BasicNameValuePair("surname",etName.getText().toString().trim()));
		 list.add(new BasicNameValuePair("email",etEmail.getText().toString().trim()));
		 list.add(new BasicNameValuePair("user_id",Common.getSharedPreferences(getActivity(), "userId")));
		 list.add(new BasicNameValuePair("addressline1",etAddress1.getText().toString().trim()));
		 list.add(new BasicNameValuePair("addressline2",mAddress));
		 list.add(new BasicNameValuePair("city",etCity.getText().toString().trim()));
		 // The postcode is upper-cased with UK locale rules, as in fillUserDetail and getAddress.
		 list.add(new BasicNameValuePair("postcode",etPostcode.getText().toString().trim().toUpperCase(Locale.UK)));
		 list.add(new BasicNameValuePair("phone",etTelphone.getText().toString().trim()));
		 http.setParams(list);
		 this.mList=list;
	     http.execute("");
	}
	/**
	 * Reads each field's text back with the pattern it was shown in and rewrites it as two-digit
	 * year/month/day. Each value is quoted and comma separated, so two fields give ["a","b"] and
	 * an empty list gives [].
	 */
	private String convertDateArrayToJsonString(List<TextView> listData) 
	{
		SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
		String jsonString = "[";
		try 
		{
			int count=0;
			for (; count < listData.size(); count++) 
			{
				TextView tv=listData.get(count);
				Date convertedDate = new Date();
				convertedDate=dateFormat.parse(tv.getText().toString().trim());
				String dateString=new SimpleDateFormat("yyyy/MM/dd").format(convertedDate);
				jsonString += "\""+dateString+"\"";
				// The comma is added between entries only, never after the last.
				if (count < listData.size() - 1) 
					jsonString += ",";
			}
		} catch (Exception e) {
        	e.printStackTrace();
        	String url=""; String requestfor="MakeRequest > convertDateArrayToJsonString";String mList=""; String objectData="";
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }
		return jsonString + "]";
	}
	/**
	 * Runs every check instead of stopping at the first failure, so every invalid field shows its
	 * error at once. The number passed with each field goes to Common.validationWithMessage.
	 */
	private boolean validateData()
	{
		boolean flag=true;
		
		if(!Common.validationWithMessage(etName, 3, "Name")){
			flag= false;}
		if(!Common.validationWithMessage(etAddress1, 3, "Address")){
			flag= false;}
		if(!Common.validationWithMessage(etCity, 3, "City")){
			flag= false;}
		if(!Common.validationWithMessage(etPostcode, 5, "Post code")){
			flag= false;}
		if(!Common.validationWithMessage(etTelphone, 9, "Telephone")){
			flag= false;}
		// The pattern takes a local part of letters, digits, _, - or +, with optional dot groups,
		// then "@" and domain labels, and ends in a label of at least two letters.
		if(!Common.isValidInput(etEmail,"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
			flag= false;}
		
		return flag;
		
	}
	private void fillUserDetail()
	{
		try
		{
			removeAllError();
		 // These calls fire the checkbox listeners, which can call this method again. The nested
		 // call finds both boxes already in place, so no further listener fires.
		 cbElse.setChecked(false);
		 cbYou.setChecked(true);
		
		etName.setText(userDetail.getString("user_name").trim());
		
		etEmail.setText(userDetail.getString("user_email"));
		
		etTelphone.setText(userDetail.getString("user_phone"));
		etCity.setText(userDetail.getString("user_city"));
		etPostcode.setText(userDetail.getString("user_postCode").toUpperCase(Locale.UK));
		String[] mFullAddress=userDetail.getString("user_address").split(",");
		etAddress1.setText(mFullAddress[0].trim());
		if(mFullAddress.length>1)
		etAddress2.setText(mFullAddress[1].trim());
		String mAddress3="";
		for(int i=2;i<mFullAddress.length;i++)
		{
			if(!mFullAddress[i].trim().equals(""))
				mAddress3=mAddress3.equals("")?mFullAddress[i].trim():mAddress3+", "+mFullAddress[i].trim();
		}
		etAddress3.setText(mAddress3.trim());
		
		Common.hideShowAddressFields(etAddress2);
		Common.hideShowAddressFields(etAddress3);
		}catch(Exception e){
        	e.printStackTrace();
        	String url=""; String requestfor="MakeRequest > fillUserDetail";String mList=""; String objectData="";
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }
	}
	/**
	 * Sends a GET whose URL is the postcode itself, upper-cased with spaces removed, so "ab 12"
	 * becomes "AB12". The reply is tagged "getAddress".
	 */
	private void getAddress()
	{
		 http=new HttpConnection(myFragment,getActivity());
		 http.setRequestedfor("getAddress");
		 http.setIsloading(true);
		 http.setHttpGet(true);
		 http.setUrl(etPostcode.getText().toString().toUpperCase(Locale.UK).replace(" ", "")); 
	     http.execute("");
	}
	/**
	 * Shows a dialog that a touch outside cannot close; its OK button leaves this screen for the
	 * bookings screen.
	 */
	private void openSuccessDialog()
	{
		dialog= new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_alert,null);
		TextView tvAlertMessage = (TextView) v.findViewById(R.id.tvAlertMessage);
		tvAlertMessage.setText("Request has been submitted");
		Button btnBook= (Button) v.findViewById(R.id.btnOk);
		
		btnBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry before
				// the replacement is committed.
				Common.getmFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Cleared here because the form, including its second page, is being left.
				CustomerActivity.isMakeRequestSecondTabOpen = false;
				Fragment fragment;
				
				fragment = new BookingAndRequest();
				FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
				ft.replace(R.id.flDrawer, fragment,"Booking");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(v);
		dialog.show();
	}
 	
   /**
    * Handles every HTTP reply, branching on the request tag. Each reply is a JSON object with a
    * boolean "error", plus "data" on success or "message" to show on failure. Any exception is
    * reported along with the parameters of the last request.
    */
   @Override
     public void processrequest(String response,String requestFor) throws Exception{
	   try
       {
     	if(requestFor.equals("getServiceGroups"))
     	{
     		// Closes the dialog under the "getUserAccountinfo" key. The account-info request
     		// opened it and that branch does not close it, so loading shows until the groups
     		// arrive.
     		Common.stopProgressDialouge("getUserAccountinfo");
     		JSONObject jObj=new JSONObject(response);
     		if(!jObj.getBoolean("error"))
   			{
     			JSONArray jArray=jObj.getJSONArray("data");
     			Common.fillServiceSpinner(spGroupService, getActivity(),jArray,null);
   			}
   		else 
		{
			Common.showalert(jObj.getString("message"), getActivity());
		 }
     	}
     	if(requestFor.equals("getServiceTypesMain"))
     	{
     		Common.stopProgressDialouge(requestFor);
     		JSONObject jObj=new JSONObject(response);
     		if(!jObj.getBoolean("error"))
     		{
     			JSONArray jArray=jObj.getJSONArray("data");
     			Common.fillSubServiceSpinner(spsubService, getActivity(),jArray,null);
     		}
     	else 
		{
			Common.showalert(jObj.getString("message"), getActivity());
		 }
     	}
     	if(requestFor.equals("getUserAccountinfo"))
     	{
     		// Requested before the reply is parsed, so the groups load even when the account reply
     		// reports an error or fails to parse.
     		getServiceGroups();
			JSONObject jObj=new JSONObject(response);
			if(!jObj.getBoolean("error"))
   			{
				userDetail=jObj.getJSONObject("data");
				fillUserDetail();
   			}
   		else 
		{
			Common.showalert(jObj.getString("message"), getActivity());
		 }
     	}
     	if(requestFor.equals("MakeRequest"))
     	{
     		Common.stopProgressDialouge(requestFor);
			JSONObject jObj=new JSONObject(response);
			if(!jObj.getBoolean("error"))
			{
				openSuccessDialog();
			}
			else
			{
				Common.showalert(jObj.getString("message"), getActivity());
			}
     	}    	
     	if(requestFor.equals("getAddress"))
     	{       
     		Common.stopProgressDialouge(requestFor);
     		
     		// Only a reply that starts with "{" is parsed. Any other reply, such as an error page,
     		// gets the postcode alert. An empty reply throws at substring and is reported by the
     		// catch.
     		if(response.trim().substring(0, 1).equals("{"))
     		{
     			JSONObject jObj=new JSONObject(response);
     			
     			JSONArray jAddress=jObj.getJSONArray("Addresses");
     			allAddress.clear();
     			if(jAddress!=null)
     			{
     				// The adapter's clear also empties addresses, the list it wraps, so both lists
     				// restart empty and stay aligned by index.
     				if(isForFirstTimeAddressAdapter){isForFirstTimeAddressAdapter=false;}
     				else{allAddress.clear();addressAdapter.clear();}
     				int len=jAddress.length();
     				for(int i=0 ;i<len;i++) 
     				{
                   		// The display text drops " ," pairs; the unchanged string goes to
                   		// allAddress for Common.addressParts.
                   		String data=  jAddress.get(i).toString().replace(" ,", "");
                   		addresses.add(data);
                   		allAddress.add(jAddress.get(i).toString());
     				}
     				// A new adapter is built and attached on every lookup, wrapping the same
     				// addresses list.
     				addressAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_services_singleline_14sp,addresses);
       				addressAdapter.setDropDownViewResource(R.layout.list_services_14sp);
       				spAddress.setAdapter(addressAdapter);
       				// Returning here skips the "not recognisable" alert below.
       				return;
     			}
     			Common.showalert("Post code is not recognisable.",getActivity());
     		}
     		else
     		{
     			Common.showalert("Post code is not recognisable.",getActivity());
     		}
     		
     	}
       }catch(Exception e){
        	e.printStackTrace();
        	// The request tag is added to the label so reports from each branch can be told apart.
        	String url=""; String requestfor="MakeRequest > processRequest"+requestFor;String mList=""; String objectData="";
        	if(this.mList!=null)
        		mList=this.mList.toString();
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }
     }
	@Override
	public void processFailure(int errorCode)  {
	}
	/**
	 * Limits the start time to quarter hours from 00:00 up to, but not including, the hour in the
	 * "To" field. The hour is the text before ":"; for "18:30" maxHours is 18, giving 72 slots
	 * from 00:00 to 17:45. A "To" hour of 00 gives no slots, and text without ":" throws and is
	 * reported.
	 */
	private void openFromTimePicker() 
	{
		try
		{
		tvPickerTarget=tvFrom;
		 timePickerDialog.setStartTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
		timePickerDialog.vibrate(false);
		String endTime=tvTo.getText().toString();
		int maxHours=Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
		
			// quarter-hour slots for every hour before the end time
			Timepoint slots[] = new Timepoint[maxHours*4];
			int j = 0;
			for(int i = 0; i<maxHours; i++)
			{
				slots[j] = new Timepoint(i, 0);
				j++;
				slots[j] = new Timepoint(i, 15);
				j++;
				slots[j] = new Timepoint(i, 30);
				j++;
				slots[j] = new Timepoint(i, 45);
				j++;
			}
			
			timePickerDialog.setSelectableTimes(slots);
			timePickerDialog.show(getActivity().getFragmentManager(), "Time");
		}catch(Exception e){
        	e.printStackTrace();
        	String url=""; String requestfor="MakeRequest > openFromTimePicker";String mList=""; String objectData="";
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }
	}
	/**
	 * Limits the end time to quarter hours from the hour after the "From" hour through 23:45. For
	 * "09:15", minHours is 10, giving (24-10)*4 = 56 slots from 10:00 to 23:45. A "From" hour of
	 * 23 gives no slots.
	 */
	private void openToTimePicker() 
	{
		try
		{
		tvPickerTarget=tvTo;
		timePickerDialog.vibrate(false);
		
		String startFrom= tvFrom.getText().toString();
		int minHours=Integer.parseInt(startFrom.substring(0, startFrom.indexOf(":")))+1;
		
		// quarter-hour slots from the hour after the start time until midnight
		Timepoint slots[] = new Timepoint[(24-minHours)*4];
		
		int k = 0;
		for(int i = minHours; i<24; i++)
		{
			slots[k] = new Timepoint(i, 0);
			k++;
			slots[k] = new Timepoint(i, 15);
			k++;
			slots[k] = new Timepoint(i, 30);
			k++;
			slots[k] = new Timepoint(i, 45);
			k++;
		}
		
		timePickerDialog.setSelectableTimes(slots);
		timePickerDialog.setStartTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
		timePickerDialog.show(getActivity().getFragmentManager(), "Time");
		}catch(Exception e){
        	e.printStackTrace();
        	String url=""; String requestfor="MakeRequest > openToTimePicker";String mList=""; String objectData="";
        	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
        }
	}
	
	/**
	 * Pages back to the form's first page with the slide-from-left animations and shows Next
	 * again. It uses the static views, so it acts on the latest created instance.
	 */
	static void openFirstTab()
	{
		flipper.setInAnimation(context, R.anim.flipper_in_from_left);
		flipper.setOutAnimation(context, R.anim.flipper_out_to_right);
		flipper.showPrevious();
		btnNext.setVisibility(View.VISIBLE);
	}
	/**
	 * Page index 1 is the second page, so on return the flag again matches what is shown.
	 */
	@Override
	public void onResume() {
		CustomerActivity.changeTitle("MAKE A REQUEST");
		CustomerActivity.isMakeRequestSecondTabOpen = flipper.getDisplayedChild() == 1;
		super.onResume();
	}
	@Override
	public void onClick(View v) {
	try
    {
		switch (v.getId()) {
		// The request is sent only when every field in validateData passes.
		case R.id.btnSubmit:	
				if(validateData())
				{makeRequest();
				}
				break;
		case R.id.btnLookup:
			// The lookup runs only if the postcode passes Common.validationWithMessage with the
			// number 0.
			if(Common.validationWithMessage(etPostcode, 0, "Post code"))				
				getAddress();
			break;
		case R.id.btnNext:
			// onResume sets the flag again from the page shown, so it is true only while the second
			// page is showing.
			CustomerActivity.isMakeRequestSecondTabOpen = true;
			flipper.setInAnimation(getActivity(), R.anim.flipper_in_from_right);
			flipper.setOutAnimation(getActivity(), R.anim.flipper_out_to_left);
			flipper.showNext();
			btnNext.setVisibility(View.INVISIBLE);
			break;
		case R.id.rlDate:
				datePickerDialog.vibrate(false);
				// Years from the current one up to a fixed upper year. The minimum date is the
				// calendar taken when the view was created, so earlier days can't be picked.
				datePickerDialog.setYearRange(calendar.get(Calendar.YEAR), 2028);
				datePickerDialog.setMinDate(calendar);
				datePickerDialog.show(getActivity().getFragmentManager(), "Date");
				// Setting the target after show still works, since onDateSet runs later, when the
				// user confirms.
				tvPickerTarget=tvDate;
				break;
		case R.id.rlFrom:			    
				openFromTimePicker();
			    break;
		case R.id.rlTo:
					openToTimePicker();
				break;
		}
    }catch(Exception e){
    	e.printStackTrace();
    	String url=""; String requestfor="MakeRequest > onClick";String mList=""; String objectData="";
    	Common.sendException(getActivity(), e,url,requestfor,mList,objectData);
    }
	}
	/**
	 * Writes the chosen time as zero-padded 24-hour "HH:mm", so 9 and 5 give "09:05". The seconds
	 * are ignored.
	 */
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,
			int second) {
		
		String hourString, minuteString;
		if(hourOfDay<10)
			hourString="0"+hourOfDay;
		else hourString=""+hourOfDay;
		if(minute<10)
			minuteString="0"+minute;
		else minuteString=""+minute;
		// One picker dialog serves both time fields. tvPickerTarget, set just before the dialog opens,
		// decides which field receives the result.
		tvPickerTarget.setText(hourString+":"+minuteString);
	}	                  
	/**
	 * The picker's month is zero-based, hence the +1. The date is built as "d-m-yyyy", parsed with
	 * a dd-MM-yyyy pattern that also takes single digits, then shown as dd-MMM-yyyy, so day 7 of
	 * month index 2 shows as "07-Mar-" plus the year.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
			int day) {
		 try 
		 {
			 SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
			 Date convertedDate = new Date();
			 convertedDate=dateFormat.parse(day+"-"+(month+1)+"-"+year);
			 tvPickerTarget.setText(new SimpleDateFormat("dd-MMM-yyyy").format(convertedDate));
		 } catch (ParseException e) {
			e.printStackTrace();		}
	} 
	
}
