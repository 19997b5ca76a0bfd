// Stand-in for Facebook's Graph API "me" request: answers the account the facebook.account.* properties name.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final GraphJSONObjectCallback callback;

	private GraphRequest(GraphJSONObjectCallback callback)
	{
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(callback);
	}

	/**
	 * This stub ignores the parameters, such as the requested fields. The SDK sends them to the
	 * Graph API, while here the same fields come back every time.
	 */
	public void setParameters(Bundle parameters)
	{
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			JSONObject me = new JSONObject();
			try
			{
				String first = System.getProperty("facebook.account.first_name", "");
				String last = System.getProperty("facebook.account.last_name", "");
				String email = System.getProperty("facebook.account.email", "");
				me.put("id", System.getProperty("facebook.account.id", ""));
				me.put("name", (first + " " + last).trim());
				me.put("first_name", first);
				me.put("last_name", last);
				if (!email.isEmpty())
					me.put("email", email);
				me.put("gender", System.getProperty("facebook.account.gender", ""));
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
			callback.onCompleted(me, new GraphResponse());
		});
	}
}
