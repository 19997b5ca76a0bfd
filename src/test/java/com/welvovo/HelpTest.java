/*
 * Tests two drawer entries for a logged-in customer. FAQ shows its fragment with a matching action
 * bar title. The help form is prefilled from the account, marks a short phone number and a short
 * message with field errors without sending, and then shows a thank-you alert once valid text is
 * sent. The title is read with CustomerDetailsTest.title.
 */
package com.welvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.welvovo.others.FAQ;
import com.welvovo.others.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FAQ and the help form from the customer's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
	@Test
	public void faqShowsItsPageUnderItsTitle() throws Exception
	{
		Activity a = App.logIn(RequestsTest.register()[0], "secret1");
		App.drawer(a, "FAQ");
		assertTrue(App.shown(a) instanceof FAQ);
		assertEquals("FAQ", CustomerDetailsTest.title(a));
	}

	@Test
	public void helpFormIsPrefilledCheckedAndSent() throws Exception
	{
		Activity a = App.logIn(RequestsTest.register()[0], "secret1");
		App.drawer(a, "Help");
		assertTrue(App.shown(a) instanceof Help);
		assertEquals("Help", CustomerDetailsTest.title(a));
		// The fields are found from the activity rather than the fragment, so these ids must
		// appear only once in the shown layout.
		EditText name = (EditText) a.findViewById(R.id.etName), phone = (EditText) a.findViewById(R.id.etNumber), message = (EditText) a.findViewById(R.id.etMessage);
		assertEquals("Cara Quinn", name.getText().toString());
		assertEquals("07700900123", phone.getText().toString());
		App.type(a, R.id.etNumber, "0770090");
		App.type(a, R.id.etMessage, "Hello");
		App.click(a, R.id.btnSendMessage);
		// A single tap sets both errors, so each field is checked on its own and not only the
		// first one that fails.
		assertEquals("Phone number must be at least 11 characters", phone.getError().toString());
		assertEquals("Message must be at least 15 characters", message.getError().toString());
		// No alert appears at this point, which means nothing was sent while the fields were
		// invalid.
		assertNull(App.alert());
		App.type(a, R.id.etNumber, "07700900123");
		App.type(a, R.id.etMessage, "Where is my booking confirmation?");
		App.click(a, R.id.btnSendMessage);
		App.waitFor(() -> App.alert() != null);
		assertEquals("Thank you, your message has been sent.", App.alert());
	}
}
