/*
 * Shows one row per weekday where a professional ticks working days and picks start and end times,
 * then sends that availability to the server, optionally after syncing device calendar events.
 * Tapping the sync button reads upcoming local calendar events and posts any found as private
 * appointments. The availability request is sent either straight away, when no events qualify, or
 * from processrequest once the appointment response arrives. The time rows share a single
 * TimePickerDialog, and selectedTextView records which row's field the picked time goes into. On a
 * successful availability response the registration pager is moved on.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ProfRegiStep2 extends MyFragment implements View.OnClickListener,TimePickerDialog.OnTimeSetListener
{
	String TAG = "ProfRegiStep2";
	HttpConnection http;
	MyFragment myFragment = this;
	Button btnSyncCal;
	LinearLayout llWorkdays;
	Calendar calendar;
	TimePickerDialog timePickerDialog;
	/**
	 * Set by a row's click handler just before the shared dialog is shown, and written by
	 * onTimeSet, so only one pending time selection is tracked at a time.
	 */
	TextView selectedTextView;
	String[] days = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
	/**
	 * Four parallel lists, appended together in addWorkdays, so index i names the same weekday row
	 * in each; addAvailability relies on this alignment.
	 */
	List<String> allDayOfWeek = new ArrayList<String>();
	List<TextView> allTimeFrom = new ArrayList<TextView>();
	List<TextView> allTimeTo = new ArrayList<TextView>();
	List<CheckBox> allCheckBox = new ArrayList<CheckBox>();
	/**
	 * url and mList hold the endpoint and parameters of the latest request; each request
	 * overwrites them, and the exception handlers report them.
	 */
	String url = "";
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frg_prof_regi_step2, container, false);
		try
		{
			llWorkdays = (LinearLayout)rootView.findViewById(R.id.llWorkdays);
			btnSyncCal = (Button)rootView.findViewById(R.id.btnSyncCal);
			btnSyncCal.setOnClickListener(this);
			calendar = Calendar.getInstance();
			// One dialog serves every row and opens in 24-hour mode at the current time; each open
			// replaces its selectable times.
			timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timePickerDialog.setAccentColor(getResources().getColor(R.color.pink));
			// Builds the seven rows in the order of days, Monday first, which fixes the index
			// order of the parallel lists.
			for(int i=0;i<days.length;i++)
			{
				addWorkdays(days[i]);
			}
			Localytics.tagEvent("Professional Registration Step 2 Screen");
		}
		catch(Exception e)
		{
			String requestUrl = "";
			String requestMethod = "ProfRegiStep2 > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
		return rootView;
	}
	
	private void addWorkdays(String mDay)
	{
		try
		{
			View newView = View.inflate(getActivity(), R.layout.list_workdays, null);
			final RelativeLayout rl = (RelativeLayout)newView.findViewById(R.id.rl);
			final CheckBox cb = (CheckBox)newView.findViewById(R.id.cb);
			TextView tvDay = (TextView)newView.findViewById(R.id.tvDay);
			final TextView tvFrom = (TextView)newView.findViewById(R.id.tvFrom);
			final TextView tvTo = (TextView)newView.findViewById(R.id.tvTo);
			tvDay.setText(mDay);
			// Checking a row gives it the base_4 drawable and unchecking turns it grey; below API
			// 16 setBackgroundDrawable is used because setBackground is not available there.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_4));
						}
						else
						{
							rl.setBackground(getResources().getDrawable(R.drawable.base_4));
						}
					}
					else
					{
						rl.setBackgroundColor(getResources().getColor(R.color.background_grey));
					}
				}
			});
			tvFrom.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taps on an unchecked row's times are ignored.
					if(cb.isChecked())
					{
						selectedTextView = tvFrom;
						timePickerDialog.vibrate(false);
						String endTime = tvTo.getText().toString();
						// Only half-hour slots before the current end hour are offered; for an end
						// time of "18:00", maxHours is 18 and t holds 36 points from 00:00 to
						// 17:30.
						int maxHours = Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
						Timepoint[] t = new Timepoint[maxHours * 2];
						int j = 0;
						for(int i=0;i<maxHours;i++)
						{
							t[j] = new Timepoint(i, 0);
							j++;
							t[j] = new Timepoint(i, 30);
							j++;
						}
						timePickerDialog.setSelectableTimes(t);
						timePickerDialog.show(getActivity().getFragmentManager(), "Time");
					}
				}
			});
			tvTo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(cb.isChecked())
					{
						selectedTextView = tvTo;
						timePickerDialog.vibrate(false);
						// Offers half-hour slots from the hour after the start hour to 23:30; for
						// a start of "09:00", minHours becomes 10 and t2 holds (24 - 10) * 2 = 28
						// points from 10:00 to 23:30.
						String startFrom = tvFrom.getText().toString();
						int minHours = Integer.parseInt(startFrom.substring(0, startFrom.indexOf(":")));
						minHours += 1;
						Timepoint[] t2 = new Timepoint[(24 - minHours) * 2];
						int k = 0;
						for(int i=minHours;i<24;i++)
						{
							t2[k] = new Timepoint(i, 0);
							k++;
							t2[k] = new Timepoint(i, 30);
							k++;
						}
						timePickerDialog.setSelectableTimes(t2);
						timePickerDialog.show(getActivity().getFragmentManager(), "Time");
					}
				}
			});
			// Registered only after both listeners are attached, keeping the four lists the same
			// length.
			allDayOfWeek.add(mDay);
			allTimeFrom.add(tvFrom);
			allTimeTo.add(tvTo);
			allCheckBox.add(cb);
			llWorkdays.addView(newView);
		}
		catch(Exception e)
		{
			String requestUrl = "";
			String requestMethod = "ProfRegiStep2 > addWorkDays";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}
	
	/**
	 * Collects the start and end text of each checked row into two JSON objects keyed by
	 * Common.getDayOfWeek of the day name, so unchecked days are simply absent. It sends both
	 * objects as string parameters, and the reply is handled in processrequest under the same
	 * requestedfor name.
	 */
	private void addAvailability() throws Exception
	{
		JSONObject jObjStartTime = new JSONObject();
		JSONObject jObjEndTime = new JSONObject();
		for(int i=0;i<allTimeFrom.size();i++)
		{
			if(allCheckBox.get(i).isChecked())
			{
				TextView tvStartTime = allTimeFrom.get(i);
				TextView tvEndTime = allTimeTo.get(i);
				jObjStartTime.put(Common.getDayOfWeek(allDayOfWeek.get(i)) + "", tvStartTime.getText().toString());
				jObjEndTime.put(Common.getDayOfWeek(allDayOfWeek.get(i)) + "", tvEndTime.getText().toString());
			}
		}
		Common.myLog(TAG, "user_id:" + Common.getSharedPreferences(getActivity(), "userId"));
		Common.myLog(TAG, "availability_start_time:" + jObjStartTime);
		Common.myLog(TAG, "availability_end_time:" + jObjEndTime);
		url = "members/updateprofessionalavailibility";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("updateProfessionalAvailibility");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
		list.add(new BasicNameValuePair("availability_start_time", jObjStartTime + ""));
		list.add(new BasicNameValuePair("availability_end_time", jObjEndTime + ""));
		http.setParams(list);
		mList = list;
		http.execute("");
	}
	
	
	/**
	 * Reads device calendar events whose start lies between now and midnight at the start of the
	 * same date one year ahead. It posts them as one JSON array, or goes straight to
	 * addAvailability when none qualify.
	 */
	private void addPrivateEvents()
	{
		try
		{
			String[] projection = new String[] {
					CalendarContract.Events.TITLE,
					CalendarContract.Events.DTSTART,
					CalendarContract.Events.DTEND,
					CalendarContract.Events.OWNER_ACCOUNT
			};
			Calendar startTime = Calendar.getInstance();
			Calendar endTime = Calendar.getInstance();
			// Look ahead one year from today
			endTime.set(startTime.get(Calendar.YEAR) + 1, startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), 0, 0); //(year,month,date,hour,minute)
			
			String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() + " ) AND ( "+ CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";

			// A failure here, including a refused calendar permission or a null cursor, ends in
			// the catch block below, so neither request is sent.
			Cursor cursor = getActivity().getBaseContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
			JSONArray jArray = new JSONArray();
			if (cursor.moveToFirst())
			{
				do
				{
					// Skip events that belong to Google calendars; an event with no owner account is kept
					if(!String.valueOf(cursor.getString(3)).contains(".calendar.google.com"))
					{
						Date d1 = new Date(cursor.getLong(1));
						Date d2 = new Date(cursor.getLong(2));
						// Both formats use the device's default time zone, so the date and times
						// posted are local wall-clock values.
						SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
						String appoinment_date = df.format(d1.getTime());
						SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
						String appoinment_starttime = df1.format(d1.getTime());
						String appoinment_endtime = df1.format(d2.getTime());
						JSONObject jObj = new JSONObject();
						jObj.put("appoinment_date", appoinment_date);
						jObj.put("appoinment_starttime", appoinment_starttime);
						jObj.put("appoinment_endtime", appoinment_endtime);
						jObj.put("detail", cursor.getString(0));
						jArray.put(jObj);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			// With events found, availability is not sent here; processrequest sends it after the
			// appointment response, keeping the order appointments first, then availability.
			if(jArray.length() > 0)
			{
				url = "members/addprivateappoinments";
				http = new HttpConnection(myFragment, getActivity());
				http.setRequestedfor("AddPrivateAppointments");
				http.setIsloading(true);
				http.setUrl(url);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
				list.add(new BasicNameValuePair("appoinments_data", jArray.toString()));
				http.setParams(list);
				mList = list;
				http.execute("");	
			}
			else
			{
				addAvailability();
			}
		}
		catch(Exception e)
		{
			String requestUrl = url;
			String requestMethod = "ProfRegiStep2 > addPrivateEvents";
			String requestData = mList.toString();
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnSyncCal:
				addPrivateEvents();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Routes each response by the requestedfor name that the sending method set on its
	 * HttpConnection.
	 */
	@Override
	public void processrequest(String response, String requestfor) throws Exception
	{
		try
		{
			if (requestfor.equals("updateProfessionalAvailibility"))
			{
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if(jObj.getBoolean("error") == false)
				{
					// Only a response with error false advances, by calling
					// ProfRegiStep.setPage(2).
					ProfRegiStep.setPage(2);
				}
				else
				{
					Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
			if (requestfor.equals("AddPrivateAppointments"))
			{
				Common.stopProgressDialouge(requestfor);
				// Availability is submitted before the sync response is parsed, so it goes out
				// whether the sync reported success or an error.
				addAvailability();
				JSONObject jObj = new JSONObject(response);
				if(jObj.getBoolean("error") == false)
				{
					Toast.makeText(getActivity(), "Calendar synchronisation successful.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(), "Sorry, unable to sync calendar.", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e)
		{
			String requestUrl = url;
			String requestMethod = "ProfRegiStep2 > onCreate";
			String requestData = "";
			if(mList != null)
			{
				requestData = mList.toString();
			}
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}
	
	@Override
	public void processFailure(int errorCode)
	{
		
	}
	
	/**
	 * Zero-pads both parts; hour 9 and minute 5 become "09:05", the "HH:mm" shape the row click
	 * handlers parse back by splitting at ':'.
	 */
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second)
	{
		String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;
        selectedTextView.setText(hourString + ":" + minuteString);
	}
}
