/*
 * Runs a professional search by name or by service group and shows the results in a list that the
 * user can re-sort from a popup menu. searchProfessionals posts the request through
 * HttpConnection. The reply comes back in processrequest under the same "ProfessionalSearch" tag.
 * filterRecordByDistanceFromUser adds a distance in miles to each record and stores the records in
 * the static jArraySeachResult. sorting then orders copies of that array for the adapter. Because
 * the results, the last sort choice and isBackPressed outlive the view, a rebuilt view can re-sort
 * the cached results instead of sending a new request.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.adapter.SearchProfessional;
import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows search results for one title or service group, taken from the fragment arguments.
 */
@SuppressLint("InflateParams")
public class SearchProfessionals extends MyFragment implements
		View.OnClickListener {
	Fragment fragment;
	ListView lvProfessionals;
	Spinner spNearMe, spEstimateDate, spEstimateTime;
	TextView  tvNoRecord;
	Button  btnSearchProf;
	/**
	 * Labels for the three spinners; for date and time, searchProfessionals sends the selected
	 * index rather than the label.
	 */
	String[] mNear = { "Up to 1 mile", "Up to 5 miles", "Up to 10 miles",
			"Up to 20 miles", "All" };
	String[] mDay = { "Any date", "Within 7 Day",
			"Today", "Tomorrow" };
	String[] mTime = { "Any time", "Morning", "Afternoon", "Evening" };
	/**
	 * getServiceId and getSubServiceId read keys from these lists by position.
	 */
	static ArrayList<SetKeyValueCombo> serviceList, subServiceList;
	/**
	 * Static so it can be set before the view is rebuilt; when true, onCreateView re-sorts the
	 * cached results with lastSorting instead of searching again, then clears it.
	 */
	public static boolean isBackPressed = false;
	/**
	 * Static results of the last search, each record carrying the added "distance" key; every sort
	 * reads from here.
	 */
	static JSONArray jArraySeachResult;
	String mTitle="", mServiceGroupId="", distance = "", locatoin = "", time = "";
	boolean isForSearchName=false, isLocationAvailable=false;
	/**
	 * Menu item id of the last sort that was applied, replayed when the view is rebuilt after
	 * isBackPressed.
	 */
	int lastSorting=0;
	/**
	 * Passed to HttpConnection so the reply reaches this fragment's processrequest.
	 */
	MyFragment myFragment = this;
	HttpConnection http;
	String url="";
	/**
	 * Parameters of the last request, kept only for the exception report in processrequest.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<>();
	/** The system re-creates the fragment through this one after a rotation or process restore. */
	public SearchProfessionals() {
	}

	/**
	 * @param isForSearchName true to search professionals by name, false to search by service group
	 */
	public SearchProfessionals(boolean isForSearchName) {
		// Clearing the static flag here makes a freshly created search fetch new results rather
		// than replay cached ones.
		this.isForSearchName = isForSearchName;
		isBackPressed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frg_searchprofessionals,
				container, false);
		setHasOptionsMenu(true);
		try {
			
			lvProfessionals = (ListView) rootView.findViewById(R.id.lvProfessionals);

			spNearMe = (Spinner) rootView.findViewById(R.id.spNearMe);
			spEstimateDate = (Spinner) rootView.findViewById(R.id.spEstimateDay);
			spEstimateTime = (Spinner) rootView.findViewById(R.id.spEstimateTime);

			tvNoRecord = (TextView) rootView.findViewById(R.id.tvNoRecord);
			btnSearchProf = (Button) rootView.findViewById(R.id.btnSearchProf);
			// The fragment itself handles the search button in onClick.
			btnSearchProf.setOnClickListener(SearchProfessionals.this);
			
			
			// The closed spinner uses the 14sp row layout, while the open dropdown uses
			// list_services.
			ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(),
					R.layout.list_services_14sp, mNear);
			adap.setDropDownViewResource(R.layout.list_services);
			spNearMe.setAdapter(adap);

			ArrayAdapter<String> adap1 = new ArrayAdapter<String>(
					getActivity(), R.layout.list_services_14sp, mDay);
			adap1.setDropDownViewResource(R.layout.list_services);
			spEstimateDate.setAdapter(adap1);

			ArrayAdapter<String> adap2 = new ArrayAdapter<String>(
					getActivity(), R.layout.list_services_14sp, mTime);
			adap2.setDropDownViewResource(R.layout.list_services);
			spEstimateTime.setAdapter(adap2);


			// The sort icon belongs to the hosting activity and is static, so each view creation
			// replaces its listener with one bound to this fragment.
			CustomerActivity.ivSort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(getActivity(), CustomerActivity.ivSort);
					popup.getMenuInflater()
					.inflate(R.menu.menu_sorting, popup.getMenu());

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								// A failed sort is only printed; returning true marks the menu
								// item as handled either way.
								sorting(item.getItemId());
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});

					popup.show();
				}
			});

			// A missing arguments bundle throws here; the catch below reports it and an empty view
			// is still returned.
			mTitle = getArguments().getString("title");
			spNearMe.setSelection(0);
			// Either replay the cached results with the last sort, or send a new request keyed by
			// title or by service group id.
			if(isBackPressed){
				sorting(lastSorting);
				isBackPressed = false;
			}else if(isForSearchName){
				searchProfessionals( mTitle, "","");
			}else{
				mServiceGroupId = getArguments().getString("serviceGroupId");
				searchProfessionals("", mServiceGroupId, "");
			}
			Localytics.tagEvent("Search Professionals Result Screen");
		} catch (Exception e) {
			e.printStackTrace();
			// Errors are reported with the method name as context, and the inflated view is still
			// returned below.
			Common.sendException(getActivity(), e, "", "SearchProfessional > onCreate", "", "");
		}
		return rootView;
	}

	/**
	 * sortItemId is a menu item id from R.menu.menu_sorting. The sortBy helpers return ascending order,
	 * and the "High" items copy that order backwards.
	 */
	private void sorting(int sortItemId){
		try {
			JSONArray jArray= new JSONArray(), tempjArray=new JSONArray();
			// With no results the list is cleared and the empty-state text is shown.
			if(jArraySeachResult.length()>0){
				switch(sortItemId){
				case R.id.itemDistanceLow:
					// isLocationAvailable was set by filterRecordByDistanceFromUser for the
					// current results.
					if(isLocationAvailable){
						jArray = sortByDistance();
						tempjArray = new JSONArray();
						for (int i = 0; i < jArray.length(); i++) {
							tempjArray.put(jArray.getJSONObject(i));
						}
					}else{
						Toast.makeText(getActivity(), "Sorry, We are not able to get your Location", Toast.LENGTH_SHORT).show();
						// Returns before the adapter is replaced, so the current list stays on
						// screen.
						return;
					}
					break;
				case R.id.itemDistanceHigh:			
					if(isLocationAvailable){
						jArray = sortByDistance();
						tempjArray = new JSONArray();
						for (int i = jArray.length()-1; i >=0; i--) {
							tempjArray.put(jArray.getJSONObject(i));
						}
					}else{
						Toast.makeText(getActivity(), "Sorry, We are not able to get your Location", Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				case R.id.itemPriceHigh:
					jArray = sortByPrice();
					tempjArray = new JSONArray();
					for (int i = jArray.length()-1; i >= 0; i--) {
						tempjArray.put(jArray.getJSONObject(i));
					}
					break;
				case R.id.itemPriceLow:
					// The Low items use the ascending helper output directly, with no copy.
					tempjArray = sortByPrice();
					break;
				case R.id.itemRatingHigh:
					jArray = sortByRatings();
					tempjArray = new JSONArray();
					for (int i = jArray.length()-1; i >= 0; i--) {
						tempjArray.put(jArray.getJSONObject(i));
					}
					break;
				case R.id.itemRatingLow:
					tempjArray = sortByRatings();
					break;
				}
				// A refused distance sort has returned above, so the list and lastSorting stay as
				// they were.
				lastSorting = sortItemId;
				// The adapter is told whether distances exist and whether this is a replay.
				lvProfessionals.setAdapter(new SearchProfessional(getActivity(), tempjArray, isLocationAvailable, isBackPressed));
				tvNoRecord.setVisibility(View.GONE);
			}else{
				// Clearing the adapter removes any previous rows left from an earlier search.
				lvProfessionals.setAdapter(null);
				tvNoRecord.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "SearchProfessional > sorting", "", "");
		}
	}

	/**
	 * Adds a "distance" value in miles to every record and returns them in ascending distance
	 * order. If no user position can be found, it returns the input unchanged. Either way, it
	 * records the outcome in isLocationAvailable.
	 */
	private JSONArray filterRecordByDistanceFromUser(JSONArray jArray) throws Exception{
		// The device location comes first; if it is null, the coordinates saved in the
		// "userDetail" preference JSON are used, and any parse failure there leaves the location
		// null.
		Location mLocation = Common.getLatLong(getActivity());
		if(mLocation==null){
			try {
				JSONObject userDetail = new JSONObject(Common.getSharedPreferences(getActivity(), "userDetail"));
				mLocation = new Location("");
				mLocation.setLatitude(userDetail.getDouble("user_lat"));
				mLocation.setLongitude(userDetail.getDouble("user_lng"));
			} catch (Exception e1) {
				mLocation = null;
				e1.printStackTrace();
			}
		}
		if(mLocation != null){
			ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
			Location professionalLocation = new Location("Professional Location");

			for (int i = 0; i < jArray.length(); i++) {
				// Defaults to the user's own position, so a record without coordinates gets a
				// distance of 0.
				double profLat = mLocation.getLatitude();
				double profLong = mLocation.getLongitude();

				// The coordinates must not be the literal text "null" or empty; only when both
				// latitude and longitude pass are they used.
				if(!jArray.getJSONObject(i).getString("user_lat").equals("null") && !jArray.getJSONObject(i).getString("user_lat").equals("")){
					if(!jArray.getJSONObject(i).getString("user_lng").equals("null") && !jArray.getJSONObject(i).getString("user_lng").equals("")){
						profLat = jArray.getJSONObject(i).getDouble("user_lat");
						profLong = jArray.getJSONObject(i).getDouble("user_lng");
					}
				}

				professionalLocation.setLatitude(profLat);
				professionalLocation.setLongitude(profLong);

				// distanceTo gives meters, and dividing by 1609.34 gives miles; for example,
				// 8046.7 m / 1609.34 = 5.0 miles.
				double distance = mLocation.distanceTo(professionalLocation)/1609.34; // In Mile
				
				// The record is changed in place, so the "distance" key is what sortByDistance and
				// the adapter later read.
				jArray.getJSONObject(i).put("distance", distance);
				arrayList.add(jArray.getJSONObject(i));
			}

			// Ascending by distance. A "null" or empty value counts as 0, and a missing key throws
			// inside the comparator, which then treats the pair as equal.
			Collections.sort(arrayList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int result = 0;
					try {
						String val1 = "0";
						String val2 = "0";
						if(!b.getString("distance").equals("null") && !b.getString("distance").equals(""))
							val1 = b.getString("distance");
						if(!a.getString("distance").equals("null") && !a.getString("distance").equals(""))
							val2 = a.getString("distance");

						double distanceB = Double.parseDouble(val1);
						double distanceA = Double.parseDouble(val2);

						result = Double.compare(distanceA, distanceB);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			});
			JSONArray newArray = new JSONArray();
			for (int i = 0; i < arrayList.size(); i++) {
				newArray.put(arrayList.get(i));
			}
			// Lets the distance sort options work for these results.
			isLocationAvailable = true;
			return newArray;
		}else{
			isLocationAvailable = false;
			return jArray;
		}
	}

	/**
	 * Copies the cached results and sorts the copy ascending by "distance" parsed as float; a
	 * "null" or empty value counts as 0. A record that cannot be read is skipped, and the static
	 * array itself is not reordered.
	 */
	private JSONArray sortByDistance() {
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jArraySeachResult.length(); i++) {
				try {
					arrayList.add(jArraySeachResult.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Collections.sort(arrayList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int result = 0;
					try {
						String val1 = "0";
						String val2 = "0";
						if(!b.getString("distance").equals("null") && !b.getString("distance").equals(""))
							val1 = b.getString("distance");
						if(!a.getString("distance").equals("null") && !a.getString("distance").equals(""))
							val2 = a.getString("distance");

						Float distanceB = Float.parseFloat(val1);
						Float distanceA = Float.parseFloat(val2);

						result = distanceA.compareTo(distanceB);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "SearchProfessional > sortByDistance", "", "");
		}
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < arrayList.size(); i++) {
			newArray.put(arrayList.get(i));
		}
		return newArray;
	}

	/**
	 * Sorts a copy of the results ascending by "service_max_price", with "null" or empty prices
	 * counted as 0. For example, prices "20", "null" and "15" sort to null, 15, 20.
	 */
	private JSONArray sortByPrice() {
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jArraySeachResult.length(); i++) {
				try {
					arrayList.add(jArraySeachResult.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Collections.sort(arrayList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int result = 0;
					try {
						String val1 = "0";
						String val2 = "0";
						if(!b.getString("service_max_price").equals("null") && !b.getString("service_max_price").equals(""))
							val1 = b.getString("service_max_price");
						if(!a.getString("service_max_price").equals("null") && !a.getString("service_max_price").equals(""))
							val2 = a.getString("service_max_price");

						Float priceB = Float.parseFloat(val1);
						Float priceA = Float.parseFloat(val2);

						result = priceA.compareTo(priceB);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "SearchProfessional > sortByPrice", "", "");
		}
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < arrayList.size(); i++) {
			newArray.put(arrayList.get(i));
		}
		return newArray;
	}

	/**
	 * Sorts a copy ascending by the integer "rating"; a record whose rating can't be read as an
	 * int compares equal to the other.
	 */
	private JSONArray sortByRatings() {
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < jArraySeachResult.length(); i++) {
				try {
					arrayList.add(jArraySeachResult.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Collections.sort(arrayList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int result = 0;
					try {
						// Integer.compare avoids the overflow that subtracting two ratings could
						// cause.
						result = Integer.compare(a.getInt("rating"), b.getInt("rating"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "SearchProfessional > sortByRatings", "", "");
		}
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < arrayList.size(); i++) {
			newArray.put(arrayList.get(i));
		}
		return newArray;
	}

	public void searchProfessionals(String mName, String service,
			String subService) {

		url = "search/professionalsearch";
		// Emptying the cache before the request means a sort chosen while waiting finds no results
		// and shows the empty state.
		jArraySeachResult = new JSONArray();
		http = new HttpConnection(myFragment, getActivity());
		// processrequest matches on this tag to pick the handler.
		http.setRequestedfor("ProfessionalSearch");
		// The loading dialog started here is stopped in processrequest under the same tag.
		http.setIsloading(true);
		http.setUrl(url);

		final ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("name", mName));
		list.add(new BasicNameValuePair("service_group_id", service));
		list.add(new BasicNameValuePair("service_type_id", subService));
		list.add(new BasicNameValuePair("location", ""));
		// The spinner positions are sent as numbers; for example, "Tomorrow" is sent as "3" and
		// "Evening" as "3".
		list.add(new BasicNameValuePair("date", spEstimateDate
				.getSelectedItemPosition() + ""));
		list.add(new BasicNameValuePair("time", spEstimateTime
				.getSelectedItemPosition() + ""));
		// Distance is always sent as "All", with an empty location; distances are worked out on
		// the device from each record's coordinates.
		list.add(new BasicNameValuePair("distance", "All"));
		list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
		http.setParams(list);
		// Saved so a failure while handling the reply can include the request parameters.
		mList = list;
		http.execute("");
	}

	public static String getServiceId(int pos) {
		// pos indexes the static list directly; an out-of-range position throws
		// IndexOutOfBoundsException.
		return serviceList.get(pos).getKey();
	}

	public static String getSubServiceId(int pos) {
		return subServiceList.get(pos).getKey();
	}

	@Override
	public void onResume() {
		// The sort icon and title are shared with the activity, so they are set again each time
		// this fragment comes back to the front.
		CustomerActivity.ivSort.setVisibility(View.VISIBLE);
		CustomerActivity.changeTitle(mTitle);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Repeats the first search using the current date and time spinner choices.
		case R.id.btnSearchProf:
			if(isForSearchName){
				searchProfessionals( mTitle, "","");
			}else{
				searchProfessionals("", mServiceGroupId, "");
			}
			break;
		}
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {
		try {
			// Only the search reply is handled; any other tag is ignored.
			if(requestfor.equals("ProfessionalSearch")){
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				// A false "error" flag means "data" holds the result records; otherwise the
				// server's message is shown.
				if(!jObj.getBoolean("error")){
					jArraySeachResult = filterRecordByDistanceFromUser(jObj.getJSONArray("data"));
					// The default order is nearest first when a position is known, and otherwise
					// highest rating first with a notice.
					if(isLocationAvailable){
						sorting(R.id.itemDistanceLow);
					}else{
						sorting(R.id.itemRatingHigh);
						Toast.makeText(getActivity(), "Sorry, we are unable to get your Location", Toast.LENGTH_SHORT).show();
					}
				}else{
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The report carries the endpoint, the request parameters and the raw response for the
			// failing request.
			Common.sendException(getActivity(), e, url, "SearchProfessional > processRequest >"+requestfor, mList.toString(), response);
		}
	}

	@Override
	public void processFailure(int errorcode) {
	}
}
