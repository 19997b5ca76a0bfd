/*
 * Shows one professional's profile. onCreateView reads the "Id" argument and sends the detail
 * request through HttpConnection. processrequest picks the handler by the request tag and passes
 * the JSON to fillProfessionalDetail, which fills the services list, the image grid, the about
 * text with a map marker, the follow state and the travel text. A follow or unfollow request flips
 * the static isFollowed flag only when the server reports success. Book copies the positions of
 * checked services into Common and opens SetAppointment. onMapReady must have set the static map
 * before the detail response arrives, or the marker step throws and the rest of the fill is
 * skipped.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welvovo.R;
import com.welvovo.adapter.GallaryImages;
import com.welvovo.adapter.ProfessionalServices;
import com.welvovo.bean.Services;
import com.welvovo.common.Common;
import com.welvovo.common.CustomMapFragment;
import com.welvovo.common.ExpandableGridView;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.customer.SetAppointment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfessionalDetail extends MyFragment implements View.OnClickListener, CustomMapFragment.OnMapReadyListener {

	/**
	 * Static, so it holds the activity of the most recently created instance, shared by all
	 * instances.
	 */
	static Context context;

	/**
	 * Replaced by a new connection on every request, so it refers only to the latest request.
	 */
	static HttpConnection http;

	LinearLayout llService, llInfo, llImages, llTop, llFollow, llReviews;

	ImageView ivInfo, ivService, ivImages, ivFollow, ivProfile, ivProfile1;

	TextView tvInfo, tvService, tvImages, tvTotalFollowers, tvTotalPost,
			tvFollowingStatus, tvName, tvName1, tvAbout, tvAddress,
			tvTravelDistance, tvReview;

	ViewFlipper viewFlipper;

	View rootView;
	Button btnBook, btnFollowUnfollowStatus, btnOpenFollowPopUp;

	/**
	 * Static; set only in onMapReady and used by fillAboutDetail to place the marker.
	 */
	private static GoogleMap map = null;

	/** Listview for all services */
	ListView lvServices;

	/** Display options for profile images */
	private DisplayImageOptions options;

	/** Animation for image loading */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/** Ratingbar for professional detail screen */
	RatingBar ratingBar;

	/** String to hold professional id */
	String professionalId = "";

	/** String to store professional name */
	String mProfessionalName = "";

	/** Double to store professional latitude. */
	double mLatitude = 0.0;

	/** Double to store professional longitude. */
	double mLongitude = 0.0;

	/** Map fragment for base fragment. */
	SupportMapFragment mMapFragment;

	/** ImageView to take care of touch for map */
	ImageView ivTransparent;

	/** Framelayout which already added inside fragment layout. */
	FrameLayout map_container;

	/** Grid of gallery images */
	ExpandableGridView gvImages;

	/** Array hold all images */
	public static ArrayList<Bitmap> allImages;

	String TAG = "ProfessionalDetail";

	Fragment fragment;

	String url = "";

	static int imageCounter = 0;
	static int ImagePosition = 0;

	/**
	 * Passed to HttpConnection as the callback target, so responses come back to processrequest
	 * and processFailure here.
	 */
	MyFragment myFragment = this;

	/**
	 * Static, so a value set through the boolean constructor applies to every instance of this
	 * fragment.
	 */
	static boolean isForEdit = false;

	JSONArray jArrayReviews = new JSONArray();

	/**
	 * Static follow state. Each detail response overwrites it, and each successful follow or
	 * unfollow response inverts it.
	 */
	static boolean isFollowed = false;

	/**
	 * Public and static. onClick hands this same object to Common.professionalServiceList when
	 * booking.
	 */
	public static ArrayList<Services> serviceList = new ArrayList<Services>();

	/**
	 * Writes into the static isForEdit, not a per-instance field.
	 */
	public ProfessionalDetail(boolean isset){
		isForEdit = isset;
	}
	
	public ProfessionalDetail() {

	}

	/**
	 * Binds the views, embeds the map fragment, sets up touch and image options, wires the click
	 * listeners, then requests the detail. Any exception, such as missing arguments, is reported
	 * and the bare inflated view is returned without sending a request.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_professional_home, container,
				false);

		try {
			context = getActivity();

			llService = (LinearLayout) rootView.findViewById(R.id.llService);

			llInfo = (LinearLayout) rootView.findViewById(R.id.llInformation);
			llImages = (LinearLayout) rootView.findViewById(R.id.llImages);

			llTop = (LinearLayout) rootView.findViewById(R.id.llTop);

			llFollow = (LinearLayout) rootView.findViewById(R.id.llFollow);

			llReviews = (LinearLayout) rootView.findViewById(R.id.llReviews);

			ivService = (ImageView) rootView.findViewById(R.id.ivService);
			ivInfo = (ImageView) rootView.findViewById(R.id.ivInformation);
			ivImages = (ImageView) rootView.findViewById(R.id.ivImages);

			ivFollow = (ImageView) rootView.findViewById(R.id.ivFollow);
			ivProfile = (ImageView) rootView.findViewById(R.id.ivProfile);
			ivProfile1 = (ImageView) rootView.findViewById(R.id.ivProfile1);

			tvAbout = (TextView) rootView.findViewById(R.id.tvAbout);
			tvAddress = (TextView) rootView.findViewById(R.id.tvAddress);

			tvName = (TextView) rootView.findViewById(R.id.tvName);
			tvName1 = (TextView) rootView.findViewById(R.id.tvName1);

			tvReview = (TextView) rootView.findViewById(R.id.tvReview);

			tvTotalPost = (TextView) rootView.findViewById(R.id.tvTotalPost);

			tvService = (TextView) rootView.findViewById(R.id.tvService);
			tvInfo = (TextView) rootView.findViewById(R.id.tvInformation);
			tvImages = (TextView) rootView.findViewById(R.id.tvImages);

			tvTotalFollowers = (TextView) rootView
					.findViewById(R.id.tvTotalFollowers);
			tvFollowingStatus = (TextView) rootView
					.findViewById(R.id.tvFollowingStatus);
			tvTravelDistance = (TextView) rootView
					.findViewById(R.id.tvTravelDistance);

			btnBook = (Button) rootView.findViewById(R.id.btnBook);

			btnFollowUnfollowStatus = (Button) rootView
					.findViewById(R.id.btnFollowUnfollowStatus);
			btnOpenFollowPopUp = (Button) rootView
					.findViewById(R.id.btnOpenFollowPopUp);

			viewFlipper = (ViewFlipper) rootView
					.findViewById(R.id.viewFlipper);

			ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
			map_container = (FrameLayout) rootView
					.findViewById(R.id.map_container);

			lvServices = (ListView) rootView.findViewById(R.id.lvServices);

			gvImages = (ExpandableGridView) rootView
					.findViewById(R.id.gvGallary);

			// Creating map fragment for map initiliaze
			mMapFragment = CustomMapFragment.newInstance();
			// Adding map fragment to layout of above fragment
			getChildFragmentManager().beginTransaction()
					.replace(R.id.map_container, mMapFragment).commit();

			ivTransparent = (ImageView) rootView
					.findViewById(R.id.ivTransparent);
			// The transparent image sits over the map. DOWN and MOVE stop ancestor views from
			// intercepting, so drags move the map instead of the page, and UP gives interception
			// back. DOWN and MOVE return false, so this listener does not consume them.
			ivTransparent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						handled = true;
						break;

					case MotionEvent.ACTION_MOVE:
						// Keep ScrollView from intercepting while dragging the map.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					default:
						handled = true;
						break;
					}

					return handled;
				}
			});

			// To show icons till not load icons.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultimage)
					.showImageForEmptyUri(R.drawable.defaultimage)
					.showImageOnFail(R.drawable.defaultimage).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(70)).build();

			llService.setOnClickListener(this);
			llInfo.setOnClickListener(this);
			llImages.setOnClickListener(this);

			btnBook.setOnClickListener(this);

			tvReview.setOnClickListener(this);
			llReviews.setOnClickListener(this);

			llFollow.setOnClickListener(this);

			btnOpenFollowPopUp.setOnClickListener(this);
			// A missing "Id" argument throws here, so the detail request below is never sent.
			professionalId = this.getArguments().getString("Id");

			// Must run after professionalId is set, because the id is appended to the request
			// path.
			getProfessionalDetail();

			Localytics.tagEvent("Professional Details Screen");

		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "",
					"ProfessionaDetail > onCreate", "", "");
		}
		return rootView;
	}

	/**
	 * Each key is read with a strict getter, so one missing or mistyped key throws. The catch then
	 * reports it, and every later step in this method is skipped. The fill order is services,
	 * images, about with map, follow visuals, stored location, then travel text.
	 */
	private void fillProfessionalDetail(JSONObject jObj) throws Exception {
		try {
			JSONObject jObjAccountInfo = jObj.getJSONObject("accountinfo");
			JSONObject jObjProfile = jObj.getJSONObject("profile");
			JSONArray jArrayServices = jObj.getJSONArray("service_types");
			JSONArray jArrayImages = jObj.getJSONArray("profile_photos");
			jArrayReviews = jObj.getJSONArray("reviews");

			isFollowed = jObj.getBoolean("isfollowed");

			Common.jArrayProfTravelDistance = jObj
					.getJSONArray("distance_callout");

			// The counts are written as plain numbers. changeFollowUnfollowStatus later parses the
			// follower text back to an int, so it must stay purely numeric.
			tvTotalPost.setText(jObj.getLong("totalimages") + "");
			tvTotalFollowers.setText(jObj.getLong("totalfollowers") + "");

			// The label comes from the array length, e.g. 3 reviews gives "3 reviews ".
			tvReview.setText("" + jArrayReviews.length() + " reviews ");

			int rating = jObj.getInt("rating");

			// To fill services.
			fillServices(jArrayServices);

			// To fill images array
			fillImageArray(jArrayImages);

			// To show information
			fillAboutDetail(jObjAccountInfo, jObjProfile, rating);

			// Passing true only sets the visuals, with no alert and no change to the follower
			// count.
			changeFollowUnfollowStatus(true);

			Common.profLat = jObjAccountInfo.getDouble("user_lat");
			Common.profLong = jObjAccountInfo.getDouble("user_lng");

			// The last entry of distance_callout is taken as the maximum. If its isgreatervalue is
			// 0, its distance is shown, e.g. "25". Otherwise "30+" stays. An empty array makes the
			// index -1 and throws, so the travel text is not set.
			String distanceTravel = "30+";

			JSONObject jObjMaxDistance = Common.jArrayProfTravelDistance
					.getJSONObject(Common.jArrayProfTravelDistance.length() - 1);

			if (jObjMaxDistance.getInt("isgreatervalue") == 0) {
				distanceTravel = jObjMaxDistance.getString("distance");
			}

			tvTravelDistance.setText(String.format(
					getResources().getString(R.string.travel_message),
					distanceTravel));

		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "",
					"ProfessionaDetail > fillProessionalDetail", "", "");
		}
	}

	private void fillImageArray(JSONArray jArrayImages) throws Exception {

		GallaryImages adap = new GallaryImages(getActivity(), jArrayImages, TAG);
		gvImages.setAdapter(adap);
	}

	/**
	 * Rebuilds the static serviceList from the response. Every entry starts unchecked (false) with
	 * fixed values "1" and 1. The header count is computed in the same pass.
	 */
	private void fillServices(JSONArray jArrayServices) throws Exception {
		Services obj;
		JSONObject jObj;
		// Reset before counting so repeated responses do not add up.
		Common.totalServiceHeader = 0;

		serviceList.clear();

		String mServiceGroupId = "";

		for (int i = 0; i < jArrayServices.length(); i++) {

			jObj = jArrayServices.getJSONObject(i);

			obj = new Services(jObj.getString("serviceType_id"),
					jObj.getString("serviceType_title"),
					jObj.getString("profileServiceType_time"),
					jObj.getString("profileServiceType_price"), "1",
					jObj.getString("service_groupid"), 1, false);

			serviceList.add(obj);

			// Counts runs of equal group ids in response order, before sorting, e.g. groups 2,2,5
			// give 2 headers.
			if (!jObj.getString("service_groupid").equals(mServiceGroupId)) {
				Common.totalServiceHeader++;
				mServiceGroupId = jObj.getString("service_groupid");
			}
		}

		// To sort service(for managind header and list)
		serviceList = GroupByServiceId(serviceList);

		ProfessionalServices adap = new ProfessionalServices(getActivity());
		lvServices.setAdapter(adap);

	}

	/**
	 * Orders services by group id, compared as integers. If either id fails to parse, the
	 * exception is printed and the pair compares equal. Collections.sort is stable, so services
	 * within a group keep their response order.
	 */
	private ArrayList<Services> GroupByServiceId(
			ArrayList<Services> arrayList) {
		Collections.sort(arrayList, new Comparator<Services>() {
			@Override
			public int compare(Services lhs, Services rhs) {

				int i = 0;
				try {
					int rightServiceID = Integer
							.parseInt(rhs.getGroupServiceId());
					int leftServiceID = Integer
							.parseInt(lhs.getGroupServiceId());

					if (leftServiceID > rightServiceID) {
						i = 1;
					} else if (leftServiceID < rightServiceID) {
						i = -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return i;
			}
		});

		return arrayList;
	}

	/**
	 * To fill information of professional.
	 * 
	 * @param jObjAccountInfo
	 *            JSON object for account detail.
	 * @param jObjProfile
	 *            JSON object for profile detail.
	 * @param rating
	 *            integer for rating to set
	 * @throws Exception
	 */
	@SuppressLint("InflateParams")
	private void fillAboutDetail(JSONObject jObjAccountInfo,
			JSONObject jObjProfile, int rating) throws Exception {
		// Stored for the follow and unfollow alerts.
		mProfessionalName = jObjAccountInfo.getString("user_name").trim();

		// About and address are only set when the strings are non-empty; otherwise the layout text
		// stays.
		if (!Common.isStringEmpty(jObjProfile.getString("profile_about")))
			tvAbout.setText(jObjProfile.getString("profile_about").trim());

		if (!Common.isStringEmpty(jObjAccountInfo.getString("full_address")))
			tvAddress.setText(jObjAccountInfo.getString("full_address").trim());

		tvName.setText(mProfessionalName);
		tvName1.setText(mProfessionalName);

		ratingBar.setRating(rating);

		// The same profile image is loaded into both header views, which the tabs show or hide.
		ImageLoader.getInstance().displayImage(
				jObjProfile.getString("profile_image_link"), ivProfile,
				options, animateFirstListener);

		ImageLoader.getInstance().displayImage(
				jObjProfile.getString("profile_image_link"), ivProfile1,
				options, animateFirstListener);

		// The marker is placed only when both coordinates are non-empty strings. They are parsed
		// as float, so precision beyond float is dropped. If map is still null here, the call
		// throws into the caller's catch.
		if (!Common.isStringEmpty(jObjAccountInfo.getString("user_lat"))
				&& !Common.isStringEmpty(jObjAccountInfo.getString("user_lng"))) {

			// Creating a LatLng object for the professional's location
			LatLng latlng = new LatLng(Float.parseFloat(jObjAccountInfo
					.getString("user_lat")), Float.parseFloat(jObjAccountInfo
					.getString("user_lng")));

			// The camera is moved straight to zoom 15 and then animated to zoom 15 over 2000 ms.
			map.addMarker(new MarkerOptions().position(latlng).title(
					jObjAccountInfo.getString("user_name")));

			// Showing the professional's location in Google Map
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));

			// Zoom in the Google Map
			map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
		}
	}

	/**
	 * Draws the follow button, label and icon from isFollowed. With isForFirstTime false it also
	 * alerts and adjusts the follower count by one, parsed from the current text: "12" becomes
	 * "13" on follow and "11" on unfollow. Text that is not a number throws and is reported.
	 */
	@SuppressLint("NewApi")
	private void changeFollowUnfollowStatus(boolean isForFirstTime) {

		try {

			if (isFollowed) {
				tvFollowingStatus.setText("Following");
				ivFollow.setImageResource(R.drawable.pink_filled);
				btnFollowUnfollowStatus.setText("Following");
				btnFollowUnfollowStatus.setBackgroundColor(getResources()
						.getColor(R.color.pink));
				btnFollowUnfollowStatus.setTextColor(getResources().getColor(
						android.R.color.white));

				if (!isForFirstTime) {
					Common.showalert("You are following " + mProfessionalName,
							getActivity());

					// Increase 1 to totol followers
					int total = Integer.parseInt(tvTotalFollowers.getText()
							.toString().trim()) + 1;
					tvTotalFollowers.setText(total + "");
				}

			} else {
				tvFollowingStatus.setText("Follow");
				ivFollow.setImageResource(R.drawable.pink_outline);
				btnFollowUnfollowStatus.setText("Follow");
				btnFollowUnfollowStatus.setTextColor(getResources().getColor(
						R.color.all_text_color));

				// Before Jelly Bean
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnFollowUnfollowStatus
							.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.splash_lable_back));
				} else {
					// Jelly Bean and above
					btnFollowUnfollowStatus.setBackground(getResources()
							.getDrawable(R.drawable.splash_lable_back));
				}

				if (!isForFirstTime) {
					Common.showalert("You have unfollowed " + mProfessionalName,
							getActivity());

					// Decrease 1 from total followers

					int total = Integer.parseInt(tvTotalFollowers.getText()
							.toString().trim()) - 1;
					tvTotalFollowers.setText(total + "");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "",
					"ProfessionaDetail > changeFollowUnfollowStatus", "", "");
		}
	}

	/**
	 * Each menu item sends a request only when it would change the current state. Otherwise a
	 * toast explains why nothing happens.
	 */
	private void openFollowUnfollowPopup() {
		PopupMenu popup = new PopupMenu(getActivity(), btnOpenFollowPopUp);

		// Inflate our menu resource into the PopupMenu's Menu
		popup.getMenuInflater().inflate(R.menu.menu_followunfollow,
				popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {

				switch (menuItem.getItemId()) {
				case R.id.itemFollow:
					if (!isFollowed)
						professionalFollowUnfollow();
					else
						Toast.makeText(getActivity(),
								"Professional is already followed.",
								Toast.LENGTH_SHORT).show();
					return true;

				case R.id.itemUnFollow:
					if (isFollowed)
						professionalFollowUnfollow();
					else
						Toast.makeText(getActivity(),
								"Professional is not followed.",
								Toast.LENGTH_SHORT).show();
					return true;
				}

				// Returns false for items other than follow and unfollow, leaving them unhandled.
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Holds the parameters of the latest request, so processrequest can include them in exception
	 * reports.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	/**
	 * Chooses the endpoint from the current state: unfollow when followed, follow otherwise.
	 * isFollowed changes only in processrequest after a success response under the
	 * "SubmitProfessionalFollowUnfollow" tag.
	 */
	private void professionalFollowUnfollow() {

		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("SubmitProfessionalFollowUnfollow");
		http.setIsloading(true);

		if (isFollowed)
			url = "members/submitprofessionalunfollow/";
		else
			url = "members/submitprofessionalfollow/";
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("user_id", Common.getSharedPreferences(
				getActivity(), "userId")));
		list.add(new BasicNameValuePair("professional_id", professionalId));
		http.setParams(list);
		mList = list;
		http.execute("");
	}

	/**
	 * Requests the profile for professionalId. The response returns to processrequest under the
	 * "getProfessionalProfileDetail" tag. The current user's id goes as customer_user_id.
	 */
	private void getProfessionalDetail() {
		url = "members/getprofessionalprofiledetail/" + professionalId;

		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("getProfessionalProfileDetail");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("customer_user_id", Common
				.getSharedPreferences(getActivity(), "userId")));

		http.setParams(list);
		mList = list;
		http.execute("");

	}

	@Override
	public void onResume() {

		// Clears the host activity's title and hides its sort icon while this screen is shown.
		CustomerActivity.changeTitle("");
		CustomerActivity.ivSort.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		try {

			// llFollow toggles directly through professionalFollowUnfollow, while
			// btnOpenFollowPopUp goes through the menu, which checks the state first.
			switch (v.getId()) {
			case R.id.btnBook:

				Common.selectedServices.clear();

				// Stores positions, not ids, in the sorted serviceList: checked rows 0 and 2 give
				// "0" and "2". SetAppointment must read them against that same list.
				for (int i = 0; i < serviceList.size(); i++) {

					if (serviceList.get(i).isChecked())
						Common.selectedServices.add(i + "");
				}

				if (Common.selectedServices.size() > 0) {

					// To remember last professional who is booking a service.
					Common.lastVisitedProfessoinalId = professionalId;

					// Common.professionalServiceList refers to the same list object, so the check states are seen by
					// SetAppointment.
					Common.professionalServiceList = serviceList;

					Fragment fragment = new SetAppointment();

					FragmentTransaction ft = Common.getmFragmentManager()
							.beginTransaction();

					int count = Common.getmFragmentManager()
							.getBackStackEntryCount();

					// The back-stack name is the current entry count, e.g. with 2 entries the new
					// one is named "2".
					ft.addToBackStack("" + count);

					// Declaring animation for main layout replacement
					ft.setCustomAnimations(R.anim.fragment_slide_in_left,
							R.anim.fragment_slide_out_right, 0, 0);

					ft.replace(R.id.flDrawer, fragment, "SetAppointment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();

				} else
					Toast.makeText(getActivity(),
							"Please select at least one service and tap Book.",
							Toast.LENGTH_SHORT).show();

				break;

			case R.id.llReviews:

				// jArrayReviews is filled only by a successful detail response; until then it is
				// empty.
				if (jArrayReviews.length() > 0) {

					Fragment fragment = new Reviews();

					Bundle b = new Bundle();
					// The reviews are passed as JSON text under "data" for Reviews to parse.
					b.putString("data", "" + jArrayReviews);
					fragment.setArguments(b);

					FragmentTransaction ft = Common.getmFragmentManager()
							.beginTransaction();

					int count = Common.getmFragmentManager()
							.getBackStackEntryCount();

					ft.addToBackStack("" + count);

					// Declaring animation for main layout replacement
					ft.setCustomAnimations(R.anim.fragment_slide_in_left,
							R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "Reviews");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				} else {
					Toast.makeText(getActivity(), "No Reviews",
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.tvReview:

				// Same navigation as the llReviews case, so the label and the row open the same
				// screen.
				if (jArrayReviews.length() > 0) {

					Fragment fragment = new Reviews();

					Bundle b = new Bundle();
					b.putString("data", "" + jArrayReviews);
					fragment.setArguments(b);

					FragmentTransaction ft = Common.getmFragmentManager()
							.beginTransaction();

					int count = Common.getmFragmentManager()
							.getBackStackEntryCount();

					ft.addToBackStack("" + count);

					// Declaring animation for main layout replacement
					ft.setCustomAnimations(R.anim.fragment_slide_in_left,
							R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, "Reviews");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				} else {
					Toast.makeText(getActivity(), "No Reviews",
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.llFollow:

				professionalFollowUnfollow();

				break;

			// Tabs LL's cases

			// Services tab
			case R.id.llService:

				// Each tab case shows its ViewFlipper child and gives the selected tab a
				// transparent background with white text and icon, while the other two get a white
				// background with grey text and icons. The images tab hides llTop and shows
				// tvName1; the others do the opposite.
				llTop.setVisibility(View.VISIBLE);
				tvName1.setVisibility(View.GONE);

				viewFlipper.setDisplayedChild(viewFlipper
						.indexOfChild(rootView.findViewById(R.id.tabService)));

				llService.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));

				llInfo.setBackgroundColor(getResources().getColor(
						android.R.color.white));

				llImages.setBackgroundColor(getResources().getColor(
						android.R.color.white));

				tvService.setTextColor(getResources().getColor(
						android.R.color.white));
				tvInfo.setTextColor(getResources().getColor(R.color.dark_grey));
				tvImages.setTextColor(getResources().getColor(R.color.dark_grey));

				ivService.setImageResource(R.drawable.services_white);
				ivInfo.setImageResource(R.drawable.info_grey);
				ivImages.setImageResource(R.drawable.images_grey);

				break;

			// Information tab
			case R.id.llInformation:

				llTop.setVisibility(View.VISIBLE);
				tvName1.setVisibility(View.GONE);

				viewFlipper.setDisplayedChild(viewFlipper
						.indexOfChild(rootView.findViewById(R.id.tabAbout)));

				llService.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				llInfo.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));

				llImages.setBackgroundColor(getResources().getColor(
						android.R.color.white));

				tvService.setTextColor(getResources().getColor(R.color.dark_grey));
				tvInfo.setTextColor(getResources().getColor(android.R.color.white));
				tvImages.setTextColor(getResources().getColor(R.color.dark_grey));

				ivService.setImageResource(R.drawable.services_grey);
				ivInfo.setImageResource(R.drawable.info_white);
				ivImages.setImageResource(R.drawable.images_grey);

				break;

			// Images tab
			case R.id.llImages:

				llTop.setVisibility(View.GONE);
				tvName1.setVisibility(View.VISIBLE);

				viewFlipper.setDisplayedChild(viewFlipper
						.indexOfChild(rootView.findViewById(R.id.tabImages)));

				llService.setBackgroundColor(getResources().getColor(
						android.R.color.white));

				llInfo.setBackgroundColor(getResources().getColor(
						android.R.color.white));
				llImages.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));

				tvService.setTextColor(getResources().getColor(R.color.dark_grey));
				tvInfo.setTextColor(getResources().getColor(R.color.dark_grey));
				tvImages.setTextColor(getResources().getColor(android.R.color.white));

				ivService.setImageResource(R.drawable.services_grey);
				ivInfo.setImageResource(R.drawable.info_grey);
				ivImages.setImageResource(R.drawable.images_white);

				break;

			case R.id.btnOpenFollowPopUp:

				openFollowUnfollowPopup();

				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "",
					"ProfessionaDetail > onClick", "", "");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMapReady() {
		try {
			// Stores the map in the static field. Failures are only printed, which leaves map
			// null.
			map = mMapFragment.getMap(); // Initializing map
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the tag given to setRequestedfor, so a tag renamed in one place must be
	 * renamed in the other. Any exception is reported with the last url and parameters.
	 */
	@Override
	public void processrequest(String response, String requestfor)
			throws Exception {

		try {

			if (requestfor.equals("getProfessionalProfileDetail")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);

				if (!jObj.getBoolean("error"))
					fillProfessionalDetail(jObj.getJSONObject("data"));
				else {
					// On a server error the screen pops back first, then the server message is
					// shown.
					getActivity().onBackPressed();
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

			if (requestfor.equals("SubmitProfessionalFollowUnfollow")) {
				JSONObject jObj = new JSONObject(response);
				Common.stopProgressDialouge(requestfor);
				if (!jObj.getBoolean("error")) {
					// Inverts the flag only after a success response, then redraws with false so
					// the alert and the count change happen.
					isFollowed = !isFollowed ? true : false;
					changeFollowUnfollowStatus(false);
				} else
					Common.showalert(jObj.getString("message"), getActivity());

			}

		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, url,
					"ProfessionaDetail > processRequest > " + requestfor,
					mList != null ? mList.toString() : "", "");

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processFailure(int errorCode) {

	}

	/**
	 * Fades in an image only the first time its URI finishes loading. The URI list is static, so
	 * it is shared by all instances for the life of the process, and later loads of the same URI
	 * appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Synchronized, because load callbacks may arrive on different threads.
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
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}

	}

}
