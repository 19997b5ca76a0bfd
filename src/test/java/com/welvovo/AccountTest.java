/*
 * Robolectric tests of the account flows, driven through the App helper. Each test starts
 * MainActivity, types and clicks through screens, and waits for asynchronous replies with
 * App.waitFor. It then checks both what is shown and the account data read back with App.api.
 * Tests that start the app a second time first set the "firstPage" preference to "FirstPage".
 * Facebook login takes its account from facebook.account.* system properties, which the @After
 * method clears.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.welvovo.common.Common;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.customer.CustomerHome;
import com.welvovo.professional.BookingAndRequestPro;
import com.welvovo.professional.ProfessionalActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: start for a returning user, customer sign-up, log out, forgot password, Facebook, location. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	/**
	 * Runs after every test, so Facebook values set by one test cannot reach the next; clearing an
	 * unset property does nothing.
	 */
	@After
	public void noFacebookAccount()
	{
		for (String k : new String[] { "id", "first_name", "last_name", "email", "gender" })
			System.clearProperty("facebook.account." + k);
	}

	@Test
	public void returningUserStartsOnTheirHomeScreen() throws Exception
	{
		App.logIn("alice@example.com", "secret1");
		// The customer id is cleared before each start, so the later assertion proves that this
		// start set it for the logged-in user.
		Localytics.setCustomerId(null);
		Activity c = App.next(App.start());
		assertTrue(c instanceof CustomerActivity);
		assertTrue(App.shown(c) instanceof CustomerHome);
		// The drawer row counts, 8 for a customer and 6 for a professional, check that each home
		// screen built its own menu.
		assertEquals(8, ((ListView) c.findViewById(R.id.lvDrawer)).getCount());
		assertEquals("1", Localytics.getCustomerId());
		ImageView header = (ImageView) c.findViewById(R.id.ivProfile);
		// The profile image loads asynchronously; the wait ends once it is drawn as a rounded
		// drawable.
		App.waitFor(() -> header.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

		Common.setSharedPreferences(c, "firstPage", "FirstPage");
		App.logIn("sophie@example.com", "secret1");
		Localytics.setCustomerId(null);
		Activity p = App.next(App.start());
		assertTrue(p instanceof ProfessionalActivity);
		assertTrue(App.shown(p) instanceof BookingAndRequestPro);
		assertEquals(6, ((ListView) p.findViewById(R.id.lvDrawer)).getCount());
		assertEquals("2", Localytics.getCustomerId());
	}

	@Test
	public void customerSignsUpFromFirstPageAndFromLogInPage() throws Exception
	{
		MainActivity a = App.start();
		App.click(a, R.id.btnSignUp);
		// A bad email with the other fields empty must mark all four fields, so registration
		// checks every field rather than stopping at the first failure.
		App.type(a, R.id.etEmail, "not-an-email");
		App.click(a, R.id.btnRegister);
		for (int id : new int[] { R.id.etFirstName, R.id.etLastName, R.id.etEmail, R.id.etPassword })
			assertNotNull(((EditText) a.findViewById(id)).getError());
		// nanoTime makes the address unique per run, so the server has not seen it and sign-up
		// succeeds.
		String email = "cust" + System.nanoTime() + "@example.com";
		signUp(a, email);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(App.next(a) instanceof CustomerActivity);
		JSONObject me = App.api("members/getuseraccountinfo/" + Common.getSharedPreferences(a, "userId")).getJSONObject("data");
		// The fields are joined with | so one assertion compares them all. user_type must be "0",
		// and user_lat must be "null", since this test gives no location fix.
		assertEquals("Ann Lee|" + email + "|0|null", me.getString("user_name") + "|" + me.getString("user_email") + "|" + me.getString("user_type") + "|" + me.getString("user_lat"));

		Common.setSharedPreferences(a, "firstPage", "FirstPage");
		MainActivity b = App.start();
		App.click(b, R.id.btnLogin);
		App.click(b, R.id.tvRegister);
		assertTrue(App.shown(b) instanceof CustomerRegistration);
		// The same email goes through the log-in page's register link; the server rejects it, and
		// no activity may start.
		signUp(b, email);
		App.waitFor(() -> App.alert() != null);
		assertEquals("This email address is already registered.", App.alert());
		assertEquals(null, shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void logOutFromBothDrawersShowsLogInPageOnce() throws Exception
	{
		Activity c = App.logIn("alice@example.com", "secret1");
		// Logout must finish the activity, and the next one must show the log-in page.
		App.drawer(c, "Logout");
		assertTrue(c.isFinishing());
		MainActivity m = (MainActivity) App.next(c);
		assertTrue(App.shown(m) instanceof LoginPage);
		App.type(m, R.id.etEmail, "sophie@example.com");
		App.type(m, R.id.etPassword, "secret1");
		App.click(m, R.id.btnLogin);
		App.waitFor(m::isFinishing);
		Activity p = App.next(m);
		assertTrue(p instanceof ProfessionalActivity);
		App.drawer(p, "Logout");
		assertTrue(p.isFinishing());
		assertTrue(App.shown(App.next(p)) instanceof LoginPage);
		// A fresh start after logout opens on FirstPage, so the log-in page appears only once,
		// right after logout.
		assertTrue(App.shown(App.start()) instanceof FirstPage);
	}

	@Test
	public void forgottenPasswordIsResetWithTheMailedCode() throws Exception
	{
		String email = "forgot" + System.nanoTime() + "@example.com";
		// The account is made directly through the API, so the test can begin at the log-in page.
		App.api("auth/register", "first_name", "Fay", "last_name", "Doe", "email", email, "password", "secret1", "user_type", "0");
		MainActivity a = App.start();
		App.click(a, R.id.btnLogin);
		App.click(a, R.id.tvForgetPass);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.etEmail)).setText("nobody@example.com");
		d.findViewById(R.id.btnSend).performClick();
		App.waitFor(() -> App.alert() != null);
		assertEquals("Email does not exist in our system.", App.alert());

		App.click(a, R.id.tvForgetPass);
		d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.etEmail)).setText(email);
		d.findViewById(R.id.btnSend).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnSet) != null);
		Dialog v = ShadowDialog.getLatestDialog();
		String code = App.servers.mailedCode(email);
		((TextView) v.findViewById(R.id.etVerificationCode)).setText(code.substring(1) + (code.charAt(0) == '1' ? "2" : "1"));
		((TextView) v.findViewById(R.id.etPass)).setText("newpass1");
		((TextView) v.findViewById(R.id.etConfPass)).setText("newpass2");
		v.findViewById(R.id.btnSet).performClick();
		// The toast appears at once with no wait, so the two passwords are compared on the device
		// before any request is sent.
		assertEquals("New password and Confirm password mismatch.", ShadowToast.getTextOfLatestToast());
		((TextView) v.findViewById(R.id.etConfPass)).setText("newpass1");
		v.findViewById(R.id.btnSet).performClick();
		App.waitFor(() -> App.alert() != null);
		assertEquals("The verification code is not valid.", App.alert());
		// A bad code leaves the reset dialog open for a retry; the alert on top of it is dismissed
		// before that retry.
		assertTrue(v.isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		((TextView) v.findViewById(R.id.etVerificationCode)).setText(code);
		v.findViewById(R.id.btnSet).performClick();
		App.waitFor(() -> App.alert() != null);
		assertEquals("Your password has been changed.", App.alert());
		// Success closes the reset dialog.
		assertTrue(!v.isShowing());

		// Logging in with the new password proves that the change was stored.
		App.type(a, R.id.etEmail, email);
		App.type(a, R.id.etPassword, "newpass1");
		App.click(a, R.id.btnLogin);
		App.waitFor(a::isFinishing);
		assertTrue(App.next(a) instanceof CustomerActivity);
	}

	@Test
	public void facebookSignsUpNewAccountsAndLogsInKnownOnes() throws Exception
	{
		String fb = "" + System.nanoTime(), email = "fb" + fb + "@example.com";
		System.setProperty("facebook.account.id", fb);
		System.setProperty("facebook.account.first_name", "Fred");
		// A non-ASCII last name checks that the name reaches the server and comes back intact.
		System.setProperty("facebook.account.last_name", "Wiśniewski");
		System.setProperty("facebook.account.email", email);
		System.setProperty("facebook.account.gender", "male");
		MainActivity a = App.start();
		App.click(a, R.id.btnLogin);
		App.click(a, R.id.login_button);
		App.waitFor(a::isFinishing);
		assertTrue(App.next(a) instanceof CustomerActivity);
		String id = Common.getSharedPreferences(a, "userId");
		JSONObject me = App.api("members/getuseraccountinfo/" + id).getJSONObject("data");
		assertEquals("Fred Wiśniewski|" + email, me.getString("user_name") + "|" + me.getString("user_email"));
		// The Facebook gender must reach the analytics profile as the "Gender" attribute.
		assertEquals("male", Localytics.getProfileAttributes().get("Gender"));

		// With no email from Facebook, login still succeeds for the known Facebook id and must
		// return the same userId.
		System.clearProperty("facebook.account.email");
		Common.setSharedPreferences(a, "firstPage", "FirstPage");
		MainActivity b = App.start();
		App.click(b, R.id.btnLogin);
		App.click(b, R.id.login_button);
		App.waitFor(b::isFinishing);
		assertTrue(App.next(b) instanceof CustomerActivity);
		assertEquals(id, Common.getSharedPreferences(b, "userId"));

		// A new id with no email must lead to a dialog that asks for an email before the account
		// is made.
		System.setProperty("facebook.account.id", fb + "2");
		Common.setSharedPreferences(a, "firstPage", "FirstPage");
		MainActivity c = App.start();
		App.click(c, R.id.btnSignUp);
		App.click(c, R.id.login_button);
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnNewPass) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText mail = (EditText) d.findViewById(R.id.etEmail);
		// The error appears right after the click, so a malformed address is rejected on the
		// device.
		mail.setText("fred at home");
		d.findViewById(R.id.btnNewPass).performClick();
		assertNotNull(mail.getError());
		// The "2" prefix keeps this address distinct from the first account's.
		mail.setText("2" + email);
		d.findViewById(R.id.btnNewPass).performClick();
		App.waitFor(c::isFinishing);
		assertTrue(App.next(c) instanceof CustomerActivity);
		me = App.api("members/getuseraccountinfo/" + Common.getSharedPreferences(c, "userId")).getJSONObject("data");
		assertEquals("Fred Wiśniewski|2" + email, me.getString("user_name") + "|" + me.getString("user_email"));
	}

	@Test
	public void registrationsSendTheDevicesLocation() throws Exception
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.4);
		fix.setLongitude(-0.2);
		// A last-known GPS fix is in place before sign-up; the new account must store its latitude
		// and longitude.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity a = App.start();
		App.click(a, R.id.btnSignUp);
		String email = "loc" + System.nanoTime() + "@example.com";
		signUp(a, email);
		App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		JSONObject me = App.api("members/getuseraccountinfo/" + Common.getSharedPreferences(a, "userId")).getJSONObject("data");
		assertEquals("51.4 -0.2", me.getDouble("user_lat") + " " + me.getDouble("user_lng"));

		// The fix is cleared, and a new location is supplied only after the professional form is
		// open. Storing 53.5 -2.25 shows that the location is read after that point.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Common.setSharedPreferences(a, "firstPage", "FirstPage");
		MainActivity b = App.start();
		App.click(b, R.id.btnProfessionalSignUp);
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(53.5);
		moved.setLongitude(-2.25);
		shadowOf(lm).simulateLocation(moved);
		App.idle();
		App.type(b, R.id.etFirstName, "Pat");
		App.type(b, R.id.etLastName, "Moss");
		App.type(b, R.id.etTelephone, "01612345678");
		App.type(b, R.id.etEmail, "2" + email);
		App.type(b, R.id.etPassword, "secret1");
		App.type(b, R.id.etPostCode, "M1 1AE");
		App.type(b, R.id.etAddress1, "1 Mill Lane");
		App.type(b, R.id.etCity, "Manchester");
		App.click(b, R.id.btnRegister);
		// Professional registration must go on to the ProfRegiStep screen inside the same
		// activity.
		App.waitFor(() -> App.shown(b) instanceof ProfRegiStep);
		me = App.api("members/getuseraccountinfo/" + Common.getSharedPreferences(b, "userId")).getJSONObject("data");
		assertEquals("53.5 -2.25", me.getDouble("user_lat") + " " + me.getDouble("user_lng"));
	}

	/**
	 * Fills the four customer sign-up fields with fixed values and submits; only the email differs
	 * between callers.
	 */
	static void signUp(Activity a, String email)
	{
		App.type(a, R.id.etFirstName, "Ann");
		App.type(a, R.id.etLastName, "Lee");
		App.type(a, R.id.etEmail, email);
		App.type(a, R.id.etPassword, "secret1");
		App.click(a, R.id.btnRegister);
	}
}
