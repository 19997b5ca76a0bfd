/*
 * Shows a professional's calendar one month at a time. Each resume or month change fetches that
 * month's bookings and private appointments, marks the days that have any, and lists a day's
 * entries when it is tapped. The sync control in ProfessionalActivity starts a second flow:
 * addPrivateEvents reads the device calendar's events for the next year, splits them into per-day
 * entries and posts them. When the server answers, updateEvents writes the shown month's bookings
 * into the device calendar if they are missing, then refetches the month. The month response fills
 * calData for day taps and jObjBookingEvents for the sync, while year and month decide which month
 * is fetched.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.adapter.CalendarNotes;
import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.EventDecorator;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CalendarDetail extends MyFragment implements
        OnDateSelectedListener, OnMonthChangedListener {
    HttpConnection http;
    Dialog dialog;
    CalendarNotes adap;
    MaterialCalendarView widget;
    MyFragment myFragment = this;
    boolean isForSingleQuote = false;
    String requestId;
    String requestorId;
    String submitterId;
    ListView lvNotes;
    /**
     * month is 1-based, so January is 1, matching the server path; calendar APIs are given month -
     * 1.
     */
    int year = 0, month = 0;
    /**
     * One entry per non-empty day of the last month response, keyed by the day number as text,
     * with that day's JSON array as text. A day with both bookings and private appointments has
     * two entries.
     */
    ArrayList<SetKeyValueCombo> calData = new ArrayList<>();
    /**
     * Booking object of the last month response, keyed by day. It is set to null when a new month
     * fetch starts, so a sync that finishes in the meantime inserts no bookings.
     */
    JSONObject jObjBookingEvents;
    String url = "";
    /**
     * Parameters of the last POST, kept only for error reports; null when the last request sent
     * none.
     */
    ArrayList<NameValuePair> mList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_calendar, container,
                false);
        try {
            widget = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
            lvNotes = (ListView) rootView.findViewById(R.id.lvNotes);
            // Starts with an empty adapter so the list is valid before any day is tapped.
            adap = new CalendarNotes(getActivity(), new JSONArray("[]"));
            lvNotes.setAdapter(adap);

            widget.setOnDateChangedListener(this);
            widget.setOnMonthChangedListener(this);
            Date d = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            // Calendar.MONTH is 0-based, so 1 is added: in March it gives 3.
            month = cal.get(Calendar.MONTH) + 1;
            year = cal.get(Calendar.YEAR);

            // The sync control belongs to the activity; each onCreateView replaces its listener
            // with one bound to this fragment.
            ProfessionalActivity.tvSyncCalendar
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {


                                addPrivateEvents();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            Localytics.tagEvent("Calendar Screen");
        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "",
                    "CalendarDetail > onCreate", "", "");
        }
        return rootView;
    }

    private void addPrivateEvents() {
        try {
            // Cleared first, so a failure before the POST is reported without stale parameters.
            mList = null;
            String[] projection = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.OWNER_ACCOUNT, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DESCRIPTION};
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            // The upper bound is the same date next year with hours and minutes zeroed. The lower
            // bound is the current moment, so only events starting from now are read.
            endTime.set((startTime.get(Calendar.YEAR) + 1), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), 0, 0);
            String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";
            Cursor cursor = getActivity().getBaseContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
            // Use the cursor to step through the returned records
            JSONArray jArray = new JSONArray();
            // Column indexes follow the projection: 0 title, 1 start, 2 end, 3 owner account, 4
            // all-day flag, 5 description.
            if (cursor.moveToFirst()) {
                do {
                    // String.valueOf turns a null column into the text null, so events with no
                    // owner or description pass these checks instead of throwing. Events owned by
                    // a Google calendar account are skipped.
                    if (!String.valueOf(cursor.getString(3)).contains(".calendar.google.com")) {
                        Log.v("Calendar Detail", "Description:" + cursor.getString(5));
                        // Events already created from bookings are not sent back as private appointments
                        if (!String.valueOf(cursor.getString(5)).contains("Booking Id: ")) {
                            Date d1, d2;
                            d1 = new Date(cursor.getLong(1));
                            d2 = new Date(cursor.getLong(2));

                            // Dates compared as yyyy/MM/dd text sort correctly because every field
                            // is zero-padded and ordered from year down.
                            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd");
                            SimpleDateFormat hourFormater = new SimpleDateFormat("HH:mm:ss");

                            int counter = 1;
                            // All-day events end at the start of the day after their last day, so
                            // the strict comparison stops before that day. An event from the 4th
                            // to the 6th gives entries for the 4th and 5th, each 00:00:00 to
                            // 23:59:59.
                            if (cursor.getString(4).trim().equals("1")) {
                                while (dateFormater.format(d1).compareTo(dateFormater.format(d2)) < 0) {
                                    String appoinment_date = "", appoinment_starttime = "", appoinment_endtime = "";
                                    appoinment_date = dateFormater.format(d1.getTime());
                                    appoinment_starttime = hourFormater.format(d1.getTime());
                                    // The formatted start time is overwritten at once, so every
                                    // all-day entry starts at midnight.
                                    appoinment_starttime = "00:00:00";
                                    appoinment_endtime = "23:59:59";
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("appoinment_date", appoinment_date);
                                    jObj.put("appoinment_starttime", appoinment_starttime);
                                    jObj.put("appoinment_endtime", appoinment_endtime);
                                    jObj.put("detail", (cursor.getString(0)));
                                    jArray.put(jObj);
                                    d1 = Common.addDays(d1, 1);
                                    counter++;
                                }
                            } else {

                                // Timed events include their end date. The first day keeps the
                                // real start, later days start at 00:00:00, and only the last day
                                // takes the real end time. For example, 22:00 on the 4th to 02:00
                                // on the 5th gives 22:00:00-23:59:59 on the 4th and
                                // 00:00:00-02:00:00 on the 5th.
                                while (dateFormater.format(d1).compareTo(dateFormater.format(d2)) <= 0) {
                                    String appoinment_date = "", appoinment_starttime = "", appoinment_endtime = "";
                                    appoinment_date = dateFormater.format(d1.getTime());
                                    appoinment_starttime = hourFormater.format(d1.getTime());
                                    if (counter > 1)
                                        appoinment_starttime = "00:00:00";
                                    appoinment_endtime = "23:59:59";
                                    if (dateFormater.format(d1).equals(dateFormater.format(d2))) {
                                        appoinment_endtime = hourFormater.format(d2.getTime());
                                    }
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("appoinment_date", appoinment_date);
                                    jObj.put("appoinment_starttime", appoinment_starttime);
                                    jObj.put("appoinment_endtime", appoinment_endtime);
                                    jObj.put("detail", (cursor.getString(0)));
                                    jArray.put(jObj);
                                    // d1 keeps its time of day as it advances, which is why the
                                    // start time is overwritten once counter passes 1.
                                    d1 = Common.addDays(d1, 1);
                                    counter++;
                                }
                            }
                        } else
                            Log.e("CalendarDetails", "Same Booking Id" + cursor.getString(5));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Posted even when no event qualified, in which case appoinments_data is the text [].
            url = "members/addprivateappoinments";
            http = new HttpConnection(myFragment, getActivity());
            http.setRequestedfor("AddPrivateAppointments");
            http.setIsloading(true);
            http.setUrl(url);

            ArrayList<NameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(getActivity(), "userId")));
            list.add(new BasicNameValuePair("appoinments_data", jArray.toString()));

            http.setParams(list);
            // Kept so a later failure report includes what was posted.
            mList = list;
            http.execute("");
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Sorry, unable to sync calendar.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Common.sendException(getActivity(), e, url, "CalendarDetail > addPrivateEvent", (mList != null ? mList.toString() : ""), "");
        }
    }


    /**
     * Checks every booking of the last fetched month against device events and inserts the missing
     * ones. Then it refetches the month, even when there was no booking data to check.
     */
    private void updateEvents() throws Exception {
        if (jObjBookingEvents != null) {
            String[] projection = new String[]{CalendarContract.Events.OWNER_ACCOUNT, CalendarContract.Events.DESCRIPTION};
            Calendar startTime = Calendar.getInstance();
            // The lower bound is the first of the current month at midnight. The upper bound reads
            // this adjusted date, so it is the first of the same month next year.
            startTime.set((startTime.get(Calendar.YEAR) + 0), startTime.get(Calendar.MONTH), 1, 0, 0);
            Calendar endTime = Calendar.getInstance();
            endTime.set((startTime.get(Calendar.YEAR) + 1), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH), 0, 0);
            String selection = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() + " ) AND ( " + CalendarContract.Events.DTSTART + " <= " + endTime.getTimeInMillis() + " ))";
            Cursor cursor = getActivity().getBaseContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
            boolean isAlreadyAdded = false;
            // Day keys run from 1 until the first missing one, as in the month response.
            for (int i = 1; jObjBookingEvents.has(String.valueOf(i)); i++) {
                JSONArray jArrayTemp = jObjBookingEvents.getJSONArray(String.valueOf(i));
                for (int j = 0; j < jArrayTemp.length(); j++) {
                    JSONObject jObjTemp = jArrayTemp.getJSONObject(j);
                    // The cursor is rescanned from the start for every booking. An event matches
                    // when its owner is not a Google calendar account and its description contains
                    // the booking number.
                    if (cursor.moveToFirst()) {
                        do {
                            if (!String.valueOf(cursor.getString(0)).contains(".calendar.google.com")) {
                                if (String.valueOf(cursor.getString(1)).contains(jObjTemp.getString("booking_number"))) {
                                    isAlreadyAdded = true;
                                    break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    // After a match the else branch resets the flag, so it never carries over to
                    // the next booking.
                    if (!isAlreadyAdded) {
                        Calendar startCal = Calendar.getInstance(), endCal = Calendar.getInstance();
                        // Start and end share booking_date, so each booking is written as a
                        // single-day event; Locale.ENGLISH keeps parsing independent of the device
                        // language.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        startCal.setTime(sdf.parse(jObjTemp.getString("booking_date") + " " + jObjTemp.getString("booking_time")));
                        endCal.setTime(sdf.parse(jObjTemp.getString("booking_date") + " " + jObjTemp.getString("booking_to_time")));
                        ContentValues values = new ContentValues();
                        values.put(CalendarContract.Events.DTSTART, startCal.getTimeInMillis());
                        values.put(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
                        values.put(CalendarContract.Events.TITLE, "Welvovo: Appointment with " + jObjTemp.getString("profile_title"));
                        // addPrivateEvents looks for this description prefix to keep booking
                        // events out of the private appointments it posts.
                        values.put(CalendarContract.Events.DESCRIPTION, "Booking Id: " + jObjTemp.getString("booking_number"));
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                        values.put(CalendarContract.Events.CALENDAR_ID, 1);
                        getActivity().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    } else
                        isAlreadyAdded = false;
                }
            }
            cursor.close();
        }
        getMonthDetail();
    }


    /**
     * Drops the booking data and the notes list before fetching, so nothing of the previous month
     * stays in use. The path ends in the year and the 1-based month, e.g. 3 for March.
     */
    private void getMonthDetail() {
        jObjBookingEvents = null;
        url = "members/calendar/" + Common.getSharedPreferences(getActivity(), "userId") + "/" + year + "/" + month;
        mList = null;
        lvNotes.setAdapter(null);
        http = new HttpConnection(myFragment, getActivity());
        http.setRequestedfor("getMonthDetail");
        http.setIsloading(true);
        http.setUrl(url);
        http.execute("");
    }

    @Override
    public void onResume() {
        ProfessionalActivity.changeTitle("Calendar");
        ProfessionalActivity.tvSyncCalendar.setVisibility(View.VISIBLE);
        super.onResume();
        getMonthDetail();
    }

    @Override
    public void processrequest(String response, String requestfor) throws Exception {
        try {
            if (requestfor.equals("AddPrivateAppointments")) {
                Common.stopProgressDialouge(requestfor);
                // Runs before the response is examined, so bookings are written and the month
                // refetched whatever the server answered; if it throws, no toast is shown.
                updateEvents();
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean("error")) {
                    Toast.makeText(getActivity(), "Calendar synchronisation successful.", Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getActivity(), "Sorry, unable to sync calendar.", Toast.LENGTH_SHORT).show();
                }
            }
            if (requestfor.equals("getMonthDetail")) {
                // Old markers and day entries are dropped first, so one month's data never mixes
                // with another's.
                widget.removeDecorators();
                calData.clear();
                JSONObject jObj = new JSONObject(response);
                ArrayList<CalendarDay> dates = new ArrayList<>();
                if (!jObj.getBoolean("error")) {
                    int i = 1;
                    // data.booking and data.private_appointment are both objects keyed by day
                    // number, counting from 1.
                    JSONObject bookingData = jObj.getJSONObject("data").getJSONObject("booking");
                    jObjBookingEvents = bookingData;
                    JSONObject privateData = jObj.getJSONObject("data").getJSONObject("private_appointment");
                    // Days of the month are keyed "1", "2", ... until the first missing day
                    while (bookingData.has(String.valueOf(i))) {
                        JSONArray jArray = bookingData.getJSONArray(String.valueOf(i));
                        if (jArray.length() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar months are 0-based, so month 3 with day 5 becomes set(year,
                            // 2, 5).
                            calendar.set(year, month - 1, i);
                            CalendarDay day = CalendarDay.from(calendar);
                            dates.add(day);
                            calData.add(new SetKeyValueCombo(i + "", jArray
                                    .toString()));
                        }
                        i++;
                    }
                    // dates keeps growing in the loop below, so the second decorator covers
                    // booking and private days alike, both in red.
                    widget.addDecorator(new EventDecorator(Color.RED, dates));
                    i = 1;
                    while (privateData.has(String.valueOf(i))) {
                        JSONArray jArray = privateData.getJSONArray(String.valueOf(i));
                        if (jArray.length() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month - 1, i);
                            CalendarDay day = CalendarDay.from(calendar);
                            dates.add(day);
                            calData.add(new SetKeyValueCombo(i + "", jArray
                                    .toString()));
                        }
                        i++;
                    }
                    widget.addDecorator(new EventDecorator(Color.RED, dates));
                } else
                    Common.showalert(jObj.getString("message"), getActivity());
                // Reached on success and on an error message, but not when parsing throws.
                Common.stopProgressDialouge(requestfor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, url,
                    "CalendarDetail > processRequest > " + requestfor, (mList != null ? mList.toString() : ""),
                    "");
        }
    }

    @Override
    public void processFailure(int errorCode) {

    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Stored with 1 added to match the 1-based month in the request path. The selection is
        // cleared because it belonged to the previous month.
        month = date.getMonth() + 1;
        year = date.getYear();
        widget.clearSelection();
        getMonthDetail();
    }

    @Override
    public void onDateSelected(
            @NonNull MaterialCalendarView widget,
            @NonNull CalendarDay date, boolean selected) {
        // calData only holds the shown month, so matching on the day number alone is enough.
        // Entries under every matching key are merged, so a day with bookings and private
        // appointments shows both.
        JSONArray jArrayEvents = new JSONArray();
        lvNotes.setAdapter(null);
        try {
            int selectedDate = date.getDay();
            for (int i = 0; i < calData.size(); i++) {
                if (selectedDate == Integer.parseInt(calData.get(i).getKey())) {
                    JSONArray jArray = new JSONArray(calData.get(i).getValue());
                    for (int j = 0; j < jArray.length(); j++)
                        jArrayEvents.put(jArray.get(j));
                }
            }
            adap = new CalendarNotes(getActivity(), jArrayEvents);
            lvNotes.setAdapter(adap);
            Common.setListViewHeightBasedOnChildren(lvNotes);
        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "",
                    "CalendarDetail > onDateSelected", "", "");
        }
    }
}
