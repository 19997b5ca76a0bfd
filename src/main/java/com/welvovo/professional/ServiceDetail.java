/*
 * Loads, shows and saves a professional's service profile: gallery images, title and description,
 * weekly working hours, distance call-out charges and priced services. Loading starts in
 * getProfessionalDetail, and processrequest receives every HttpConnection reply by its request tag
 * and chains the next request: profile, then service groups, then sub-services, filling the form
 * as data arrives. Form rows are tracked in parallel lists where one index describes one row, and
 * saving reads those lists back into JSON form fields. The fields url, mList and the currDel
 * references hold the state of the request in flight, for error reports and for confirmed
 * deletion.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.adapter.GallaryImages;
import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.ExpandableGridView;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ServiceDetail extends MyFragment implements View.OnClickListener,
		TimePickerDialog.OnTimeSetListener {

	ExpandableGridView gvImages;
	LinearLayout llDistance, llWorkdays, llServices;
	Button btnUpload, btnSave, btnAddNewService, btnAddDistance;
	TimePickerDialog timePickerDialog;
	EditText etTitle, etDescription, etAmount;
	/**
	 * Time field that onTimeSet writes into; the From and To click handlers set it just before
	 * showing the shared picker.
	 */
	TextView selectedTextView, tvDistance;

	HttpConnection http;
	JSONObject jObjUserDetail;
	/**
	 * jArrayAllSubService holds every sub-service from the getAllSubService reply and is searched
	 * by title to turn row text into ids; jArrayEmpty is built once in onCreateView.
	 */
	JSONArray jArrayAllSubService, jArrayEmpty;
	/**
	 * profileImagePath receives the file path of the picked gallery image, and uploadImage reads
	 * it.
	 */
	String mSubService = "", profileImagePath = "";
	
	/**
	 * The server-side row awaiting deletion is kept here until the deleteProfessionalServices
	 * reply, which removes it on success and clears these references either way.
	 */
	View currentlyDeletingView;
	Spinner currDelGroupService, currDelHours;
	TextView currDelSubService;
	EditText currDelPrice;

	/**
	 * Handed to each HttpConnection as its first argument, so replies come back to processrequest
	 * and processFailure.
	 */
	MyFragment myFragment = this;

	/**
	 * Stays null until a getServiceGroups reply succeeds; processrequest uses null to decide
	 * whether the group request still has to be made.
	 */
	JSONArray jArrayGroupService = null;

	/**
	 * True until fillServiceDetail finishes once; afterwards fillProfessionalDetails refills the
	 * services itself, because on first load they are filled from the getAllSubService reply
	 * instead.
	 */
	boolean isForFirstTime = true;

	/**
	 * Shared by selectSubService and selectDistance; the item click handler dismisses whichever
	 * one is showing.
	 */
	Dialog dialog;

	/**
	 * Index i in allTimeFrom, allTimeTo, allCheckBox and allDayOfWeek is one day row; addWorkdays
	 * appends to all four together, and updateServiceDetail relies on that alignment.
	 */
	List<TextView> allTimeFrom = new ArrayList<TextView>();
	List<TextView> allTimeTo = new ArrayList<TextView>();
	List<CheckBox> allCheckBox = new ArrayList<CheckBox>();
	List<String> allDayOfWeek = new ArrayList<String>();
	/**
	 * Index i in allSubService, allGroupService, allServicePrice and allServiceTime is one service
	 * row; every add and remove touches all four, so selectSubService and the save code can pair
	 * them by position.
	 */
	List<TextView> allSubService = new ArrayList<TextView>();
	List<Spinner> allGroupService = new ArrayList<Spinner>();
	List<EditText> allServicePrice = new ArrayList<EditText>();
	List<Spinner> allServiceTime = new ArrayList<Spinner>();
	/**
	 * Index 0 of allDistance and allAmount is the fixed row from the layout, and later entries
	 * come from addNewDistance.
	 */
	List<TextView> allDistance = new ArrayList<TextView>();
	List<EditText> allAmount = new ArrayList<EditText>();

	/**
	 * Holds one entry per duration, built from minutes[i] and time[i], and backs every duration
	 * spinner through estimateTimeAdapter.
	 */
	ArrayList<SetKeyValueCombo> estimateTimeList;
	ArrayAdapter<SetKeyValueCombo> estimateTimeAdapter = null;

	/**
	 * Labels shown in the duration spinners; the loop in onCreateView indexes minutes by
	 * time.length, so both arrays must keep the same length and order.
	 */
	String[] time = { "5 minutes", "10 minutes", "15 minutes", "20 minutes",
			"25 minutes", "30 minutes", "35 minutes", "40 minutes",
			"45 minutes", "50 minutes", "1 hour", "1 hour 15 mins",
			"1 hour 30 min", "1 hour 45 mins", "2 hour", "2 hour 15 min",
			"2 hour 30 min", "2 hour 45 min", "3 hour", "3 hour 30 min",
			"4 hour" };

	/**
	 * Duration values compared with profileServiceType_time when a server row is shown, so the
	 * matching index selects the spinner entry.
	 */
	String[] minutes = { "5", "10", "15", "20", "25", "30", "35", "40", "45",
			"50", "60", "75", "90", "105", "120", "135", "150", "165", "180",
			"210", "240" };

	/**
	 * Day names in row order; each name is also turned into a day number with Common.getDayOfWeek.
	 */
	String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
			"Friday", "Saturday" };

	/**
	 * Indices 0 to 9 stand for 1 to 10 miles, so index equals miles minus one; indices 10 to 13
	 * (15, 20, 30, 30+) are mapped explicitly in fillDistanceDetail and getDistanceArray.
	 */
	String[] travelData = { "Up to 1 mile", "Up to 2 miles", "Up to 3 miles",
			"Up to 4 miles", "Up to 5 miles", "Up to 6 miles",
			"Up to 7 miles", "Up to 8 miles", "Up to 9 miles",
			"Up to 10 miles", "Up to 15 miles", "Up to 20 miles",
			"Up to 30 miles", "Up to 30+ miles" };

	/**
	 * Path of the last request started; processrequest puts it into exception reports.
	 */
	String url = "";

	/**
	 * Parameters of the last request; requests without parameters set it to null, so their error
	 * reports carry empty request data.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_servicedetail, container,
				false);
		try {

			gvImages = (ExpandableGridView) rootView
					.findViewById(R.id.gvGallary);

			llWorkdays = (LinearLayout) rootView.findViewById(R.id.llWorkdays);
			llDistance = (LinearLayout) rootView.findViewById(R.id.llDistance);
			llServices = (LinearLayout) rootView.findViewById(R.id.llServices);

			etDescription = (EditText) rootView
					.findViewById(R.id.etDescription);
			etTitle = (EditText) rootView.findViewById(R.id.etTitle);
			etAmount = (EditText) rootView.findViewById(R.id.etAmount);
			tvDistance = (TextView) rootView.findViewById(R.id.tvDistance);

			btnUpload = (Button) rootView.findViewById(R.id.btnUpload);
			btnSave = (Button) rootView.findViewById(R.id.btnSave);
			btnAddDistance = (Button) rootView
					.findViewById(R.id.btnAddDistance);

			btnUpload.setOnClickListener(this);
			btnSave.setOnClickListener(this);
			btnAddDistance.setOnClickListener(this);

			jArrayEmpty = new JSONArray("[]");

			Calendar c = Calendar.getInstance();

			// One picker serves every day row: it uses the 24-hour clock, opens at the current
			// time, and its selectable times are replaced on each From or To click.
			timePickerDialog = TimePickerDialog.newInstance(this,
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
			timePickerDialog.setAccentColor(getResources().getColor(
					R.color.pink));

			btnAddNewService = (Button) rootView
					.findViewById(R.id.btnAddNewService);
			btnAddNewService.setOnClickListener(this);

			// Fill the Time Spinner
			estimateTimeList = new ArrayList<SetKeyValueCombo>();
			// Entry i is built from minutes[i] and time[i]; for example index 11 gives "75" with
			// "1 hour 15 mins".
			for (int i = 0; i < time.length; i++) {
				estimateTimeList.add(i, new SetKeyValueCombo(minutes[i],
						time[i]));
			}
			// A single adapter is shared by every duration spinner, so all rows offer the same
			// list.
			estimateTimeAdapter = new ArrayAdapter<SetKeyValueCombo>(
					getActivity(), R.layout.list_spinner_custom,
					estimateTimeList);
			estimateTimeAdapter
					.setDropDownViewResource(R.layout.list_spinner_custom);

			// add View to the All Distance List
			allDistance.add(tvDistance);
			// Registers the fixed distance row at index 0, before any row from addNewDistance.
			allAmount.add(etAmount);

			tvDistance.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectDistance(tvDistance);

				}
			});

			// Starts the load chain; the form is filled only when the replies reach
			// processrequest.
			getProfessionalDetail();

		} catch (Exception e) {

			e.printStackTrace();
			// No request is involved here, so the report carries empty url and data and names only
			// the method.
			String requestUrl = "";
			String requestMethod = "ServiceDetail > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
		return rootView;
	}

	/**
	 * Service Detail Tab
	 * */
	private void getServiceGroups() {
		// Reply tag "getServiceGroups"; on success processrequest stores the groups and requests
		// the sub-services.
		mList = null;
		url = "search/getservicegroups";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getServiceGroups");
		http.setUrl(url);
		http.execute("");
	}

	private void getAllSubService() {
		// Reply tag "getAllSubService"; on success processrequest stores jArrayAllSubService and
		// calls fillServiceDetail.
		mList = null;
		url = "search/getservicetypes";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getAllSubService");
		http.setUrl(url);
		http.execute("");

	}

	/**
	 * Fill the service detail into the controls
	 * */
	private void fillServiceDetail() {

		try {

			// Each service_types entry becomes one locked server row through addNewService with
			// isOld true.
			JSONArray jArrayService = jObjUserDetail
					.getJSONArray("service_types");

			for (int i = 0; i < jArrayService.length(); i++) {

				JSONObject jObj = jArrayService.getJSONObject(i);
				String groupId = jObj.getString("service_groupid");
				String subServiceId = jObj.getString("serviceType_id");
				String subServiceName = jObj.getString("serviceType_title");
				
				String servicePrice = jObj.getString("profileServiceType_price");
				String serviceTime = jObj.getString("profileServiceType_time");
				
				addNewService(true, groupId, subServiceId, subServiceName,
						servicePrice, serviceTime);

			}
			
			// Reached only when every entry was added without an exception; later reloads then
			// fill services from fillProfessionalDetails.
			isForFirstTime = false;

		} catch (Exception e) {
			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > fillServiceDetail";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	private void fillDistanceDetail() {
		try {

			// Each entry is turned back into a travelData index: for example distance "7" gives
			// index 6 ("Up to 7 miles"), "20" gives 11, and isgreatervalue above 0 gives 13 ("Up
			// to 30+ miles").
			JSONArray jArrayDistance = jObjUserDetail
					.getJSONArray("distance_callout");

			for (int i = 0; i < jArrayDistance.length(); i++) {
				JSONObject jObj = jArrayDistance.getJSONObject(i);

				String mDistance = jObj.getString("distance").trim();
				String mAmount = jObj.getString("amount").trim();

				int position;

				if (jObj.getInt("isgreatervalue") > 0) {
					position = 13;
				} else if (mDistance.equals("30")) {
					position = 12;
				} else if (mDistance.equals("20")) {
					position = 11;
				} else if (mDistance.equals("15")) {
					position = 10;
				} else {
					// A distance that is not a whole number makes parseInt throw; the catch below
					// then ends the loop, so later entries are not shown.
					position = Integer.parseInt(mDistance) - 1;
				}

				// The first entry fills the fixed row and each further entry gets its own row, so
				// an empty array leaves the fixed row as it was.
				if (i > 0) {

					addNewDistance(position, mAmount);
				} else {
					etAmount.setText(mAmount);
					tvDistance.setText(travelData[position]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > fillDistanceDetail";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

	/**
	 * isOld true shows a saved service, locked, whose delete goes through the server; false gives
	 * an editable row that is deleted locally; the string arguments are read only when isOld is
	 * true.
	 */
	private void addNewService(boolean isOld, String groupId,
			String subServiceId, final String subServiceName,
			String servicePrice, String serviceTime) throws Exception {
		try {

			final View newView = View.inflate(getActivity(),
					R.layout.list_add_new_service, null);

			ImageView ivDelete = (ImageView) newView.findViewById(R.id.ivDelete);
			final Spinner spGroupService = (Spinner) newView
					.findViewById(R.id.spGroupService);
			final TextView tvSubService = (TextView) newView
					.findViewById(R.id.tvSubService);
			
			final Spinner spHours = (Spinner) newView
					.findViewById(R.id.spTime);
			final EditText etPrice = (EditText) newView
					.findViewById(R.id.etPrice);

			spHours.setAdapter(estimateTimeAdapter);
			// Fills the group spinner from jArrayGroupService; Common.getServiceId(i) is then used
			// to read the group id at spinner position i.
			Common.fillServiceSpinner(spGroupService, getActivity(),
					jArrayGroupService, null);

			if (isOld) {

				spGroupService.setEnabled(false);
				spHours.setEnabled(false);
				etPrice.setEnabled(false);

				ivDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Looks up the sub-service id by comparing trimmed titles; if no title
						// matches, null is passed on to deleteService.
						String subServiceID = null;
						
						try 
						{
							for (int i=0;i<jArrayAllSubService.length();i++) 
							{
								JSONObject jObj = jArrayAllSubService.getJSONObject(i);
								if(tvSubService.getText().toString().trim().equals(jObj.getString("serviceType_title").toString().trim())) {
									subServiceID = jObj.getString("serviceType_id");
									break;
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						// The row is remembered instead of removed here, so it leaves the lists
						// and the layout only after the server confirms.
						currentlyDeletingView = newView;
						currDelGroupService = spGroupService;
						currDelSubService = tvSubService;
						currDelPrice = etPrice;
						currDelHours = spHours;
						
						deleteService(subServiceID);
						
					}
				});

				// Selects the group whose id equals groupId; if none matches, the spinner keeps
				// its default selection.
				for (int i = 0; i < spGroupService.getCount(); i++) {

					if (Common.getServiceId(i).equals(groupId)) {
						spGroupService.setSelection(i);
						break;
					}
				}

				// Selects the duration whose minute value equals serviceTime; for example "90"
				// selects index 12, "1 hour 30 min".
				for (int i = 0; i < minutes.length; i++) {

					if (minutes[i].equals(serviceTime)) {
						spHours.setSelection(i);
						break;
					}

				}

				// Set service name to subservice TV after jArray is filled
				// after 500 millisec
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						tvSubService.setText(subServiceName.toString().trim());

					}
				}, 500);

				// Server rows get no click listener on tvSubService, so their sub-service cannot
				// be changed from here.
				etPrice.setText(servicePrice);

			} else {

				// A sub-service belongs to one group, so changing the group clears the chosen
				// sub-service.
				spGroupService
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {

							}

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								tvSubService.setText("");

							}
						});

				tvSubService.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						selectSubService(tvSubService);

					}
				});

				// A new row exists only locally, so deletion just drops it from all four lists and
				// the layout, keeping the lists aligned.
				ivDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						allGroupService.remove(spGroupService);
						allSubService.remove(tvSubService);
						allServicePrice.remove(etPrice);
						allServiceTime.remove(spHours);
						llServices.removeView(newView);

					}
				});

			}
			// Both kinds of row are appended to the four lists at the same index only after they
			// have been fully set up.
			allGroupService.add(spGroupService);
			allSubService.add(tvSubService);
			allServicePrice.add(etPrice);
			allServiceTime.add(spHours);

			llServices.addView(newView);

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ServiceDetail > addNewService";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	@SuppressLint("InflateParams")
	private void selectSubService(final TextView tvSelectedSubService) {

		try {
			List<String> listSubService = new ArrayList<String>();

			int i, j;
			String groupId = "";

			// Take groupId of currently selected group
			for (i = 0; i < allSubService.size(); i++) {
				if (allSubService.get(i) == tvSelectedSubService) {
					groupId = Common.getServiceId(allGroupService.get(i)
							.getSelectedItemPosition());
					break;
				}
			}

			// Offers only the group's sub-services that no row shows yet, including this row's
			// current value, so a sub-service cannot be chosen twice.
			for (i = 0; i < jArrayAllSubService.length(); i++) {

				JSONObject jObj = jArrayAllSubService.getJSONObject(i);

				if (jObj.getString("service_groupid").equals(groupId)) {

					TextView tvTemp;

					boolean isServiceAlreadyAdded = false;
					for (j = 0; j < allSubService.size(); j++) {

						tvTemp = allSubService.get(j);
						if (!Common.isStringEmpty(tvTemp.getText().toString())) {
							if (tvTemp
									.getText()
									.toString()
									.trim()
									.equals(jObj.getString("serviceType_title"))) {
								isServiceAlreadyAdded = true;
								break;
							}
						}

					}

					if (!isServiceAlreadyAdded) {
						listSubService
								.add(jObj.getString("serviceType_title"));
					}

				}

			}

			// Touching outside does not close the dialog; picking an item sets the row text and
			// dismisses it.
			dialog = new Dialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();

			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			LayoutInflater Inflater = (LayoutInflater) getActivity()
					.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			final View v = Inflater.inflate(R.layout.dialog_select_subservice,
					null);
			final ListView lvSubService = (ListView) v
					.findViewById(R.id.lvSubServices);

			ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(),
					R.layout.list_services_14sp, listSubService);
			lvSubService.setAdapter(adap);

			lvSubService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the chosen label from the android.R.id.text1 view inside the
					// list_services_14sp item layout.
					String selected = ((TextView) view
							.findViewById(android.R.id.text1)).getText()
							.toString();
					tvSelectedSubService.setText(selected);
					dialog.dismiss();
				}
			});

			dialog.setContentView(v);
			dialog.show();

		} catch (Exception e) {
			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > selectSubService";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	@SuppressLint("InflateParams")
	private void selectDistance(final TextView tvSelectedDistance) {

		try {
			List<String> listDistance = new ArrayList<String>();

			int i, j;
			// Lists only the travelData entries that are not shown in any distance row, so each
			// distance is offered to at most one row.
			for (j = 0; j < travelData.length; j++) {

				boolean isDistanceAlreadyAdded = false;

				TextView tvTemp;
				for (i = 0; i < allDistance.size(); i++) {

					tvTemp = allDistance.get(i);
					if (travelData[j].equals(tvTemp.getText())) {
						isDistanceAlreadyAdded = true;
						break;
					}

				}

				if (!isDistanceAlreadyAdded) {
					listDistance.add(travelData[j]);
				}

			}

			dialog = new Dialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();

			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			LayoutInflater Inflater = (LayoutInflater) getActivity()
					.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			final View v = Inflater.inflate(R.layout.dialog_select_subservice,
					null);
			final ListView lvSubService = (ListView) v
					.findViewById(R.id.lvSubServices);

			ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(),
					R.layout.list_services_14sp, listDistance);
			lvSubService.setAdapter(adap);

			lvSubService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String selected = ((TextView) view
							.findViewById(android.R.id.text1)).getText()
							.toString();
					tvSelectedDistance.setText(selected);
					dialog.dismiss();
				}
			});

			dialog.setContentView(v);
			dialog.show();

		} catch (Exception e) {

			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > selectDistance";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);

		}

	}

	/**
	 * Gallary Images
	 * */
	private void getImages() {

		// Opens the system image picker; the result arrives in onActivityResult under request code
		// 1001.
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, 1001);

	}

	/**
	 * position indexes travelData; -1, which the add-distance button passes, leaves the new row's
	 * distance blank.
	 */
	private void addNewDistance(int position, String mAmount) {

		try {

			final View newView = View.inflate(getActivity(),
					R.layout.list_distance_callout, null);

			final Button btnDelete = (Button) newView
					.findViewById(R.id.btnDelete);
			final TextView tvDistance = (TextView) newView
					.findViewById(R.id.tvDistance);
			final EditText etAmount = (EditText) newView
					.findViewById(R.id.etAmount);

			// Removes the row's label and amount together by identity, keeping allDistance and
			// allAmount aligned for getDistanceArray.
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					allDistance.remove(tvDistance);
					allAmount.remove(etAmount);

					llDistance.removeView(newView);
				}
			});

			tvDistance.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDistance(tvDistance);
				}
			});

			etAmount.setText(mAmount);

			if (position != -1) {
				tvDistance.setText(travelData[position]);
			}
			allDistance.add(tvDistance);
			allAmount.add(etAmount);

			llDistance.addView(newView);

		} catch (Exception e) {

			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > addNewDistance";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	/**
	 * Builds one day row; dayOfWeek is compared with availability_dayInWeek to preload the saved
	 * hours.
	 */
	private void addWorkdays(String mDay, final int dayOfWeek) throws Exception {

		try {
			final View newView = View.inflate(getActivity(),
					R.layout.list_workdays, null);

			final RelativeLayout rl = (RelativeLayout) newView
					.findViewById(R.id.rl);
			final CheckBox cb = (CheckBox) newView.findViewById(R.id.cb);
			TextView tvDay = (TextView) newView.findViewById(R.id.tvDay);

			final TextView tvFrom = (TextView) newView
					.findViewById(R.id.tvFrom);
			final TextView tvTo = (TextView) newView.findViewById(R.id.tvTo);

			tvDay.setText(mDay);

			// Only swaps the background; the check state itself decides whether the From and To
			// fields open the picker and whether the day is saved.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							rl.setBackgroundDrawable((getResources()
									.getDrawable(R.drawable.base_4)));
						} else {
							rl.setBackground(getResources().getDrawable(
									R.drawable.base_4));
						}

					} else {
						rl.setBackgroundColor(getResources().getColor(
								R.color.background_grey));
					}
				}
			});

			tvFrom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Unchecked days ignore clicks, so their times can only be changed after the
					// box is ticked.
					if (cb.isChecked()) {
						selectedTextView = tvFrom;

						timePickerDialog.vibrate(false);

						String endTime = tvTo.getText().toString();
						// The end field must hold "HH:mm". For example, an end of "17:00" gives
						// hour 17 and offers 34 slots, from 00:00 to 16:30, as registration does.
						int maxHours = Integer.parseInt(endTime.substring(0,
								endTime.indexOf(":")));
						int j = 0;

						// start times every half hour up to the end hour
						Timepoint[] t = new Timepoint[maxHours * 2];
						for (int i = 0; i < maxHours; i++) {
							t[j] = new Timepoint(i, 0);
							j++;
							t[j] = new Timepoint(i, 30);
							j++;
						}

						timePickerDialog.setSelectableTimes(t);
						timePickerDialog.show(getActivity().getFragmentManager(),
								"Time");
					}
				}
			});

			tvTo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (cb.isChecked()) {
						selectedTextView = tvTo;
						timePickerDialog.vibrate(false);

						String startFrom = tvFrom.getText().toString();
						// Here the start field must hold "HH:mm". For example, a start of "09:30"
						// gives hour 9, and end slots run from 10:00 to 23:30, which is 28
						// entries, as registration offers.
						int minHours = Integer.parseInt(startFrom.substring(0,
								startFrom.indexOf(":")));
						int k = 0;

						// end times every half hour from the hour after the start to midnight
						minHours++;
						// A start in hour 23 makes minHours 24, so the array is empty and no end
						// time is offered.
						Timepoint[] t = new Timepoint[(24 - minHours) * 2];

						for (int i = minHours; i < 24; i++) {

							t[k] = new Timepoint(i, 0);
							k++;
							t[k] = new Timepoint(i, 30);
							k++;
						}

						timePickerDialog.setSelectableTimes(t);
						timePickerDialog.show(getActivity().getFragmentManager(),
								"Time");
					}
				}
			});

			// availabilities may arrive as an object keyed by name or as an array; getJSONObject
			// throws on an array, and that switches to the array branch.
			boolean isJSONObject = true;

			JSONObject jObjAvailability = null;

			try {
				jObjAvailability = jObjUserDetail
						.getJSONObject("availabilities");
			} catch (Exception e) {
				isJSONObject = false;
			}

			if (isJSONObject) {
				for (int i = 0; i < jObjAvailability.names().length(); i++) {

					JSONObject jData = (JSONObject) jObjAvailability.get(jObjAvailability.names().getString(i));

					if (jData.getInt("availability_dayInWeek") == dayOfWeek) {
						cb.setChecked(true);

						String availabilityFrom = jData
								.getString("availability_from");
						String availabilityTo = jData
								.getString("availability_to");

						// Drops the last three characters, for example "09:00:00" becomes "09:00",
						// which is the HH:mm form the picker handlers parse.
						tvFrom.setText(availabilityFrom.substring(0,
								availabilityFrom.length() - 3));

						tvTo.setText(availabilityTo.substring(0,
								availabilityTo.length() - 3));

						break;
					}
				}
			} else {
				JSONArray jArrayAvailability = jObjUserDetail
						.getJSONArray("availabilities");
				for (int i = 0; i < jArrayAvailability.length(); i++) {

					JSONObject jData = jArrayAvailability.getJSONObject(i);

					if (jData.getInt("availability_dayInWeek") == dayOfWeek) {
						cb.setChecked(true);

						String availabilityFrom = jData
								.getString("availability_from");
						String availabilityTo = jData
								.getString("availability_to");

						tvFrom.setText(availabilityFrom.substring(0,
								availabilityFrom.length() - 3));

						tvTo.setText(availabilityTo.substring(0,
								availabilityTo.length() - 3));

						break;
					}
				}
			}

			// Appended only after the row is fully built, so an exception earlier leaves no entry
			// in the four lists and keeps them aligned.
			allDayOfWeek.add(mDay);
			allTimeFrom.add(tvFrom);
			allTimeTo.add(tvTo);
			allCheckBox.add(cb);

			llWorkdays.addView(newView);

		} catch (Exception e) {

			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > addWorkDays";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}

	private void fillProfessionalDetails() throws Exception {

		try {

			// Shows the gallery photos in a grid that is set to expand to its full height.
			JSONArray jArray = jObjUserDetail.getJSONArray("profile_photos");

			GallaryImages adap = new GallaryImages(getActivity(), jArray,
					"ServiceDetail");
			gvImages.setAdapter(adap);
			gvImages.setExpanded(true);

			// A reload, or a new view of this page, refills the form, so the rows of the last
			// fill are dropped first.
			llWorkdays.removeAllViews();
			llServices.removeAllViews();
			// Keeps child 0, the fixed distance row from the layout, and removes every added row.
			llDistance.removeViews(1, llDistance.getChildCount() - 1);
			for (List<?> list : Arrays.asList(allDayOfWeek, allTimeFrom, allTimeTo, allCheckBox, allGroupService,
					allSubService, allServicePrice, allServiceTime, allDistance, allAmount))
				list.clear();
			// Puts the fixed row back at index 0 of allDistance and allAmount after they were
			// cleared.
			allDistance.add(tvDistance);
			allAmount.add(etAmount);

			// Adds the seven day rows in the order of days, which also sets their order in the day
			// lists.
			for (int i = 1; i <= days.length; i++) {

				addWorkdays(days[i - 1],
						Common.getDayOfWeek(days[i - 1]));

			}

			if (!Common.isStringEmpty(jObjUserDetail.getJSONObject("profile")
					.getString("profile_title"))) {
				etTitle.setText(jObjUserDetail.getJSONObject("profile")
						.getString("profile_title"));
			}

			if (!Common.isStringEmpty(jObjUserDetail.getJSONObject("profile")
					.getString("profile_about"))) {
				etDescription.setText(jObjUserDetail.getJSONObject("profile")
						.getString("profile_about"));
			}

			// Distance data needs no lookup table, so it is filled on every load.
			fillDistanceDetail();

			// On first load the services are filled later, when the getAllSubService reply
			// supplies jArrayAllSubService.
			if (!isForFirstTime)
				fillServiceDetail();

		} catch (Exception e) {

			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > fillProfessionalDetails";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	/**
	 * Update Service Detail
	 * */
	private void updateServiceDetail() throws Exception {
		try {

			JSONObject jObjStartTime = new JSONObject();
			JSONObject jObjEndTime = new JSONObject();

			// Only ticked days are sent; each is keyed by the string form of Common.getDayOfWeek
			// for its name, and it gets its start time and end time in two separate objects.
			for (int i = 0; i < allTimeFrom.size(); i++) {

				if (allCheckBox.get(i).isChecked()) {

					TextView tvStartTime = allTimeFrom.get(i);
					TextView tvEndTime = allTimeTo.get(i);

					jObjStartTime.put(
							Common.getDayOfWeek(allDayOfWeek.get(i))
									+ "", tvStartTime.getText().toString());

					jObjEndTime.put(
							Common.getDayOfWeek(allDayOfWeek.get(i))
									+ "", tvEndTime.getText().toString());

				}

			}

			// Logs each value that is sent below, under the same parameter name.
			Common.myLog("user_id", Common.getSharedPreferences(getActivity(), "userId"));
			Common.myLog("title", etTitle.getText().toString().trim());
			Common.myLog("description", etDescription.getText().toString()
					.trim());
			Common.myLog("distance_callout", getDistanceArray());
			Common.myLog("service_type_id", getServiceArray());
			Common.myLog("service_price",
					Common.convertArrayToJsonString(allServicePrice, true));
			Common.myLog(
					"service_time",
					Common.convertArrayToJsonString(allServiceTime,
							estimateTimeList));
			Common.myLog("availability_start_time", jObjStartTime + "");
			Common.myLog("availability_end_time", jObjEndTime + "");

			url = "members/updateprofessionalprofile";
			http = new HttpConnection(myFragment, getActivity());
			http.setRequestedfor("updateProfessionalProfile");
			http.setIsloading(true);
			http.setUrl(url);

			// Prices and durations come from the same ordered service lists as getServiceArray, so
			// the server can pair them by position.
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

			list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(),
							"userId")));
			list.add(new BasicNameValuePair("title", etTitle.getText()
					.toString().trim()));
			list.add(new BasicNameValuePair("description", etDescription
					.getText().toString().trim()));
			list.add(new BasicNameValuePair("distance_callout",
					getDistanceArray()));
			list.add(new BasicNameValuePair("service_type_id",
					getServiceArray()));
			list.add(new BasicNameValuePair("service_price",
					Common.convertArrayToJsonString(allServicePrice, true)));
			list.add(new BasicNameValuePair("service_time", Common
					.convertArrayToJsonString(allServiceTime,
							estimateTimeList)));
			list.add(new BasicNameValuePair("availability_start_time", jObjStartTime + ""));
			list.add(new BasicNameValuePair("availability_end_time", jObjEndTime + ""));

			// Kept so that a failure while handling the reply reports these parameters.
			mList = list;
			http.setParams(list);
			http.execute("");

		} catch (Exception e) {

			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ServiceDetail > updateServiceDetail";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

	private String getDistanceArray() throws Exception {

		JSONArray jArray = new JSONArray();

		try {

			int i;
			String distanceTravel = "";
			int position = 0;
			int isGreaterValue;
			// One JSON object per distance row, holding amount, distance and isgreatervalue, which
			// is the reverse of the mapping in fillDistanceDetail.
			for (i = 0; i < allAmount.size(); i++) {

				// Reset for each row, so a row with no distance picked does not take the last
				// row's distance.
				isGreaterValue = 0;
				position = 0;
				distanceTravel = "";
				JSONObject jObj = new JSONObject();

				EditText etAmount = allAmount.get(i);
				TextView tvDistance = allDistance.get(i);

				// Index j gives miles j plus one; for example "Up to 7 miles" is j 6, which gives
				// "7".
				for (int j = 0; j < travelData.length; j++) {
					if (tvDistance.getText().equals(travelData[j])) {
						position = j;
						distanceTravel = (j + 1) + "";
						break;
					}
				}

				// The last four entries are not consecutive miles: index 10 gives "15", and index
				// 13 gives "30+" with isgreatervalue set to 1.
				if (position == 10)
					distanceTravel = "15";
				else if (position == 11)
					distanceTravel = "20";
				else if (position == 12)
					distanceTravel = "30";
				else if (position == 13) {
					distanceTravel = "30+";
					isGreaterValue = 1;
				}

				jObj.put("amount", etAmount.getText().toString().trim());
				jObj.put("distance", distanceTravel);
				jObj.put("isgreatervalue", isGreaterValue);
				jArray.put(jObj);
			}

		} catch (Exception e) {

			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > getDistanceArray";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

		return jArray.toString().trim();

	}

	private String getServiceArray() throws Exception {

		// Builds a JSON array of sub-service ids as a string by hand, one quoted id per row in
		// list order; the id is found by matching trimmed titles.
		String jsonString = "[";
		try {

			int i, j;

			for (i = 0; i < allSubService.size(); i++) {
				TextView tvTemp = allSubService.get(i);
				String mServiceName = tvTemp.getText().toString().trim();

				for (j = 0; j < jArrayAllSubService.length(); j++) {

					JSONObject jObj = jArrayAllSubService.getJSONObject(j);
					String mSubServiceName = jObj.getString("serviceType_title")
							.toString().trim();
					if (mSubServiceName.equals(mServiceName)) {

						jsonString += "\""
								+ jObj.getString("serviceType_id").toString()
										.trim() + "\"";
						break;
					}
				}

				if (i < (allSubService.size() - 1)) {
					jsonString += ",";
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ServiceDetail > getServiceArray";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

		jsonString += "]";
		return jsonString;
	}

	private void uploadImage() throws Exception {
		mList = null;
		// The user id goes in the path, and the request carries no name-value parameters.
		url = "members/uploadgalaryimage/" + Common.getSharedPreferences(getActivity(), "userId");

		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("updateGallaryImage");
		http.setIsloading(true);
		http.setUrl(url);

		String boundary = "";

		// The multipart body is built in Common.mBuilder and handed to the connection together
		// with a boundary taken from the current time.
		Common.mBuilder = MultipartEntityBuilder.create();
		Common.mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		boundary = "-------------" + System.currentTimeMillis();
		Common.mBuilder.setBoundary(boundary);

		// Adds the file part only when an image path was picked; spaces in the file name become
		// hyphens, for example "my photo.jpg" becomes "my-photo.jpg".
		if (!profileImagePath.equals("")) {
			File file = new File(profileImagePath);
			String filename = file.getName().replace(" ", "-");

			Common.mBuilder.addBinaryBody("listbiz_gallery", file,
					ContentType.MULTIPART_FORM_DATA, filename);
		}

		http.setBuilder(Common.mBuilder, boundary);
		http.execute("");

	}

	/**
	 * Professional Detail
	 * */

	public void getProfessionalDetail() {
		// Starts the load chain; it also runs after each successful image upload so the gallery
		// and form are refreshed.
		mList = null;
		url = "members/getprofessionalprofiledetail/"
				+ Common.getSharedPreferences(getActivity(), "userId");
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalDetail");
		http.setIsloading(true);
		http.setUrl(url);
		http.execute("");

	}
	
	public void deleteService(String serviceId) {
		
		// url keeps the same path given to setUrl, so an error report names the delete request.
		mList = null;
		url = "members/deleteprofessionalservices/"
				+ Common.getSharedPreferences(getActivity(), "userId") + "/" + serviceId;
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("deleteProfessionalServices");
		http.setIsloading(true);
		http.setUrl("members/deleteprofessionalservices/"
				+ Common.getSharedPreferences(getActivity(), "userId") + "/" + serviceId);
		http.execute("");
		
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,
			int second) {

		// Pads hour and minute to two digits, for example 9 and 5 give "09:05"; seconds are
		// dropped.
		String hourString = hourOfDay < 10 ? "0" + hourOfDay : ""
				+ hourOfDay;
		String minuteString = minute < 10 ? "0" + minute : "" + minute;
		selectedTextView.setText(hourString + ":" + minuteString);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {

				// 1001 is the request code used by getImages.
				if (requestCode == 1001) {
					try {
						Uri selectedImage = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						// Asks MediaStore for the DATA column of the picked image to get a file
						// path; the finally block closes the cursor even when reading it fails.
						Cursor cursor = getActivity().getContentResolver().query(
								selectedImage, filePathColumn, null, null, null);
						try {
							cursor.moveToFirst();

							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							profileImagePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}

						File imgFile = new File(profileImagePath);

						// Uploads only when the path names an existing file; otherwise it shows a
						// toast.
						if (imgFile.exists()) {
							try {
								uploadImage();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(),
									"There is some Technical problem.",
									Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();

						String requestUrl = "";
						String requestMethod = "ServiceDetail > onActivityResult";
						String requestData = "";
						String responseData = "";
						Common.sendException(getActivity(), e, requestUrl,
								requestMethod, requestData, responseData);
					}

				}
			}
		}

	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {
		try
		{
			// Each tag is checked by its own if statement, so one reply is handled by exactly the
			// block whose tag it carries.
			if (requestfor.equals("updateGallaryImage")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					
					getProfessionalDetail();
				} else {
					Toast.makeText(getActivity(), jObj.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
			}

			if (requestfor.equals("getProfessionalDetail")) {
				// On first load the progress dialog stays open while groups and sub-services are
				// fetched; it is stopped by the getAllSubService reply, or by a failed group
				// reply.
				if (jArrayGroupService == null) {
					getServiceGroups();
				} else {
					Common.stopProgressDialouge(requestfor);
				}
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					jObjUserDetail = jObj.getJSONObject("data");
					fillProfessionalDetails();
				} else {
					Toast.makeText(getActivity(), jObj.getString("message"),
							Toast.LENGTH_SHORT).show();
				}

			}

			if (requestfor.equals("getServiceGroups")) {
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					// The sub-service request starts before the groups are stored, but its reply
					// is handled later, when jArrayGroupService is already set.
					getAllSubService();
					jArrayGroupService = jObj.getJSONArray("data");
				} else {
					// stop professional detail progress
					Common.stopProgressDialouge("getProfessionalDetail");
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

			if (requestfor.equals("getAllSubService")) {
				// Closes the progress dialog opened for getProfessionalDetail, which covers the
				// whole first-load chain.
				Common.stopProgressDialouge("getProfessionalDetail");
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					jArrayAllSubService = jObj.getJSONArray("data");
					fillServiceDetail();
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

			if (requestfor.equals("updateProfessionalProfile")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					Common.showalert(jObj.getString("message"), getActivity());

					// After a successful save, every service row is locked the same way as a row
					// loaded from the server.
					for (int i = 0; i < allSubService.size(); i++) {
						allGroupService.get(i).setEnabled(false);
						allSubService.get(i).setEnabled(false);
						allServiceTime.get(i).setEnabled(false);
						allServicePrice.get(i).setEnabled(false);
					}

				} else {
					Common.showalert("Sorry, unable to update profile.",
							getActivity());
				}
			}
			
			if (requestfor.equals("deleteProfessionalServices")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					// The row is removed only after the server confirms; on failure it stays, and
					// the references are cleared in both cases.
					allGroupService.remove(currDelGroupService);
					allSubService.remove(currDelSubService);
					allServicePrice.remove(currDelPrice);
					allServiceTime.remove(currDelHours);
					llServices.removeView(currentlyDeletingView);
				} else {
					Common.showalert(jObj.getString("message"), getActivity());
				}
				
				currentlyDeletingView = null;
				currDelGroupService = null;
				currDelSubService = null;
				currDelPrice =null;
				currDelHours = null;
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			// The report carries the request path, any parameters and the raw response, so a
			// failure while parsing can be traced back to its reply.
			String requestUrl = url;
			String requestMethod = "ServiceDetail > processRequest > "
					+ requestfor;
			String requestData = "";
			if (mList != null)
				requestData = mList.toString();
			String responseData = response;
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}
	}
	
	
	private boolean isValid() {
		
		boolean isValid = true;
		
		int i;
		EditText etTemp;
		// The price and amount loops do not stop early, so every field is passed to
		// Common.isInvalidEdittext.
		for (i = 0; i < allServicePrice.size(); i++) {
			etTemp = allServicePrice.get(i);
			if(Common.isInvalidEdittext(etTemp, 0))
				isValid = false;
		}
		
		for (i = 0; i < allAmount.size(); i++) {
			etTemp = allAmount.get(i);
			if(Common.isInvalidEdittext(etTemp, 0))
				isValid = false;
		}
		
		TextView tvTemp;
		// A row without a chosen sub-service fails validation; the loop stops at the first empty
		// one.
		for (i = 0; i < allSubService.size(); i++) {
			tvTemp = allSubService.get(i);
			if(Common.isStringEmpty(tvTemp.getText().toString())) {
				isValid = false;
				break;
			}
		}
		
		// Shows one toast, however many fields failed.
		if(!isValid) {
			Toast.makeText(getActivity(), "Please fill all Details",
				Toast.LENGTH_SHORT).show();
		}
		
		return isValid;
	}

	@Override
	public void processFailure(int errorCode) {

	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {

			case R.id.btnUpload:
				getImages();
				break;

			case R.id.btnSave:
				
				if(isValid())
					updateServiceDetail();
				
				break;

			case R.id.btnAddDistance:
				// -1 adds a distance row with no distance and an empty amount.
				addNewDistance(-1, "");
				break;

			case R.id.btnAddNewService:
				// isOld is false, so the null arguments are never read.
				addNewService(false, null, null, null, null, null);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();

			String requestUrl = "";
			String requestMethod = "ServiceDetail > onClick";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

	}

}
