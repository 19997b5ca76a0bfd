// Stand-in for Facebook's AccessToken.
package com.facebook;

public final class AccessToken
{
	private static AccessToken current;
	private final String token, userId;

	public AccessToken(String token, String userId)
	{
		this.token = token;
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken)
	{
		current = accessToken;
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}
}
