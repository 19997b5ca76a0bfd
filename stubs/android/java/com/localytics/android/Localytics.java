// Stand-in for the Localytics analytics and push SDK: records what it is told and logs it.
package com.localytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Localytics
{
	public enum ProfileScope
	{
		ORGANIZATION, APPLICATION
	}

	private static final String TAG = "Localytics";
	private static final List<String> events = new ArrayList<>();
	private static final Map<String, Object> profileAttributes = new LinkedHashMap<>();
	private static String customerId;

	/**
	 * Only logs the sender id; the Localytics SDK registers the device for push messages.
	 */
	public static void registerPush(String senderId)
	{
		Log.i(TAG, "registerPush " + senderId);
	}

	public static void tagEvent(String event)
	{
		events.add(event);
		Log.i(TAG, "tagEvent " + event);
	}

	public static void setCustomerId(String id)
	{
		customerId = id;
		Log.i(TAG, "setCustomerId " + id);
	}

	public static void setCustomerFullName(String name)
	{
		Log.i(TAG, "setCustomerFullName " + name);
	}

	public static void setCustomerEmail(String email)
	{
		Log.i(TAG, "setCustomerEmail " + email);
	}

	/**
	 * The scope is only logged, so a name set under both scopes keeps one value here; Localytics
	 * keeps each scope apart.
	 */
	public static void setProfileAttribute(String name, String value, ProfileScope scope)
	{
		profileAttributes.put(name, value);
		Log.i(TAG, "setProfileAttribute " + scope + " " + name + "=" + value);
	}

	public static void addProfileAttributesToSet(String name, String[] values, ProfileScope scope)
	{
		addToSet(name, Arrays.asList(values), scope);
	}

	public static void addProfileAttributesToSet(String name, long[] values, ProfileScope scope)
	{
		List<Object> list = new ArrayList<>();
		for (long v : values)
			list.add(v);
		addToSet(name, list, scope);
	}

	public static void addProfileAttributesToSet(String name, Date[] values, ProfileScope scope)
	{
		addToSet(name, Arrays.asList(values), scope);
	}

	@SuppressWarnings("unchecked")
	private static void addToSet(String name, List<?> values, ProfileScope scope)
	{
		Object set = profileAttributes.get(name);
		if (!(set instanceof List))
			profileAttributes.put(name, set = new ArrayList<>());
		((List<Object>) set).addAll(values);
		Log.i(TAG, "addProfileAttributesToSet " + scope + " " + name + "+=" + values);
	}

	public static List<String> getEvents()
	{
		return events;
	}

	public static Map<String, Object> getProfileAttributes()
	{
		return profileAttributes;
	}

	public static String getCustomerId()
	{
		return customerId;
	}
}
