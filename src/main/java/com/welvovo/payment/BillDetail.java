/*
 * Shows the booking bill, collects the customer's contact address and phone, and books a
 * professional's services, taking payment when money is due. The content comes either from the
 * services selected in shared Common state or from a quote passed as the "quoteDetail" argument.
 * Each server call goes through HttpConnection and is tagged with a request name, and its reply
 * returns through processrequest, which dispatches on that tag. Booking is a chain of calls:
 * validation (or a background postcode lookup), then card entry or createbooking, then sendtokan,
 * then the success screen. Coordinates, totals and promo values sit in static fields that outlive
 * the fragment.
 */
package com.welvovo.payment;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalDetail;
import com.localytics.android.Localytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BillDetail extends MyFragment implements View.OnClickListener {

	/**
	 * Container that gets one centred single-line TextView per selected service, added in
	 * fillData.
	 */
	LinearLayout llSelectedServices;

	EditText etTelephone, etNote, etPromoCode;
	/**
	 * tvPromoCode hides itself when tapped; tvServiceLable is hidden when the bill comes from a
	 * quote.
	 */
	TextView tvDuration, tvTotal, tvPromoCode, tvServiceDate, tvServiceLable;
	Button btnProceed, btnPromo;
	/**
	 * Total before any promo discount, in pounds; the minimum-amount travel checks compare against
	 * this value and not against the discounted mFinalTotal.
	 */
	float mTotal;

	EditText etAddress1, etAddress2, etAddress3, etCity, etPostCode;

	/**
	 * Static so that they keep the values entered here after this fragment is replaced; proceed
	 * fills all three just before moving on.
	 */
	public static String mTelephone, mAddress, mNote;
	/**
	 * Amount to charge after any promo; a value of 0 or less makes proceed book directly with no
	 * card step.
	 */
	public static double mFinalTotal;
	/**
	 * Customer coordinates, where 0,0 means "unknown"; editing the post code resets them to 0,
	 * which makes isValid do a background postcode lookup before booking.
	 */
	public static double userLat = 0, userLong = 0;

	/**
	 * Promo code that was last applied; fillData resets it to empty so that a code from an earlier
	 * bill does not carry over.
	 */
	public static String promocode = "";
	/**
	 * Discount amount applied, kept as a string because it is posted as-is by SendTokenToServer.
	 */
	public static String discount = "";
	/** The payment token sent with the booking; AddCardDetail sets the card's **/
	String token = "promocode_apply";
	/** Post Code Look up **/
	Button btnLookup;
	/**
	 * Lists the addresses returned by a manual postcode lookup; picking one fills the address
	 * fields.
	 */
	Spinner spAddress;
	/**
	 * Display strings backing addressAdapter, with " ," removed from each entry.
	 */
	ArrayList<String> addresses = new ArrayList<String>();
	/**
	 * Raw lookup strings at the same positions as addresses; the spinner listener splits these
	 * into fields.
	 */
	ArrayList<String> allAddress = new ArrayList<String>();
	ArrayAdapter<String> addressAdapter;
	/**
	 * Kept so that callbacks can pass this fragment to HttpConnection as the receiver of replies.
	 */
	MyFragment myFragment = this;

	/**
	 * True when the bill is built from a quote argument instead of the selected-service list.
	 */
	boolean isFromViewQuote = false;
	Dialog dialog;
	
	JSONObject quoteDetail;
	/**
	 * The first post-code change comes from fillData loading the saved post code, so this flag
	 * lets the saved coordinates survive it.
	 */
	boolean isForFirstTime = true;
	/**
	 * The first manual lookup has no adapter yet to clear; later lookups empty the old entries
	 * first.
	 */
	boolean isForFirstTimeAddressAdapter = true;

	/**
	 * Converts the booking duration in minutes into the end time, for example 90 min adds 5400000
	 * ms.
	 */
	final long ONE_MINUTE_IN_MILLIS = 60000; // millisecs

	int mTotalDuration = 0;
	HttpConnection http;
	String url = "";
	/**
	 * Parameters of the latest request, attached to exception reports.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	/** The system re-creates the fragment through this one after a rotation or process restore. */
	public BillDetail() {
	}

	/**
	 * The flag picks where fillData and addBooking read services, price and duration.
	 */
	public BillDetail(boolean isFromViewQuote) {
		this.isFromViewQuote = isFromViewQuote;
	}

	
	/**
	 * Binds the views and wires the listeners before fillData runs, because fillData sets the post
	 * code and that fires the watcher. Any exception is reported, and the view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_bill_detail, container, false);
		try {
			llSelectedServices = (LinearLayout) rootView.findViewById(R.id.llSelectedServices);
			etTelephone = (EditText) rootView.findViewById(R.id.etTelephone);
			etNote = (EditText) rootView.findViewById(R.id.etNote);
			etPromoCode = (EditText) rootView.findViewById(R.id.etPromoCode);
			etAddress1 = (EditText) rootView.findViewById(R.id.etAddress1);
			etAddress2 = (EditText) rootView.findViewById(R.id.etAddress2);
			etAddress3 = (EditText) rootView.findViewById(R.id.etAddress3);
			etCity = (EditText) rootView.findViewById(R.id.etCity);
			etPostCode = (EditText) rootView.findViewById(R.id.etPostCode);
			spAddress = (Spinner) rootView.findViewById(R.id.spAddress);
			tvDuration = (TextView) rootView.findViewById(R.id.tvDuration);
			tvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
			tvPromoCode = (TextView) rootView.findViewById(R.id.tvPromoCode);
			tvServiceDate = (TextView) rootView.findViewById(R.id.tvServiceDate);
			tvServiceLable = (TextView) rootView.findViewById(R.id.tvServiceLable);
			btnProceed = (Button) rootView.findViewById(R.id.btnProceed);
			btnPromo = (Button) rootView.findViewById(R.id.btnPromo);
			btnLookup = (Button) rootView.findViewById(R.id.btnLookup);

			btnLookup.setOnClickListener(this);
			btnProceed.setOnClickListener(this);
			tvPromoCode.setOnClickListener(this);
			btnPromo.setOnClickListener(this);
			spAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					String mAddress = "";
					// Common.addressParts must return at least six parts, because indexes 0 to 5
					// are read. Parts 2 and 3 are joined into line three, and parts 4 and 5 into
					// the city, for example town "Leeds" and county "West Yorkshire" give "Leeds,
					// West Yorkshire".
					String mFullAddress[] = Common.addressParts(allAddress.get(position));
					etAddress1.setText(mFullAddress[0].trim());
					etAddress2.setText(mFullAddress[1].trim());
					if (!Common.isStringEmpty(mFullAddress[2])) {
						mAddress = mFullAddress[2].trim();
					}
					if (!Common.isStringEmpty(mFullAddress[3].trim())) {
						if (!Common.isStringEmpty(mAddress))
							mAddress = mAddress + ", " + mFullAddress[3].trim();
						else
							mAddress = mFullAddress[3].trim();
					}
					if (!Common.isStringEmpty(mFullAddress[4])) {
						String town = mFullAddress[4].trim();
						if (!Common.isStringEmpty(mFullAddress[5])) {
							town = town + ", " + mFullAddress[5].trim();
						}
						etCity.setText(town);
					} else {
						etCity.setText(mFullAddress[5].trim());
					}
					etAddress3.setText(mAddress);
					// Clears any earlier validation errors now that the fields hold a looked-up
					// address.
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

			etPostCode.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only changes after the first one drop the known coordinates, so a changed
					// post code is always geocoded again before booking.
					if (!isForFirstTime) {
						userLat = 0;
						userLong = 0;
					} else {
						isForFirstTime = false;
					}
				}
			});

			// Must run after the watcher is attached so that the first afterTextChanged call is
			// the one that gets consumed.
			fillData();
			Localytics.tagEvent("Bill Details Screen");
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > onCreate", "", "");
		}
		return rootView;
	}

	/** Fill the contact details, selected services and totals **/
	private void fillData() throws Exception {
		try {
			// A local sum that shadows the field; it is copied to this.mTotal and mFinalTotal near
			// the end.
			float mTotal = 0;
			mTotalDuration = 0;
			// userDetail is JSON stored in shared preferences; a missing key makes getString
			// throw, and the rest of fillData is then skipped.
			JSONObject userDetail = new JSONObject(Common.getSharedPreferences(getActivity(), "userDetail"));
			etTelephone.setText(userDetail.getString("user_phone"));
			etPostCode.setText(userDetail.getString("user_postCode").toUpperCase(Locale.UK));
			// The saved address is split on commas: part 0 goes to line one, part 1 to line two,
			// and the non-blank rest is joined with ", " into line three, so "1 Main St, Flat 2,
			// North, East" gives line three "North, East".
			String mFullAddress[] = userDetail.getString("user_address").split(",");

			// Set Address
			String mAddress = "";
			etAddress1.setText(mFullAddress[0].trim());

			if(mFullAddress.length > 1){
				etAddress2.setText(mFullAddress[1]);
			}
			for (int i = 2; i < mFullAddress.length; i++) {
				if(!mFullAddress[i].trim().equals("")){
					mAddress = mAddress.equals("") ? mFullAddress[i].trim() : mAddress + ", " + mFullAddress[i].trim();
				}
			}
			etAddress3.setText(mAddress);
			Common.hideShowAddressFields(etAddress2);
			Common.hideShowAddressFields(etAddress3);
			etCity.setText(userDetail.getString("user_city"));
			/**
			 * Set Service Name and Price from selected services
			 **/
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
			// Shows the selected booking start in a form such as "Mon, 03 Jun 2024 02:30 PM".
			tvServiceDate.setText(sdf.format((Common.getSelectedDate()).getTime()));
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (!isFromViewQuote) {
				// Each entry of Common.selectedServices is a string index into
				// ProfessionalDetail.serviceList; the price and minutes of each service are added
				// to the totals.
				for (int i = 0; i < Common.selectedServices.size(); i++) {
					TextView tv = new TextView(getActivity());
					tv.setLayoutParams(lparams);
					tv.setText(ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServiceName() + " (" + getResources().getString(R.string.unicode_pound)
							+ ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServicePrize() + ") " + "(" + ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServiceTime() + " min" + ")");
					tv.setGravity(Gravity.CENTER);
					tv.setTextColor(getResources().getColor(R.color.all_text_color));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setSingleLine(true);
					llSelectedServices.addView(tv);
					// Prices are parsed as floats, so a non-numeric price throws and stops the
					// bill from filling in.
					mTotal += Float.parseFloat(ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServicePrize());
					mTotalDuration+=Integer.parseInt(ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(i))).getServiceTime());
				}
				// Underlined count label, for example 3 selected services formatted into
				// R.string.selected_service.
				String total_service = String.format(getResources().getString(R.string.selected_service), Common.selectedServices.size());
				SpannableString content = new SpannableString(total_service);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvServiceLable.setText(content);
			}else{
				// The quote JSON supplies the total cost and treatment minutes directly, in place
				// of a sum over services.
				quoteDetail = new JSONObject(getArguments().getString("quoteDetail"));
				mTotal = Float.parseFloat(quoteDetail.getString("cost"));
				mTotalDuration= Integer.parseInt(quoteDetail.getString("treatmenttime"));
				tvServiceLable.setVisibility(View.GONE);
				
				JSONObject jObj = quoteDetail.getJSONObject("professional");
				// Sets the professional's coordinates that isValid measures the customer distance
				// against, then asks for the professional's travel bands.
				Common.profLat = jObj.getJSONObject("accountinfo").getDouble("user_lat");
				Common.profLong = jObj.getJSONObject("accountinfo").getDouble("user_lng");
				// If from view quotes
				/** Get professional travel distance detail **/
				getProfessionalDetail(quoteDetail.getString("professional_user_id"));

			}
			this.mTotal = mTotal;
			// Starts the payable total without any discount; applyDiscount recomputes it from
			// mTotal each time.
			mFinalTotal = mTotal;
			promocode = "";
			discount = "";
			Common.hideShowAddressFields(etAddress2);
			Common.hideShowAddressFields(etAddress3);

			// Total shown to two decimals, for example 42.5 gives "£42.50".
			tvTotal.setText(getResources().getString(R.string.unicode_pound) + String.format("%.2f", mTotal));
			tvDuration.setText("Duration: "+mTotalDuration+" min");
			// Loaded last, after the post-code watcher has already consumed its first change, so
			// these saved coordinates stay in place.
			userLat = userDetail.getDouble("user_lat");
			userLong = userDetail.getDouble("user_lng");
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > fillData", "", "");
		}
	}

	/** Collect the contact details, then go to card entry or book directly when nothing is to pay **/
	private void proceed() throws Exception {
		// Builds the one-line address "line1[, line2][, line3], city, POSTCODE", leaving out blank
		// optional lines.
		mTelephone = etTelephone.getText().toString().trim();
		mAddress = etAddress1.getText().toString().trim();
		if (!etAddress2.getText().toString().trim().equals(""))
			mAddress += ", " + etAddress2.getText().toString().trim();
		if (!etAddress3.getText().toString().trim().equals(""))
			mAddress += ", " + etAddress3.getText().toString().trim();

		mAddress += ", " + etCity.getText().toString().trim();
		mAddress += ", " + etPostCode.getText().toString().trim().toUpperCase(Locale.UK);
		mNote = etNote.getText().toString().trim();
		// A promo that brings the total to 0 skips card entry and books straight away.
		if (mFinalTotal > 0) {
			Fragment fragment = new AddCardDetail(isFromViewQuote);
			Bundle b = new Bundle();
			// Concatenation turns a null quoteDetail into the string "null" in the argument.
			b.putString("quoteDetail",quoteDetail+"");
			fragment.setArguments(b);
			FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
			// Names the back-stack entry after the current entry count, for example "2" when two
			// entries exist.
			int count = Common.getmFragmentManager().getBackStackEntryCount();
			String backStateName = String.valueOf(count);
			ft.addToBackStack(backStateName);
			ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
			ft.replace(R.id.flDrawer, fragment, "AddCardDetail");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		} else {
			addBooking();
		}
	}

	/**
	 * Requests the professional's profile; processrequest stores its "distance_callout" array as
	 * the travel bands used by the distance checks.
	 */
	private void getProfessionalDetail(String professionalId){
		url="members/getprofessionalprofiledetail/" + professionalId;
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalProfileDetail");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		// The customer id is sent along with the professional id that is part of the path.
		list.add(new BasicNameValuePair("customer_user_id", Common.getSharedPreferences(getActivity(), "userId")));
		http.setParams(list);
		// Kept so that a failure report can include the parameters that were sent.
		mList = list;
		http.execute("");
	}
	
	/** Add Booking **/
	void addBooking() throws Exception {
		try{
			float estimateTime = 0;
			String allServiceId = "[";
			// For a quote, the duration and the single service id come from the quote and Common;
			// otherwise both are built from the selected services.
			if (isFromViewQuote) {
				Common.lastVisitedProfessoinalId = quoteDetail.getString("professional_user_id");
				estimateTime = mTotalDuration;
				allServiceId += Common.selectedServiceId;
			} else {
				// Builds a JSON-like id list, for example ids 3 and 7 give "[3,7]".
				for (int j = 0; j < Common.selectedServices.size(); j++) {
					estimateTime += Float.parseFloat(ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(j))).getServiceTime());
					allServiceId += ProfessionalDetail.serviceList.get(Integer.parseInt(Common.selectedServices.get(j))).getServiceId();
					if (j < Common.selectedServices.size() - 1)
						allServiceId += ",";
				}
			}
			allServiceId += "]";
			JSONObject userDetail = new JSONObject(Common.getSharedPreferences(getActivity(), "userDetail"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			String dateString = sdf.format(Common.selectedDate.getTime());
			sdf = new SimpleDateFormat("HH:mm");
			String fromTime = sdf.format(Common.selectedDate.getTime());

			// The end time is the start plus the duration; the cast drops fractional minutes, so
			// 14:30 plus 90 gives "16:00".
			Date afterAddingMins = new Date(Common.selectedDate.getTimeInMillis() + (((long) estimateTime * ONE_MINUTE_IN_MILLIS)));
			sdf = new SimpleDateFormat("HH:mm");
			String toTime = sdf.format(afterAddingMins);

			String mFullName = userDetail.getString("user_name");
			String mFirstName = mFullName;
			String mLastName = "";
			// The name is split at the first space: "first last" gives first "first" and surname "
			// last", with the surname starting at that space.
			if (mFullName.contains(" ")) {
				mFirstName = mFullName.substring(0, mFullName.indexOf(" "));
				mLastName = mFullName.substring(mFullName.indexOf(" "), mFullName.length());
			}

			url = "members/createbooking";
			http = new HttpConnection(myFragment, getActivity());
			http.setRequestedfor("CreateBooking");
			http.setIsloading(true);
			http.setUrl(url);
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("user_id", userDetail.getString("user_id")));
			list.add(new BasicNameValuePair("first_name", mFirstName));
			list.add(new BasicNameValuePair("surname", mLastName));
			list.add(new BasicNameValuePair("email", userDetail.getString("user_email")));
			list.add(new BasicNameValuePair("address", mAddress));
			list.add(new BasicNameValuePair("phone", mTelephone));
			list.add(new BasicNameValuePair("professional_id", Common.lastVisitedProfessoinalId));
			list.add(new BasicNameValuePair("service_type_id", allServiceId));
			// Dates and times are sent as one-element JSON string arrays, for example
			// ["2024/06/03"].
			list.add(new BasicNameValuePair("service_dates", "[\"" + dateString + "\"]"));
			list.add(new BasicNameValuePair("service_from_times", "[\"" + fromTime + "\"]"));
			list.add(new BasicNameValuePair("service_to_times", "[\"" + toTime + "\"]"));
			list.add(new BasicNameValuePair("notes", mNote));
			http.setParams(list);
			mList = list;
			http.execute("");
		}catch(Exception e){
			e.printStackTrace();
			Common.sendException(getActivity(), e, url, "BillDetail > addBooking" ,mList!=null?mList.toString():"","");
		}
	}

	/**
	 * Returns true only when the fields pass and the customer is inside a travel band whose
	 * minimum amount mTotal meets. Unknown coordinates return false and start a background lookup
	 * that can later call proceed itself. Any exception counts as invalid.
	 */
	private boolean isValid() throws Exception {
		boolean isValid = true;
		try {
			// The second argument passed to Common's validators is a required length, 11 for the
			// phone and 5 for the post code.
			if (Common.isInvalidEdittext(etTelephone, 11)) {
				isValid = false;
			}
			if (Common.isInvalidEdittext(etAddress1, 0)) {
				isValid = false;
			}
			if (!Common.validationWithMessage(etPostCode, 5, "Post code")) {
				isValid = false;
			}

			// Locations with an empty provider name are only used to compute distance.
			Location userLocation = new Location("");
			Location profLocation = new Location("");
			userLocation.setLatitude(userLat);
			userLocation.setLongitude(userLong);
			profLocation.setLatitude(Common.profLat);
			profLocation.setLongitude(Common.profLong);
			// distanceTo gives metres, and dividing by 1609.34 gives miles, so 8046.7 m is 5.0
			// miles.
			double distance = userLocation.distanceTo(profLocation) / 1609.34;
			
			Log.e("BillDetail", "Total Distance: " + distance);
			if (isValid) {
				// Lat and long of 0,0 mean the post code changed or was never geocoded; validation
				// stops and resumes once the "getAddressInBack" reply arrives.
				if (userLat == 0 && userLong == 0) {
					isValid = false;
					getAddress(false);
				} else {
					// With no bands loaded, no distance or minimum-amount check applies.
					if (Common.jArrayProfTravelDistance.length() > 0) {
						// The last band decides the mode: an "isgreatervalue" of 0 means the bands
						// have a top limit, and any other value means only the last band's amount
						// is checked.
						JSONObject jObjMaxDistance = Common.jArrayProfTravelDistance.getJSONObject(Common.jArrayProfTravelDistance.length() - 1);
						int minAmount, travelDistance;
						if (jObjMaxDistance.getInt("isgreatervalue") == 0) {
							int position = -1;
							JSONObject jObjTemp;
							// Picks the first band whose "distance" is above the customer
							// distance, so with bands 5 and 10 a distance of 7.2 matches the band
							// at index 1.
							for (int i = 0; i < Common.jArrayProfTravelDistance.length(); i++) {
								jObjTemp = Common.jArrayProfTravelDistance.getJSONObject(i);
								// Matched distance
								if (distance < jObjTemp.getInt("distance")) {
									position = i;
									break;
								}
							}

							// Get price of the position
							if (position != -1) {
								jObjTemp = Common.jArrayProfTravelDistance.getJSONObject(position);
								travelDistance = Common.jArrayProfTravelDistance.getJSONObject(position).getInt("distance");
								minAmount = Common.jArrayProfTravelDistance.getJSONObject(position).getInt("amount");
								// For example, a band amount of 35 with mTotal at 30 fails and
								// shows the amount and the band distance.
								if (mTotal < minAmount) {
									isValid = false;
									Common.showalert(String.format(getResources().getString(R.string.error_amount), minAmount, travelDistance), getActivity());
								}
							} else {// Searched distance is greater from maximum distance
								// Beyond the largest band, for example 12 miles with bands up to
								// 10, the booking is refused and the maximum distance is shown.
								isValid = false;
								Common.showalert(String.format(getResources().getString(R.string.error_distance), jObjMaxDistance.getString("distance")), getActivity());
							}

						} else {
							// In open-ended mode the last band's amount applies whatever the
							// distance, and the message shows "30+" as the distance.
							minAmount = Common.jArrayProfTravelDistance.getJSONObject(Common.jArrayProfTravelDistance.length() - 1).getInt("amount");
							if (mTotal < minAmount) {
								isValid = false;
								Common.showalert(String.format(getResources().getString(R.string.error_amount), minAmount, "30+"), getActivity());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			isValid = false;
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > isValid", "", "");
		}
		return isValid;
	}

	/** Request the details of the entered promo code **/
	private void applyPromoCode() {
		// The reply arrives as "getPromoDetail" and calls applyDiscount when it has no error.
		url = "search/getpromodetail";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getPromoDetail");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		// Sends the code as typed, with surrounding spaces trimmed.
		list.add(new BasicNameValuePair("promocode", etPromoCode.getText().toString().trim()));
		http.setParams(list);
		mList = list;
		http.execute("");
	}

	/** Apply the promo discount to the total **/
	private void applyDiscount(JSONObject jObj) throws Exception {
		try {
			// Expects "data" with "discounttype" and "discount"; a missing key throws and leaves
			// the total unchanged on screen.
			JSONObject jObjDiscount = jObj.getJSONObject("data");
			float discount = 0;
			mFinalTotal = 0;
			// Starts from the undiscounted mTotal, so applying a code again replaces the earlier
			// discount and does not add to it.
			mFinalTotal = mTotal;
			// A percentage is taken from the total, for example 15 on 40.00 gives 6.00 off; any
			// other type is a flat amount in pounds.
			if (jObjDiscount.getString("discounttype").equals("Percentage")) {
				discount = Float.parseFloat(jObjDiscount.getString("discount"));
				discount = (float) ((mFinalTotal * discount) / 100.0);
			} else {
				discount = Float.parseFloat(jObjDiscount.getString("discount"));
			}
			mFinalTotal = mFinalTotal - discount;
			// Common.numberOfDigitsAfterDecimal is given the total and 2, and its result becomes
			// the total.
			mFinalTotal = Common.numberOfDigitsAfterDecimal(mFinalTotal, 2);
			// A flat discount larger than the total, for example 50 off 40, is clamped to 0, and
			// proceed then books without a card.
			if (mFinalTotal < 0) {
				mFinalTotal = 0;
			}
			tvTotal.setText(getResources().getString(R.string.unicode_pound) + String.format("%.2f", mFinalTotal));

			// Both statics are set only after a successful apply; the local discount hides the
			// field, so the class name is needed.
			promocode = etPromoCode.getText().toString().trim();
			BillDetail.discount = "" + discount;
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > applyDiscount", "", "");
		}
	}

	/**
	 * Looks up a post code with a GET request. isFromUser picks the reply tag: "getAddress" fills
	 * the address spinner, while "getAddressInBack" runs the distance check and can continue to
	 * proceed.
	 */
	private void getAddress(boolean isFromUser) {
		http = new HttpConnection(myFragment, getActivity());
		if (isFromUser) {
			http.setRequestedfor("getAddress");
		} else {
			http.setRequestedfor("getAddressInBack");
		}
		http.setIsloading(true);
		http.setHttpGet(true);
		// The request URL is the post code in upper case with spaces removed, for example "ab1
		// 2cd" becomes "AB12CD".
		http.setUrl(etPostCode.getText().toString().toUpperCase(Locale.UK).replace(" ", ""));
		http.execute("");
	}

	/**
	 * Sends the payment for a booking that was just created; the reply tag "sendTokan" leads to
	 * the success screen. Unlike the other calls, it does not turn on the loading indicator.
	 */
	private void SendTokenToServer(String bookingId) {
		url = "payment/sendtokan";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("sendTokan");
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
		// The amount is the discounted total as a double string, for example "34.0".
		list.add(new BasicNameValuePair("amount", mFinalTotal + ""));
		list.add(new BasicNameValuePair("bookingid", bookingId));
		list.add(new BasicNameValuePair("currency", "gbp"));
		list.add(new BasicNameValuePair("description", bookingId));
		// The token is whatever the field holds when this runs, and the promo statics go with it.
		list.add(new BasicNameValuePair("token", token));
		list.add(new BasicNameValuePair("promocode", promocode));
		list.add(new BasicNameValuePair("discount", discount));
		Log.v("user_id", Common.getSharedPreferences(getActivity(), "userId"));
		Log.v("amount", mFinalTotal + "");
		Log.v("bookingid", bookingId);
		Log.v("currency", "gbp");
		Log.v("description", bookingId);
		Log.v("token", token);
		Log.v("promocode", promocode);
		Log.v("discount", discount);

		mList = list;
		http.setParams(list);
		http.execute("");
	}

	/**
	 * Replaces the screen with the payment-success fragment and passes the quote on in the same
	 * way as proceed.
	 */
	private void paymentSuccess() {
		Fragment fragment = new PaymentSuccessful(isFromViewQuote);
		Bundle b = new Bundle();
		b.putString("quoteDetail",quoteDetail+"");
		fragment.setArguments(b);
		FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
		int count = Common.getmFragmentManager().getBackStackEntryCount();
		String backStateName = String.valueOf(count);
		ft.addToBackStack(backStateName);
		ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
		ft.replace(R.id.flDrawer, fragment, "PaymentSuccessful");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	@Override
	public void onResume() {
		// Sets the activity title each time the fragment comes back to the front.
		CustomerActivity.changeTitle("Treatment Details");
		super.onResume();
	}

	/**
	 * Receives every HttpConnection reply for this fragment and routes it by the request tag. Each
	 * branch parses the JSON "error" flag, and any parse failure is reported with the last
	 * parameters and the raw response.
	 */
	@Override
	public void processrequest(String response, String requestfor) throws Exception {
		JSONObject jObj;
		try {
			// Stores the professional's travel bands in shared Common state, where isValid and the
			// background lookup read them.
			if(requestfor.equals("getProfessionalProfileDetail")){
				Common.stopProgressDialouge(requestfor);
				jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					Common.jArrayProfTravelDistance = jObj.getJSONObject("data").getJSONArray("distance_callout");
				} else {
					Common.showalert(jObj.getString("message"), getActivity());

				}
			}
			// Closes the progress dialog under the "CreateBooking" tag, because that dialog stays
			// open through the createbooking and token calls.
			if (requestfor.equals("sendTokan")) {
				Common.stopProgressDialouge("CreateBooking");
				jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					paymentSuccess();
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
			// On success the dialog is left open and the returned booking id is passed straight to
			// SendTokenToServer.
			if (requestfor.equals("CreateBooking") || requestfor.equals("BookProfessional")) {
				jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					SendTokenToServer(jObj.getJSONObject("data").getString("booking_id"));
				} else {
					Common.stopProgressDialouge(requestfor);
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

			// Any error reply is shown as an unrecognised promo code, whatever message the server
			// returned.
			if (requestfor.equals("getPromoDetail")) {
				Common.stopProgressDialouge(requestfor);
				jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					applyDiscount(jObj);

				} else {
					Common.showalert("Promo code is not recognised.", getActivity());
				}
			}

			if (requestfor.equals("getAddress")) {
				Common.stopProgressDialouge(requestfor);
				JSONArray jAddress;

				// Only a reply that starts with "{" is parsed; anything else, for example a
				// plain-text error, counts as an unrecognised post code.
				if (response.trim().substring(0, 1).equals("{")) {
					jObj = new JSONObject(response);
					jAddress = jObj.getJSONArray("Addresses");
					if (jAddress != null) {
						// Clearing the adapter before the new results are added keeps the spinner
						// entries in line with allAddress by position.
						if (!isForFirstTimeAddressAdapter) {
							allAddress.clear();
							addressAdapter.clear();
						} else {
							isForFirstTimeAddressAdapter = false;
						}
						String data;
						int len = jAddress.length();

						// addresses gets a display form with " ," removed, while allAddress keeps
						// the raw text that the spinner listener splits.
						for (int i = 0; i < len; i++) {
							data = jAddress.get(i).toString().replace(" ,", "");
							addresses.add(data);
							allAddress.add(jAddress.get(i).toString());
						}

						// A new adapter is set after every lookup, so the spinner shows only the
						// latest results.
						addressAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_services_singleline_14sp, addresses);
						addressAdapter.setDropDownViewResource(R.layout.list_services_14sp);
						spAddress.setAdapter(addressAdapter);
						// The looked-up coordinates replace 0,0, so the next isValid can check
						// distance without another lookup.
						userLat = jObj.getDouble("Latitude");
						userLong = jObj.getDouble("Longitude");
					} else {
						Common.showalert("Post code is not recognisable.", getActivity());
					}
				} else {
					Common.showalert("Post code is not recognisable.", getActivity());
				}
			}

			// The reply to the lookup that isValid started: it stores the coordinates, applies the
			// same banding rule as isValid, and calls proceed directly if the check passes.
			if (requestfor.equals("getAddressInBack")) {
				Common.stopProgressDialouge(requestfor);
				JSONArray jAddress;
				if (response.trim().substring(0, 1).equals("{")) {
					jObj = new JSONObject(response);
					jAddress = jObj.getJSONArray("Addresses");
					if (jAddress != null) {
						userLat = jObj.getDouble("Latitude");
						userLong = jObj.getDouble("Longitude");

						Location userLocation = new Location("");
						Location profLocation = new Location("");
						userLocation.setLatitude(userLat);
						userLocation.setLongitude(userLong);
						profLocation.setLatitude(Common.profLat);
						profLocation.setLongitude(Common.profLong);
						// The same metres-to-miles conversion that isValid uses.
						double distance = userLocation.distanceTo(profLocation) / 1609.34;

						boolean isValidDistance = true;
						if (Common.jArrayProfTravelDistance.length() > 0) {
							JSONObject jObjMaxDistance = Common.jArrayProfTravelDistance.getJSONObject(Common.jArrayProfTravelDistance.length() - 1);
							int minAmount, travelDistance;
							if (jObjMaxDistance.getInt("isgreatervalue") == 0) {
								int position = -1;
								JSONObject jObjTemp;
								for (int i = 0; i < Common.jArrayProfTravelDistance.length(); i++) {
									jObjTemp = Common.jArrayProfTravelDistance.getJSONObject(i);
									// Matched distance
									if (distance < jObjTemp.getInt("distance")) {
										position = i;
										break;
									}
								}

								// Get price of the position
								if (position != -1) {
									jObjTemp = Common.jArrayProfTravelDistance.getJSONObject(position);
									travelDistance = Common.jArrayProfTravelDistance.getJSONObject(position).getInt("distance");
									minAmount = Common.jArrayProfTravelDistance.getJSONObject(position).getInt("amount");
									if (mTotal < minAmount) {
										isValidDistance = false;
										Common.showalert(String.format(getResources().getString(R.string.error_amount), minAmount, travelDistance), getActivity());
									}
								} else {// Searched distance is greater from maximum distance
									isValidDistance = false;
									Common.showalert(String.format(getResources().getString(R.string.error_distance), jObjMaxDistance.getString("distance")), getActivity());
								}

							} else {
								minAmount = Common.jArrayProfTravelDistance.getJSONObject(Common.jArrayProfTravelDistance.length() - 1).getInt("amount");
								if (mTotal < minAmount) {
									isValidDistance = false;
									Common.showalert(String.format(getResources().getString(R.string.error_amount), minAmount, "30+"), getActivity());
								}
							}
						}
						// The field checks already passed in isValid before this lookup began, so
						// only the distance result decides here.
						if (isValidDistance) {
							proceed();
						}
					} else {
						Common.showalert("Post code is not recognisable.", getActivity());
					}
				} else {
					Common.showalert("Post code is not recognisable.", getActivity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > processRequest > " + requestfor,mList!=null?mList.toString():"",response);
		}
	}

	@Override
	public void processFailure(int errorCode) {

	}

	/**
	 * Routes taps on the four wired views; exceptions from validation or booking are reported and
	 * do not crash the screen.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnLookup:
				// Nothing is requested for an empty post code.
				if (!Common.isStringEmpty(etPostCode.getText().toString())) {
					getAddress(true);
				}
				break;

			case R.id.tvPromoCode:
				tvPromoCode.setVisibility(View.GONE);
				break;

			case R.id.btnPromo:
				// A non-blank promo field is needed before the code is sent for checking.
				if (!Common.isInvalidEdittext(etPromoCode, 0)) {
					applyPromoCode();
				}
				break;

			case R.id.btnProceed:
				// proceed runs here only when isValid passes; with unknown coordinates it runs
				// later from the "getAddressInBack" reply.
				if (isValid()) {
					proceed();
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "BillDetail > onClick", "", "");
		}
	}
}
