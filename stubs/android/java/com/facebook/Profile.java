// Stand-in for Facebook's Profile: the signed-in account; setting it notifies the ProfileTrackers.
package com.facebook;

import java.util.ArrayList;

public final class Profile
{
	private static Profile current;
	private final String id, firstName, lastName;

	/**
	 * Unlike the SDK's Profile, this stub has no middle name, full name or link.
	 */
	public Profile(String id, String firstName, String lastName)
	{
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public static Profile getCurrentProfile()
	{
		return current;
	}

	public static void setCurrentProfile(Profile profile)
	{
		Profile old = current;
		current = profile;
		for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.tracking))
			tracker.onCurrentProfileChanged(old, profile);
	}

	public String getId()
	{
		return id;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}
}
