/*
 * Lists calendar entries from a JSON array, inflating list_calendar for each row. An entry with a
 * detail key is shown as an appointment with only its title and times. Any other entry is shown as
 * a booking with treatment, times, customer name, phone and address. Any error while building a
 * row goes to Common.sendException.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class CalendarNotes extends BaseAdapter {
	// This must be an Activity because getView uses its layout inflater.
	private final Activity context;
	private final JSONArray data;
	
	public CalendarNotes(Activity context, JSONArray data) {
		 this.context = context;
		 this.data = data;
	 }
	
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {	
		try{
		 // The entry is read before inflating, so a bad position throws early and the method
		 // returns the convertView it was given.
		 JSONObject jObj =data.getJSONObject(position);
			
	      LayoutInflater inflater = context.getLayoutInflater();

	      // A new row is inflated on every call, and the reassigned convertView is what gets
	      // returned.
	      convertView = inflater.inflate(R.layout.list_calendar, parent, false);
	      
	        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
	        
	        TextView tvStartTime = (TextView) convertView
					.findViewById(R.id.tvStartTime);
	        
	        TextView tvEndTime = (TextView) convertView
	        		.findViewById(R.id.tvEndTime);
	        
	        String mStartTime = "";
	        String mEndTime = "";
	        
	        TextView tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
	        
	        TextView tvCustomerName = (TextView) convertView.findViewById(R.id.tvCustomerName);
	        
	        TextView tvCustomerTele = (TextView) convertView.findViewById(R.id.tvCustomerTele);
	        
	        // Entries with "detail" are appointments, the rest are bookings
	        if(jObj.has("detail")){
	        	tvTitle.setText("   Title: "+jObj.getString("detail"));
	        	mStartTime = jObj.getString("appoinment_starttime");
	        	mEndTime = jObj.getString("appoinment_endtime");
	        	
	        	// Appointment rows hide the booking-only fields.
	        	tvAddress.setVisibility(View.GONE);
	        	tvCustomerName.setVisibility(View.GONE);
	        	tvCustomerTele.setVisibility(View.GONE);
	        }else{
	        	tvTitle.setText("   Treatment: "+jObj.getString("booking_servicesInStr"));
	        	mStartTime = jObj.getString("booking_time");
	        	mEndTime = jObj.getString("booking_to_time");
	        	
	        	 // Booking values are trimmed before their labels are added.
	        	 tvCustomerName.setText("   Name: "+jObj.getString("booking_name").trim());
	        	 tvCustomerTele.setText("   Telephone: "+jObj.getString("booking_phone").trim());
	        	 tvAddress.setText("   Address: "+jObj.getString("booking_billingAddress").trim());
	        	
	        }
	        
	        // Drop the last three characters of each time
	        tvStartTime.setText("   Start Time: "+mStartTime.substring(0, (mStartTime.length()-3)));
	        // As with the start time, a value such as 10:30:00 shows as 10:30; a value shorter
	        // than three characters makes substring throw, and the catch reports it.
	        tvEndTime.setText("End Time: "+mEndTime.substring(0, (mEndTime.length()-3)));
			}catch(Exception e){
				String requestMethod = "CalendarNotes > getView";
				String requestUrl = "";
				String requestData = "";
				String responseData = "";
				Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
			}
		
	        return convertView;
	 }

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
