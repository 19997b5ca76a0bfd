// Stand-in for Facebook's LoginButton: on click signs in the account the facebook.account.* properties name.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button
{
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context)
	{
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnClickListener(v -> logIn());
	}

	public void setFragment(Fragment fragment)
	{
	}

	/**
	 * Ignored in this stub. The SDK button asks the user for these permissions at login.
	 */
	public void setReadPermissions(List<String> permissions)
	{
	}

	/**
	 * This stub ignores callbackManager; the SDK routes login results through it.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callback = callback;
	}

	private void logIn()
	{
		if (callback == null)
			return;
		String id = System.getProperty("facebook.account.id", "");
		if (id.isEmpty())
		{
			callback.onError(new FacebookException("No Facebook account set (facebook.account.id)."));
			return;
		}
		AccessToken token = new AccessToken();
		Profile.setCurrentProfile(new Profile(id, System.getProperty("facebook.account.first_name", ""),
				System.getProperty("facebook.account.last_name", "")));
		callback.onSuccess(new LoginResult(token));
	}
}
