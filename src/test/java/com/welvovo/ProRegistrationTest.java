/*
 * Walks a new professional from the sign-up form through the five-step registration pager in one
 * test, and after each step checks what the server stored, read back with App.api and flattened by
 * values(). Helpers find a step's fragment by class, fill a service or travel-band row through the
 * list dialog, add media and calendar rows to PhoneProvider, and read the step image. The step
 * position comes from the static ProfRegiStep.currentItemPosition, so the test waits for it before
 * using the next page. A final pass goes back through every step and ends on the calendar screen
 * of ProfessionalActivity.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovo.common.Common;
import com.welvovo.professional.CalendarDetail;
import com.welvovo.professional.ProfessionalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;

import stubs.phone.PhoneProvider;

/** A professional registers: the account form with its postcode look-up, then registration steps 1 to 5. */
@RunWith(RobolectricTestRunner.class)
public class ProRegistrationTest
{
	/**
	 * Image bytes decoded from Base64 and written to the gallery file after the first pick, made
	 * while the file is missing, has been refused.
	 */
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	@Test
	public void professionalRegistersThroughTheFiveSteps() throws Exception
	{
		MainActivity a = App.start();
		App.click(a, R.id.btnProfessionalSignUp);
		App.click(a, R.id.btnRegister);
		// Register on the empty form sets an error on the first name and stays on the registration
		// screen.
		assertNotNull(((EditText) a.findViewById(R.id.etFirstName)).getError());
		assertTrue(App.shown(a) instanceof ProfessionalRegistration);
		// nanoTime keeps the email unused, so registration is not refused on a rerun.
		String email = "pro" + System.nanoTime() + "@example.com";
		App.type(a, R.id.etFirstName, "Nina");
		App.type(a, R.id.etLastName, "Ray");
		App.type(a, R.id.etBusinessName, "Ray Nails");
		App.type(a, R.id.etTelephone, "02079460000");
		App.type(a, R.id.etEmail, email);
		App.type(a, R.id.etPassword, "secret1");
		// The postcode is typed in lower case, and the server stores it as "N1 9GU", as the
		// account check below shows.
		App.type(a, R.id.etPostCode, "n1 9gu");
		App.click(a, R.id.btnLookup);
		Spinner sp = (Spinner) a.findViewById(R.id.spAddress);
		App.waitFor(() -> sp.getAdapter() != null);
		sp.setSelection(1);
		App.idle();
		// The form sits in the activity rather than in a pager page, so the address is read from
		// the flDrawer root.
		assertEquals("7 Canal Walk|Upper Floor||London", address(a.findViewById(R.id.flDrawer)));
		App.click(a, R.id.btnRegister);
		App.waitFor(() -> App.shown(a) instanceof ProfRegiStep);
		String id = Common.getSharedPreferences(a, "userId");
		JSONObject acct = App.api("members/getuseraccountinfo/" + id).getJSONObject("data");
		assertEquals("7 Canal Walk, Upper Floor London N1 9GU 1 51.5308", values(new JSONArray().put(acct), "user_address", "user_city", "user_postCode", "user_type", "user_lat"));

		// 1: services, prices, times and travel bands; nothing chosen is refused first
		View v1 = page(a, ProfRegiStep1.class).getView();
		Spinner group = (Spinner) v1.findViewById(R.id.spGroupService);
		App.waitFor(() -> group.getAdapter() != null && group.getAdapter().getCount() > 1);
		v1.findViewById(R.id.btnNext).performClick();
		// showedToast checks every toast shown so far, so both refusals from the single tap are
		// checked.
		assertTrue(ShadowToast.showedToast("Please select service.") && ShadowToast.showedToast("Please select Distance."));
		service(v1, 1, "Blow Dry", "30");
		v1.findViewById(R.id.btnAddService).performClick();
		LinearLayout services = (LinearLayout) v1.findViewById(R.id.llServices);
		// New rows are added at the end of the container, so the last child is the one just added.
		View row = services.getChildAt(services.getChildCount() - 1);
		service(row, 3, "Manicure", "18");
		((Spinner) row.findViewById(R.id.spEstimateTime)).setSelection(10);
		band(v1, "Up to 5 miles", "20");
		v1.findViewById(R.id.btnAddDistance).performClick();
		LinearLayout bands = (LinearLayout) v1.findViewById(R.id.llDistance);
		// "Up to 5 miles" is stored as distance 5 with isgreatervalue 0, and "Up to 30+ miles" as
		// "30+" with isgreatervalue 1.
		band(bands.getChildAt(bands.getChildCount() - 1), "Up to 30+ miles", "35");
		// An extra service row and an extra band row are added and deleted, and the stored data
		// shows that deleted rows are not sent.
		v1.findViewById(R.id.btnAddService).performClick();
		services.getChildAt(services.getChildCount() - 1).findViewById(R.id.ivDelete).performClick();
		v1.findViewById(R.id.btnAddDistance).performClick();
		bands.getChildAt(bands.getChildCount() - 1).findViewById(R.id.btnDelete).performClick();
		v1.findViewById(R.id.btnNext).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 1);
		JSONObject prof = App.api("members/getprofessionalprofiledetail/" + id).getJSONObject("data");
		assertEquals("Blow Dry 30 30, Manicure 18 60", values(prof.getJSONArray("service_types"), "serviceType_title", "profileServiceType_price", "profileServiceType_time"));
		assertEquals("20 5 0, 35 30+ 1", values(prof.getJSONArray("distance_callout"), "amount", "distance", "isgreatervalue"));

		// 2: working hours on Monday (10:30 from the picker) and Wednesday; the phone's calendar is uploaded
		Robolectric.setupContentProvider(PhoneProvider.class, CalendarContract.AUTHORITY);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 2);
		// The date is two days ahead at 14:00, so the events fall at 14:00, 15:00 and 16:00, each
		// one hour long.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 14, 0, 0);
		event("Dentist", c.getTimeInMillis(), 1);
		// Only Dentist and Gym come back from the server, so events in the calendar that
		// App.googleCalendar returns are left out of the upload.
		event("Team call", c.getTimeInMillis() + 3600000, App.googleCalendar(RuntimeEnvironment.getApplication().getContentResolver()));
		ContentValues local = new ContentValues();
		local.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "No owner");
		// A calendar row with only a display name is inserted, and its id is taken from the
		// returned Uri. Its Gym event is uploaded.
		event("Gym", c.getTimeInMillis() + 7200000, ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, local)));
		ProfRegiStep2 s2 = (ProfRegiStep2) page(a, ProfRegiStep2.class);
		LinearLayout days = (LinearLayout) s2.getView().findViewById(R.id.llWorkdays);
		days.getChildAt(0).findViewById(R.id.tvFrom).performClick();
		App.idle();
		// Tapping From on a day that is not checked opens no time picker.
		assertNull(a.getFragmentManager().findFragmentByTag("Time"));
		((CheckBox) days.getChildAt(0).findViewById(R.id.cb)).setChecked(true);
		((CheckBox) days.getChildAt(2).findViewById(R.id.cb)).setChecked(true);
		days.getChildAt(0).findViewById(R.id.tvFrom).performClick();
		App.idle();
		assertNotNull(a.getFragmentManager().findFragmentByTag("Time"));
		// The picker callback is called directly with 10:30, and it applies to the Monday row
		// whose From was tapped last.
		s2.onTimeSet(null, 10, 30, 0);
		s2.getView().findViewById(R.id.btnSyncCal).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 2);
		assertEquals("Calendar synchronisation successful.", ShadowToast.getTextOfLatestToast());
		prof = App.api("members/getprofessionalprofiledetail/" + id).getJSONObject("data");
		// Monday is stored as day 2 and Wednesday as day 4. Wednesday keeps the default hours of
		// 09:00 to 18:00, and only Monday's start changed.
		assertEquals("2 10:30:00 18:00:00, 4 09:00:00 18:00:00", values(prof.getJSONArray("availabilities"), "availability_dayInWeek", "availability_from", "availability_to"));
		// Calendar.MONTH counts from zero, hence the +1. Private appointments are keyed by the day
		// of the month.
		JSONArray mine = App.api("members/calendar/" + id + "/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1))
				.getJSONObject("data").getJSONObject("private_appointment").getJSONArray("" + c.get(Calendar.DATE));
		assertEquals("Dentist 14:00:00 15:00:00, Gym 16:00:00 17:00:00", values(mine, "detail", "appoinment_starttime", "appoinment_endtime"));

		// 3: title and description, both needed
		View v3 = page(a, ProfRegiStep3.class).getView();
		v3.findViewById(R.id.btnNext).performClick();
		assertNotNull(((EditText) v3.findViewById(R.id.etTitle)).getError());
		((TextView) v3.findViewById(R.id.etTitle)).setText("Nails at home");
		((TextView) v3.findViewById(R.id.etDescription)).setText("Manicures and blow dries.");
		v3.findViewById(R.id.btnNext).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 3);
		prof = App.api("members/getprofessionalprofiledetail/" + id).getJSONObject("data");
		assertEquals("Nails at home Manicures and blow dries.", values(new JSONArray().put(prof.get("profile")), "profile_title", "profile_about"));

		// 4: a photo picked from the gallery is uploaded and shown in the grid; a picked file that is gone is refused
		Robolectric.setupContentProvider(PhoneProvider.class, "media");
		// The file name contains a space, and the file does not exist yet when it is first picked.
		File img = new File(a.getCacheDir(), "nails 1.png");
		View v4 = page(a, ProfRegiStep4.class).getView();
		v4.findViewById(R.id.btnUpload).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(img)));
		// A pick whose file is missing raises this toast instead of uploading.
		assertEquals("There is some Technical problem.", ShadowToast.getTextOfLatestToast());
		Files.write(img.toPath(), PNG);
		v4.findViewById(R.id.btnUpload).performClick();
		// The activity is paused before the result arrives and resumed after it, as when the
		// gallery covers it. These framework methods are not public, so they are called through
		// ReflectionHelpers.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture(img)));
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "gallery closed"));
		// After the resume, the step image still shows step 4.
		assertEquals(R.drawable.step4, tab(a));
		GridView grid = (GridView) v4.findViewById(R.id.gvGallary);
		App.waitFor(() -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
		// The demo layout is hidden once the gallery has a photo.
		assertEquals(View.GONE, v4.findViewById(R.id.llDemo).getVisibility());
		assertEquals(1, App.api("members/getprofessionalprofiledetail/" + id).getJSONObject("data").getJSONArray("profile_photos").length());
		v4.findViewById(R.id.btnNext).performClick();
		// Next on step 4 moves the pager at once, so no wait is needed, unlike steps 1 to 3.
		assertEquals(4, ProfRegiStep.currentItemPosition);

		// 5: upload more, the back arrow and key step back, view profile, open the calendar
		page(a, ProfRegiStep5.class).getView().findViewById(R.id.btnUploadMore).performClick();
		// Upload more returns to the photo step, which is position 3.
		assertEquals(3, ProfRegiStep.currentItemPosition);
		App.click(a, R.id.ivBack);
		assertEquals(2, ProfRegiStep.currentItemPosition);
		assertEquals(R.drawable.step3, tab(a));
		a.onBackPressed();
		assertEquals(1, ProfRegiStep.currentItemPosition);
		page(a, ProfRegiStep2.class).getView().findViewById(R.id.btnSyncCal).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 2);
		page(a, ProfRegiStep3.class).getView().findViewById(R.id.btnNext).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 3);
		page(a, ProfRegiStep4.class).getView().findViewById(R.id.btnNext).performClick();
		page(a, ProfRegiStep5.class).getView().findViewById(R.id.btnViewProfile).performClick();
		// View profile returns the pager to the first step.
		assertEquals(0, ProfRegiStep.currentItemPosition);
		v1 = page(a, ProfRegiStep1.class).getView();
		Spinner group1 = (Spinner) v1.findViewById(R.id.spGroupService);
		App.waitFor(() -> group1.getAdapter() != null && group1.getAdapter().getCount() > 1);
		// Step 1 needs a service and a band before Next goes on, so one of each is filled again on
		// this second pass.
		service(v1, 1, "Blow Dry", "30");
		band(v1, "Up to 5 miles", "20");
		v1.findViewById(R.id.btnNext).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 1);
		page(a, ProfRegiStep2.class).getView().findViewById(R.id.btnSyncCal).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 2);
		page(a, ProfRegiStep3.class).getView().findViewById(R.id.btnNext).performClick();
		App.waitFor(() -> ProfRegiStep.currentItemPosition == 3);
		page(a, ProfRegiStep4.class).getView().findViewById(R.id.btnNext).performClick();
		page(a, ProfRegiStep5.class).getView().findViewById(R.id.btnOpenCalendar).performClick();
		// Open calendar finishes MainActivity, and the next activity is ProfessionalActivity
		// showing CalendarDetail.
		assertTrue(a.isFinishing());
		Activity pro = App.next(a);
		assertTrue(pro instanceof ProfessionalActivity);
		assertTrue(App.shown(pro) instanceof CalendarDetail);
	}

	/** The step image shown above the pages. */
	static int tab(Activity a)
	{
		// Returns the resource id that the step image's drawable was created from, so callers
		// compare it with R.drawable values.
		return shadowOf(((ImageView) a.findViewById(R.id.ivTab)).getDrawable()).getCreatedFromResId();
	}

	static Fragment page(MainActivity a, Class<?> type)
	{
		App.idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f;
		throw new AssertionError("no " + type);
	}

	/** Address lines 1 to 3 and the city, joined with |. */
	static String address(View v)
	{
		String s = "";
		for (int id : new int[] { R.id.etAddress1, R.id.etAddress2, R.id.etAddress3, R.id.etCity })
			s += (s.isEmpty() ? "" : "|") + ((TextView) v.findViewById(id)).getText();
		return s.startsWith("|") ? "|" + s : s;
	}

	/**
	 * Selects the service group, runs queued work so the sub-services load, opens the list dialog
	 * to pick the named service, then types the price into the same row.
	 */
	static void service(View row, int group, String name, String price)
	{
		((Spinner) row.findViewById(R.id.spGroupService)).setSelection(group);
		App.idle();
		row.findViewById(R.id.tvSubService).performClick();
		pick(name);
		((TextView) row.findViewById(R.id.etServicePrice)).setText(price);
	}

	static void band(View row, String distance, String amount)
	{
		// Opens the distance list dialog for this row, and the chosen band and its amount are set
		// in the same row.
		row.findViewById(R.id.tvDistance).performClick();
		pick(distance);
		((TextView) row.findViewById(R.id.etAmount)).setText(amount);
	}

	/** Taps an item of the list dialog that is showing. */
	static void pick(String item)
	{
		App.idle();
		// Services and distances share the same list id, lvSubServices, in their dialogs.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvSubServices);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).equals(item))
			{
				// The row view, its position and an id equal to the position are passed, as a real
				// tap on that row would pass them.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				App.idle();
				return;
			}
		// Fails the test when the dialog has no item equal to the text.
		throw new AssertionError("no " + item);
	}

	static Uri picture(File f)
	{
		// Inserts a media row whose DATA is the file path and returns its content Uri. The file
		// itself is neither read nor checked here.
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** The given keys' values of each object, joined with spaces, objects with commas. */
	static String values(JSONArray a, String... keys) throws Exception
	{
		String s = "";
		for (int i = 0; i < a.length(); i++)
			for (int k = 0; k < keys.length; k++)
				s += (i > 0 && k == 0 ? ", " : k > 0 ? " " : "") + a.getJSONObject(i).get(keys[k]);
		return s;
	}

	static void event(String title, long start, long calendar)
	{
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DTSTART, start);
		// 3600000 ms is one hour, so every event ends one hour after it starts.
		v.put(CalendarContract.Events.DTEND, start + 3600000);
		v.put(CalendarContract.Events.CALENDAR_ID, calendar);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
	}
}
