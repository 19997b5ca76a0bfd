/*
 * Robolectric tests that register a professional and a customer through the server API, log the
 * professional in and drive ProfessionalActivity's screens: requests and bookings, quotes, the
 * calendar and phone-calendar sync, the service and personal profile pages, inviting friends,
 * drawer navigation, recreation and screen events. The static helpers build the server-side data
 * first (user, request, book), then log in with logInPro. After each step that starts network
 * work, the tests call settle, waitFor or App.idle so the UI has caught up. The expected server
 * state is read back with App.api and flattened into strings by values, so one assertEquals can
 * check several records. The only state shared across helpers is the seq counter that user()
 * advances.
 */
package com.welvovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.localytics.android.Localytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.welvovo.common.Common;
import com.welvovo.others.FAQ;
import com.welvovo.others.UserProfile;
import com.welvovo.professional.BookingAndRequestPro;
import com.welvovo.professional.CalendarDetail;
import com.welvovo.professional.ProfessionalActivity;
import com.welvovo.professional.ServiceDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.phone.PhoneProvider;

/** The professional's jobs, from MainActivity, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class ProfessionalTest
{
	/**
	 * Advanced once per registered user, so the last name, phone and business name stay distinct;
	 * personalDetailsAreSaved reads it back after a single user() call, when it still holds that
	 * professional's number.
	 */
	static int seq;

	/** Registers a user; a professional ("1") offers Eyelash Extensions and Brow Tint, Monday 09-17 and Tuesday 20-23. */
	static String user(String type, String email) throws Exception
	{
		// With n = 1 the user becomes "User1", phone "0770090" + 1001 = "07700901001" and business
		// "Biz 1"; adding 1000 keeps that suffix at four digits while n is below 9000.
		int n = ++seq;
		String id = App.api("auth/register", "first_name", "Test", "last_name", "User" + n, "email", email, "password", "secret1", "user_type", type,
				"phone", "0770090" + (1000 + n), "address", "1 Test Road", "city", "London", "postcode", "N1 9GU", "business_name", "Biz " + n)
				.getJSONObject("data").getString("user_id");
		// Only a professional, type "1", gets services and working hours; a customer, type "0", is
		// registered with nothing more.
		if (type.equals("1"))
		{
			// The JSON arrays are parallel by index: service 10 costs 30 and takes 60 minutes, and
			// service 11 costs 15 and takes 30. There is one call-out band of 10 for up to 5
			// miles. serviceProfileIsEditedAndSaved reads index 1 back as "Brow Tint;15;30
			// minutes".
			App.api("members/updateprofessionalservices", "user_id", id, "service_type_id", "[\"10\",\"11\"]", "service_price", "[\"30\",\"15\"]",
					"service_time", "[\"60\",\"30\"]", "distance_callout", "[{\"amount\":\"10\",\"distance\":\"5\",\"isgreatervalue\":0}]");
			// Keys are day-in-week numbers, and the profile page shows key 2 as Monday; days left
			// out have no hours, so the seven workday rows are indexed by day number minus one.
			App.api("members/updateprofessionalavailibility", "user_id", id, "availability_start_time", "{\"2\":\"09:00\",\"3\":\"20:00\"}",
					"availability_end_time", "{\"2\":\"17:00\",\"3\":\"23:00\"}");
		}
		return id;
	}

	static String email()
	{
		// nanoTime gives each test a fresh address, so registration is not refused as already
		// registered when tests share one server.
		return "pro" + System.nanoTime() + "@example.com";
	}

	static String request(String cust, String service, String name) throws Exception
	{
		// Every request asks for 2 people on 2031/03/04 from 10:00 to 11:00; the returned
		// request_id is what quoteIsSubmittedThenEdited uses to read quotes back.
		return App.api("search/makerequest", "user_id", cust, "service_type_id", service, "service_dates", "[\"2031/03/04\"]", "service_from_times",
				"[\"10:00\"]", "service_to_times", "[\"11:00\"]", "no_people", "2", "first_name", name, "surname", "", "email", "c@example.com",
				"phone", "07700111222", "addressline1", "5 Lane", "city", "London", "postcode", "N1 9GU").getJSONObject("data").getString("request_id");
	}

	static void book(String cust, String pro, String date, String from, String to, String name) throws Exception
	{
		// Every booking is for service 11 and carries phone 07700333444, which the booking rows
		// are later expected to show.
		App.api("members/createbooking", "user_id", cust, "professional_id", pro, "service_type_id", "[\"11\"]", "service_dates", "[\"" + date + "\"]",
				"service_from_times", "[\"" + from + "\"]", "service_to_times", "[\"" + to + "\"]", "first_name", name, "surname", "",
				"email", "b@example.com", "address", "6 Lane", "phone", "07700333444", "notes", "");
	}

	static ProfessionalActivity logInPro(String email) throws Exception
	{
		// The cast assumes a professional's login lands on ProfessionalActivity; any other
		// activity throws ClassCastException here.
		Activity a = App.logIn(email, "secret1");
		// Waits out the first page's loading dialog so callers can read its lists at once.
		settle();
		return (ProfessionalActivity) a;
	}

	/** Idles until no dialog (progress or other) is showing. */
	static void settle() throws Exception
	{
		// A null latest dialog means none has been shown yet, which also counts as settled.
		App.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The values of these keys in each object, a space between values and '|' after each object. */
	static String values(JSONArray a, String... keys) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length(); i++)
			for (String k : keys)
				b.append(a.getJSONObject(i).get(k)).append(k == keys[keys.length - 1] ? "|" : " ");
		return b.toString();
	}

	/** The list row whose view id shows this text. */
	static View row(ListView lv, int id, String value)
	{
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a new row each call; the adapter's click
			// listeners on that row are what the tests press.
			View v = lv.getAdapter().getView(i, null, lv);
			if (text(v, id).equals(value))
				return v;
		}
		// When two rows show the same text, the earliest one is returned.
		throw new AssertionError("no row " + value);
	}

	@Test
	public void requestsAndBookingsReceived() throws Exception
	{
		String email = email(), pro = user("1", email), cust = user("0", email());
		request(cust, "10", "Cara");
		request(cust, "11", "Dan");
		book(cust, pro, "2031/03/05", "10:00", "10:30", "Bea");
		book(cust, pro, "2031/03/06", "10:00", "10:30", "Eve");
		ProfessionalActivity a = logInPro(email);
		assertTrue(App.shown(a) instanceof BookingAndRequestPro);
		// No quote has been sent for Cara yet, so her row offers "Submit Quote"; after a quote it
		// reads "Edit Quote".
		assertEquals("Submit Quote", text(row(BookingAndRequestPro.lvRequest, R.id.tvCustomerName, "Cara"), R.id.btn));
		// Dan asked for service 11, which the row names Brow Tint.
		assertEquals("Brow Tint", text(row(BookingAndRequestPro.lvRequest, R.id.tvCustomerName, "Dan"), R.id.tvTreatment));
		View b = row(BookingAndRequestPro.lvBookings, R.id.tvCustomerName, "Bea");
		assertEquals("07700333444", text(b, R.id.tvTelephone));
		b.findViewById(R.id.btnCancelBooking).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The first submit has an empty reason and must be stopped with a "Required" error before
		// anything is cancelled.
		d.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Required", ((TextView) d.findViewById(R.id.etReason)).getError().toString());
		((TextView) d.findViewById(R.id.etReason)).setText("Ill");
		d.findViewById(R.id.btnSubmit).performClick();
		settle();
		// The row is looked up again because the list is rebuilt after the cancel reaches the
		// server.
		assertEquals("Cancelled", text(row(BookingAndRequestPro.lvBookings, R.id.tvCustomerName, "Bea"), R.id.btnCancelBooking));
		b = row(BookingAndRequestPro.lvBookings, R.id.tvCustomerName, "Eve");
		// Cancelling Bea's booking must leave Eve's booking still cancellable.
		assertTrue(b.findViewById(R.id.btnCancelBooking).isEnabled());
		b.findViewById(R.id.btnViewCalendar).performClick();
		App.idle();
		assertTrue(App.shown(a) instanceof CalendarDetail);
	}

	@Test
	public void quoteIsSubmittedThenEdited() throws Exception
	{
		String email = email(), cust = user("0", email());
		user("1", email);
		String rq = request(cust, "11", "Quin");
		ProfessionalActivity a = logInPro(email);
		// Earlier screens' events are cleared so containsAll only sees the two quote screens
		// opened below.
		Localytics.getEvents().clear();
		row(BookingAndRequestPro.lvRequest, R.id.tvCustomerName, "Quin").findViewById(R.id.btn).performClick();
		App.idle();
		assertEquals("Brow Tint", text(a.findViewById(R.id.flDrawer), R.id.tvTreatmentName));
		App.click(a, R.id.btnSubmit);
		// Submitting with no cost is refused with an error on the cost field.
		assertEquals("Required", ((TextView) a.findViewById(R.id.etCost)).getError().toString());
		App.type(a, R.id.etCost, "42");
		App.type(a, R.id.etMin, "50");
		App.type(a, R.id.etMessage, "Happy to help");
		App.click(a, R.id.btnSubmit);
		// Sending is asynchronous, so the test polls until an alert appears rather than reading it
		// at once.
		App.waitFor(() -> App.alert() != null);
		assertEquals("Your quote has been sent.", App.alert());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		settle();
		View r = row(BookingAndRequestPro.lvRequest, R.id.tvCustomerName, "Quin");
		assertEquals("Edit Quote", text(r, R.id.btn));
		r.findViewById(R.id.btn).performClick();
		settle();
		// Reopening a sent quote must prefill the saved cost 42 and minutes 50.
		assertEquals("42 50", text(a.findViewById(R.id.flDrawer), R.id.etCost) + " " + text(a.findViewById(R.id.flDrawer), R.id.etMin));
		App.type(a, R.id.etCost, "45");
		App.click(a, R.id.btnSubmit);
		App.waitFor(() -> App.alert() != null);
		assertEquals("Your quote has been updated.", App.alert());
		// A single "cost treatmenttime message" entry proves the edit replaced the quote and did
		// not add a second one.
		assertEquals("45 50 Happy to help|", values(App.api("members/viewquotes", "request_id", rq, "requestor_user_id", cust).getJSONArray("data"),
				"cost", "treatmenttime", "message"));
		assertTrue(Localytics.getEvents().containsAll(Arrays.asList("Submit Quote Screen", "Edit Quote Screen")));
	}

	/** Day d, at hour h, of the month that is months from now. */
	static Calendar cal(int months, int d, int h)
	{
		Calendar c = Calendar.getInstance();
		// Adding a month to 31 January clamps to the end of February, so the month is moved before
		// the day is set, and the day then comes from d alone.
		c.add(Calendar.MONTH, months);
		// Calendar is lenient by default, so a day past the month's end rolls on: cal(1, last + 1,
		// 0) is day 1 of the month after next.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), d, h, 0, 0);
		return c;
	}

	static String day(int months, int d)
	{
		// Day 3 formats as yyyy/MM/03, zero-padded, which is the date form book and the
		// private-appointment call expect.
		return String.format("%1$tY/%1$tm/%1$td", cal(months, d, 0));
	}

	/** The calendar's cell for day d of the month that is months from now. */
	static CheckedTextView cell(View v, int months, int d) throws Exception
	{
		// Depth-first over the calendar's view tree; the first matching day cell wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				CheckedTextView c = cell(((ViewGroup) v).getChildAt(i), months, d);
				if (c != null)
					return c;
			}
		// Day cells are recognised by simple class name. Hidden cells are skipped, so a
		// neighbouring month's day in the grid is not matched.
		if (!v.getClass().getSimpleName().equals("DayView") || v.getVisibility() != View.VISIBLE)
			return null;
		// getDate is called reflectively, and setAccessible lets the call go through even if the
		// class itself is not accessible from here.
		Method m = v.getClass().getMethod("getDate");
		m.setAccessible(true);
		return m.invoke(v).equals(CalendarDay.from(cal(months, d, 0))) ? (CheckedTextView) v : null;
	}

	static boolean marked(View cal, int months, int d) throws Exception
	{
		// A day counts as marked when its text carries at least one DotSpan; a missing cell gives
		// a NullPointerException.
		CharSequence t = cell(cal, months, d).getText();
		return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), DotSpan.class).length > 0;
	}

	/** Taps the day and returns the titles of its notes. */
	static String notes(Activity a, int months, int d) throws Exception
	{
		cell(a.findViewById(R.id.calendarView), months, d).performClick();
		ListView lv = (ListView) a.findViewById(R.id.lvNotes);
		StringBuilder b = new StringBuilder();
		// An unset adapter means the day has no notes and yields "".
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			b.append(text(lv.getAdapter().getView(i, null, lv), R.id.tvTitle)).append('|');
		return b.toString();
	}

	@Test
	public void calendarMarksDaysAndListsTheirNotes() throws Exception
	{
		String email = email(), pro = user("1", email), cust = user("0", email());
		// One booking is on day 3 of this month and one on day 8 of next month, so day 8 of this
		// month must stay unmarked.
		book(cust, pro, day(0, 3), "10:00", "10:30", "Dora");
		book(cust, pro, day(1, 8), "11:00", "11:30", "Nell");
		// A private appointment on day 20 appears as a note titled "Gym", beside the booking's
		// "Treatment" note.
		App.api("members/addprivateappoinments", "user_id", pro, "appoinments_data", "[{\"appoinment_date\":\"" + day(0, 20)
				+ "\",\"appoinment_starttime\":\"13:00:00\",\"appoinment_endtime\":\"14:00:00\",\"detail\":\"Gym\"}]");
		ProfessionalActivity a = logInPro(email);
		App.drawer(a, "Calendar");
		settle();
		View cal = a.findViewById(R.id.calendarView);
		assertTrue(marked(cal, 0, 3) && marked(cal, 0, 20) && !marked(cal, 0, 8));
		assertEquals("   Treatment: Brow Tint|", notes(a, 0, 3));
		assertEquals("   Title: Gym|", notes(a, 0, 20));
		((MaterialCalendarView) cal).goToNext();
		settle();
		// After paging forward, only next month's day 8 is marked, and day 3 is not.
		assertTrue(marked(cal, 1, 8) && !marked(cal, 1, 3));
		assertEquals("   Treatment: Brow Tint|", notes(a, 1, 8));
	}

	/** A phone calendar event next month, from day d hour h to day d2 hour h2. */
	static void event(ContentResolver r, String title, int d, int h, int d2, int h2, int allDay, long calendar, String description)
	{
		ContentValues v = new ContentValues();
		v.put(Events.TITLE, title);
		v.put(Events.DTSTART, cal(1, d, h).getTimeInMillis());
		v.put(Events.DTEND, cal(1, d2, h2).getTimeInMillis());
		v.put(Events.ALL_DAY, allDay);
		v.put(Events.DESCRIPTION, description);
		v.put(Events.CALENDAR_ID, calendar);
		// Inserted through the resolver, so the app's own calendar queries on the same provider
		// find the row.
		r.insert(Events.CONTENT_URI, v);
	}

	static int bookingEvents(ContentResolver r)
	{
		// Counts events whose description starts "Booking Id: WV", but returns 0 unless the first
		// one's title starts with the appointment prefix. The test expects 1 after each sync, so a
		// second sync must not write a copy.
		try (Cursor c = r.query(Events.CONTENT_URI, new String[] {Events.TITLE}, Events.DESCRIPTION + " LIKE 'Booking Id: WV%'", null, null))
		{
			return c.moveToFirst() && c.getString(0).startsWith("Welvovo: Appointment with Test User") ? c.getCount() : 0;
		}
	}

	@Test
	public void syncSendsPhoneEventsAndWritesBookingsOnce() throws Exception
	{
		String email = email(), pro = user("1", email), cust = user("0", email());
		book(cust, pro, day(0, 5), "10:00", "10:30", "Dora");
		ProfessionalActivity a = logInPro(email);
		App.drawer(a, "Calendar");
		settle();
		int reports = App.servers.reports().size();
		// No calendar provider exists yet, so this first sync fails with a toast and sends an
		// error report.
		App.click(a, R.id.tvSyncCalendar);
		assertEquals("Sorry, unable to sync calendar.", ShadowToast.getTextOfLatestToast());
		App.waitFor(() -> App.servers.reports().size() > reports);
		// The report's request_method names the step that failed.
		assertEquals("CalendarDetail > addPrivateEvent", App.servers.reports().get(reports).getString("request_method"));
		// The phone calendar is registered only now, for the second sync.
		Robolectric.setupContentProvider(PhoneProvider.class, CalendarContract.AUTHORITY);
		ContentResolver r = a.getContentResolver();
		// Day 1 is used so the result is next month's length: with April next, last is 30 and last
		// + 1 rolls to 1 May.
		int last = cal(1, 1, 0).getActualMaximum(Calendar.DAY_OF_MONTH);
		event(r, "Dentist", 10, 10, 10, 11, 0, 1, null);
		event(r, "Holiday", last, 0, last + 1, 0, 1, 1, "");
		event(r, "Party", last, 21, last + 1, 1, 0, 1, "");
		// An event in the calendar that App.googleCalendar returns must not be uploaded, so day 14
		// stays empty.
		event(r, "Work", 14, 9, 14, 17, 0, App.googleCalendar(r), "");
		ContentValues local = new ContentValues();
		local.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "On this phone");
		// An event in a calendar named "On this phone" is uploaded; parseId takes the new
		// calendar's id from the end of its Uri.
		event(r, "Yoga", 12, 18, 12, 19, 0, ContentUris.parseId(r.insert(CalendarContract.Calendars.CONTENT_URI, local)), null);
		App.click(a, R.id.tvSyncCalendar);
		settle();
		assertEquals("Calendar synchronisation successful.", ShadowToast.getTextOfLatestToast());
		// Calendar.MONTH counts from 0, hence the +1 for the server's month.
		JSONObject pa = App.api("members/calendar/" + pro + "/" + cal(1, 1, 0).get(Calendar.YEAR) + "/" + (cal(1, 1, 0).get(Calendar.MONTH) + 1))
				.getJSONObject("data").getJSONObject("private_appointment");
		assertEquals("Dentist 10:00:00 11:00:00|", values(pa.getJSONArray("10"), "detail", "appoinment_starttime", "appoinment_endtime"));
		// An all-day event is sent as 00:00:00 to 23:59:59. Party runs from 21:00 on the last day
		// to 01:00 the next day, so it is cut at 23:59:59 here and resumes on day 1 of the
		// following month.
		assertEquals("Holiday 00:00:00 23:59:59|Party 21:00:00 23:59:59|", values(pa.getJSONArray("" + last), "detail", "appoinment_starttime", "appoinment_endtime"));
		assertEquals(0, pa.getJSONArray("14").length());
		assertEquals("Yoga 18:00:00 19:00:00|", values(pa.getJSONArray("12"), "detail", "appoinment_starttime", "appoinment_endtime"));
		pa = App.api("members/calendar/" + pro + "/" + cal(2, 1, 0).get(Calendar.YEAR) + "/" + (cal(2, 1, 0).get(Calendar.MONTH) + 1))
				.getJSONObject("data").getJSONObject("private_appointment");
		assertEquals("Party 00:00:00 01:00:00|", values(pa.getJSONArray("1"), "detail", "appoinment_starttime", "appoinment_endtime"));
		assertEquals(1, bookingEvents(r));
		ShadowToast.reset();
		App.click(a, R.id.tvSyncCalendar);
		settle();
		assertEquals("Calendar synchronisation successful.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, bookingEvents(r));
	}

	static <T> T page(ProfessionalActivity a, Class<T> type)
	{
		// Pages are child fragments of the shown screen; the first fragment of the type is
		// returned.
		for (Fragment f : App.shown(a).getChildFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no page " + type);
	}

	static ServiceDetail openServiceDetail(ProfessionalActivity a) throws Exception
	{
		App.idle();
		App.click(a, R.id.btnServiceDetial);
		settle();
		// Advances the paused main looper's clock one second so delayed work on the page runs
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return page(a, ServiceDetail.class);
	}

	/** Picks this entry in the list dialog that is showing. */
	static void pick(String value)
	{
		// Every entry equal to value is clicked, so duplicates would each be picked.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvSubServices);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).equals(value))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** The texts, choices and ticks shown in a row, each followed by ';'. */
	static String texts(View v)
	{
		if (v instanceof ViewGroup)
		{
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			return b.toString();
		}
		if (v instanceof Spinner)
			return ((Spinner) v).getSelectedItem() + ";";
		// CheckBox is a TextView too, so it is tested first to report its tick rather than its
		// label.
		if (v instanceof CheckBox)
			return ((CheckBox) v).isChecked() + ";";
		return v instanceof TextView ? ((TextView) v).getText() + ";" : "";
	}

	/** Plays the time picker that is showing: the time must be offered; OK sets it and closes the picker. */
	static void setTime(ProfessionalActivity a, ServiceDetail sd, int h, int m)
	{
		App.idle();
		// The picker is found by its "Time" tag on the platform fragment manager.
		TimePickerDialog picker = (TimePickerDialog) a.getFragmentManager().findFragmentByTag("Time");
		// The time must be one the picker allows, or the user could not choose it.
		assertFalse(picker.isOutOfRange(new Timepoint(h, m)));
		picker.dismiss();
		// Calls the page's listener directly with a null dialog and 0 seconds, the same values
		// pressing OK would pass for h:m.
		sd.onTimeSet(null, h, m, 0);
		App.idle();
	}

	@Test
	public void serviceProfileIsEditedAndSaved() throws Exception
	{
		String email = email(), pro = user("1", email);
		ProfessionalActivity a = logInPro(email);
		ProfessionalActivity.ivProfile.performClick();
		ServiceDetail sd = openServiceDetail(a);
		View v = sd.getView();
		ViewGroup days = (ViewGroup) v.findViewById(R.id.llWorkdays), services = (ViewGroup) v.findViewById(R.id.llServices);
		ViewGroup bands = (ViewGroup) v.findViewById(R.id.llDistance);
		// Workday rows are indexed by day number minus one; Monday's row is ticked and shows
		// "17:00" before "09:00".
		assertEquals("true;Monday;17:00;09:00;", texts(days.getChildAt(1)));
		assertEquals("Eyes;Brow Tint;15;30 minutes;", texts(services.getChildAt(1)));
		((TextView) v.findViewById(R.id.etTitle)).setText("Lash studio");
		((TextView) v.findViewById(R.id.etDescription)).setText("Lashes and brows");
		// Tuesday, day 3, ends at 23:30 instead of 23:00.
		days.getChildAt(2).findViewById(R.id.tvTo).performClick();
		setTime(a, sd, 23, 30);
		((CheckBox) days.getChildAt(3).findViewById(R.id.cb)).setChecked(true);
		// Wednesday, day 4, is switched on and given an end of 18:30; it keeps the 09:00 start it
		// shows.
		days.getChildAt(3).findViewById(R.id.tvTo).performClick();
		setTime(a, sd, 18, 30);
		// Band 0 is the seeded 5-mile band; band 1 gets "Up to 10 miles" and band 2 gets only an
		// amount of 25.
		v.findViewById(R.id.btnAddDistance).performClick();
		bands.getChildAt(1).findViewById(R.id.tvDistance).performClick();
		pick("Up to 10 miles");
		v.findViewById(R.id.btnAddDistance).performClick();
		((TextView) bands.getChildAt(2).findViewById(R.id.etAmount)).setText("25");
		v.findViewById(R.id.btnAddNewService).performClick();
		View added = services.getChildAt(2);
		((Spinner) added.findViewById(R.id.spGroupService)).setSelection(3);
		App.idle();
		added.findViewById(R.id.tvSubService).performClick();
		pick("Gel Nails");
		((Spinner) added.findViewById(R.id.spTime)).setSelection(8);
		v.findViewById(R.id.btnSave).performClick();
		// This save is refused because band 1 has no amount and the new service has no price.
		assertEquals("Please fill all Details", ShadowToast.getTextOfLatestToast());
		((TextView) bands.getChildAt(1).findViewById(R.id.etAmount)).setText("20");
		((TextView) added.findViewById(R.id.etPrice)).setText("28");
		v.findViewById(R.id.btnSave).performClick();
		App.waitFor(() -> App.alert() != null);
		assertEquals("Your profile has been updated.", App.alert());
		// The delete goes straight to the server, so the saved profile no longer has Brow Tint.
		services.getChildAt(1).findViewById(R.id.ivDelete).performClick();
		settle();
		assertEquals(2, services.getChildCount());
		JSONObject p = App.api("members/getprofessionalprofiledetail/" + pro, "customer_user_id", "1").getJSONObject("data");
		assertEquals("Lash studio|Lashes and brows", p.getJSONObject("profile").getString("profile_title") + "|" + p.getJSONObject("profile").getString("profile_about"));
		// The new service saves as Gel Nails at 28 for 45 minutes, the time picked at spinner
		// position 8.
		assertEquals("Eyelash Extensions 30 60|Gel Nails 28 45|", values(p.getJSONArray("service_types"), "serviceType_title", "profileServiceType_price",
				"profileServiceType_time"));
		assertEquals("5 10|10 20| 25|", values(p.getJSONArray("distance_callout"), "distance", "amount"));
		// Days come back as 2, 3 and 4 with the edited end times.
		assertEquals("2 09:00:00 17:00:00|3 20:00:00 23:30:00|4 09:00:00 18:30:00|", values(p.getJSONArray("availabilities"), "availability_dayInWeek",
				"availability_from", "availability_to"));
	}

	/** Plays the gallery: a picture on the phone's media provider, handed back for the pick the app started. */
	static void choosePhoto(ProfessionalActivity a) throws Exception
	{
		File f = File.createTempFile("photo", ".png");
		try (FileOutputStream o = new FileOutputStream(f))
		{
			// A 4 × 4 PNG is enough for a real decodable image.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		// The file is registered with the media provider, so the returned Uri resolves to its
		// path.
		Uri photo = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pending ACTION_PICK is answered as the gallery would answer it, with the photo's
		// Uri.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		settle();
	}

	@Test
	public void photosAreUploadedAndDeletedAndTheFormStaysWhole() throws Exception
	{
		String email = email(), pro = user("1", email);
		// The media provider must exist before photos are inserted and read.
		Robolectric.setupContentProvider(PhoneProvider.class, "media");
		ProfessionalActivity a = logInPro(email);
		ProfessionalActivity.ivProfile.performClick();
		View v = openServiceDetail(a).getView();
		GridView grid = (GridView) v.findViewById(R.id.gvGallary);
		for (int i = 0; i < 2; i++)
		{
			v.findViewById(R.id.btnUpload).performClick();
			choosePhoto(a);
		}
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
		{
			// Row 0 is deleted each time because the grid shrinks after every delete.
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivDelete).performClick();
			settle();
		}
		assertEquals(0, grid.getAdapter().getCount());
		// Deleting photos must not clear the workday or service sections.
		assertEquals(7, ((ViewGroup) v.findViewById(R.id.llWorkdays)).getChildCount());
		assertEquals(2, ((ViewGroup) v.findViewById(R.id.llServices)).getChildCount());
		App.drawer(a, "Calendar");
		settle();
		a.onBackPressed();
		// Leaving for the Calendar and coming back must rebuild the page without duplicating rows:
		// 7 days and the single seeded band.
		v = openServiceDetail(a).getView();
		assertTrue(v.isShown());
		assertEquals(7, ((ViewGroup) v.findViewById(R.id.llWorkdays)).getChildCount());
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.llDistance)).getChildCount());
		// Saving the rebuilt form must keep both services and the one band on the server.
		v.findViewById(R.id.btnSave).performClick();
		App.waitFor(() -> App.alert() != null);
		JSONObject p = App.api("members/getprofessionalprofiledetail/" + pro).getJSONObject("data");
		assertEquals(2, p.getJSONArray("service_types").length());
		assertEquals(1, p.getJSONArray("distance_callout").length());
	}

	@Test
	public void personalDetailsAreSaved() throws Exception
	{
		String email = email(), pro = user("1", email);
		ProfessionalActivity a = logInPro(email);
		View v;
		// the service page's first request is held at the server until the look-up below has started
		synchronized (ReflectionHelpers.getField(App.servers, "backend"))
		{
			ProfessionalActivity.ivProfile.performClick();
			App.idle();
			v = page(a, UserProfile.class).getView();
			((TextView) v.findViewById(R.id.etPostCode)).setText("E1 6AN");
			// The post-code look-up is started while the service page's request is still held
			// back.
			v.findViewById(R.id.btnLookup).performClick();
		}
		Spinner addresses = (Spinner) v.findViewById(R.id.spAddress);
		ViewGroup services = (ViewGroup) page(a, ServiceDetail.class).getView().findViewById(R.id.llServices);
		// Both the address list and the service rows must fill, which proves neither request was
		// lost while the other was pending.
		App.waitFor(() -> addresses.getCount() > 1 && services.getChildCount() > 1);
		assertEquals("Biz " + seq, text(v, R.id.etBusinessName));
		((TextView) v.findViewById(R.id.etTelephone)).setText("");
		v.findViewById(R.id.btnSave).performClick();
		// An empty telephone is refused locally with "Required".
		assertEquals("Required", ((TextView) v.findViewById(R.id.etTelephone)).getError().toString());
		((TextView) v.findViewById(R.id.etTelephone)).setText("07700999888");
		((TextView) v.findViewById(R.id.etEmail)).setText("sophie@example.com");
		v.findViewById(R.id.btnSave).performClick();
		settle();
		// A different address is refused by the server with a toast.
		assertEquals("This email address is not valid or already registered.", ShadowToast.getTextOfLatestToast());
		((TextView) v.findViewById(R.id.etEmail)).setText(email);
		((TextView) v.findViewById(R.id.etFirstName)).setText("Tess");
		((TextView) v.findViewById(R.id.etBusinessName)).setText("Tess Lashes");
		v.findViewById(R.id.btnSave).performClick();
		settle();
		assertEquals("Your account info is updated.", ShadowToast.getTextOfLatestToast());
		JSONObject u = App.api("members/getuseraccountinfo/" + pro).getJSONObject("data");
		assertEquals("Tess User" + seq + " 07700999888 Tess Lashes", u.getString("user_name") + " " + u.getString("user_phone") + " " + u.getString("business_name"));
		// The saved business name is also written to the "userDetail" preferences.
		assertEquals("Tess Lashes", new JSONObject(Common.getSharedPreferences(a, "userDetail")).getString("business_name"));
	}

	@Test
	public void inviteFriendsFourWays() throws Exception
	{
		String email = email();
		user("1", email);
		ProfessionalActivity a = logInPro(email);
		App.drawer(a, "Invite Friends");
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnFacebook).performClick();
		List<ShareLinkContent> shared = ShareDialog.getShared();
		// The latest share is the one just made.
		ShareLinkContent c = shared.get(shared.size() - 1);
		assertEquals("Book me through Welvovo App|" + a.getString(R.string.send_mail_professional), c.getContentTitle() + "|" + c.getContentDescription());
		assertEquals("You share post.", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.btnEmail).performClick();
		// Email sharing starts an activity with a mailto URI that carries subject and body.
		assertEquals("mailto:?subject=Download Welvovo app&body=" + a.getString(R.string.send_mail_professional), shadowOf(a).getNextStartedActivity().getDataString());
		d.findViewById(R.id.btnTwitter).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webv) != null);
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webv);
		// the host's part: the sign-in page redirects to the page that carries the verifier
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// The redirect's target is handed to the page client as the page that finished loading.
		shadowOf(web).getWebViewClient().onPageFinished(web, signIn.getHeaderField("Location"));
		App.waitFor(() -> "Tweet Sucessfully Posted".equals(ShadowToast.getTextOfLatestToast()));
		// The invite dialog is opened again for the last way.
		App.drawer(a, "Invite Friends");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMessage).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		// The SMS intent's data is "sms:" and its body comes from the professional SMS string.
		assertEquals("sms: " + a.getString(R.string.send_sms_professional), sms.getDataString() + " " + sms.getStringExtra("sms_body"));
	}

	@Test
	public void drawerScreenOpenedAgainComesBackFromTheStack() throws Exception
	{
		String email = email();
		user("1", email);
		ProfessionalActivity a = logInPro(email);
		App.drawer(a, "FAQ");
		App.drawer(a, "Help");
		// FAQ is opened a second time after Help.
		App.drawer(a, "FAQ");
		assertTrue(App.shown(a) instanceof FAQ);
		// Back lands on Bookings & Requests, not Help, so the second FAQ came from the back stack
		// and was not pushed again.
		a.onBackPressed();
		App.idle();
		assertTrue(App.shown(a) instanceof BookingAndRequestPro);
	}

	@Test
	public void bookingsAndRequestsSurviveRecreation() throws Exception
	{
		String email = email(), pro = user("1", email), cust = user("0", email());
		book(cust, pro, "2031/03/05", "10:00", "10:30", "Rosa");
		ProfessionalActivity a = logInPro(email);
		// A second activity is built from the logged-in intent and recreated, so its state must
		// survive a configuration change.
		ActivityController<ProfessionalActivity> c = Robolectric.buildActivity(ProfessionalActivity.class, a.getIntent()).setup();
		c.recreate();
		settle();
		assertTrue(App.shown(c.get()) instanceof BookingAndRequestPro);
		// The booking row, with its telephone, must still be there after recreation.
		assertEquals("07700333444", text(row(BookingAndRequestPro.lvBookings, R.id.tvCustomerName, "Rosa"), R.id.tvTelephone));
	}

	@Test
	public void eachScreenTellsLocalytics() throws Exception
	{
		String email = email();
		user("1", email);
		Localytics.getEvents().clear();
		ProfessionalActivity a = logInPro(email);
		App.drawer(a, "Calendar");
		ProfessionalActivity.ivProfile.performClick();
		App.idle();
		App.drawer(a, "Invite Friends");
		App.drawer(a, "FAQ");
		App.drawer(a, "Help");
		App.drawer(a, "Bookings & Requests");
		assertTrue(App.shown(a) instanceof BookingAndRequestPro);
		// Events come one per screen shown, in order; returning to Bookings & Requests logs its
		// screen a second time.
		assertEquals(Arrays.asList("Login Screen", "Professional Bookings & Requests Screen", "Calendar Screen", "Professional Profile Screen",
				"Invite Friends Screen", "FAQ Screen", "Help Screen", "Professional Bookings & Requests Screen"), Localytics.getEvents());
	}
}
