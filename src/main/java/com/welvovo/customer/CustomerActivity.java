/*
 * Runs the customer's main screen: an action bar with a custom view, a navigation drawer whose
 * list positions select fragments swapped into one container, and an invite dialog that shares
 * through Facebook, Twitter, email or SMS. Navigation goes through displayFragment, which reuses
 * fragments by tag and jumps back to an existing named back-stack entry when there is one; the
 * fragment manager is handed to Common in onCreate and read back from there. Twitter sharing
 * chains three AsyncTasks: TokenGet gets a request token and shows the authorization page in a
 * WebView, AccessTokenGet trades the verifier for an access token stored in shared preferences,
 * and PostTweet posts using the stored token. Static views and a static flag let the title and
 * Back handling be driven from outside an instance.
 */
package com.welvovo.customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.welvovo.MainActivity;
import com.welvovo.R;
import com.welvovo.adapter.MenuCustom;
import com.welvovo.common.BaseClass;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.others.FAQ;
import com.welvovo.others.Help;
import com.welvovo.others.UserProfile;
import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * RtlHardcoded covers the Gravity.RIGHT used for the action bar layout, and InflateParams covers
 * the inflate calls that pass a null parent.
 */
@SuppressLint({ "RtlHardcoded", "InflateParams" })
public class CustomerActivity extends ActionBarActivity implements
		OnClickListener, BaseClass {

	// Used as the prefix of the method label sent with every exception report in this class.
	String TAG = "CustomerActivity";

	// Held statically; displayFragment and onBackPressed hide ivSort on every navigation and every
	// Back press.
	public static ImageView ivProfile, ivSort;
	static TextView tvTitle;
	ImageView icDrawer, ivDrawerClose;
	private LinearLayout linearLayoutDrawerMenu;
	private static DrawerLayout mDrawerLayout;
	private static ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	Dialog dialog;

	String mName = "", mLocation = "", mService = "", mSubService = "";

	// When true, Back calls MakeRequest.openFirstTab instead of popping the back stack;
	// displayFragment and onBackPressed both reset it to false.
	static boolean isMakeRequestSecondTabOpen = false;

	ProgressDialog progress;

	HttpConnection http;

	BaseClass delegate = this;

	JSONArray jArrayEmpty;

	// Parallel to listImage, and both are in the same order as the position checks in the drawer
	// click listener, so reordering entries means changing those checks too.
	String[] listArray = new String[] { "Book Professional",
			"Make a Request", "Bookings & Requests", "Following",
			"Invite Friends", "FAQ", "Help", "Logout" };

	Integer[] listImage = new Integer[] { R.drawable.menu_search,
			R.drawable.menu_requests, R.drawable.menu_booking,
			R.drawable.menu_following, R.drawable.menu_invite,
			R.drawable.menu_faq, R.drawable.menu_help, R.drawable.menu_logout };

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private DisplayImageOptions options;

	ShareDialog shareDialog;
	CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SDK is initialized before the callback manager and the ShareDialog are created
		// below, since both depend on it.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		super.onCreate(savedInstanceState);
		// The fullscreen flag is added before setContentView so the first layout already uses the
		// whole screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		// Any failure during setup is reported through Common.sendException and the activity stays
		// open with whatever was set up before the failing step.
		try {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(getApplicationContext()));

			// Action Bar //
			ActionBar actionbar = getSupportActionBar();
			View viewActionBar = getLayoutInflater().inflate(
					R.layout.actionbar_layout, null);
			// This shared instance carries the consumer key for the whole OAuth flow; TokenGet and
			// AccessTokenGet both use it, while PostTweet builds its own.
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(
					getResources().getString(R.string.twitter_consumer_key),
					getResources().getString(
							R.string.twitter_consumer_secret_key));
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(callbackManager, mFacebookCallback);
			tvTitle = (TextView) viewActionBar.findViewById(R.id.tvTitle);

			icDrawer = (ImageView) viewActionBar.findViewById(R.id.icDrawer);
			// ivDrawerClose and ivProfile come from the activity layout, not from the inflated
			// action bar view like the other two.
			ivDrawerClose = (ImageView) findViewById(R.id.ivDrawerClose);
			ivProfile = (ImageView) findViewById(R.id.ivProfile);
			ivSort = (ImageView) viewActionBar.findViewById(R.id.ivSort);

			icDrawer.setOnClickListener(this);
			ivDrawerClose.setOnClickListener(this);
			ivProfile.setOnClickListener(this);

			actionbar.setCustomView(viewActionBar);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
			// The second setCustomView call replaces the first with explicit full-size layout
			// params, right-aligned.
			actionbar.setCustomView(viewActionBar, params);

			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);

			// Later fragment transactions and the back-stack checks in onBackPressed read this
			// manager from Common rather than calling getSupportFragmentManager again.
			Common.setmFragmentManager(getSupportFragmentManager());

			linearLayoutDrawerMenu = (LinearLayout) findViewById(R.id.linearDrawerMenu);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerList = (ListView) findViewById(R.id.lvDrawer);

			MenuCustom adapter = new MenuCustom(this, listArray, listImage, true);

			mDrawerList.setAdapter(adapter);

			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					R.drawable.menu_bar /* nav drawer image to replace 'Up' caret */,
					R.string.app_name /*
									 * "open drawer" description for accessibility
									 */,
					R.string.app_name /*
									 * "close drawer" description for accessibility
									 */
			) {
				// Both drawer callbacks are left empty, so the toggle here only relays drawer
				// events and adds no behavior on open or close.
				public void onDrawerClosed(View view) {
				}

				public void onDrawerOpened(View drawerView) {
				}
			};

			mDrawerLayout.setDrawerListener(mDrawerToggle);

			// set up the drawer's list view click listener
			mDrawerList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions 0 to 3, 5 and 6 go to displayFragment with the same number,
					// position 4 opens the invite dialog instead of a fragment, and position 7
					// logs out.
					if (position == 0)
						displayFragment(0);
					else if (position == 1)
						displayFragment(1);
					else if (position == 2)
						displayFragment(2);
					else if (position == 3)
						displayFragment(3);
					else if (position == 4)
						inviteFriends();
					else if (position == 5)
						displayFragment(5);
					else if (position == 6)
						displayFragment(6);
					else if (position == 7) { // logout

						// Logout writes "NA" to both Twitter token keys; btnTwitter treats "NA" as
						// having no token, so the next share goes through the OAuth login again.
						Common.setSharedPreferences(getApplicationContext(),
								"existingCards", "NA");
						Common.setSharedPreferences(getApplicationContext(),
								"twitter_access", "NA");
						Common.setSharedPreferences(getApplicationContext(),
								"twitter_access_secret", "NA");
						Common.setSharedPreferences(getApplicationContext(),
								"firstPage", "Login");
						// The drawer is closed before this activity finishes and MainActivity is
						// started.
						mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
						Intent i = new Intent(CustomerActivity.this,
								MainActivity.class);
						startActivity(i);
						CustomerActivity.this.finish();

					} else {
						// Reached only for positions above 7; it shows the item's text and closes
						// the drawer.
						Toast.makeText(getApplicationContext(),
								mDrawerList.getItemAtPosition(position).toString(),
								Toast.LENGTH_SHORT).show();
						mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
					}
				}
			});

			// The default image is shown while loading, for an empty URI and on failure; results
			// are cached in memory and on disk, and shown with a corner radius of 70.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultimage) // resource or
																	// drawable
					.showImageForEmptyUri(R.drawable.defaultimage) // resource or
																	// drawable
					.showImageOnFail(R.drawable.defaultimage) // resource or drawable
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(70)).build();

			// If "userDetail" is not valid JSON or has no "profile_image_link", a JSONException
			// jumps to the catch block, and the home fragment and title below are then never set.
			JSONObject userDetail = new JSONObject(Common.getSharedPreferences(
					getApplicationContext(), "userDetail"));

			ImageLoader.getInstance().displayImage(
					userDetail.getString("profile_image_link"), ivProfile,
					options, animateFirstListener);

			// The first fragment is added without a back-stack entry, so Back on it reaches the
			// empty-stack case in onBackPressed; its tag lets displayFragment(0) find it again.
			Fragment frgment = new CustomerHome();
			Common.getmFragmentManager()
			.beginTransaction()
			.replace(R.id.flDrawer, frgment, "CustomerHome")
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.commit();

			changeTitle("WELVOVO");

			Common.getLatLong(getApplicationContext());
			
		} catch (Exception e) {
			// The report sends empty URL, request and response fields because this failure is not
			// tied to an HTTP call.
			e.printStackTrace();
			// SEND EXCEPTION DETAIL
			String requestUrl = "";
			String requestMethod = TAG + " > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(CustomerActivity.this, e, requestUrl,
					requestMethod, requestData, responseData);
		}

	}

	// Depends on tvTitle having been set in onCreate; calling it before then throws a
	// NullPointerException.
	public static void changeTitle(String title) {
		tvTitle.setText(title);
	}

	// Codes 3 and 30 both open the favourites screen and 31 opens the profile; any other code,
	// such as 4 or 7, leaves fragment null and only closes the drawer. Example: from Home, code 2
	// finds no "Booking" fragment, creates BookingAndRequest, finds no "Booking" entry to pop, and
	// commits it with back-stack name "Booking". If Following is then opened and Booking chosen
	// again, popBackStackImmediate("Booking", 0) pops down to that entry and returns true, so no
	// new transaction is made.
	public void displayFragment(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		String fragment_name = "";
		switch (position) {
		case 0:
			fragment_name = "CustomerHome";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new CustomerHome();
			break;
		case 1:
			fragment_name = "MakeRequest";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new MakeRequest();
			break;
		case 2:
			fragment_name = "Booking";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new BookingAndRequest();
			break;
		case 3:
		case 30: // FInd Professional Favourites
			fragment_name = "getFavProfessionals";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new FollowingProfessionals();
			break;
		case 5:
			fragment_name = "FAQ";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new FAQ();
			break;
		case 6:
			fragment_name = "Help";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new Help();
			break;
		case 31:
			fragment_name = "customerProfile";
			fragment = getSupportFragmentManager().findFragmentByTag(
					fragment_name);
			if (fragment == null)
				fragment = new UserProfile();
			break;
		}
		if (fragment != null) {
			// skip the transaction if the requested fragment is already visible
			boolean alreadyVisible = false;
			// The cast means every fragment registered under these tags must extend MyFragment, or
			// this line throws ClassCastException.
			MyFragment myFragment = (MyFragment) Common.getmFragmentManager()
					.findFragmentByTag(fragment_name);
			if (myFragment != null && myFragment.isVisible() == true) {
				alreadyVisible = true;
			}

			if (!alreadyVisible) {
				// Leaving a screen resets its state flags, so Back on the new screen uses plain
				// back-stack handling.
				SearchProfessionals.isBackPressed = false;
				isMakeRequestSecondTabOpen = false;

				ivSort.setVisibility(View.GONE);
				mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);

				// Flag 0 pops down to the named entry but keeps it, so a screen already on the
				// stack comes back without a duplicate entry.
				boolean fragmentPopped = Common.getmFragmentManager()
						.popBackStackImmediate(fragment_name, 0);
				if (!fragmentPopped) {
					FragmentTransaction ft = Common.getmFragmentManager()
							.beginTransaction();

					// Going Home clears the whole back stack and adds no entry, so Home becomes
					// the root again.
					if (fragment_name.equals("CustomerHome")) {
						Common.getmFragmentManager().popBackStack(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					// The entry is named after the fragment, so that a later visit from the
					// drawer pops back to it above.
					else {
						ft.addToBackStack(fragment_name);

					}
					// Enter and exit slide animations apply only when moving forward; the zeros
					// turn off animation when the stack is popped.
					ft.setCustomAnimations(R.anim.fragment_slide_in_left,
							R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, fragment_name);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			} else
				mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
		} else
			mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
	}

	// The buttons send their clicks to this activity's onClick; the dialog is kept in a field so
	// onClick and PostTweet can dismiss it.
	private void inviteFriends() {
		Localytics.tagEvent("Invite Friends Screen");

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = li.inflate(R.layout.dialog_invite_friends, null);

		Button btnFacebook = (Button) v.findViewById(R.id.btnFacebook);
		Button btnTwitter = (Button) v.findViewById(R.id.btnTwitter);
		Button btnEmail = (Button) v.findViewById(R.id.btnEmail);
		Button btnMessage = (Button) v.findViewById(R.id.btnMessage);

		btnFacebook.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		btnEmail.setOnClickListener(this);
		btnMessage.setOnClickListener(this);

		dialog.setContentView(v);

		mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// The sort icon is hidden on every Back press, whichever branch below runs.
		ivSort.setVisibility(View.GONE);
		if (!mDrawerLayout.isDrawerOpen(linearLayoutDrawerMenu)) {
			// no fragment in the back stack. So move the task to the back.
			if (Common.getmFragmentManager().getBackStackEntryCount() == 0) {
				// With an empty back stack the task is moved to the background instead of
				// finishing, so the activity stays alive.
				moveTaskToBack(true);
			} else if (isMakeRequestSecondTabOpen) {
				MakeRequest.openFirstTab();
			} else {
				super.onBackPressed();
			}
		} else
			mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);

		// Cleared after every press, so only the first Back after the second tab opens goes to
		// MakeRequest.openFirstTab.
		isMakeRequestSecondTabOpen = false;
	}

	/*************************************************************************************************************/
	// TWITTER LOGIN
	Twitter twitter;
	// Kept across TokenGet runs so a retry reuses the same token, and AccessTokenGet needs this
	// same token to exchange the verifier.
	RequestToken requestToken = null;
	AccessToken accessToken;
	WebView web;
	Dialog auth_dialog;
	String oauth_url, oauth_verifier;

	// Posts the shared message using the token saved in shared preferences, then reports the
	// outcome in a toast and closes the invite dialog and the "Twitter" progress dialog.
	private class PostTweet extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(
					getResources().getString(R.string.twitter_consumer_key),
					getResources().getString(
							R.string.twitter_consumer_secret_key));
			// Built from the preference values that AccessTokenGet saved; after logout these hold
			// "NA", and onClick avoids this path in that case.
			AccessToken accessToken = new AccessToken(
					Common.getSharedPreferences(CustomerActivity.this,
							"twitter_access"),
					Common.getSharedPreferences(CustomerActivity.this,
							"twitter_access_secret"));
			twitter.setOAuthAccessToken(accessToken);
			String s;
			try {
				twitter4j.Status response = twitter.updateStatus(getResources()
						.getString(R.string.message_tweet_facebook));
				// Any non-null string counts as success in onPostExecute; only the literal "187"
				// is treated differently.
				s = response.toString();

			} catch (TwitterException e) {
				e.printStackTrace();

				// 187 = duplicate status
				if (e.getErrorCode() == 187)
					s = "187";
				else
					s = null;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String res) {

			if (res != null) {
				if (res.equals("187"))
					Toast.makeText(getApplicationContext(),
							"Status is duplicate.", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(),
							"Tweet Sucessfully Posted", Toast.LENGTH_SHORT)
							.show();
			} else
				Toast.makeText(getApplicationContext(),
						"There is some technical problem", Toast.LENGTH_SHORT)
						.show();

			dialog.dismiss();

			Common.stopProgressDialouge("Twitter");
		}
	}

	// Gets a request token on a background thread and, on the UI thread, shows the authorization
	// page in a WebView dialog.
	private class TokenGet extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			Common.startProgressDialouge(CustomerActivity.this, "Twitter");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			try {

				// Only the first run asks Twitter for a request token; later runs rebuild the URL
				// from the cached one.
				if (requestToken == null) {
					requestToken = twitter.getOAuthRequestToken();
				}
				oauth_url = requestToken.getAuthorizationURL();

			} catch (TwitterException e) {
				e.printStackTrace();
			}
			// On a TwitterException, oauth_url keeps whatever it held before, which is null on the
			// very first attempt.
			return oauth_url;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(String oauth_url) {

			try {
				if (oauth_url != null) {

					auth_dialog = new Dialog(CustomerActivity.this);
					auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					auth_dialog.setContentView(R.layout.dialog_twitter);
					web = (WebView) auth_dialog.findViewById(R.id.webv);
					// JavaScript is enabled so the Twitter authorization page can run in the
					// WebView.
					web.getSettings().setJavaScriptEnabled(true);
					web.loadUrl(oauth_url);
					web.setWebViewClient(new WebViewClient() {

						boolean authComplete = false;

						@Override
						public void onPageStarted(WebView view, String url,
								Bitmap favicon) {
							super.onPageStarted(view, url, favicon);

							// The "Twitter" progress dialog started in onPreExecute is closed as
							// soon as the page starts loading.
							Common.stopProgressDialouge("Twitter");
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);

							// authComplete makes sure the verifier is handled only once, even if a
							// page containing "oauth_verifier" finishes loading more than once.
							if (url.contains("oauth_verifier")
									&& authComplete == false) {
								authComplete = true;
								Uri uri = Uri.parse(url);
								oauth_verifier = uri
										.getQueryParameter("oauth_verifier");

								auth_dialog.dismiss();
								// Runs on the UI thread after oauth_verifier has been assigned, so
								// AccessTokenGet reads the new value.
								new AccessTokenGet().execute();

							} else if (url.contains("denied")) {
								auth_dialog.dismiss();
								Toast.makeText(getApplicationContext(),
										"Sorry !, Permission Denied",
										Toast.LENGTH_SHORT).show();

							}
						}

					});

					auth_dialog.show();
					auth_dialog.setCancelable(true);

				} else {
					Toast.makeText(getApplicationContext(),
							"Sorry !, Network Error or Invalid Credentials",
							Toast.LENGTH_SHORT).show();

				}

			} catch (Exception e) {
				e.printStackTrace();
				// SEND EXCEPTION DETAIL
				String requestUrl = "";
				String requestMethod = TAG + " > TokenGet > PostExicute";
				String requestData = "";
				String responseData = "";
				Common.sendException(CustomerActivity.this, e, requestUrl,
						requestMethod, requestData, responseData);
			}

		}
	}

	// Exchanges the request token and verifier for an access token, saves it, and on success moves
	// on to posting.
	private class AccessTokenGet extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			Common.startProgressDialouge(CustomerActivity.this, "Twitter");
		}

		@Override
		protected Boolean doInBackground(String... args) {

			try {
				// Uses the shared twitter instance and the requestToken cached by TokenGet; a
				// different instance or token would not match the verifier.
				accessToken = twitter.getOAuthAccessToken(requestToken,
						oauth_verifier);
				User user = twitter.showUser(accessToken.getUserId());
				// The username, token and secret are saved to the preference keys that PostTweet
				// and the btnTwitter check read.
				Common.setSharedPreferences(CustomerActivity.this,
						"twitter_username", user.getName());
				Common.setSharedPreferences(CustomerActivity.this,
						"twitter_access", accessToken.getToken());
				Common.setSharedPreferences(CustomerActivity.this,
						"twitter_access_secret", accessToken.getTokenSecret());
			} catch (TwitterException e) {

				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {

			if (response) {
				// On success the progress dialog stays open, and PostTweet closes it when posting
				// ends.
				new PostTweet().execute();

			} else {
				Toast.makeText(getApplicationContext(), "In Login Problem",
						Toast.LENGTH_SHORT).show();

				Common.stopProgressDialouge("Twitter");
			}
		}
	}

	/******************************************************************************************************************************************************************************************/
	/**
	 * This class manage the animation of a diplayer images.
	 * */
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {

		/**
		 * Static and synchronized so every listener instance shares one record, and entries are
		 * never removed, so each URI fades in only once per process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first load of a profile URI fades in over 500 ms, and a later load
				// of the same URI appears without the animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}

	}

	/*************************************************************************************************************/
	// FACEBOOK SHARE

	private FacebookCallback<Sharer.Result> mFacebookCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result result) {
			Toast.makeText(getApplicationContext(), "You share post.",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(),
					"You canceled post sharing.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException error) {
			error.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"There is some technical issue.", Toast.LENGTH_SHORT)
					.show();
		}

	};

	/*************************************************************************************************************/

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.icDrawer:
				// Tapping the icon toggles the drawer: closes it if open, opens it otherwise.
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
				} else {
					mDrawerLayout.openDrawer(linearLayoutDrawerMenu);
				}

				break;
			case R.id.ivProfile:
				// Code 31 in displayFragment opens the profile screen.
				displayFragment(31);
				break;
			case R.id.ivDrawerClose:
				mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
				break;
			case R.id.btnFacebook:

				// If the share dialog cannot show link content, the tap does nothing and the
				// invite dialog stays open.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(
							"Book professionals through Welvovo App")
							.setContentDescription(
									getResources().getString(
											R.string.message_tweet_facebook))
											.setContentUrl(
													Uri.parse("https://play.google.com/store/apps/details?id=com.welvovo"))
													.build();

					shareDialog.show(linkContent);
				}
				break;

			case R.id.btnTwitter:

				// "NA" means no saved access token, so the OAuth flow starts with TokenGet; any
				// other value posts right away with the saved token.
				if (!Common.getSharedPreferences(getApplicationContext(),
						"twitter_access").equals("NA")) {
					new PostTweet().execute();
				} else
					new TokenGet().execute();
				break;
			case R.id.btnEmail:
				// Email and SMS dismiss the invite dialog before handing off, while Facebook and
				// Twitter leave it open.
				dialog.dismiss();
				Intent shareIntent = new Intent(Intent.ACTION_VIEW);
				// A mailto URI with no recipient, so the user chooses who to send to; the subject
				// and body go in as query parameters.
				Uri data = Uri.parse("mailto:?subject=Download Welvovo app" + "&body="
						+ getResources().getString(R.string.send_sms_mail_customer));
				shareIntent.setData(data);

				startActivity(shareIntent);

				break;
			case R.id.btnMessage:
				dialog.dismiss();
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("sms:"));
				// The SMS app reads the prefilled text from the "sms_body" extra, and "sms:" with
				// no number leaves the recipient empty.
				sendIntent
				.putExtra("sms_body",
						getResources().getString(R.string.send_sms_mail_customer));
				startActivity(sendIntent);

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// SEND EXCEPTION DETAIL
			String requestUrl = "";
			String requestMethod = TAG + " > onClick";
			String requestData = "";
			String responseData = "";
			Common.sendException(CustomerActivity.this, e, requestUrl,
					requestMethod, requestData, responseData);
		}

	}

	// Required by BaseClass; this activity ignores all HTTP responses passed to it.
	@Override
	public void httpResponse(String response, String requestfor)
			throws Exception {

	}

}
