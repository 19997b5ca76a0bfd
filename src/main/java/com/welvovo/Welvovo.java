/*
 * Application class that registers Localytics lifecycle callbacks at startup, so every activity is
 * tracked.
 */
package com.welvovo;

import android.app.Application;

import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

public class Welvovo extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
	}
}
