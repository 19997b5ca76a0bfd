/*
 * Collects step one of a professional's registration: one or more service rows (a group spinner, a
 * sub-service picker, a price and a time spinner) and one or more distance rows (a distance picker
 * and an amount). On creation it requests service groups and then service types in a chain.
 * Responses to both come back through processrequest, tagged by the requestedfor string. Each
 * row's widgets are kept at the same index across parallel lists, so validation and payload
 * building can walk the rows in step. Next validates every row and posts the collected arrays. A
 * successful response calls ProfRegiStep.setPage(1).
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfRegiStep1 extends MyFragment implements OnClickListener {

	Button btnNext;
	Button btnAddService;
	LinearLayout llService;
	LinearLayout llDistance;
	Button btnAddDistance;
	TextView tvDistance;
	String TAG = "ProfRegiStep1";
	Spinner spEstimateTime;
	Spinner spGroupService;
	Spinner spMainCategory;
	/**
	 * The sub-services of the selected group, with its spinner position mapped through
	 * Common.getServiceId.
	 */
	JSONArray jArraySubService;
	/**
	 * Service groups from the first response; it fills every group spinner, including those of
	 * rows added later.
	 */
	JSONArray jArrayGroupService;
	/**
	 * Every service type from the second response; it stays null until that response arrives.
	 */
	JSONArray jArrayAllSubService;
	TextView tvSubService;
	MyFragment myFragment = this;
	HttpConnection http;
	ArrayList<SetKeyValueCombo> estimateTimeList;
	/**
	 * allGroupService, allSubService, allServicePrice and allServiceTime are parallel: index i in
	 * each is the same service row. allDistance and allAmount are parallel in the same way for
	 * distance rows. Index 0 is always the row built into the layout. Adding or deleting a row
	 * must touch every list of its group, or later indexes pair widgets from different rows.
	 */
	List<EditText> allServicePrice = new ArrayList<EditText>();
	List<Spinner> allServiceTime = new ArrayList<Spinner>();
	List<TextView> allSubService = new ArrayList<TextView>();
	List<Spinner> allGroupService = new ArrayList<Spinner>();
	List<TextView> allDistance = new ArrayList<TextView>();
	List<EditText> allAmount = new ArrayList<EditText>();
	EditText etAmount;
	EditText etServicePrice;
	/**
	 * Shared by both picker dialogs, and the item-click handlers dismiss whichever dialog this
	 * field holds.
	 */
	Dialog dialog;

	/**
	 * Labels shown in the time spinners, paired by index with minutes below. The loop in
	 * onCreateView indexes minutes by time.length, so both arrays must keep the same length (21).
	 */
	String[] time = { "5 minutes", "10 minutes", "15 minutes", "20 minutes", "25 minutes", "30 minutes", "35 minutes",
			"40 minutes", "45 minutes", "50 minutes", "1 hour", "1 hour 15 mins", "1 hour 30 min", "1 hour 45 mins",
			"2 hour", "2 hour 15 min", "2 hour 30 min", "2 hour 45 min", "3 hour", "3 hour 30 min", "4 hour" };

	/**
	 * Minute value for each label above; for example, "1 hour 15 mins" pairs with "75".
	 */
	String[] minutes = { "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "60", "75", "90", "105", "120",
			"135", "150", "165", "180", "210", "240" };
	/**
	 * Fourteen choices. getDistanceArray turns a choice's index into the distance sent to the
	 * server, so reordering this array changes the payload.
	 */
	String[] travelData = { "Up to 1 mile", "Up to 2 miles", "Up to 3 miles", "Up to 4 miles", "Up to 5 miles",
			"Up to 6 miles", "Up to 7 miles", "Up to 8 miles", "Up to 9 miles", "Up to 10 miles", "Up to 15 miles",
			"Up to 20 miles", "Up to 30 miles", "Up to 30+ miles" };
	/**
	 * url and mList hold the last request made, so processrequest's error handler can report what
	 * was sent.
	 */
	String url = "";
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.frg_prof_regi_step1, container, false);
		try {

			llService = (LinearLayout) rootView.findViewById(R.id.llServices);
			llDistance = (LinearLayout) rootView.findViewById(R.id.llDistance);
			btnAddService = (Button) rootView.findViewById(R.id.btnAddService);
			btnNext = (Button) rootView.findViewById(R.id.btnNext);
			btnAddDistance = (Button) rootView.findViewById(R.id.btnAddDistance);
			tvDistance = (TextView) rootView.findViewById(R.id.tvDistance);
			spMainCategory = (Spinner) rootView.findViewById(R.id.spType);
			spEstimateTime = (Spinner) rootView.findViewById(R.id.spEstimateTime);
			spGroupService = (Spinner) rootView
					.findViewById(R.id.spGroupService);
			tvSubService = (TextView) rootView.findViewById(R.id.tvSubService);
			etServicePrice = (EditText) rootView
					.findViewById(R.id.etServicePrice);
			etAmount = (EditText) rootView
					.findViewById(R.id.etAmount);
			btnNext.setOnClickListener(this);
			btnAddDistance.setOnClickListener(this);
			tvSubService.setOnClickListener(this);
			// A sub-service belongs to one group, so changing the group clears the chosen
			// sub-service; otherwise a title from the old group could be submitted.
			spGroupService
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								int position, long id) {
							tvSubService.setText("");

						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {

						}
					});
			tvDistance.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDistance(tvDistance);

				}
			});
			// Builds key/value pairs with the minutes as the key and the label as the value. An
			// example pair is ("30", "30 minutes").
			estimateTimeList = new ArrayList<SetKeyValueCombo>();

			for (int i = 0; i < time.length; i++) {
				estimateTimeList.add(i, new SetKeyValueCombo(minutes[i],
						time[i]));
			}
			// Registers the layout's built-in rows at index 0 of each parallel list before any row
			// can be added.
			allGroupService.add(spGroupService);
			allSubService.add(tvSubService);
			allServicePrice.add(etServicePrice);
			allServiceTime.add(spEstimateTime);
			allDistance.add(tvDistance);
			allAmount.add(etAmount);
			// Starts the groups-then-types request chain. The group spinners of the built-in row
			// are filled only once both responses have arrived.
			getServiceGroups();
			fillTimeSpinner(spEstimateTime);
			btnAddService.setOnClickListener(this);
			Localytics.tagEvent("Professional Registration Step 1 Screen");
		} catch (Exception e) {
			String methodName = "ProfRegiStep1 > onCreate";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);

		}
		return rootView;
	}

	@SuppressLint("InflateParams")
	private void selectSubService(final TextView tvSelectedSubService) {
		try {
			List<String> listSubService = new ArrayList<String>();
			String groupId = "";
			int i = 0;
			// Finds the row by comparing the TextView's identity with each entry, then reads the
			// group from the spinner at the same index.
			for (i = 0; i < allSubService.size(); i++) {
				if (allSubService.get(i) == tvSelectedSubService) {
					groupId = Common.getServiceId(allGroupService.get(i)
							.getSelectedItemPosition());
					break;
				}
			}
			// If service types have not loaded yet, jArrayAllSubService is null. This call then
			// throws, and the catch below reports the error, so no dialog opens.
			for (i = 0; i < jArrayAllSubService.length(); i++) {
				JSONObject jObj = jArrayAllSubService.getJSONObject(i);
				if (jObj.getString("service_groupid").equals(groupId)) {
					boolean isServiceAlreadyAdded = false;
					// Compares the candidate title with every row, including the row being edited,
					// so that row's current choice is left out of its own list too.
					for (int j = 0; j < allSubService.size(); j++) {
						TextView tvTemp = allSubService.get(j);
						if (Common.isStringEmpty(tvTemp.getText()
								.toString())) {
							// A row with no selection blocks nothing.
							isServiceAlreadyAdded = false;

						} else {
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
						listSubService.add(jObj
								.getString("serviceType_title"));
					}
				}

			}
			dialog = new Dialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			// The dialog layout is inflated with a null parent, which is why the lint warning is
			// suppressed above.
			LayoutInflater Inflater = (LayoutInflater) getActivity()
					.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			View v = Inflater.inflate(R.layout.dialog_select_subservice,
					null);

			ListView lvSubService = (ListView) v
					.findViewById(R.id.lvSubServices);
			ArrayAdapter<String> adap = new ArrayAdapter<String>(
					getActivity(),
					R.layout.list_services_14sp,
					listSubService);

			lvSubService.setAdapter(adap);

			lvSubService
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Reads the picked text from android.R.id.text1, so list_services_14sp
							// must contain a TextView with that id.
							String selected = ((TextView) view
									.findViewById(android.R.id.text1))
									.getText().toString();
							tvSelectedSubService.setText(selected);
							dialog.dismiss();
						}
					});
			dialog.setContentView(v);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > selectSubService";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
	}

	@SuppressLint("InflateParams")
	private void selectDistance(final TextView tvSelectedDistance) {
		try {
			List<String> listDistance = new ArrayList<String>();

			for (int j = 0; j < travelData.length; j++) {
				boolean isDistanceAlreadyAdded = false;
				for (int i = 0; i < allDistance.size(); i++) {
					TextView tvTemp = allDistance.get(i);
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
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			LayoutInflater Inflater = (LayoutInflater) getActivity()
					.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			// Reuses the sub-service dialog layout and its list id for the distance choices.
			View v = Inflater.inflate(R.layout.dialog_select_subservice,
					null);

			ListView lvSubService = (ListView) v
					.findViewById(R.id.lvSubServices);
			ArrayAdapter<String> adap = new ArrayAdapter<String>(
					getActivity(),
					R.layout.list_services_14sp,
					listDistance);

			lvSubService.setAdapter(adap);

			lvSubService
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String selected = ((TextView) view
									.findViewById(android.R.id.text1))
									.getText().toString();
							tvSelectedDistance.setText(selected);
							dialog.dismiss();
						}
					});
			dialog.setContentView(v);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > selectDistance";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
	}

	/**
	 * Gives a time spinner the shared estimateTimeList adapter.
	 */
	private void fillTimeSpinner(Spinner sp) {
		ArrayAdapter<SetKeyValueCombo> adap = new ArrayAdapter<SetKeyValueCombo>(
				getActivity(), R.layout.list_spinner_custom,
				estimateTimeList);
		adap.setDropDownViewResource(R.layout.list_spinner_custom);
		sp.setAdapter(adap);
		// Preselects index 5, which is "30 minutes" with key "30".
		sp.setSelection(5);
	}

	/**
	 * Inflates an extra distance row and wires its picker and delete button. It registers the
	 * row's views in allDistance and allAmount.
	 */
	private void addNewDistance() {
		try {
			final View newView = View.inflate(getActivity(),
					R.layout.list_distance_callout, null);
			Button btnDelete = (Button) newView.findViewById(R.id.btnDelete);
			final TextView tvDistance = (TextView) newView.findViewById(R.id.tvDistance);

			final EditText etAmount = (EditText) newView
					.findViewById(R.id.etAmount);
			btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the row's views by object rather than by index, so the rows on
					// either side keep their pairing across the two lists.
					allDistance.remove(tvDistance);
					allAmount.remove(etAmount);
					llDistance.removeView(newView);

				}
			});

			tvDistance.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectDistance(tvDistance);

				}
			});

			allDistance.add(tvDistance);
			allAmount.add(etAmount);
			llDistance.addView(newView);
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > addNewDistance";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}

	}

	/**
	 * Inflates an extra service row whose listeners match the built-in row's. Its widgets are
	 * appended to the four parallel service lists. The row's group spinner is filled from
	 * jArrayGroupService at the time of the click.
	 */
	private void addNewService() throws Exception {
		try {
			final View newView = View.inflate(getActivity(),
					R.layout.list_add_service, null);
			ImageView ivDelete = (ImageView) newView.findViewById(R.id.ivDelete);

			final Spinner spEstimateTime = (Spinner) newView
					.findViewById(R.id.spEstimateTime);
			final TextView tvSubService = (TextView) newView
					.findViewById(R.id.tvSubService);
			final Spinner spGroupService = (Spinner) newView
					.findViewById(R.id.spGroupService);

			final EditText etServicePrice = (EditText) newView
					.findViewById(R.id.etServicePrice);

			tvSubService.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectSubService(tvSubService);

				}
			});
			spGroupService
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								int position, long id) {
							// Clears the sub-service when this row's group changes, as for the
							// built-in row.
							tvSubService.setText("");
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});
			ivDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// All four lists must lose this row together to keep the remaining indexes
					// aligned.
					allGroupService.remove(spGroupService);
					allSubService.remove(tvSubService);
					allServicePrice.remove(etServicePrice);
					allServiceTime.remove(spEstimateTime);
					llService.removeView(newView);
				}
			});

			fillTimeSpinner(spEstimateTime);
			Common.fillServiceSpinner(spGroupService, getActivity(),
					jArrayGroupService, null);
			allGroupService.add(spGroupService);
			allSubService.add(tvSubService);
			allServicePrice.add(etServicePrice);
			allServiceTime.add(spEstimateTime);
			llService.addView(newView);
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > addNewService";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
	}

	/**
	 * Checks every service and distance row. The price and amount loops do not stop early, so each
	 * field goes through Common.isInvalidEdittext. The sub-service and distance loops stop at the
	 * first empty row, so at most one toast is shown for each.
	 */
	private boolean isValid() {
		boolean isValid = true;
		int i = 0;
		for (i = 0; i < allServicePrice.size(); i++) {
			EditText etTemp = allServicePrice.get(i);
			if (Common.isInvalidEdittext(etTemp, 0)) {
				isValid = false;
			}
		}
		for (i = 0; i < allAmount.size(); i++) {
			EditText etTemp = allAmount.get(i);
			if (Common.isInvalidEdittext(etTemp, 0)) {
				isValid = false;
			}
		}
		for (i = 0; i < allSubService.size(); i++) {
			TextView tvTemp = allSubService.get(i);
			if (Common.isStringEmpty(tvTemp.getText().toString())) {
				isValid = false;
				Toast.makeText(getActivity(), "Please select service.",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
		for (i = 0; i < allDistance.size(); i++) {
			TextView tvTemp = allDistance.get(i);
			if (Common.isStringEmpty(tvTemp.getText().toString())) {
				isValid = false;
				Toast.makeText(getActivity(),
						"Please select Distance.", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
		return isValid;
	}

	/**
	 * Builds the JSON array by hand from serviceType_id values, matched by title and the row's group
	 * in row order. For example, ids 3 and 7 give ["3","7"].
	 */
	private String getServiceArray() {
		String jsonString = "[";
		try {
			for (int i = 0; i < allSubService.size(); i++) {
				TextView tv = allSubService.get(i);
				String mServiceName = tv.getText().toString().trim();
				for (int j = 0; j < jArrayAllSubService.length(); j++) {
					JSONObject jObj = jArrayAllSubService.getJSONObject(j);
					// Matches on title and on the row's group together, so a title that appears
					// under more than one group resolves to the id in the group chosen on that
					// row.
					if (jObj.getString("serviceType_title")
							.toString().trim().equals(mServiceName) && jObj.getString("service_groupid")
							.equals(Common.getServiceId(allGroupService.get(i).getSelectedItemPosition()))) {
						jsonString += "\""
								+ jObj.getString("serviceType_id")
										.toString().trim() + "\"";
						break;

					}
				}
				if (i < allSubService.size() - 1) {
					jsonString += ",";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > addNewDistance";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
		// The closing bracket is appended even if an exception ended the loop early.
		return jsonString + "]";
	}

	/**
	 * Builds one object per distance row, pairing allAmount and allDistance by index. Entries 0 to
	 * 9 send index+1: for "Up to 4 miles", j=3 gives "4". Entries 10 to 13 are remapped below. For
	 * example, "Up to 15 miles" at j=10 gives "15", and "Up to 30+ miles" at j=13 gives "30+" with
	 * isgreatervalue 1.
	 */
	private String getDistanceArray() {
		JSONArray jArray = new JSONArray();
		try {
			String distanceTravel = "";
			// position and distanceTravel are declared outside the loop, so their values carry
			// over from one row to the next.
			int position = 0;
			for (int i = 0; i < allAmount.size(); i++) {
				JSONObject jObj = new JSONObject();
				int isGreaterValue = 0;
				EditText etAmount = allAmount.get(i);
				TextView tvDistance = allDistance.get(i);
				for (int j = 0; j < travelData.length; j++) {
					if (tvDistance.getText().equals(travelData[j])) {
						position = j;
						distanceTravel = (j + 1) + "";
						break;
					}
				}
				if (position == 10) {
					distanceTravel = "15";
				} else if (position == 11) {
					distanceTravel = "20";
				} else if (position == 12) {
					distanceTravel = "30";
				} else if (position == 13) {
					distanceTravel = "30+";
					isGreaterValue = 1;
				}
				jObj.put("amount", etAmount.getText()
						.toString().trim());
				jObj.put("distance", distanceTravel);
				jObj.put("isgreatervalue", isGreaterValue);
				jArray.put(jObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > addNewDistance";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
		return jArray.toString().trim();
	}

	/**
	 * Posts the user id together with the service, price, time and distance arrays, each built
	 * from the parallel lists in row order. The reply arrives in processrequest under the tag
	 * "updateProfessionalService".
	 */
	private void addServices() throws Exception {

		Common.myLog(TAG,
				"user_id:"
						+ Common.getSharedPreferences(getActivity(),
								"userId"));
		Common.myLog(TAG, "service_type_id:" + getServiceArray());
		// convertArrayToJsonString receives the price fields and, for times, the spinners plus
		// estimateTimeList.
		Common.myLog(TAG, "service_price:"
				+ Common.convertArrayToJsonString(allServicePrice,true));

		Common.myLog(TAG, "service_time:"
				+ Common.convertArrayToJsonString(allServiceTime,
						estimateTimeList));

		Common.myLog(TAG, "distance_callout:" + getDistanceArray());
		url = "members/updateprofessionalservices";
		// The fragment is passed as the callback, so the response comes back to processrequest.
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("updateProfessionalService");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id",
				Common.getSharedPreferences(getActivity(), "userId")));
		list.add(new BasicNameValuePair("service_type_id", getServiceArray()));
		list.add(new BasicNameValuePair("service_price", Common
				.convertArrayToJsonString(allServicePrice,true)));
		list.add(new BasicNameValuePair("service_time", Common
				.convertArrayToJsonString(allServiceTime,
						estimateTimeList)));
		list.add(new BasicNameValuePair("distance_callout",
				getDistanceArray()));
		http.setParams(list);
		// Kept so that a failure while handling the response can report the parameters that were
		// sent.
		mList = list;
		http.execute("");
	}

	/**
	 * Second step of the load chain, called only after groups succeed. It sets no loading flag;
	 * the dialog opened by getServiceGroups is stopped when this response arrives.
	 */
	private void getServiceTypes() {

		url = "search/getservicetypes";
		mList = null;
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getServiceTypes");
		http.setUrl(url);
		http.execute("");

	}

	/**
	 * First step of the load chain. It turns on the loading dialog, which stays open until the
	 * service-types response arrives.
	 */
	private void getServiceGroups() {
		url = "search/getservicegroups";
		mList = null;
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getServiceGroups");
		http.setIsloading(true);
		http.setUrl(url);
		http.execute("");
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnAddService:
				addNewService();

				break;
			case R.id.tvSubService:
				// Always opens the picker for the built-in row's TextView; added rows go through
				// their own listeners instead.
				selectSubService(tvSubService);

				break;
			case R.id.btnAddDistance:
				addNewDistance();

				break;
			case R.id.btnNext:
				// The request is sent only if every row passes validation.
				if (isValid()) {
					addServices();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String methodName = "ProfRegiStep > onClick";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);
		}
	}

	/**
	 * Routes each response by its requestedfor tag. A groups response stores the groups and starts
	 * the types request. A types response stores every service type and then fills the built-in
	 * row's spinners. An update response reports the result.
	 */
	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {
		try {
			if (requestfor.equals("getServiceTypes")) {
				// Stops the dialog under the "getServiceGroups" tag, because that request opened
				// it and this request did not open one of its own.
				Common.stopProgressDialouge("getServiceGroups");
				JSONObject jObjResponse = new JSONObject(response);
				if (!jObjResponse.getBoolean("error")) {
					jArrayAllSubService = jObjResponse.getJSONArray("data");
					// Runs only after both arrays exist, so the built-in row's spinners and the
					// category spinner are filled from the groups list.
					Common.fillServiceSpinner(spGroupService, getActivity(), jArrayGroupService, null);
					Common.fillServiceSpinner(spMainCategory, getActivity(), jArrayGroupService, null);
				}
				else {
					Common.showalert(jObjResponse.getString("message"),getActivity());
				}
			}
			if (requestfor.equals("getServiceGroups")) {
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					jArrayGroupService = jObj.getJSONArray("data");
					// Keeps the loading dialog open by not stopping it here, so it covers both
					// requests.
					getServiceTypes();
				}
				else {
					// On a groups error the chain ends here, so the dialog must be closed now.
					Common.stopProgressDialouge(requestfor);
					Common.showalert(jObj.getString("message"),getActivity());
				}
			}
			if (requestfor.equals("updateProfessionalService")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					ProfRegiStep.setPage(1);
					Toast.makeText(getActivity(), "Service successfully added",
							Toast.LENGTH_SHORT).show();
				}
				else {
					Common.showalert(jObj.getString("message"),getActivity());

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The report includes the last url and parameters when mList holds them.
			// getServiceTypes and getServiceGroups set mList to null, so a load failure reports no
			// request data.
			String methodName = "ProfRegiStep > addNewDistance";
			String requestUrl = url;
			String requestData = "";
			if (mList != null) {
				requestData = mList.toString();
			}
			String responseData = response;
			Common.sendException(getActivity(), e, requestUrl,
					methodName, requestData, responseData);

		}
	}

	@Override
	public void processFailure(int errorCode) {
	}
}
