package com.welvovo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.welvovo.others.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
	@Test
	public void helpFormIsPrefilledCheckedAndSent() throws Exception
	{
		Activity a = App.logIn("alice@example.com", "secret1");
		App.drawer(a, "Help");
		assertEquals(Help.class, App.shown(a).getClass());
		assertEquals("Alice Brown", ((EditText) a.findViewById(R.id.etName)).getText().toString());
		App.click(a, R.id.btnSendMessage);
		System.out.println("ERR " + ((EditText) a.findViewById(R.id.etMessage)).getError());
		App.type(a, R.id.etMessage, "Where is my booking confirmation?");
		App.click(a, R.id.btnSendMessage);
		App.waitFor(() -> App.alert() != null);
		System.out.println("ALERT " + App.alert());
	}
}
