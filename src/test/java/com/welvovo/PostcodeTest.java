/*
 * Runs the postcode look-up on three customer screens: the profile, the address page of Make a
 * Request, and the bill reached by booking a newly created professional. lookUp types a code,
 * presses look-up, waits for the spinner to get a new adapter, selects a row and reads the address
 * back with ProRegistrationTest.address. tapRow waits until a list holds enough rows and then
 * clicks one. The bill test first creates its professional through App.api calls for registration,
 * services and availability.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvovo.customer.MakeRequest;
import com.welvovo.others.UserProfile;
import com.welvovo.payment.BillDetail;
import com.welvovo.professional.ProfessionalDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Postcode look-up on the customer's screens: picking an address fills lines 1 to 3 and the city. */
@RunWith(RobolectricTestRunner.class)
public class PostcodeTest
{
	/** Looks the postcode up on the shown screen and picks the address at this position. */
	static String lookUp(Activity a, int postcodeId, String postcode, int pick) throws Exception
	{
		View v = App.shown(a).getView();
		Spinner sp = (Spinner) v.findViewById(R.id.spAddress);
		// The old adapter is kept so the wait needs a new one. Otherwise a second look-up on the
		// same screen would pass at once on the previous results.
		Object before = sp.getAdapter();
		App.type(a, postcodeId, postcode);
		v.findViewById(R.id.btnLookup).performClick();
		App.waitFor(() -> sp.getAdapter() != before && sp.getAdapter().getCount() > 0);
		// The selection is handled by the app once the queue runs idle, and that is what fills the
		// address fields.
		sp.setSelection(pick);
		App.idle();
		return ProRegistrationTest.address(v);
	}

	@Test
	public void lookUpOnProfileAndRequestScreensFillsTheAddress() throws Exception
	{
		Activity c = App.logIn("alice@example.com", "secret1");
		App.click(c, R.id.ivProfile);
		assertTrue(App.shown(c) instanceof UserProfile);
		assertEquals("23 Brick Row|||Spitalfields, London", lookUp(c, R.id.etPostCode, "e1 6an", 1));
		assertEquals("Flat 3|14 Market Street||London", lookUp(c, R.id.etPostCode, "SW1A 1AA", 2));

		App.drawer(c, "Make a Request");
		assertTrue(App.shown(c) instanceof MakeRequest);
		// Next moves the request to the page that holds the postcode field, whose id is etPostcode
		// here.
		App.click(c, R.id.btnNext);
		assertEquals("7 Canal Walk|Upper Floor||London", lookUp(c, R.id.etPostcode, "N1 9GU", 1));
		// Back leaves the request screen after the check.
		c.onBackPressed();
	}

	/** Taps the row at this position of a list on the shown screen, once the list has rows. */
	static void tapRow(Activity a, int listId, int position) throws Exception
	{
		// The list may not exist yet, so its presence, its adapter and a row count above the
		// position are all checked.
		App.waitFor(() -> a.findViewById(listId) != null && ((ListView) a.findViewById(listId)).getAdapter() != null
				&& ((ListView) a.findViewById(listId)).getAdapter().getCount() > position);
		ListView lv = (ListView) a.findViewById(listId);
		// The row view is built through the adapter and clicked, so it fires the row's own click
		// listener rather than the ListView's item click.
		lv.getAdapter().getView(position, null, lv).performClick();
		App.idle();
	}

	@Test
	public void lookUpOnTheBillFillsTheAddress() throws Exception
	{
		// The nanoTime suffix makes the name unique, so the search returns only this professional
		// as row 0.
		String name = "Zoe" + System.nanoTime();
		String id = App.api("auth/register", "first_name", name, "last_name", "Hart", "email", name + "@example.com", "password", "secret1", "user_type", "1")
				.getJSONObject("data").getString("user_id");
		// Services, prices and times are sent as JSON array strings, with one travel band of 10
		// for 10 miles.
		App.api("members/updateprofessionalservices", "user_id", id, "service_type_id", "[\"1\"]", "service_price", "[\"20\"]", "service_time", "[\"30\"]",
				"distance_callout", "[{\"amount\":\"10\",\"distance\":\"10\",\"isgreatervalue\":0}]");
		// Day keys 1 to 7 all start at 09:00. The end times come from replacing "09:" with "17:",
		// so "09:00" becomes "17:00".
		String from = "{\"1\":\"09:00\",\"2\":\"09:00\",\"3\":\"09:00\",\"4\":\"09:00\",\"5\":\"09:00\",\"6\":\"09:00\",\"7\":\"09:00\"}";
		App.api("members/updateprofessionalavailibility", "user_id", id, "availability_start_time", from, "availability_end_time", from.replace("09:", "17:"));
		Activity c = App.logIn("alice@example.com", "secret1");
		App.type(c, R.id.etSearch, name);
		((EditText) c.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		tapRow(c, R.id.lvProfessionals, 0);
		assertTrue(App.shown(c) instanceof ProfessionalDetail);
		// The first service, then Book, then the first time slot lead to the bill screen.
		tapRow(c, R.id.lvServices, 0);
		App.click(c, R.id.btnBook);
		tapRow(c, R.id.lvTime, 0);
		assertTrue(App.shown(c) instanceof BillDetail);
		assertEquals("4 Bell Yard|||London", lookUp(c, R.id.etPostCode, "EC1A 1BB", 1));
	}
}
