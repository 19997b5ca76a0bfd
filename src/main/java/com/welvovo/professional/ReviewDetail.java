/*
 * Shows one review from a JSON object passed as the "data" argument. The review text is rendered
 * as HTML with tappable links, the date is reformatted to "dd MMM yyyy", and the rating fills a
 * rating bar. The reviewer's picture is loaded asynchronously by Universal Image Loader with
 * rounded corners and placeholder images. A static listener fades each picture in only the first
 * time its URI is shown in the process. Any parse or lookup failure is reported through
 * Common.sendException, and the fields set before the failure keep their values.
 */
package com.welvovo.professional;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ReviewDetail extends MyFragment {

	TextView tvReviewName, tvReviewDate, tvReview;
	ListView lvReviews;
	Fragment fragment;
	static HttpConnection http;
	String TAG = "ProfessionalReview";
	MyFragment myFragment = this;
	RatingBar ratingBarReview;
	ImageView ivReviewProfile;
	private DisplayImageOptions options;
	/**
	 * A single listener instance per fragment, but the set of URIs it tracks is static and so
	 * shared by all instances.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_reviews_detail,
				container, false);

		try {

			tvReviewName = (TextView) rootView.findViewById(R.id.tvReviewName);
			tvReviewDate = (TextView) rootView.findViewById(R.id.tvReviewDate);
			tvReview = (TextView) rootView.findViewById(R.id.tvReview);
			ratingBarReview = (RatingBar) rootView
					.findViewById(R.id.ratingBarReview);
			ivReviewProfile = (ImageView) rootView.findViewById(R.id.ivReviewProfile);

			// The "data" argument must hold a JSON object with review_text, user_name,
			// review_date, review_rating and profile_image. A missing key throws here, and the
			// views after it are left unset.
			JSONObject jObj = new JSONObject(getArguments().getString("data"));
			tvReview.setText(Html.fromHtml(jObj.getString("review_text")));
			// Without a link movement method, links produced by Html.fromHtml would show but not
			// respond to taps.
			tvReview.setMovementMethod(LinkMovementMethod.getInstance());
			tvReviewName.setText(jObj.getString("user_name"));
			// The date string is trimmed first, so surrounding whitespace from the server does not
			// reach Common.dateFormate.
			tvReviewDate.setText(Common.dateFormate(jObj
					.getString("review_date").trim(), "dd MMM yyyy"));
			// getInt truncates a fractional rating, so 4.5 shows as 4 stars.
			ratingBarReview.setRating(jObj.getInt("review_rating"));

			// One placeholder covers loading, an empty URI and a failed load. Images are cached in
			// memory and on disk, EXIF orientation is honoured, and corners are rounded with a
			// radius of 70.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultimage)
			.showImageForEmptyUri(R.drawable.defaultimage)
			.showImageOnFail(R.drawable.defaultimage)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(70)).build();
	
	
	// Loading runs asynchronously, so the image can arrive after onCreateView returns; the
	// listener then decides whether to fade it in.
	ImageLoader.getInstance().displayImage(jObj.getString("profile_image"), ivReviewProfile, options,animateFirstListener);

		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ReviewDetail > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(getActivity(), e, requestUrl, requestMethod,
					requestData, responseData);
		}

		return rootView;

	}

	@Override
	public void onResume() {
		// Set on every resume so the title comes back when the user returns to this fragment from
		// the back stack.
		CustomerActivity.changeTitle("Reviews");
		super.onResume();
	}

	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {

	}

	@Override
	public void processFailure(int errorCode) {

	}
	/**
	 * Fades an image in only on its first successful display in the process; a later display of
	 * the same URI appears without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized because load callbacks from any fragment instance share it.
		 * Nothing here removes entries, so it grows by one for each distinct URI shown.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A null bitmap skips this block entirely, so a failed load never marks its URI as
				// displayed.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
