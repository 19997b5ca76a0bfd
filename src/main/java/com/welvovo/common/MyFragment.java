/*
 * Fragment base that HttpConnection calls back with a response or a failure status.
 */
package com.welvovo.common;

import android.support.v4.app.Fragment;

public abstract class MyFragment extends Fragment
{
	public abstract void processrequest(String result, String requestedfor)throws Exception;
	public abstract void processFailure(int statusCode);
}
