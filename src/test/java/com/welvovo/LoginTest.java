/*
 * Tests log-in and the postcode look-up from the main activity. A customer and a professional each
 * land on the activity of their own type, wrong details and a missing network each raise an alert,
 * and a look-up first fills the address spinner and then refuses an unknown code.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.welvovo.common.Common;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in and postcode look-up against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void emailLogInOpensTheActivityOfTheUsersType() throws Exception
	{
		assertTrue(App.logIn("alice@example.com", "secret1") instanceof CustomerActivity);
		// a new process starts on the saved customer; back on the main screen, back leaves it
		MainActivity.mFragmentManager = null;
		MainActivity m = App.start();
		m.onBackPressed();
		assertTrue(m.isFinishing());
		// The firstPage preference is set back to FirstPage before the second log-in.
		Common.setSharedPreferences(RuntimeEnvironment.getApplication(), "firstPage", "FirstPage");
		assertTrue(App.logIn("sophie@example.com", "secret1") instanceof ProfessionalActivity);
	}

	@Test
	public void wrongDetailsAreRefused() throws Exception
	{
		Activity a = App.logIn("alice@example.com", "wrong-password");
		assertEquals("The login details you provided were not recognised.", App.alert());
		assertTrue(!a.isFinishing());
		// with no network the request fails as a failure
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		App.click(a, R.id.btnLogin);
		App.waitFor(() -> "There is some technical problem.".equals(App.alert()));
	}

	@Test
	public void postcodeLookUpFillsTheAddressesAndRefusesAnUnknownPostcode() throws Exception
	{
		MainActivity a = App.start();
		App.click(a, R.id.btnProfessionalSignUp);
		Spinner addresses = (Spinner) a.findViewById(R.id.spAddress);
		App.type(a, R.id.etPostCode, "EC1A 1BB");
		App.click(a, R.id.btnLookup);
		// The wait passes only when the spinner has more than one row, not just when an adapter
		// exists.
		App.waitFor(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() > 1);
		App.type(a, R.id.etPostCode, "ZZ9 9ZZ");
		App.click(a, R.id.btnLookup);
		// The second look-up reuses the same screen, so the check waits for an alert instead of a
		// spinner change.
		App.waitFor(() -> App.alert() != null);
		assertEquals("Post code is not recognisable.", App.alert());
	}
}
