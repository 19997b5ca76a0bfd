/*
 * Runs one HTTP request on an AsyncTask. onPreExecute checks connectivity and may show a progress
 * dialog. doInBackground builds the POST or GET, applies three-minute timeouts, attaches a form or
 * multipart body and returns the trimmed body or the "Exception" marker. onPostExecute routes that
 * string to the caller. All setters must be called before execute, because doInBackground reads
 * the fields directly. The static context is shared by every instance.
 */
package com.welvovo.common;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Each instance runs one request. It is a POST to Common.URL_WELVOVO plus the url, or, when
 * isHttpGet is set, a GET to the address service. The result goes to the delegate or to the
 * fragment, depending on isActivity.
 */
public class HttpConnection extends AsyncTask<String, String, String>
{
	public DefaultHttpClient httpclient;
	HttpEntity resEntity;
	ArrayList<NameValuePair> params;
	/**
	 * Read from the welvovo.address.url system property, with the shown address as default; GET
	 * mode appends the url and the api-key query to it.
	 */
	String addressUrl = System.getProperty("welvovo.address.url", "https://api.getAddress.io/v2/uk/");
	String urlAppend = "";
	Boolean isloading = false;
	Boolean isParams = false;
	Boolean imageUploading = false;
	String requestedfor = "";
	BaseClass delegate;
	String userAgent = System.getProperty("http.agent");
	int isActivity = 0;
	/**
	 * context is static, so the most recent constructor or setter decides which one every instance
	 * uses; frgmnt belongs to this request.
	 */
	static Context context;
	MultipartEntityBuilder mBuilder;
	MyFragment frgmnt;
	boolean isHttpGet = false;
	/**
	 * Copied into the Content-type header, because the multipart header is set by hand instead of
	 * taken from the builder.
	 */
	String boundary = "";

	// Constructor from Activity
	public HttpConnection(BaseClass delegate, Context context)
	{
		this.delegate = delegate;
		HttpConnection.context = context;
		// 1 routes results to delegate; 0 routes them to frgmnt.
		isActivity = 1;
	}

	// Constructor from Fragment

	public HttpConnection(MyFragment fragment, Context context)
	{
		frgmnt = fragment;
		HttpConnection.context = context;
		isActivity = 0;
	}

	public MultipartEntityBuilder getBuilder()
	{
		return mBuilder;
	}

	/**
	 * Switches the request to multipart; the builder's entity replaces any form entity attached
	 * from setParams.
	 */
	public void setBuilder(MultipartEntityBuilder builder, String boundary)
	{
		mBuilder = builder;
		imageUploading = true;
		this.boundary = boundary;
	}

	public boolean isHttpGet()
	{
		return isHttpGet;
	}

	/**
	 * GET mode sends only the url; no body is attached.
	 */
	public void setHttpGet(boolean isHttpGet)
	{
		this.isHttpGet = isHttpGet;
	}

	public String getUrl()
	{
		return urlAppend;
	}

	public void setUrl(String url)
	{
		this.urlAppend = url;
	}

	public MyFragment getFrgmnt()
	{
		return frgmnt;
	}

	public void setFrgmnt(MyFragment frgmnt)
	{
		this.frgmnt = frgmnt;
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			// Going offline only raises an alert here; the task still runs, and doInBackground
			// repeats the check and returns the marker.
			if (!Common.isConnectingToInternet(context))
			{
				Common.showalert("Please check your internet settings", context);
			}
			else
			{
				// The dialog is keyed by requestedfor and is stopped here only on failure paths.
				if (isloading)
					Common.startProgressDialouge(context, getRequestedfor());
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
		Common.myLog("HttpConnection", "Response:" + outPut);
		try
		{
			// Only the exact marker counts as failure, so the "400" returned for a getAddress bad
			// request reaches the receiver as a normal result.
			if (!"Exception".equals(outPut))
			{
				if (isActivity == 0)
				{
					// isActivity picks the receiver set by the constructor that was used: 0 for
					// the fragment, 1 for the delegate.
					frgmnt.processrequest(outPut, requestedfor);
				}
				else if (isActivity == 1)
				{
					delegate.httpResponse(outPut, requestedfor);
				}
			}
			else
			{
				Common.stopProgressDialouge(requestedfor);
				Common.showalert("There is some technical problem.", context);
				// Every failure is reported to a fragment as 404, whatever the real status was; a
				// delegate has no failure callback.
				if (isActivity == 0)
					frgmnt.processFailure(404);
			}
		}
		catch(Exception e)
		{
			// Exceptions thrown by the receiver while it handles a result end here, and the dialog
			// is stopped.
			e.printStackTrace();
			Common.stopProgressDialouge(requestedfor);
		}

	}

	@Override
	protected String doInBackground(String... arg0)
	{
		// Every path that does not reach a 200 body or the getAddress 400 case returns this
		// marker.
		String result = "Exception";

		// When offline, this returns the failure marker without sending anything; onPreExecute has
		// already shown the alert.
		if (!Common.isConnectingToInternet(context))
		{
			return result;
		}
		if (httpclient == null)
		{
			// The client is created only if none was assigned to the public field beforehand.
			httpclient = new DefaultHttpClient();
		}

		// 180 * 1000 ms is 180000 ms, three minutes each for the pool wait, the connect and the
		// socket read.
		int timeoutConnection = 180 * 1000;
		int requesttimeout = 180 * 1000;
		int timeoutSocket = 180 * 1000;

		HttpPost httppost = null;
		HttpGet httpGet = null;

		try
		{
			if (!isHttpGet)
			{
				// The url is appended to Common.URL_WELVOVO with no separator added.
				String url = Common.URL_WELVOVO + getUrl();
				httppost = new HttpPost(url);
				Common.myLog("HttpConnection", "Url:" + url);
			}
			else
			{
				// The key is added after the url, so a url that already has a query string would
				// end up with a second "?".
				addressUrl = addressUrl + getUrl() + "?api-key=YOUR_API_KEY";
				httpGet = new HttpGet(addressUrl);
				// Log the address without the api key
				Common.myLog("HttpConnection", "Url:" + addressUrl.substring(0, addressUrl.lastIndexOf("?api-key=")));
			}

			HttpParams httpParameters = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParameters, requesttimeout);
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient.setParams(httpParameters);

			// Form fields are encoded as UTF-8.
			if (isParams)
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			if (imageUploading)
			{
				httppost.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);
				httppost.setEntity(mBuilder.build());
			}

			HttpResponse response;
			if (!isHttpGet)
				response = httpclient.execute(httppost);
			else
			{
				response = httpclient.execute(httpGet);
			}

			// Only status 200 yields the body; a 400 is passed through as "400" only when
			// requestedfor is "getAddress".
			if (response.getStatusLine().getStatusCode() == 200)
			{
				if (response != null)
				{
					resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity).trim();
				}
			}
			else if (response.getStatusLine().getStatusCode() == 400 && requestedfor.equals("getAddress"))
			{
				return "400";
			}
			else result = "Exception";
		}

		catch(Exception e)
		{
			// Any thrown error, including a timeout, stops the dialog and falls back to the
			// marker.
			Common.stopProgressDialouge(requestedfor);
			e.printStackTrace();
			result = "Exception";
		}
		finally
		{
			// Runs on every path, including the early "400" return, and closes the client's
			// connections after this one request.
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

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Changes the context for all instances, including tasks already running.
	 */
	public static void setContext(Context context)
	{
		HttpConnection.context = context;
	}

	public ArrayList<NameValuePair> getParams()
	{
		return params;
	}

	public void setParams(ArrayList<NameValuePair> params)
	{
		// The flag stays set once called, and form encoding is attempted in doInBackground.
		isParams = true;
		this.params = params;
	}

	public Boolean getIsloading()
	{
		return isloading;
	}

	public void setIsloading(Boolean isloading)
	{
		this.isloading = isloading;
	}

}
