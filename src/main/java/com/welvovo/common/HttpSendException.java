/*
 * Posts form parameters to Common.URL_WELVOVO plus a url on an AsyncTask, with the same
 * three-minute timeouts as HttpConnection. It has no receiver: onPostExecute only logs the result.
 * The context is held per instance, not shared statically. When the device is offline,
 * doInBackground returns null, which is logged as "Response:null". Parameters must be set before
 * execute, because the entity is always built from them.
 */
package com.welvovo.common;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpSendException extends AsyncTask<String, String, String>
{
	private DefaultHttpClient httpclient;
	HttpEntity resEntity;
	ArrayList<NameValuePair> params;
	String urlAppend = "";
	String requestedfor = "";
	Context context;

	public HttpSendException(Context context)
	{
		this.context = context;
	}

	public String getUrl()
	{
		return urlAppend;
	}

	public void setUrl(String url)
	{
		this.urlAppend = url;
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			// This only alerts; doInBackground checks connectivity again and sends nothing when
			// offline.
			if (!Common.isConnectingToInternet(context))
			{
				Common.showalert("Please check your internet settings", context);
			}
			super.onPreExecute();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String outPut)
	{
		// Logged under the "HttpConnection" tag; the result goes nowhere else.
		Common.myLog("HttpConnection", "Response:" + outPut);
	}

	@Override
	protected String doInBackground(String... arg0)
	{
		String result = "Exception";
		if (!Common.isConnectingToInternet(context))
		{
			// Unlike the failure paths, this returns null rather than "Exception".
			return null;
		}
		if (httpclient == null)
		{
			httpclient = new DefaultHttpClient();
		}
		int timeoutConnection = 180 * 1000;
		int requesttimeout = 180 * 1000;
		int timeoutSocket = 180 * 1000;
		// The url is appended to Common.URL_WELVOVO with no separator, exactly as given to setUrl.
		String url = Common.URL_WELVOVO + getUrl();
		HttpPost httppost = new HttpPost(url);
		Common.myLog("HttpConnection", "Url:" + url);
		HttpParams httpParameters = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParameters, requesttimeout);
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient.setParams(httpParameters);
		try
		{
			// With no charset argument, the form is encoded with HttpClient's default ISO-8859-1,
			// unlike HttpConnection's UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response;
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				if (response != null) {
					resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity).trim();
				}
			} else if (response.getStatusLine().getStatusCode() == 400 && requestedfor.equals("getAddress")) {
				return "400";
			} else result = "Exception";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = "Exception";
		}
		finally
		{
			// Runs on every path and shuts down the client's connection manager after the single
			// request.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	public String getRequestedfor()
	{
		return requestedfor;
	}

	public void setRequestedfor(String requestedfor)
	{
		this.requestedfor = requestedfor;
	}

	public ArrayList<NameValuePair> getParams()
	{
		return params;
	}

	public void setParams(ArrayList<NameValuePair> params)
	{
		this.params = params;
	}
}
