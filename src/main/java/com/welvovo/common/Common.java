/*
 * Static helpers and app-wide state shared by the screens. They cover preferences, one progress
 * dialog keyed by request name, exception reports to the server, EditText checks and filters,
 * spinner filling with key lookup, JSON arrays built from view contents, and date, number and
 * layout math. The progress calls run in pairs: startProgressDialouge records a key, and
 * stopProgressDialouge closes the dialog only for that key. fillServiceSpinner and
 * fillSubServiceSpinner store the lists that getServiceId and getSubServiceId later index by
 * spinner position. The public static fields hold selection state that screens read and write
 * directly.
 */
package com.welvovo.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.bean.Services;
import com.welvovo.bean.SetKeyValueCombo;

/**
 * Shared state and helpers of the app.
 */
public class Common
{
	/**
	 * The welvovo.url system property overrides this base URL; without it, the default is used.
	 */
	public static String URL_WELVOVO = System.getProperty("welvovo.url", "http://127.0.0.1:8080/api/");

	public static MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
	public static ArrayList<Services> professionalServiceList = new ArrayList<Services>();
	public static ArrayList<String> selectedServices = new ArrayList<String>();
	public static String lastVisitedProfessoinalId = "";
	public static String selectedServiceId = "";
	public static Calendar selectedDate = Calendar.getInstance();
	public static JSONArray jArrayProfTravelDistance = new JSONArray();
	public static double profLat;
	public static double profLong;
	public static int totalServiceHeader;

	private static FragmentManager mFragmentManager;
	private static Dialog progressDialog;
	/**
	 * Key of the request that opened the current dialog; stopProgressDialouge compares against it.
	 */
	private static String progressKey;
	/**
	 * Both lists hold the placeholder at index 0, so a list index equals the spinner position that
	 * shows it.
	 */
	private static ArrayList<SetKeyValueCombo> serviceList = new ArrayList<SetKeyValueCombo>();
	private static ArrayList<SetKeyValueCombo> subServiceList = new ArrayList<SetKeyValueCombo>();

	public static String getSharedPreferences(Context ctx, String key)
	{
		// Every key lives in the one "Welvovo" file, and a missing key yields the text "NA", not
		// null.
		return ctx.getSharedPreferences("Welvovo", Context.MODE_PRIVATE).getString(key, "NA");
	}

	public static void setSharedPreferences(Context ctx, String key, String value)
	{
		// commit() writes synchronously, so the value is stored before this method returns.
		ctx.getSharedPreferences("Welvovo", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static FragmentManager getmFragmentManager()
	{
		return mFragmentManager;
	}

	/**
	 * Held statically so that code without a fragment reference, such as the token callback in
	 * AddCardDetail, can find fragments by tag. It must be set before such a lookup, or
	 * getmFragmentManager returns null.
	 */
	public static void setmFragmentManager(FragmentManager fragmentManager)
	{
		mFragmentManager = fragmentManager;
	}

	public static void showalert(String message, Context ctx)
	{
		try
		{
			final Dialog dialog = new Dialog(ctx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touching outside does not close the alert; the OK button below dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_alert, null);
			((TextView) v.findViewById(R.id.tvAlertMessage)).setText(message);
			v.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dialog.dismiss();
				}
			});
			dialog.setContentView(v);
			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void startProgressDialouge(Context ctx, String requestedFor)
	{
		try
		{
			// Only one progress dialog exists at a time. A dialog that is showing is replaced, and
			// its key is overwritten, so a later stop call for the earlier request no longer
			// matches.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			progressKey = requestedFor;
			TextView tvMessage = new TextView(ctx);
			tvMessage.setText("Please wait...");
			tvMessage.setPadding(48, 48, 48, 48);
			progressDialog = new Dialog(ctx);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(tvMessage);
			// Not cancelable, so the dialog stays up until stopProgressDialouge is called with the
			// same key.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stopProgressDialouge(String requestedFor)
	{
		try
		{
			// A different key leaves the dialog showing: starting with "CreateBooking" and
			// stopping with "updateProfessionalProfile" does nothing. A second stop with the
			// matching key finds progressDialog null and returns.
			if (progressDialog != null && progressKey != null && progressKey.equals(requestedFor))
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void sendException(Context ctx, Exception e, String requestUrl, String requestMethod, String requestData, String responseData)
	{
		try
		{
			String trace = Log.getStackTraceString(e);
			// Logged before the null check, so the trace reaches the log even when there is no
			// Context to send the report.
			myLog("Exception", requestMethod + " " + trace);
			if (ctx == null)
				return;
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("exception", trace));
			list.add(new BasicNameValuePair("request_url", requestUrl));
			list.add(new BasicNameValuePair("request_method", requestMethod));
			list.add(new BasicNameValuePair("request_data", requestData));
			list.add(new BasicNameValuePair("response_data", responseData));
			HttpSendException http = new HttpSendException(ctx);
			http.setUrl("exception/report");
			http.setParams(list);
			http.execute("");
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/** The request's fields for an error report, with the password left out. */
	public static String reportedData(List<NameValuePair> list)
	{
		ArrayList<NameValuePair> reported = new ArrayList<NameValuePair>();
		for (NameValuePair pair : list)
			reported.add("password".equals(pair.getName()) ? new BasicNameValuePair(pair.getName(), "***") : pair);
		return reported.toString();
	}

	public static void myLog(String tag, String msg)
	{
		// The empty-string prefix turns a null msg into the text "null" instead of passing null to
		// Log.d.
		Log.d(tag, "" + msg);
	}

	public static boolean isConnectingToInternet(Context ctx)
	{
		try
		{
			NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// Returns false when there is no active network or it is not connected, and also when
			// the lookup throws.
			return info != null && info.isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static Location getLatLong(Context ctx)
	{
		try
		{
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// The GPS fix is preferred; the network provider is asked only when GPS has none. The
			// result is null when both are empty or the lookup throws.
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return location;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Trims first, so whitespace-only text counts as empty. With minLength 6 and "abc", the field
	 * gets "<label> must be at least 6 characters" and the method returns false; valid text clears
	 * the error and returns true.
	 */
	public static boolean validationWithMessage(EditText et, int minLength, String fieldLabel)
	{
		String text = et.getText().toString().trim();
		if (text.length() == 0)
		{
			et.setError(fieldLabel.trim() + " is required");
			return false;
		}
		if (text.length() < minLength)
		{
			et.setError(fieldLabel.trim() + " must be at least " + minLength + " characters");
			return false;
		}
		et.setError(null);
		return true;
	}

	/**
	 * Returns true when the field is invalid, the opposite sense of validationWithMessage. With
	 * minLength 0 only blank text fails, and a valid field has its error cleared.
	 */
	public static boolean isInvalidEdittext(EditText et, int minLength)
	{
		String text = et.getText().toString().trim();
		if (text.length() == 0)
		{
			et.setError("Required");
			return true;
		}
		if (text.length() < minLength)
		{
			et.setError("Must be at least " + minLength + " characters");
			return true;
		}
		et.setError(null);
		return false;
	}

	public static boolean isValidInput(EditText et, String regex)
	{
		// matches needs the whole untrimmed text to fit the regex, so a trailing space fails any
		// pattern that does not allow one.
		if (et.getText().toString().matches(regex))
		{
			et.setError(null);
			return true;
		}
		et.setError("Please enter a valid email address");
		return false;
	}

	public static boolean isStringEmpty(String s)
	{
		// null, blank and the word "null" in any letter case all count as empty.
		return s == null || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
	}

	/**
	 * A looked-up address split at its commas: lines 0-3, then city parts 4-5. Empty parts are
	 * added at the end, so a shorter address leaves the missing ones empty.
	 */
	public static String[] addressParts(String address)
	{
		// Five commas are appended and the limit -1 keeps trailing empty parts, so at least six
		// parts always come back: "a,b" gives a, b and five empty strings. A null address yields
		// "null" as part 0.
		return (address + ",,,,,").split(",", -1);
	}

	public static void hideShowAddressFields(EditText et)
	{
		// The field is hidden when its text is empty by isStringEmpty's rules, including the text
		// "null", and shown otherwise.
		et.setVisibility(isStringEmpty(et.getText().toString()) ? View.GONE : View.VISIBLE);
	}

	public static void allowCharacterSpaceOnly(EditText et)
	{
		// The new filter goes after the existing ones, so filters already on the field are kept.
		InputFilter[] filters = Arrays.copyOf(et.getFilters(), et.getFilters().length + 1);
		filters[filters.length - 1] = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				for (int i = start; i < end; i++)
				{
					// Returning "" drops the whole inserted chunk when any character in it is
					// neither a letter nor a space, so pasting "ab2" inserts nothing. Returning
					// null accepts the input unchanged.
					if (!Character.isLetter(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i)))
						return "";
				}
				return null;
			}
		};
		et.setFilters(filters);
	}

	public static void fillServiceSpinner(Spinner sp, Context ctx, JSONArray groups, Object unused)
	{
		serviceList = fillSpinner(sp, ctx, groups, "Select category", "groupid", "groupname");
	}

	public static void fillSubServiceSpinner(Spinner sp, Context ctx, JSONArray types, Object unused)
	{
		subServiceList = fillSpinner(sp, ctx, types, "Select service", "serviceType_id", "serviceType_title");
	}

	private static ArrayList<SetKeyValueCombo> fillSpinner(Spinner sp, Context ctx, JSONArray jArray, String placeholder, String keyName, String valueName)
	{
		ArrayList<SetKeyValueCombo> list = new ArrayList<SetKeyValueCombo>();
		// The placeholder has key "NA", so selecting position 0 maps back to "NA" in getServiceId
		// and getSubServiceId.
		list.add(new SetKeyValueCombo("NA", placeholder));
		try
		{
			// A null array leaves only the placeholder. An entry that lacks keyName or valueName
			// makes getString throw; the exception is reported and the entries read so far are
			// still shown.
			for (int i = 0; jArray != null && i < jArray.length(); i++)
			{
				JSONObject jObj = jArray.getJSONObject(i);
				list.add(new SetKeyValueCombo(jObj.getString(keyName), jObj.getString(valueName)));
			}
		}
		catch (Exception e)
		{
			sendException(ctx, e, "", "fillSpinner", "" + jArray, "");
		}
		ArrayAdapter<SetKeyValueCombo> adap = new ArrayAdapter<SetKeyValueCombo>(ctx, R.layout.list_spinner_custom, list);
		adap.setDropDownViewResource(R.layout.list_spinner_custom);
		sp.setAdapter(adap);
		return list;
	}

	public static String getServiceId(int position)
	{
		// Positions outside the list, including -1 for no selection, return "NA", the same as the
		// placeholder.
		return position >= 0 && position < serviceList.size() ? serviceList.get(position).getKey() : "NA";
	}

	public static String getSubServiceId(int position)
	{
		return position >= 0 && position < subServiceList.size() ? subServiceList.get(position).getKey() : "NA";
	}

	public static String convertArrayToJsonString(List<TextView> views)
	{
		JSONArray jArray = new JSONArray();
		for (TextView tv : views)
			jArray.put(tv.getText().toString());
		return jArray.toString();
	}

	public static String convertArrayToJsonString(List<EditText> views, boolean trim)
	{
		JSONArray jArray = new JSONArray();
		for (EditText et : views)
			jArray.put(et.getText().toString().trim());
		return jArray.toString();
	}

	public static String convertArrayToJsonString(List<Spinner> spinners, ArrayList<SetKeyValueCombo> items)
	{
		JSONArray jArray = new JSONArray();
		for (Spinner sp : spinners)
			jArray.put(items.get(sp.getSelectedItemPosition()).getKey());
		return jArray.toString();
	}

	public static int getDayOfWeek(String dayName)
	{
		// Returns Sunday as 1 through Saturday as 7, the numbering of Calendar.SUNDAY to
		// Calendar.SATURDAY. The match ignores case, and an unknown name gives 0.
		String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		for (int i = 0; i < days.length; i++)
		{
			if (days[i].equalsIgnoreCase(dayName))
				return i + 1;
		}
		return 0;
	}

	public static String dateFormate(String serverDate, String outPattern)
	{
		try
		{
			// A value of 10 characters or fewer is parsed as yyyy-MM-dd, anything longer as
			// yyyy-MM-dd HH:mm:ss. When parsing fails, the input comes back unchanged, and a null
			// input comes back as null.
			String inPattern = serverDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return new SimpleDateFormat(outPattern).format(new SimpleDateFormat(inPattern).parse(serverDate));
		}
		catch (Exception e)
		{
			return serverDate;
		}
	}

	public static int dpToPx(Context ctx, int dp)
	{
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static boolean isEven(int n)
	{
		return n % 2 == 0;
	}

	public static double numberOfDigitsAfterDecimal(double value, int digits)
	{
		double factor = Math.pow(10, digits);
		// Scales, rounds and scales back: 1.2367 with 2 digits becomes 123.67, rounds to 124, and
		// returns 1.24.
		return Math.round(value * factor) / factor;
	}

	public static void setListViewHeightBasedOnChildren(ListView lv)
	{
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null)
			return;
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Each row is built fresh, without a convertView, and measured unconstrained, so the
			// sum is the full content height. There is one divider fewer than rows: 3 rows of 40
			// px with 1 px dividers give 122 px.
			View item = adapter.getView(i, null, lv);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = height + lv.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		lv.setLayoutParams(params);
	}

	public static Date addDays(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.add carries across month and year ends, and a negative count moves back.
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	public static Calendar getSelectedDate()
	{
		return selectedDate;
	}

	public static void setSelectedDate(Calendar cal)
	{
		// Stores the caller's Calendar object itself, so later changes to it show through
		// getSelectedDate.
		selectedDate = cal;
	}
}
