/*
 * Lists a day's time slots for booking. Each slot is a SetKeyValueCombo whose key is the time text
 * and whose value is "true" when the slot is free. getView inflates a new row, shows hour and
 * minute with an AM/PM mark and stripes the rows. It then counts the free run ahead of each slot
 * to decide whether the slot can start a booking of mTotalDuration slots. A bookable row, when
 * clicked, combines selectedDate with the slot's time, stores it through Common.setSelectedDate
 * and opens BillDetail for professionalId; other rows are shaded and say Unavailable.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.bean.SetKeyValueCombo;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.payment.BillDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class TimeAdapter extends BaseAdapter {
	Context context;
	ArrayList<SetKeyValueCombo> data;
	Date selectedDate;
	String professionalId;
	// Length of the requested booking, compared against a count of consecutive free slots.
	double mTotalDuration;
	HttpConnection http;

	public TimeAdapter(Context context, ArrayList<SetKeyValueCombo> data, Date selectedDate, String professionalId, double mTotalDuration) 
	{
		this.context = context;
		this.data =  data;
		this.selectedDate = selectedDate;
		this.professionalId = professionalId;
		this.mTotalDuration = mTotalDuration;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public SetKeyValueCombo getItem(int position) {
		return data.get(position);
	}	

	@Override
	public long getItemId(int position) {
		return position;
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		try {

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// A new row is inflated on each call, so listeners set on an earlier binding never
			// carry over.
			row = inflater.inflate(R.layout.list_time, parent, false);	
			TextView tvTime = (TextView) row.findViewById(R.id.tvTime);	
			TextView tvBookNow = (TextView) row.findViewById(R.id.tvBookNow);
			TextView tvAmPm = (TextView) row.findViewById(R.id.tvAmPm);

			// Example: key "14:30:00" shows as "14:30" once its last three characters are dropped.
			// Its first two characters, 14, are at least 12, so the row reads PM, while "09:15:00"
			// reads AM.
			tvTime.setText(data.get(position).getKey().trim().substring(0, data.get(position).getKey().trim().length()-3));
			if(Integer.parseInt(data.get(position).getKey().substring(0, 2))>=12)
				tvAmPm.setText("PM");
			else
				tvAmPm.setText("AM");

			// Common.isEven decides the stripe: even positions are white and odd ones use
			// row_background.
			if(Common.isEven(position))
				row.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			else
				row.setBackgroundColor(context.getResources().getColor(R.color.row_background));


			// Only the exact string "true" counts as free, and every other value takes the
			// unavailable branch.
			if(data.get(position).getValue().equals("true"))
			{
				// Measures the run of free slots starting here. If a taken slot ends the run, the
				// value is that slot's index.
				int freeRunEnd = this.getCount() ;
				for (int i = position; i < this.getCount(); i++) 
				{
					if(!data.get(i).getValue().equals("true"))
					{
						freeRunEnd = i;
						break;
					}
				}		
				
				// Example: slots 2 to 4 free and slot 5 taken give 5 - 2 = 3, so the slot opens
				// only when mTotalDuration is at most 3. If no taken slot follows, the result is
				// simply count minus position. mTotalDuration is compared directly as a number of
				// slots.
				if(freeRunEnd - position >= mTotalDuration)
				{
					row.setOnClickListener(new View.OnClickListener() {  
						@Override  
						public void onClick(View arg0) 
						{
							Calendar cal = Calendar.getInstance();
							// The hour is read from characters 0 to 1 of the key and the minute
							// from characters 3 to 4.
							Integer hour = Integer.parseInt(data.get(position).getKey().substring(0, 2));
							Integer minute = Integer.parseInt(data.get(position).getKey().substring(3, 5));

							cal.setTime(selectedDate);
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.set(Calendar.MINUTE, minute);
							// Seconds are zeroed, so the stored time is the slot's start on
							// selectedDate's day, such as 14:30:00.
							cal.set(Calendar.SECOND, 0);
							
							Common.setSelectedDate(cal);

							// The false argument goes straight to BillDetail's constructor, and
							// the professional id travels in the arguments bundle.
							Fragment fragment = new BillDetail(false);
							Bundle b=new Bundle();
							b.putString("professionalId", professionalId);
							fragment.setArguments(b);							
							
							FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
							int count = Common.getmFragmentManager().getBackStackEntryCount(); 
							ft.addToBackStack(String.valueOf(count));
							ft.setCustomAnimations(R.anim.fragment_slide_in_left,R.anim.fragment_slide_out_right, 0, 0);
							ft.replace(R.id.flDrawer, fragment, "Payment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.commit();
						}
					});
				}
				else
				{
					// A free slot whose run is too short is shaded like a booked one; only the
					// Book Now text reacts, with a toast.
					row.setBackgroundColor(context.getResources().getColor(R.color.booked_service_soft_pink));
					tvBookNow.setText("Unavailable");
					tvBookNow.setOnClickListener(new View.OnClickListener() {  
						@Override  
						public void onClick(View arg0) 
						{
							Toast.makeText(context, "I\u2019m not available at this time. Choose another time slot.", Toast.LENGTH_SHORT).show();
						}  
					});  
				}
			}
			else
			{
				row.setBackgroundColor(context.getResources().getColor(R.color.booked_service_soft_pink));
				tvBookNow.setText("Unavailable");
				tvBookNow.setOnClickListener(new View.OnClickListener() {  
					@Override  
					public void onClick(View arg0) 
					{
						Toast.makeText(context, "I\u2019m not available at this time. Choose another time slot.", Toast.LENGTH_SHORT).show();
					}  
				});  
			}
		} catch (Exception e) {
			// A key too short to cut, or with non-numeric hour digits, throws and is reported
			// here; the row is returned as far as it was bound.
			String requestMethod="TimeAdapter > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}
		return row;
	}
}
