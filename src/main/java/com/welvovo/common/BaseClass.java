/*
 * Callback through which HttpConnection hands back a response body and its request tag.
 */
package com.welvovo.common;

public interface BaseClass
{
	public void httpResponse(String result, String requestedfor) throws Exception;
}
