/*
 * Binds a JSON array of customer requests to list rows for a professional, one JSON object per
 * position. getView inflates a new row, finds its views through Holder and fills them from the
 * object's fields. It then wires the quote button to open SubmitQuote in the drawer container. The
 * row's quote_status decides whether the button edits an existing quote or submits a new one, and
 * both paths pass the whole request object to the fragment as a JSON string. A parsing or binding
 * error is reported through Common.sendException, and the row is still returned.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.professional.SubmitQuote;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class RequestsAdapterPro extends BaseAdapter{
	private final Context context;
	private final JSONArray data;
	// Reassigned on every getView call, so it only holds the row built by the latest call.
	View rowView;

	public RequestsAdapterPro(Context context, JSONArray data) 
	{
		this.context = context;
		this.data = data;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Starts from convertView, so if getJSONObject throws before inflation the recycled view
		// is returned unchanged.
		this.rowView = convertView;
		try {

			final JSONObject jObj = data.getJSONObject(position);

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// A new row is inflated even when convertView is supplied, so no text or listener from
			// an earlier binding carries over.
			rowView = inflater.inflate(R.layout.list_requests, parent, false);

			// The JSON object is handed to Holder, but only the row's views are looked up here.
			Holder holder = new Holder(rowView, jObj);


			// The raw datetime is trimmed before Common.dateFormate reshapes it to the "dd MMM
			// yyyy" pattern.
			String date = Common.dateFormate(jObj.getString("datetime").trim(), "dd MMM yyyy");

			holder.tvreqId.setText(jObj.getString("id"));
			holder.tvTelephone.setText(jObj.getString("user_phone"));
			holder.tvCustomerName.setText(jObj.getString("user_name"));
			holder.tvMadeOn.setText(date);
			holder.tvTreatment.setText(jObj.getString("service_name"));
			holder.tvHowMany.setText(jObj.getString("no_people"));
			// Address and city are joined with a comma and a space. org.json's getString throws if
			// either key is missing, which ends binding at this point.
			holder.tvLocation.setText(jObj.getString("user_address") + ", " + jObj.getString("user_city"));
			holder.tvDateFrom.setText(jObj.getString("service_date_time").trim());
			holder.tvDateTo.setText(jObj.getString("service_date_time1").trim());

			holder.btnQuote.setTextColor(context.getResources().getColor(android.R.color.white));
			// Any positive quote_status counts as an existing quote, and zero or below takes the
			// submit branch. getInt throws if the key is missing or not numeric.
			if(jObj.getInt("quote_status")>0)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
					holder.btnQuote.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.login_base));
				else 
					holder.btnQuote.setBackground(context.getResources().getDrawable(R.drawable.base_4));

				holder.btnQuote.setText("Edit Quote");
				holder.btnQuote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment fragment = new SubmitQuote();

						Bundle bundle = new Bundle();
						// The full request object goes over as text. The added isForEdit "yes"
						// string is the only difference from the arguments the submit path builds.
						bundle.putString("quoteData", jObj.toString());
						bundle.putString("isForEdit", "yes");

						fragment.setArguments(bundle);

						FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
						int count = Common.getmFragmentManager().getBackStackEntryCount(); 
						// The back-stack entry is named after the current depth, so with two
						// entries already stacked it is named "2".
						ft.addToBackStack(String.valueOf(count));
						// The two zero pop animations mean popping this entry plays no slide.
						ft.setCustomAnimations(R.anim.fragment_slide_in_left,R.anim.fragment_slide_out_right, 0, 0);
						ft.replace(R.id.flDrawer, fragment, "SubmitQuote");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				});
			}
			else
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
					holder.btnQuote.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.login_base));
				else 
					holder.btnQuote.setBackground(context.getResources().getDrawable(R.drawable.base_4));

				holder.btnQuote.setText("Submit Quote");
				holder.btnQuote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment fragment = new SubmitQuote();
						Bundle bundle = new Bundle();
						// Builds the same transaction as the edit path, without the isForEdit
						// argument.
						bundle.putString("quoteData", jObj.toString());
						fragment.setArguments(bundle);

						FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
						int count = Common.getmFragmentManager().getBackStackEntryCount(); 
						ft.addToBackStack(String.valueOf(count));
						ft.setCustomAnimations(R.anim.fragment_slide_in_left,R.anim.fragment_slide_out_right, 0, 0);
						ft.replace(R.id.flDrawer, fragment, "SubmitQuote");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				});
			}

		} catch (Exception e) {
			String requestMethod="RequestAdapterPro > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			// Only the method label is filled; the URL, request and response slots are empty
			// strings because no network call is involved.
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
		// Returns the position itself boxed as an Integer, not the JSON object, so callers wanting
		// the data must read the array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	


	/* ViewHolder for Listview */
	public class Holder
	{
		/**
		 * Holds the row's views found by id. A Holder is built on each getView call and is not
		 * stored as a tag, so it lives only for that call.
		 */
		TextView tvreqId, tvCustomerName, tvMadeOn, tvTreatment, tvHowMany, tvLocation,tvDateFrom, tvDateTo, tvTelephone;
		Button btnQuote;
		public Holder(View row, JSONObject jObj) {
			tvCustomerName = (TextView) row.findViewById(R.id.tvCustomerName);
			tvreqId = (TextView) row.findViewById(R.id.tvReqId);
			tvMadeOn = (TextView) row.findViewById(R.id.tvMadeOn);
			tvTreatment = (TextView) row.findViewById(R.id.tvTreatment);
			tvHowMany = (TextView) row.findViewById(R.id.tvHowMany);
			tvLocation = (TextView) row.findViewById(R.id.tvLocation);
			tvDateFrom = (TextView) row.findViewById(R.id.tvDateFrom);
			tvDateTo = (TextView) row.findViewById(R.id.tvDateTo);
			tvTelephone = (TextView) row.findViewById(R.id.tvTelephone);
			btnQuote = (Button) row.findViewById(R.id.btn);
		}
	}
}
