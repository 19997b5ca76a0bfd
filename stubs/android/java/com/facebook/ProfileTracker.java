// Stand-in for Facebook's ProfileTracker: told by Profile.setCurrentProfile while tracking.
package com.facebook;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ProfileTracker
{
	static final Set<ProfileTracker> tracking = new LinkedHashSet<>();

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking()
	{
		tracking.add(this);
	}

	public void stopTracking()
	{
		tracking.remove(this);
	}
}
