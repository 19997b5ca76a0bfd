/*
 * Lists a professional's treatments from a JSON array. It inflates a new one-line row per position
 * that shows the service title followed by its time in minutes, and reports errors through
 * Common.sendException.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewHolder")
public class TreatmentAdapter extends BaseAdapter {
	private final Context context;
	private JSONArray data;
	HttpConnection http;
	View rowView;

	public TreatmentAdapter(Context context, JSONArray data) 
	{
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		this.rowView = convertView;
		try {

			final JSONObject jObj = data.getJSONObject(position);
			rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_treatmentdetail, parent, false);

			TextView tvTreatementName = (TextView) rowView.findViewById(R.id.tvTreatementName);
			// Example: title "Massage" with time "60" reads "Massage (60 min)". If either key is
			// missing, getString throws and the row keeps its inflated text.
			tvTreatementName.setText(jObj.getString("serviceType_title")+" ("+jObj.getString("profileServiceType_time")+" min)");
		} catch (Exception e) {
			String requestMethod="TreatmentAdapter > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
}
