/*
 * Binds each quote object in a JSONArray to a list_quotes row, showing its position-based title,
 * message, cost and treatment time, plus the professional's name, phone and rating when those are
 * present. Rows are recycled through a Holder kept as the view's tag, so getView inflates only
 * when no convertView is passed in. Each row's view-profile button swaps ProfessionalDetail into
 * flDrawer. Unless the adapter was built for a single quote, a book button swaps in BillDetail
 * with the whole quote as JSON text. Both swaps go on the back stack, and any error while binding
 * is reported through Common.sendException.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.payment.BillDetail;
import com.welvovo.professional.ProfessionalDetail;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ViewQuotesAdapter extends BaseAdapter implements BaseClass
{
	// Fixed for the adapter's life, so every row either wires up the book button or leaves it as
	// the layout defines it.
	boolean isForSingleQuote = false;
	private final Activity context;
	private final JSONArray data;
	HttpConnection http;
	BaseClass delegate = this;
	// Static, so constructing any adapter replaces the value seen by every instance.
	static MyFragment fragment;
	
	// Holds the row being bound; getView returns it, which is still convertView if binding fails
	// before inflation.
	View rowView;

	public ViewQuotesAdapter(Activity context, JSONArray data, boolean isForSingleQuote, MyFragment fragment)
	{
		this.context = context;
		this.data = data;
		this.isForSingleQuote = isForSingleQuote;
		ViewQuotesAdapter.fragment = fragment; 
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		rowView = convertView;
		try
		{
			// A position outside the array throws here and goes to the outer catch.
			final JSONObject jObj = data.getJSONObject(position);
			Holder holder;
			if (convertView == null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.list_quotes, parent, false);
				// The holder caches the child views once per inflated row, so recycled rows skip
				// findViewById.
				holder = new Holder(rowView, jObj);
				rowView.setTag(holder);
			}
			else
			{
				holder = (Holder) rowView.getTag();
			}
			// Numbering is one-based, so position 0 is titled "Quote 1".
			holder.tvTitle.setText("Quote " + (position + 1));
			holder.tvMessage.setText(": " + jObj.getString("message"));
			// The currency symbol comes from the unicode_pound string resource, so a cost of "45"
			// shows as ": " + that symbol + "45".
			holder.tvCost.setText(": " + context.getResources().getString(R.string.unicode_pound) + jObj.getString("cost"));
			holder.tvTreatmentLength.setText(": " + jObj.getString("treatmenttime"));
			// A missing professional or accountinfo object skips only the name, phone and rating,
			// which are cleared first so a recycled row keeps none of an earlier quote's; the rest
			// of the row still shows.
			holder.tvProfessional.setText("");
			holder.tvTelphone.setText("");
			holder.ratingBar.setRating(0);
			try
			{
				holder.tvProfessional.setText(": " + jObj.getJSONObject("professional").getJSONObject("accountinfo").getString("user_name"));
				holder.tvTelphone.setText(": " + jObj.getJSONObject("professional").getJSONObject("accountinfo").getString("user_phone"));
				// getInt coerces a numeric rating, so 4.5 becomes a rating of 4.
				holder.ratingBar.setRating(jObj.getJSONObject("professional").getInt("rating"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// A missing professional_user_id throws to the outer catch, so no listeners are set
			// for this bind.
			final String professionalId = jObj.getString("professional_user_id");
			holder.btnViewProfiles.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// These shared selections are emptied before the profile opens, so it starts
					// without services picked for another professional.
					Common.professionalServiceList.clear();
					Common.selectedServices.clear();

					Fragment fragment = new ProfessionalDetail();
					Bundle bundle = new Bundle();
					bundle.putString("Id", professionalId);
					fragment.setArguments(bundle);
					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					// The back-stack entry is named after the current depth: with two entries
					// already, this one is named "2".
					int count = Common.getmFragmentManager().getBackStackEntryCount();
					ft.addToBackStack(String.valueOf(count));
					// Enter and exit animations are set, and the pop animations are 0, so going
					// back has none.
					ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			});
			if (!isForSingleQuote)
			{
				ViewGroup.LayoutParams params = holder.btnBookProfessionals.getLayoutParams();
				// The width is set to Common.dpToPx(context, 120) before the button is shown.
				params.width = Common.dpToPx(context, 120);
				holder.btnBookProfessionals.setLayoutParams(params);
				holder.btnBookProfessionals.setVisibility(View.VISIBLE);
				holder.btnBookProfessionals.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Fragment fragment = new BillDetail(true);
						Bundle b = new Bundle();
						Common.lastVisitedProfessoinalId = professionalId;
						// The whole quote travels as JSON text under "quoteDetail", and the
						// professional id is also kept in Common for later screens.
						b.putString("quoteDetail", "" + String.valueOf(jObj));
						fragment.setArguments(b);
						FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
						int count = Common.getmFragmentManager().getBackStackEntryCount();
						ft.addToBackStack(String.valueOf(count));
						ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
						ft.replace(R.id.flDrawer, fragment, "Payment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				});
			}
		}
		catch(Exception e)
		{
			final String requestMethod = "ViewQuoteAdapter > getView";
			final String requestUrl = "";
			final String requestData = "";
			final String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}

		return rowView;
	}

	@Override
	public int getCount()
	{
		// An empty array gives zero rows.
		return data.length();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the quote object.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public class Holder
	{
		RatingBar ratingBar;
		TextView tvTitle, tvProfessional, tvMessage, tvCost, tvTreatmentLength, tvTelphone;
		Button btnBookProfessionals, btnViewProfiles;

		public Holder(View row, JSONObject jObj)
		{
			tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			tvProfessional = (TextView) row.findViewById(R.id.tvProfessional);
			tvMessage = (TextView) row.findViewById(R.id.tvMessage);
			tvCost = (TextView) row.findViewById(R.id.tvCost);
			tvTreatmentLength = (TextView) row.findViewById(R.id.tvTreatmentLength);
			tvTelphone = (TextView) row.findViewById(R.id.tvTelphone);
			btnBookProfessionals = (Button) row.findViewById(R.id.btnBookProfessional);
			btnViewProfiles = (Button) row.findViewById(R.id.btnViewProfile);
			ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);

		}
	}

	// The body is empty, so any response routed to this adapter is dropped.
	@Override
	public void httpResponse(String result, String requestedFor) throws Exception
	{
	}
	
}
