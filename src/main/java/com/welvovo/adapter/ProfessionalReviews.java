/*
 * Binds a JSON array of reviews to list rows, one object per row, and reuses inflated rows through
 * a view holder kept in the row tag. Each bind fills the reviewer name, the HTML-rendered text, a
 * reformatted date and the star rating, then loads the profile picture asynchronously with rounded
 * corners. Each bind also sets a click handler that passes the whole review JSON to a ReviewDetail
 * fragment swapped into the drawer frame. A shared listener fades each picture in the first time
 * its URL finishes loading. Binding errors are reported through Common.sendException instead of
 * thrown, and httpResponse shows the server's message as a toast for requests whose tag ends in
 * ReportInappropriate.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovo.R;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.professional.ReviewDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ProfessionalReviews extends BaseAdapter implements BaseClass{

	JSONArray data;
	Context context;
	// Overwritten on every getView call with the row being bound and then returned; it is shared
	// by all calls, so it only has meaning within a single call.
	View row;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	HttpConnection http;
	BaseClass delegate = this;

	public ProfessionalReviews(Context context, JSONArray data) {
		this.data = data;
		this.context = context;

		// Built once per adapter: the default image is shown while loading, for an empty URL and
		// on failure, images are cached in memory and on disk and rotated by their EXIF data, and
		// they are drawn with a 70-pixel corner radius.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultimage).showImageForEmptyUri(R.drawable.defaultimage).showImageOnFail(R.drawable.defaultimage).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(70)).build();
	}

	@Override
	public int getCount() {
		return (data.length());
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON object, so callers who need the review must
		// read data directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		row = convertView;

		try {
			final JSONObject jObj = data.getJSONObject(position);
			Holder holder = null;
			// A recycled row already carries its holder in the tag, so the view lookups run only
			// when a row is first inflated; every field below is set on each bind, so nothing from
			// the previous item remains.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(R.layout.list_professional_reviews, parent, false);
				holder = new Holder(row, jObj);
				row.setTag(holder);
			}
			else {
				holder = (Holder) row.getTag();
			}
			// Review text
			holder.tvReview.setText(Html.fromHtml(jObj.getString("review_text")));

			holder.tvReviewName.setText(jObj.getString("user_name"));

			holder.tvReviewDate.setText(Common.dateFormate(jObj.getString("review_date").trim(), "dd MMM yyyy"));

			holder.ratingBar.setRating(jObj.getInt("review_rating"));

			// Open the review detail fragment on row click
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment fragment = new ReviewDetail();

					Bundle b = new Bundle();
					// The whole review object goes to the fragment in its string form under the
					// key data.
					b.putString("data", "" + String.valueOf(jObj));
					fragment.setArguments(b);

					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					// The back-stack entry is named after the entry count before this commit, so a
					// detail opened on an empty stack is named 0.
					int count = Common.getmFragmentManager().getBackStackEntryCount();
					ft.addToBackStack(String.valueOf(count));
					// Only enter and exit slide; the two zero pop animations mean that going back
					// plays no animation.
					ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "ReviewDetail");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			});

			// Image load from URL
			ImageLoader.getInstance().displayImage(jObj.getString("profile_image"), holder.ivReviewProfile, options, animateFirstListener);
		}
		catch (Exception e) {
			// Binding errors are reported with this method label and empty request fields, and the
			// row is still returned as far as it was filled.
			String requestMethod = "ProfessionalReview > getView";
			String requestUrl = "";
			String requestData = "";
			String responseData = "";
			Common.sendException(context, e, requestUrl, requestMethod, requestData, responseData);

		}
		return row;
	}

	public class Holder {
		TextView tvReview, tvReviewDate, tvReviewName;
		ImageView ivReviewProfile;
		RatingBar ratingBar;

		public Holder(View row, JSONObject jObj) {
			// Get the controls
			tvReviewName = (TextView) row.findViewById(R.id.tvReviewName);
			tvReview = (TextView) row.findViewById(R.id.tvReview);
			tvReviewDate = (TextView) row.findViewById(R.id.tvReviewDate);
			ivReviewProfile = (ImageView) row.findViewById(R.id.ivReviewProfile);
			ratingBar = (RatingBar) row.findViewById(R.id.ratingBarReview);
		}
	}

	@Override
	public void httpResponse(String result, String requestedFor) throws Exception {
		// The progress dialog for this tag is closed before the result is parsed, so it closes
		// even when the JSON lacks a message.
		if (requestedFor.endsWith("ReportInappropriate")) {
			Common.stopProgressDialouge(requestedFor);
			JSONObject jObj = new JSONObject(result);
			Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so it is shared by all adapters and image-loader threads; URLs
		 * are only ever added, so each URL fades in at most once per process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load delivers no bitmap and is skipped, so that URL can still fade in on a
			// later successful load.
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
