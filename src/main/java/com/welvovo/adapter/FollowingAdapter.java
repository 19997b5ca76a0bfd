/*
 * Shows followed professionals from a JSONArray in a ListView, one row per element, with name,
 * address, rating, review count, a rounded profile image and a follow toggle icon. Tapping the row
 * or the Book button opens ProfessionalDetail for that professional in the drawer frame. Tapping
 * the toggle posts a follow or unfollow request through HttpConnection. Because the adapter passes
 * itself as the BaseClass delegate, httpResponse is called back and updates the JSON, the
 * followStates list and the icon. Fields carry the request's context between the tap and the reply
 * (position, prior state, name and tapped icon), so the reply applies to the latest tap.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.professional.ProfessionalDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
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
public class FollowingAdapter extends BaseAdapter implements BaseClass{
	// declaring Variable 
	private final Activity context;
	// Each element must hold accountinfo and profile objects plus rating, reviews_count and
	// isfollowed; a missing key throws inside getView, which reports it and returns the row partly
	// bound.
	private final JSONArray data;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	HttpConnection http;
	// The Holder field initializers read this field, so getView assigns it before creating a
	// Holder.
	View rowView;
	BaseClass delegate = this;
	// Follow state before the pending request; httpResponse flips it when the server reports
	// success.
	boolean commonFollowed = false;
	Integer selectedItemPosition = 0;
	ImageView commonivFollowUnfollow;
	String mProfessionalName="";
	// Per-position follow flag, indexed like data; the icon drawn in getView comes from this list.
	ArrayList<Boolean> followStates = new ArrayList<Boolean>();
		
	public FollowingAdapter(Activity context , JSONArray data) {
		this.context = context;
		this.data = data;
		
		// Corners are rounded with radius 70, and the transparent drawable shows while loading.
		// Empty or failed links show defaultimage, and both caches are on, so scrolling back
		// reuses loaded bitmaps.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transparent)
		.showImageForEmptyUri(R.drawable.defaultimage) 
		.showImageOnFail(R.drawable.defaultimage) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(70))
		.build();
	}
	
	
	@SuppressLint("NewApi")
	public View getView(final int position, View view, ViewGroup parent) {
		// Grows the list up to this position, so a row bound before the rows above it has an entry.
		while (followStates.size() <= position) followStates.add(false);
		
		 rowView = view;
		 try
		 {
		 Holder holder = null;
		
		if (rowView == null) { 
			// Inflate layout list_following_prof.xml
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.list_following_prof, parent, false);

			// Intialize Holder 
			holder = new Holder(rowView);
			// The holder is stored as the tag so a recycled row skips findViewById; the cast in
			// the else branch relies on every row having been tagged in this branch.
			rowView.setTag(holder);
		} else { 
			holder = (Holder) rowView.getTag();
		}
		// get professional account info
		JSONObject jObj = data.getJSONObject(position).getJSONObject("accountinfo");
		JSONObject jObjProfile = data.getJSONObject(position).getJSONObject("profile");
		
		 final String professionalName = jObj.getString("user_name").trim();

		holder.tvName.setText(professionalName);
		// The rating is read as a double and narrowed to float for the RatingBar; for example, 4.5
		// shows four and a half stars.
		holder.ratingBar.setRating((float) data.getJSONObject(position).getDouble("rating"));
		holder.tvCount.setText("  (" + data.getJSONObject(position).getString("reviews_count") + ")");
		holder.tvAddress.setText(jObj.getString("user_address"));

		
		ImageLoader.getInstance().displayImage(jObjProfile.getString("profile_image_link"), holder.ivProfile, options, animateFirstListener);
		
		final String professionalId = jObj.getString("user_id");
	
			
		rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Empties the shared service lists, so ProfessionalDetail starts with empty
					// lists rather than entries left by an earlier screen.
					Common.professionalServiceList.clear();
					Common.selectedServices.clear();
					// Replace fragment ProfessionalDetail.java
					Fragment fragment = new ProfessionalDetail();
					Bundle bundle = new Bundle();
					bundle.putString("Id" , professionalId);
					fragment.setArguments(bundle);
					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					int count = Common.getmFragmentManager().getBackStackEntryCount();
					// The back stack entry is named by the count before adding; with 2 entries
					// already, the new entry is named "2".
					ft.addToBackStack(String.valueOf(count));
					// Transition +  Animation
					ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");

					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			});
			// Same navigation as a row tap, so Book and the row lead to the same screen with the
			// same Id argument.
			holder.btnBook.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Common.professionalServiceList.clear();
					Common.selectedServices.clear();
					// Replace fragment  ProfessionalDetail.java
					Fragment fragment = new ProfessionalDetail();
					Bundle bundle = new Bundle();
					bundle.putString("Id" , professionalId);
					fragment.setArguments(bundle);
					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					int count = Common.getmFragmentManager().getBackStackEntryCount();
					ft.addToBackStack(String.valueOf(count));
					// Transition + Animation
					ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "ProfessionalDetail");

					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			});
		 
			// An isfollowed of true in the data gives the filled icon; a follow reply updates the data.
			if(data.getJSONObject(position).getBoolean("isfollowed")==true){
				followStates.set(position, true);
			}
			if(followStates.get(position)){
				holder.ivFollowUnfollow.setImageResource(R.drawable.pink_filled);
				// The drawable id is also stored as the tag, and the click handler reads this tag
				// to choose between follow and unfollow.
				holder.ivFollowUnfollow.setTag(R.drawable.pink_filled);
			}
			else {
				holder.ivFollowUnfollow.setImageResource(R.drawable.pink_outline);
				holder.ivFollowUnfollow.setTag(R.drawable.pink_outline);
			}
			
			holder.ivFollowUnfollow.setOnClickListener(new OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					mProfessionalName = professionalName;
					commonivFollowUnfollow = (ImageView) v;
					Integer tag = (Integer) commonivFollowUnfollow.getTag();
					// An untagged icon maps to 0, which matches no case, so that tap does nothing.
					switch(tag ==  null ? 0 : tag)
					{
						case R.drawable.pink_filled:
						// A filled icon means the professional is currently followed, so true
						// leads to the unfollow endpoint.
						professionalFollowunfollow(professionalId,true,position);
						 break;
						case R.drawable.pink_outline:
						 professionalFollowunfollow(professionalId,false,position);
						break;
					}
					
				}
			});
			
		
	
		 }
		 catch (Exception e) {
			 String requestMethod = "FollowingAdapter > getView";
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	private void professionalFollowunfollow(final String professionalId, boolean isFollowed,final Integer position)
	{
		// These fields carry the request's context to httpResponse; a second tap before the reply
		// overwrites them.
		selectedItemPosition = position;
		commonFollowed = isFollowed;
		http = new HttpConnection (delegate, context);
		http.setRequestedfor("SubmitProfessionalFollowUnfollow");
		http.setIsloading(true);
		
		
		// isFollowed is the state before the tap: true calls unfollow and false calls follow.
		if(isFollowed)
		{
			http.setUrl("members/submitprofessionalunfollow/");
		}
		else{
			http.setUrl("members/submitprofessionalfollow/");
		}
		
		
		ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();
		// Posts the user id from shared preferences and the professional id as form parameters.
		postValues.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(context, "userId")));
		postValues.add(new BasicNameValuePair("professional_id" , professionalId));
		http.setParams(postValues);
		// The result comes back through httpResponse, tagged with the requestedFor string set
		// above.
		http.execute("");
	}

	@Override
	public void httpResponse(String result, String requestfor) throws Exception {
		if(requestfor.equals("SubmitProfessionalFollowUnfollow"))
		{
			JSONObject jObj = new JSONObject(result);
			Common.stopProgressDialouge(requestfor);
			// On success the stored prior state is flipped and written back into the JSON, so a
			// rebind of this row shows the new state. For example, prior false becomes true, the
			// icon turns filled and the "following" alert shows. On error only the server message
			// is shown and nothing changes.
			if (!jObj.getBoolean("error")) {
				commonFollowed = !commonFollowed;
				data.getJSONObject(selectedItemPosition).put("isfollowed", commonFollowed);
				if(commonFollowed){
					followStates.set(selectedItemPosition, true);
					commonivFollowUnfollow.setImageResource(R.drawable.pink_filled);
					commonivFollowUnfollow.setTag(R.drawable.pink_filled);
					Common.showalert("You are following "+mProfessionalName,context);
				}else{
					followStates.set(selectedItemPosition, false);
					commonivFollowUnfollow.setImageResource(R.drawable.pink_outline);
					commonivFollowUnfollow.setTag(R.drawable.pink_outline);
					Common.showalert("You have unfollowed "+mProfessionalName,context);
				}
				
			} else {
				Common.showalert(jObj.getString("message"), context);
			}
			
			// Cleared after every reply, whether it succeeded or failed; the next tap sets it
			// again.
			commonivFollowUnfollow = null;
		}
	}
	// Initializing UI
	public class Holder {
		/**
		 * These initializers run before the empty constructor body and read the outer rowView, not
		 * the row argument.
		 */
		TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
		TextView tvAddress = (TextView) rowView.findViewById(R.id.tvAddress);
		ImageView ivProfile = (ImageView) rowView.findViewById(R.id.ivProfile);
		RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
		TextView tvCount = (TextView) rowView.findViewById(R.id.tvCount);
		Button btnBook = (Button) rowView.findViewById(R.id.btnBook);
		ImageView ivFollowUnfollow = (ImageView) rowView.findViewById(R.id.ivFollowUnfollow);

		public Holder(View row) {
		}
	}

	// image loader
	private static class AnimateFirstDisplayListener  extends SimpleImageLoadingListener {

		/**
		 * Static, so every instance shares it. An image URI fades in for 500 ms only the first
		 * time it finishes loading, and nothing here removes entries.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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

}
