package com.welvovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvovo.common.Common;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.server.StubServers;

/** Starts the replacement servers once, starts the app as Android does, and waits for its answers. */
public final class App
{
	static StubServers servers;

	static synchronized void servers() throws Exception
	{
		if (servers == null)
		{
			servers = StubServers.start(0);
			servers.applySettings();
		}
	}

	static MainActivity start() throws Exception
	{
		servers();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The activity that the given one started, created and resumed. */
	static Activity next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from LoginPage and returns the activity the log-in opened. */
	static Activity logIn(String email, String password) throws Exception
	{
		MainActivity a = start();
		click(a, R.id.btnLogin);
		type(a, R.id.etEmail, email);
		type(a, R.id.etPassword, password);
		click(a, R.id.btnLogin);
		waitFor(() -> a.isFinishing() || alert() != null);
		return a.isFinishing() ? next(a) : a;
	}

	/** The screen shown in the activity's content frame. */
	static Fragment shown(Activity a)
	{
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.flDrawer);
	}

	/** Taps the drawer row with this label. */
	static void drawer(Activity a, String label)
	{
		ListView lv = (ListView) a.findViewById(R.id.lvDrawer);
		for (int i = 0; i < lv.getCount(); i++)
		{
			if (lv.getItemAtPosition(i).toString().equals(label))
			{
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row " + label);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (HttpConnection answers on a background thread). */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text)
	{
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text of the latest alert that Common.showalert put up, or null. */
	static String alert()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		View v = d.findViewById(R.id.tvAlertMessage);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Adds a Google calendar to the phone and returns its id. */
	static long googleCalendar(ContentResolver r)
	{
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@group.calendar.google.com");
		return ContentUris.parseId(r.insert(CalendarContract.Calendars.CONTENT_URI, v));
	}

	/** Posts form fields (name, value, ...) to a backend path, as the app does, and returns the reply. */
	static JSONObject api(String path, String... form) throws Exception
	{
		servers();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("welvovo.url") + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = c.getInputStream())
		{
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The path that answerNext answered. */
	static volatile String answered;

	/** Answers the app's next backend call as a failing server does, then points the app back at the backend. */
	static HttpServer answerNext(int status, String body) throws Exception
	{
		String backend = Common.URL_WELVOVO;
		answered = null;
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex ->
		{
			Common.URL_WELVOVO = backend;
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
			answered = ex.getRequestURI().getPath();
		});
		s.start();
		Common.URL_WELVOVO = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		return s;
	}
}
