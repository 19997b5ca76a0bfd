/*
 * Checks where a fresh start lands. With no saved page, the app shows FirstPage, and each of its
 * three buttons opens its screen and comes back with a back-stack pop. A saved firstPage of Login
 * opens LoginPage on the next start, and a further start shows FirstPage again.
 */
package com.welvovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.welvovo.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstStartShowsFirstPageWhoseButtonsOpenTheirScreens() throws Exception
	{
		MainActivity a = App.start();
		assertTrue(App.shown(a) instanceof FirstPage);
		int[] buttons = { R.id.btnLogin, R.id.btnSignUp, R.id.btnProfessionalSignUp };
		Class<?>[] screens = { LoginPage.class, CustomerRegistration.class, ProfessionalRegistration.class };
		for (int i = 0; i < buttons.length; i++)
		{
			App.click(a, buttons[i]);
			assertTrue(screens[i].isInstance(App.shown(a)));
			// popBackStackImmediate brings FirstPage back before the next button is tried.
			a.getSupportFragmentManager().popBackStackImmediate();
			assertTrue(App.shown(a) instanceof FirstPage);
		}
		// the sign-up screens asked for location updates, and leaving them stops those
		App.idle();
		assertTrue(shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void savedLoginStartShowsLoginPageOnce() throws Exception
	{
		Common.setSharedPreferences(RuntimeEnvironment.getApplication(), "firstPage", "Login");
		assertTrue(App.shown(App.start()) instanceof LoginPage);
		assertTrue(App.shown(App.start()) instanceof FirstPage);
	}
}
