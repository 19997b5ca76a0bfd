// Stand-in for Facebook's Sharer.
package com.facebook.share;

public interface Sharer
{
	final class Result
	{
	}
}
