// Stand-in for Facebook's CallbackManager: results go straight to the callbacks, so there is nothing to route.
package com.facebook;

import android.content.Intent;

public class CallbackManager
{
	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
