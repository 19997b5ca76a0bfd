/*
 * Drives the customer side of the app through Robolectric. Small helpers create accounts, requests
 * and bookings directly through App.api, and each test then logs in through the UI, opens a screen
 * from the drawer and checks what the lists, dialogs and alerts show. Service dates are built
 * relative to today with day(), and register() puts System.nanoTime() into the e-mail, so each
 * test works on its own new data. Process-wide settings that a test changes (a system property,
 * the default locale, the BookingTest.approve switch) are put back right after use or in finally
 * blocks, so a failing test does not change later ones.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.welvovo.common.Common;
import com.welvovo.customer.BookingAndRequest;
import com.welvovo.customer.CustomerHome;
import com.welvovo.customer.MakeRequest;
import com.welvovo.customer.ViewQuotes;
import com.welvovo.payment.AddCardDetail;
import com.welvovo.payment.BillDetail;
import com.welvovo.payment.PaymentSuccessful;
import com.welvovo.professional.ProfessionalDetail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Customer requests, bookings, cancelling and quotes against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest
{
	/** Registers a new customer with a full address; returns the e-mail and the id. */
	static String[] register() throws Exception
	{
		// System.nanoTime() makes the address differ from call to call, so a test does not reuse
		// an e-mail that is already registered.
		String email = "c" + System.nanoTime() + "@example.com";
		// The password has to match the secret1 that open() and the tests pass to App.logIn.
		JSONObject r = App.api("auth/register", "first_name", "Cara", "last_name", "Quinn", "user_type", "0", "password", "secret1", "phone", "07700900123",
				"address", "1 Test Road, Flat 2", "city", "London", "postcode", "N1 9GU", "email", email);
		// The id is data.user_id from the reply, and it is what request() and book() take as their
		// user argument.
		return new String[] { email, r.getJSONObject("data").getString("user_id") };
	}

	/**
	 * Formats today plus fromToday days as yyyy/MM/dd, the form that request() and book() put
	 * inside their JSON date arrays. Calendar.add rolls the month and year over, so an offset that
	 * crosses the end of a month still gives a valid date.
	 */
	static String day(int fromToday)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, fromToday);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	/**
	 * Creates a request for one day from 10:00 to 11:00 for two people and returns its request_id
	 * from the reply's data. The day is wrapped as a one-element JSON array string, so a day x is
	 * sent as ["x"].
	 */
	static String request(String user, String type, String day) throws Exception
	{
		return App.api("search/makerequest", "user_id", user, "service_type_id", type, "service_dates", "[\"" + day + "\"]", "service_from_times", "[\"10:00\"]",
				"service_to_times", "[\"11:00\"]", "no_people", "2", "first_name", "Cara Quinn", "surname", "Cara Quinn", "phone", "07700900123",
				"addressline1", "1 Test Road", "city", "London", "postcode", "N1 9GU").getJSONObject("data").getString("request_id");
	}

	/**
	 * Books professional 2 on one day from 14:00 to 15:30. types is already a JSON array string
	 * such as ["1","4"], so one booking can hold several treatments. The reply is not read.
	 */
	static void book(String user, String types, String day) throws Exception
	{
		App.api("members/createbooking", "user_id", user, "professional_id", "2", "service_type_id", types, "service_dates", "[\"" + day + "\"]",
				"service_from_times", "[\"14:00\"]", "service_to_times", "[\"15:30\"]", "first_name", "Cara", "surname", "Quinn", "address", "1 Test Road");
	}

	static Activity open(String email) throws Exception
	{
		// Resets the remembered first page. StartTest shows that a saved value of Login makes the
		// next start open LoginPage instead of FirstPage.
		Common.setSharedPreferences(RuntimeEnvironment.getApplication(), "firstPage", "FirstPage");
		Activity a = App.logIn(email, "secret1");
		App.drawer(a, "Bookings & Requests");
		ListView lv = (ListView) a.findViewById(R.id.lvBookings);
		// Either condition ends the wait: a new account shows llNoBooking, while one with bookings
		// gets an adapter on lvBookings.
		App.waitFor(() -> a.findViewById(R.id.llNoBooking).getVisibility() == View.VISIBLE || lv.getAdapter() != null);
		return a;
	}

	/**
	 * Builds row i from the adapter with no view to recycle, so the row reflects the adapter's
	 * current data even when that row is off screen.
	 */
	static View row(Activity a, int list, int i)
	{
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Selects as Android does: the listener runs once, from the looper. */
	static void select(Activity a, int id, int position)
	{
		// The property is set only for this one selection and is cleared once the looper has run,
		// so it does not carry over into other selections or tests.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) a.findViewById(id)).setSelection(position);
		App.idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Clicks the row, takes the dialog of the fragment tagged Time, sets its picker to hour:minute
	 * and confirms with OK. This means the row's click must already have shown that fragment. For
	 * example, pickTime(a, R.id.rlFrom, 10, 15) produces the 10:15 AM that is checked later in the
	 * request row.
	 */
	static void pickTime(Activity a, int row, int hour, int minute)
	{
		App.click(a, row);
		Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("Time")).getDialog();
		((RadialPickerLayout) d.findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hour, minute));
		d.findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
		App.idle();
	}

	static void ok()
	{
		// Confirms the most recent dialog, such as the "Request has been submitted" alert, through
		// its btnOk, then idles the looper.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		App.idle();
	}

	@Test
	public void makeRequestSendsTheFormAndOpensTheList() throws Exception
	{
		Activity a = App.logIn(register()[0], "secret1");
		App.drawer(a, "Make a Request");
		assertTrue(App.shown(a) instanceof MakeRequest);
		Spinner groups = (Spinner) a.findViewById(R.id.spGroupService), types = (Spinner) a.findViewById(R.id.spService);
		// The test waits for more than one entry because position 1 is selected next.
		App.waitFor(() -> groups.getAdapter() != null && groups.getCount() > 1);
		select(a, R.id.spGroupService, 1);
		// The service spinner fills only after a group has been picked, which is why there is a
		// second wait.
		App.waitFor(() -> types.getAdapter() != null && types.getCount() > 1);
		select(a, R.id.spService, 1);
		App.click(a, R.id.rlDate);
		DatePickerDialog dd = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("Date");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		// Sets the day on the fragment directly, then presses its OK button. The same Calendar,
		// three days ahead, is used again later to build the expected dates in the list row.
		dd.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dd.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
		App.idle();
		pickTime(a, R.id.rlFrom, 10, 15);
		pickTime(a, R.id.rlTo, 12, 30);
		// Position 2 of spPeople shows up as 3 in the row's tvHowMany below.
		select(a, R.id.spPeople, 2);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.flipper);
		// Going to page 1 and pressing back must return the flipper to page 0 without leaving the
		// screen. The flipper is then moved forward again.
		App.click(a, R.id.btnNext);
		a.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		App.click(a, R.id.btnNext);
		assertEquals(1, flipper.getDisplayedChild());
		// "you" is filled from the account; "someone else" clears it and the checks stop the empty form
		EditText name = (EditText) a.findViewById(R.id.etName);
		assertEquals("Cara Quinn", name.getText().toString());
		App.click(a, R.id.cbElse);
		assertEquals("", name.getText().toString());
		// A submit with an empty name must set the field error and send nothing; assertNull on the
		// alert checks that nothing was sent.
		App.click(a, R.id.btnSubmit);
		assertEquals("Name is required", name.getError().toString());
		assertNull(App.alert());
		App.click(a, R.id.cbYou);
		assertEquals("Cara Quinn", name.getText().toString());
		App.type(a, R.id.etPostcode, "EC1A 1BB");
		App.click(a, R.id.btnLookup);
		Spinner addresses = (Spinner) a.findViewById(R.id.spAddress);
		App.waitFor(() -> addresses.getAdapter() != null && addresses.getCount() == 2);
		select(a, R.id.spAddress, 1);
		assertEquals("4 Bell Yard", ((EditText) a.findViewById(R.id.etAddress1)).getText().toString());
		App.click(a, R.id.btnSubmit);
		App.waitFor(() -> App.alert() != null);
		assertEquals("Request has been submitted", App.alert());
		ok();
		// After OK the app shows BookingAndRequest on its requests list, where row 0 is the
		// request just made.
		assertTrue(App.shown(a) instanceof BookingAndRequest);
		ListView lv = (ListView) a.findViewById(R.id.lvRequest);
		App.waitFor(() -> lv.getAdapter() != null);
		View r = row(a, R.id.lvRequest, 0);
		assertEquals("Cut & Blow Dry", text(r, R.id.tvTreatment));
		assertEquals("3", text(r, R.id.tvHowMany));
		assertEquals("4 Bell Yard, London, EC1A 1BB", text(r, R.id.tvLocation));
		// The expected times are 10:15 and 12:30 from the two pickTime calls, shown in 12-hour
		// form with AM/PM after the date in dd MMM yyyy form.
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(day.getTime()) + " 10:15 AM", text(r, R.id.tvDateFrom));
		assertEquals(new SimpleDateFormat("dd MMM yyyy").format(day.getTime()) + " 12:30 PM", text(r, R.id.tvDateTo));
	}

	@Test
	public void bookingsAndRequestsShowBothTabsOrTheirEmptyStates() throws Exception
	{
		// A fresh account has no bookings and no requests, so both empty states and their buttons
		// are checked first.
		Activity a = open(register()[0]);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llNoBooking).getVisibility());
		App.click(a, R.id.btnRequest);
		App.waitFor(() -> a.findViewById(R.id.llNoReq).getVisibility() == View.VISIBLE);
		App.click(a, R.id.btnMakeRequest);
		assertTrue(App.shown(a) instanceof MakeRequest);
		// Back returns to the bookings tab, so the test waits for its empty state again before
		// using btnBookProfessional.
		a.onBackPressed();
		App.idle();
		App.waitFor(() -> a.findViewById(R.id.llNoBooking).getVisibility() == View.VISIBLE);
		App.click(a, R.id.btnBookProfessional);
		assertTrue(App.shown(a) instanceof CustomerHome);

		// A second account gets two requests, of which only the second is quoted by professional
		// 2, and two bookings with professional 2, one of them holding treatments 1 and 4.
		String[] c = register();
		request(c[1], "7", day(5));
		String quoted = request(c[1], "1", day(6));
		App.api("members/submitquote", "professional_user_id", "2", "request_id", quoted, "cost", "40", "treatmenttime", "50", "message", "Happy to help");
		book(c[1], "[\"1\",\"4\"]", day(7));
		book(c[1], "[\"7\"]", day(8));
		Activity b = open(c[0]);
		// open() waited for an adapter, so both bookings are listed. Row 0 is the booking with two
		// treatments, priced £ 60.00 in total.
		assertEquals(2, ((ListView) b.findViewById(R.id.lvBookings)).getCount());
		View bk = row(b, R.id.lvBookings, 0);
		assertEquals("Sophie Hale", text(bk, R.id.tvCustomerName));
		assertEquals("£ 60.00", text(bk, R.id.tvPrice));
		ListView treatments = (ListView) bk.findViewById(R.id.lvTreatmentDetail);
		assertEquals("Cut & Blow Dry (45 min)", text(treatments.getAdapter().getView(0, null, treatments), R.id.tvTreatementName));
		assertEquals("Blow Dry (30 min)", text(treatments.getAdapter().getView(1, null, treatments), R.id.tvTreatementName));
		App.click(b, R.id.btnRequest);
		assertEquals(2, ((ListView) b.findViewById(R.id.lvRequest)).getCount());
		// Row 0 is the unquoted request: its button reads "No quotes yet" and has no click
		// listener, while the quoted row 1 offers "View quotes".
		assertEquals("No quotes yet", text(row(b, R.id.lvRequest, 0), R.id.btn));
		assertFalse(row(b, R.id.lvRequest, 0).findViewById(R.id.btn).hasOnClickListeners());
		assertEquals("View quotes", text(row(b, R.id.lvRequest, 1), R.id.btn));
		// Clicking the professional's name opens ProfessionalDetail with that professional's id,
		// 2, in its arguments.
		bk.findViewById(R.id.tvCustomerName).performClick();
		App.idle();
		assertTrue(App.shown(b) instanceof ProfessionalDetail);
		assertEquals("2", App.shown(b).getArguments().getString("Id"));
		b.onBackPressed();
		// With bookings and requests present, the buttons used are btnBookProfessional1 and
		// btnMakeRequest1. The test waits for each of them after the back navigation and the tab
		// change.
		App.waitFor(() -> b.findViewById(R.id.btnBookProfessional1).getVisibility() == View.VISIBLE);
		App.click(b, R.id.btnRequest);
		App.waitFor(() -> b.findViewById(R.id.btnMakeRequest1).getVisibility() == View.VISIBLE);
		App.click(b, R.id.btnMakeRequest1);
		assertTrue(App.shown(b) instanceof MakeRequest);
	}

	@Test
	public void bookingsStillLoadWhenTheRequestsCallFails() throws Exception
	{
		String[] c = register();
		book(c[1], "[\"1\"]", day(11));
		Common.setSharedPreferences(RuntimeEnvironment.getApplication(), "firstPage", "FirstPage");
		Activity a = App.logIn(c[0], "secret1");
		// The next call answers 503 with an empty body. The server returned here is stopped in
		// finally even when the wait times out.
		HttpServer s = App.answerNext(503, "");
		try
		{
			App.drawer(a, "Bookings & Requests");
			// The bookings list still fills with its one booking even though the requests call
			// fails.
			App.waitFor(() -> ((ListView) a.findViewById(R.id.lvBookings)).getCount() == 1);
		}
		finally
		{
			s.stop(0);
		}
		// App.answered shows that the call which failed was the requests call for this user, and
		// the app reports that failure with its generic alert.
		assertEquals("/members/getrequests/" + c[1], App.answered);
		assertEquals("There is some technical problem.", App.alert());
	}

	@Test
	public void cancellingABookingNeedsAReasonThenShowsItCancelled() throws Exception
	{
		String[] c = register();
		book(c[1], "[\"1\"]", day(9));
		book(c[1], "[\"4\"]", day(10));
		Activity a = open(c[0]);
		// Cancels the second booking, row 1. The cancel dialog is read back as the latest dialog
		// shown.
		row(a, R.id.lvBookings, 1).findViewById(R.id.btnCancelBooking).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Submitting without a reason sets Required on etReason and leaves the dialog open.
		d.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Required", ((EditText) d.findViewById(R.id.etReason)).getError().toString());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.etReason)).setText("I am away that day");
		d.findViewById(R.id.btnSubmit).performClick();
		// The wait needs both conditions: the dialog has closed and row 1's button reads
		// Cancelled. Row 0 still reads "Cancel booking", so only the chosen booking changed.
		App.waitFor(() -> !d.isShowing() && "Cancelled".equals(text(row(a, R.id.lvBookings, 1), R.id.btnCancelBooking)));
		assertFalse(row(a, R.id.lvBookings, 1).findViewById(R.id.btnCancelBooking).isEnabled());
		assertEquals("Cancel booking", text(row(a, R.id.lvBookings, 0), R.id.btnCancelBooking));
	}

	@Test
	public void quotesAreListedAndOneIsBookedAndPaid() throws Exception
	{
		String[] c = register();
		String rq = request(c[1], "7", day(4));
		// Two quotes for the same request, from professionals 2 and 4. The first quote's cost of
		// 32.50 and time of 40 are followed through the bill, the payment and the resulting
		// booking.
		App.api("members/submitquote", "professional_user_id", "2", "request_id", rq, "cost", "32.50", "treatmenttime", "40", "message", "Gel colour included");
		App.api("members/submitquote", "professional_user_id", "4", "request_id", rq, "cost", "45", "treatmenttime", "60", "message", "Home visit");
		Activity a = open(c[0]);
		App.click(a, R.id.btnRequest);
		// the phone set to French: the request's date is still read
		Locale phone = Locale.getDefault();
		// Locale.FRANCE is the default only while the click and the looper run. The previous
		// default is restored in finally, so later steps and tests keep their locale.
		Locale.setDefault(Locale.FRANCE);
		try
		{
			row(a, R.id.lvRequest, 0).findViewById(R.id.btn).performClick();
			App.idle();
		}
		finally
		{
			Locale.setDefault(phone);
		}
		assertTrue(App.shown(a) instanceof ViewQuotes);
		ListView lv = (ListView) a.findViewById(R.id.lvViewQuote);
		App.waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getCount());
		View q = row(a, R.id.lvViewQuote, 0);
		// Quote rows put ": " before each value and £ before the cost, so 32.50 is shown as ":
		// £32.50".
		assertEquals("Quote 1", text(q, R.id.tvTitle));
		assertEquals(": Sophie Hale", text(q, R.id.tvProfessional));
		assertEquals(": Gel colour included", text(q, R.id.tvMessage));
		assertEquals(": £32.50", text(q, R.id.tvCost));
		assertEquals(": 40", text(q, R.id.tvTreatmentLength));
		assertEquals(": James Cole", text(row(a, R.id.lvViewQuote, 1), R.id.tvProfessional));
		// Only checks that a rating is set, not its exact value.
		assertTrue(((RatingBar) q.findViewById(R.id.ratingBar)).getRating() > 0);
		q.findViewById(R.id.btnViewProfile).performClick();
		App.idle();
		assertTrue(App.shown(a) instanceof ProfessionalDetail);
		a.onBackPressed();
		// After coming back from the profile, the test waits for ViewQuotes and its adapter before
		// it builds row 0 again.
		App.waitFor(() -> App.shown(a) instanceof ViewQuotes && ((ListView) a.findViewById(R.id.lvViewQuote)).getAdapter() != null);
		row(a, R.id.lvViewQuote, 0).findViewById(R.id.btnBookProfessional).performClick();
		App.idle();
		assertTrue(App.shown(a) instanceof BillDetail);
		// BillDetail's total is the chosen quote's cost, £32.50.
		App.waitFor(() -> ((TextView) a.findViewById(R.id.tvTotal)).getText().toString().equals("£32.50"));
		App.click(a, R.id.btnProceed);
		App.waitFor(() -> App.shown(a) instanceof AddCardDetail);
		// BookingTest.card fills in the card form. Submits are declined until
		// BookingTest.approve(true), which is switched back off in finally.
		BookingTest.card(a);
		App.click(a, R.id.btnSubmit);
		assertEquals("Your card was declined.", App.alert());
		BookingTest.approve(true);
		try
		{
			App.click(a, R.id.btnSubmit);
			App.waitFor(() -> App.shown(a) instanceof PaymentSuccessful);
		}
		finally
		{
			BookingTest.approve(false);
		}
		// tvTotal on PaymentSuccessful is filled later, so the test waits for any text before
		// checking the "Total Cost:" line.
		App.waitFor(() -> ((TextView) a.findViewById(R.id.tvTotal)).getText().length() > 0);
		assertEquals("Total Cost: £32.50", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
		App.drawer(a, "Bookings & Requests");
		App.waitFor(() -> ((ListView) a.findViewById(R.id.lvBookings)).getAdapter() != null);
		View bk = row(a, R.id.lvBookings, 0);
		assertEquals("£ 32.50", text(bk, R.id.tvPrice));
		// The booking's start text must equal service_date_time of the first entry in the server's
		// getrequests reply for this user.
		assertEquals(App.api("members/getrequests/" + c[1]).getJSONArray("data").getJSONObject(0).getString("service_date_time"), text(bk, R.id.tvDateFrom));
		// The end time is request()'s 10:00 start plus the quote's 40 minutes, which gives 10:40
		// AM.
		assertTrue(text(bk, R.id.tvDateTo).endsWith("10:40 AM"));
	}
}
