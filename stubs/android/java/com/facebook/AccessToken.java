// Stand-in for Facebook's AccessToken.
package com.facebook;

public final class AccessToken
{
}
