/*
 * Shows professional search results from a JSON array. It binds name, address, price, rating,
 * photo, distance and follow state to recycled rows, and lets the user open a professional's
 * detail or toggle following. Follow state lives in the static followStates list, indexed by
 * position and shared by every instance; the constructor keeps it when isBackPressed is true and
 * replaces it otherwise. A follow-icon click stores the row's position, name, current state and
 * icon in fields. professionalFollowunfollow then sends the request with this adapter as delegate,
 * and httpResponse reads those same fields to update the list, the JSON row and the icon.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.customer.SearchProfessionals;
import com.welvovo.professional.ProfessionalDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class SearchProfessional extends BaseAdapter implements BaseClass{
	JSONArray data;
	Context context;
	HttpConnection http;
	View row;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;
	// Callback target for HttpConnection; it points at this adapter, whose httpResponse handles
	// the reply.
	BaseClass delegate = this;
	// These fields hold the state of the last follow click. The click handler and
	// professionalFollowunfollow write them and httpResponse reads them, so they carry one pending
	// click at a time, and a later click replaces them.
	boolean commonFollowed = false;
	ImageView commonivFollowUnfollow;
	String mProfessionalName = "";
	Integer selectedItemPosition=0;
	boolean isLocationAvailable=true;
	// Being static, the list outlives this adapter and is shared with every SearchProfessional
	// instance; entry i is the follow state of row i.
	static ArrayList<Boolean> followStates;

	public SearchProfessional(Context context, JSONArray data, boolean isLocationAvailable, boolean isBackPressed) {

		// A fresh search starts with an empty list, while isBackPressed true keeps the earlier
		// states, so follows made before leaving still show.
		if(!isBackPressed) 
			followStates = new ArrayList<>();

		this.isLocationAvailable=isLocationAvailable;
		this.data = data;
		this.context = context;

		// Rows show a transparent placeholder while loading, and the default image when the URL is
		// empty or the load fails. Loaded images are cached in memory and on disk and respect EXIF
		// orientation.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transparent)
		.showImageForEmptyUri(R.drawable.defaultimage)
		.showImageOnFail(R.drawable.defaultimage)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Grows the list up to this position, so a row bound before the rows above it has an entry.
		while (followStates.size() <= position) followStates.add(false);
		row = convertView;
		try {
			final JSONObject jObj = data.getJSONObject(position);

			Holder holder;
			// Only a newly inflated row gets a Holder, and a recycled row reuses the one stored in
			// its tag. Every text, icon and listener below is therefore set on each call, to
			// overwrite the previous binding.
			if(row == null)
			{
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(R.layout.list_professional_search, parent, false);                
				holder = new Holder(row, jObj);
				row.setTag(holder);
			}
			else
			{
				holder = (Holder) row.getTag();
			}

			final String professionalId = jObj.getString("user_id");

			final String professionalName = jObj.getString("user_name").trim();
			holder.tvName.setText(professionalName);

			String Address = jObj.getString("user_address") + ", " + jObj.getString("user_city");
			// Example: "12 High St, null" becomes "12 High St" after the first replace, and the
			// second strips any remaining "null" text.
			Address = Address.replace(", null", "");
			Address = Address.replace("null", "");
			holder.tvAddress.setText(Address.trim());

			String mMaxPrice = jObj.getString("service_max_price").trim();
			// A missing ("null") or blank price shows as "£0.00".
			if(mMaxPrice.equals("null")||mMaxPrice.equals("")) mMaxPrice = "0.00";
			holder.tvMaxPrice.setText("£"+mMaxPrice);

			holder.ratingBar.setRating((float) jObj.getDouble("rating"));
			ImageLoader.getInstance().displayImage(jObj.getString("profile_image_link"), holder.ivProfile, options, animateFirstListener);


			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The static flag is raised before navigating; this adapter's constructor
					// keeps followStates when its isBackPressed argument is true.
					SearchProfessionals.isBackPressed = true;

					// Empties the shared service lists held in Common before the detail fragment
					// opens.
					Common.professionalServiceList.clear();
					Common.selectedServices.clear();

					Fragment fragment = new ProfessionalDetail();
					Bundle b=new Bundle();
					b.putString("Id", professionalId);
					fragment.setArguments(b);

					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					int count = Common.getmFragmentManager().getBackStackEntryCount(); 
					// The back-stack entry is named after the current depth, as in the other
					// adapters.
					ft.addToBackStack(String.valueOf(count));
					ft.setCustomAnimations(R.anim.fragment_slide_in_left,R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			});

			// The JSON only raises an entry to true here, and a false value keeps whatever the
			// list holds. httpResponse writes isfollowed back as the string "true" or "false",
			// which org.json's getBoolean parses.
			if(jObj.getBoolean("isfollowed"))
				followStates.set(position, true);

			if(followStates.get(position))
			{
				holder.ivFollowUnfollow.setImageResource(R.drawable.pink_filled);
				// The drawable id doubles as the tag, so the click handler reads the current state
				// from the icon itself.
				holder.ivFollowUnfollow.setTag(R.drawable.pink_filled);
			}
			else
			{
				holder.ivFollowUnfollow.setImageResource(R.drawable.pink_outline);
				holder.ivFollowUnfollow.setTag(R.drawable.pink_outline);
			}

			holder.ivFollowUnfollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					mProfessionalName = professionalName;
					commonivFollowUnfollow = (ImageView) v;
					Integer tag=(Integer) commonivFollowUnfollow.getTag();

					// A missing tag maps to 0, which matches neither case, so the click does
					// nothing. A filled icon means already following, so true is passed, and that
					// selects the unfollow URL.
					switch (tag==null?0:tag) {
					case R.drawable.pink_filled:
						professionalFollowunfollow(professionalId, true, position);
						break;
					case R.drawable.pink_outline:
						professionalFollowunfollow(professionalId, false, position);
						break;
					}
				}
			});

			String distanceTravel = "---";
			// The last entry of distance_callout is taken as the widest band. An isgreatervalue of
			// 0 shows its distance, any other value shows "30+", and an empty array leaves "---".
			// getJSONArray throws if the key is missing.
			final JSONArray jArrayDistance = jObj.getJSONArray("distance_callout");  
			if(jArrayDistance.length()>0)
			{
				distanceTravel = "30+";
				JSONObject jObjMaxDistance = jArrayDistance.getJSONObject(jArrayDistance.length()-1);				
				if(jObjMaxDistance.getInt("isgreatervalue")==0)
					distanceTravel = jObjMaxDistance.getString("distance");
			}

			if(isLocationAvailable)
			{
				// A result of exactly 0 drops the distance part. Otherwise, for a result of 2.3
				// and a band of 10, the text reads "2.3 Miles away.Travels up to 10 miles."
				double distance = Common.numberOfDigitsAfterDecimal(jObj.getDouble("distance"),1);
				if(distance==0)
					holder.tvDistance.setText("Travels up to "+distanceTravel+" miles.");
				else
					holder.tvDistance.setText(distance+" Miles away."+"Travels up to "+distanceTravel+" miles.");
			}
			else
				holder.tvDistance.setText("Travels up to "+distanceTravel+" miles.");

		} catch (Exception e) {
			String requestMethod="SearchProfessional > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);
		}
		return row;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The record of shown URIs is static and wrapped by Collections.synchronizedList, so it is
		 * shared by all adapters and each call on it is synchronized.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is not recorded, so that URI can still fade in after a later
			// successful load. Each recorded URI fades in over 500 ms only the first time; later
			// rows showing it appear at once.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/* ViewHolder for Listview */
	public class Holder{
		TextView tvName, tvAddress, tvMaxPrice, tvDistance;
		android.widget.RatingBar ratingBar;
		ImageView ivProfile, ivFollowUnfollow;

		public Holder(View row, JSONObject jObj) {
			tvName = (TextView) row.findViewById(R.id.tvName);
			tvAddress = (TextView) row.findViewById(R.id.tvAddress);
			tvDistance= (TextView)row.findViewById(R.id.tvDistance);
			tvMaxPrice = (TextView) row.findViewById(R.id.tvMaxPrice);
			ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
			ivProfile = (ImageView) row.findViewById(R.id.ivProfile);
			ivFollowUnfollow = (ImageView) row.findViewById(R.id.ivFollowUnfollow);
		}
	}

	// isFollowed is the state before the click: true posts to the unfollow endpoint and false to
	// the follow endpoint. Both send the stored userId and the professional's id, with the request
	// label and loading flag set before execute.
	private void professionalFollowunfollow(String professionalId, boolean isFollowed, Integer position)
	{
		selectedItemPosition=position;
		commonFollowed = isFollowed;

		http = new HttpConnection(delegate, context);
		http.setRequestedfor("SubmitProfessionalFollowUnfollow");
		http.setIsloading(true);

		if(isFollowed)
			http.setUrl("members/submitprofessionalunfollow/");
		else
			http.setUrl("members/submitprofessionalfollow/");

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(context, "userId")));
		list.add(new BasicNameValuePair("professional_id", professionalId));
		http.setParams(list);
		http.execute("");
	}

	@Override
	public void httpResponse(String response, String requestfor) throws Exception {

		// Matches the label set in professionalFollowunfollow.
		if(requestfor.endsWith("SubmitProfessionalFollowUnfollow"))
		{
			JSONObject jObj = new JSONObject(response);
			Common.stopProgressDialouge(requestfor);

			if(!jObj.getBoolean("error"))
			{
				// commonFollowed held the state before the click, so flipping it gives the new
				// one. For example, clicking an outline icon stores false, and after a successful
				// follow it becomes true. The new value is also written into the row's JSON as a
				// string, so a rebind reads the same state.
				commonFollowed=!commonFollowed;
				data.getJSONObject(selectedItemPosition).put("isfollowed", commonFollowed+"");
				if(commonFollowed)
				{
					followStates.set(selectedItemPosition, true);
					commonivFollowUnfollow.setImageResource(R.drawable.pink_filled);
					commonivFollowUnfollow.setTag(R.drawable.pink_filled);
					Common.showalert("You are following "+mProfessionalName,context);
				}
				else
				{
					followStates.set(selectedItemPosition, false);
					commonivFollowUnfollow.setImageResource(R.drawable.pink_outline);
					commonivFollowUnfollow.setTag(R.drawable.pink_outline);
					Common.showalert("You have unfollowed "+mProfessionalName,context);
				}
			}
			else
			{
				// When the server reports an error, its message is shown and no state changes.
				Common.showalert(jObj.getString("message"),context);
			}
			// Cleared after each handled reply, and the next click sets it again.
			commonivFollowUnfollow=null;
		}
	}
}
