/*
 * Runs the professional side of the app: a custom action bar, a navigation drawer whose entries
 * swap fragments into the flDrawer container, open an invite dialog or log out, and a round
 * profile image loaded from the stored user JSON. displayFragment is the single route for drawer
 * and profile navigation; it reuses fragments found by tag and names back-stack entries so Back
 * walks back through screens and, at the root, sends the task to the background. Twitter invites
 * run as a chain of AsyncTasks: TokenGet shows the authorization page in a WebView dialog,
 * AccessTokenGet stores the access token in shared preferences, and PostTweet posts with those
 * stored values. Facebook sharing uses a ShareDialog registered with callbackManager and
 * mFacebookCallback.
 */
package com.welvovo.professional;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.localytics.android.Localytics;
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

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Implements OnClickListener so one onClick serves the action-bar icon, the drawer close icon, the
 * profile image and the four invite-dialog buttons; BaseClass's httpResponse is left empty.
 */
@SuppressLint({"RtlHardcoded", "InflateParams"})
public class ProfessionalActivity extends ActionBarActivity implements View.OnClickListener, BaseClass {

	// Static view references are filled in onCreate so that static helpers such as changeTitle can
	// reach them, and released in onDestroy.
	public static ImageView ivProfile;
	private static ListView mDrawerList;
	private LinearLayout linearLayoutDrawerMenu;
	static boolean isFavouriteVisible = false;
	Dialog dialog;
	private ActionBarDrawerToggle mDrawerToggle;
	private static DrawerLayout mDrawerLayout;
	ImageView icDrawer, ivDrawerClose;
	EditText etName;
	private DisplayImageOptions options;
	static TextView tvTitle, tvSyncCalendar;
	String TAG="ProfessionalActivity";
	HttpConnection http;
	
	ProgressDialog progress;
	ShareDialog shareDialog;
	CallbackManager callbackManager;
	// Receives the outcome of the Facebook share dialog registered in onCreate; each outcome only
	// shows a toast, and errors also print their stack trace.
	private FacebookCallback<Sharer.Result> mFacebookCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			Toast.makeText(getApplicationContext(), "You share post.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "You canceled post sharing.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException error) {
			error.printStackTrace();
			Toast.makeText(getApplicationContext(), "There is some technical issue.", Toast.LENGTH_SHORT).show();
		}

	};

	//twitter
	Twitter twitter;
	// Stays null until the first TokenGet succeeds and is then kept, so later attempts reuse the
	// same request token instead of asking for a new one.
	RequestToken requestToken = null;
	Dialog auth_dialog;
	WebView web;
	// TokenGet sets oauth_url in the background and the WebView client reads oauth_verifier from
	// the callback URL; AccessTokenGet needs both requestToken and oauth_verifier to be set.
	String oauth_url,oauth_verifier;
	AccessToken accessToken;
	
	BaseClass delegate=this;
	// listArray and listImage are parallel arrays, and the drawer's click position indexes them: 0
	// bookings, 1 calendar, 2 invite, 3 FAQ, 4 help, 5 logout.
	String[] listArray={"Bookings & Requests","Calendar","Invite Friends","FAQ","Help","Logout"};
	Integer[] listImage={R.drawable.menu_booking,R.drawable.menu_calender,R.drawable.menu_invite,R.drawable.menu_faq,R.drawable.menu_help,R.drawable.menu_logout};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The SDK is initialized before anything else, because the ShareDialog and callbackManager
		// built in this method depend on it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		// All setup sits in one try block, so an exception at any step, such as stored userDetail
		// that is not valid JSON, skips every later step and is only reported through
		// Common.sendException.
		try {
		//actionBar code 
		ActionBar actionbar=getSupportActionBar();
		View viewActionBar=getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		
		// twitter 
		twitter = new TwitterFactory().getInstance();
		// This shared client carries the consumer key and secret from resources and is used by
		// TokenGet and AccessTokenGet; PostTweet builds a client of its own.
		twitter.setOAuthConsumer(getResources().getString(R.string.twitter_consumer_key),getResources().getString(R.string.twitter_consumer_secret_key));

		// facebook
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, mFacebookCallback);
				
		// The title, sync label and drawer icon belong to the inflated action-bar view, so they
		// are looked up on it; the other views come from the activity layout.
		tvTitle=(TextView)viewActionBar.findViewById(R.id.tvTitle);
		tvSyncCalendar=(TextView)viewActionBar.findViewById(R.id.tvSyncCalendar);
		icDrawer=(ImageView)viewActionBar.findViewById(R.id.icDrawer);
		ivDrawerClose=(ImageView)findViewById(R.id.ivDrawerClose);
		etName=(EditText)findViewById(R.id.etName);
		ivProfile=(ImageView)findViewById(R.id.ivProfile);


		icDrawer.setOnClickListener(this);
		ivDrawerClose.setOnClickListener(this);
		ivProfile.setOnClickListener(this);

		//setted actionbar
		actionbar.setCustomView(viewActionBar);
		// The custom view is set a second time with full-size layout params and right gravity,
		// which replace those of the first call.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		actionbar.setCustomView(viewActionBar, params);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);

		// Common holds the fragment manager from here on; displayFragment and onBackPressed read
		// it back through Common.getmFragmentManager, so this must run before either can be used.
		Common.setmFragmentManager(getSupportFragmentManager());


		//Drawer layout Creation
		linearLayoutDrawerMenu=(LinearLayout)findViewById(R.id.linearDrawerMenu);
		mDrawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList=(ListView)findViewById(R.id.lvDrawer);

		MenuCustom adapter = new MenuCustom(ProfessionalActivity.this, listArray, listImage,true);
		mDrawerList.setAdapter(adapter);
		// The toggle's open and close callbacks do nothing; it is only installed as the drawer
		// listener.
		mDrawerToggle=new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.menu_bar,R.string.app_name,R.string.app_name) {

			@Override
			public void onDrawerClosed(View drawerView) {			
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				// Positions 0, 1, 3 and 4 go through displayFragment, position 2 opens the invite
				// dialog, and position 5 logs out.
				if(position==0){
					//My Booking or booking and Reqeust	
					displayFragment(0);
				}else if(position==1){
					//Calendar
					displayFragment(1);
				}else if(position==2){
					//invite friend
					inviteFriends();
				}else if(position==3){
					displayFragment(3);
				}else if(position==4){
					displayFragment(4);
				}else if(position==5){
					// Logout writes "NA" to both Twitter token preferences, the same value
					// btnTwitter tests for, so the next Twitter invite starts a fresh
					// authorization; it then opens MainActivity and finishes this activity.
					Common.setSharedPreferences(getApplicationContext(), "twitter_access", "NA");
					Common.setSharedPreferences(getApplicationContext(), "twitter_access_secret", "NA");
					Common.setSharedPreferences(getApplicationContext(), "firstPage", "Login");
					mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
					Intent i=new Intent(ProfessionalActivity.this,MainActivity.class);
					startActivity(i);
					finish();
				}else{
					// Any other position only shows the item's text and closes the drawer.
					Toast.makeText(getApplicationContext(), mDrawerList.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
					mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
				}
			}
		});

		//Profile
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultimage)
				.showImageForEmptyUri(R.drawable.defaultimage).showImageOnFail(R.drawable.defaultimage)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(70))
				.build();
		
		// The stored "userDetail" string must parse as JSON containing profile_image_link;
		// otherwise the exception skips the initial fragment below.
		JSONObject userDetail=new JSONObject(Common.getSharedPreferences(getApplicationContext(), "userDetail"));
		
		// The rounded display options show the default image while loading, for an empty URI or on
		// failure; animateFirstListener fades the image in only the first time its URI is shown.
		ImageLoader.getInstance().displayImage(userDetail.getString("profile_image_link"), ivProfile, options, animateFirstListener);


		// Only the presence of isForCalendar is checked, not its value. Both tags match the names
		// displayFragment looks up, and neither transaction is added to the back stack, so the
		// first screen is the root.
		if(getIntent().hasExtra("isForCalendar")){
			Fragment frgment = new com.welvovo.professional.CalendarDetail();
			Common.getmFragmentManager().beginTransaction().replace(R.id.flDrawer, frgment,"Calendar").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		}else{
			Fragment frgment = new com.welvovo.professional.BookingAndRequestPro(false);
			Common.getmFragmentManager().beginTransaction().replace(R.id.flDrawer, frgment,"CustomerHome").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		}
		Common.getLatLong(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ProfessionalActivity > onCreate";
			String requestData = "";
			String responseData = "";
			Common.sendException(this, e, requestUrl,
					requestMethod, requestData, responseData);
		}
	}

	// This is static and writes to the view stored in onCreate, so it works only after onCreate
	// has run and before onDestroy.
	public static void changeTitle(String title){
		tvTitle.setText(title);
	}

	/* *
	 * Replacing fragment
	 * */	
	public void displayFragment(int position) {
		// Each case looks for an existing fragment under its tag and creates one only when none is
		// found; 31 is the profile screen opened from ivProfile. Position 2 and unknown positions
		// leave fragment null, so only the drawer closes.
		Fragment fragment = null;

		String fragment_name = "";
		switch (position) {
		case 0:
			fragment_name="CustomerHome";
			fragment = getSupportFragmentManager().findFragmentByTag(fragment_name);
			if(fragment==null)
				fragment = new BookingAndRequestPro(false);
			break;
		case 1:
			fragment_name="Calendar";
			fragment = getSupportFragmentManager().findFragmentByTag(fragment_name);
			if(fragment==null)
				fragment = new CalendarDetail();
			break;
		case 3:
			fragment_name="FAQ";
			fragment = getSupportFragmentManager().findFragmentByTag(fragment_name);
			if(fragment==null)
				fragment = new FAQ();
			break;
		case 4:
			fragment_name="Help";
			fragment = getSupportFragmentManager().findFragmentByTag(fragment_name);
			if(fragment==null)
				fragment = new Help();
			break;
		case 31:
			fragment_name="professionalProfile";
			fragment = getSupportFragmentManager().findFragmentByTag(fragment_name);
			if(fragment==null)
				fragment = new ProfessionalProfile();
			break;		
		default:
			break;
		}

		if (fragment != null) {
			boolean sameFragment=false;
			// The fragment under this tag is cast to MyFragment; if it is already visible, nothing
			// is replaced and only the drawer closes.
			MyFragment myFragment=(MyFragment)Common.getmFragmentManager().findFragmentByTag(fragment_name);
			if (myFragment!=null && myFragment.isVisible())
				sameFragment=true;

			if(!sameFragment){
				boolean fragmentPopped;
				// The sync-calendar label is hidden whenever a screen other than Calendar is
				// chosen.
				if(!fragment_name.equals("Calendar")){
					tvSyncCalendar.setVisibility(View.GONE);
				}
				// Flag 0 pops every entry above the newest one with this name and leaves that
				// entry on top. For a stack of Calendar then FAQ, choosing Calendar pops FAQ and
				// returns true, so no new transaction is built; false means the name was not in
				// the stack.
				fragmentPopped = Common.getmFragmentManager().popBackStackImmediate(fragment_name,0); 
				if (!fragmentPopped){
					mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
					FragmentTransaction ft = Common.getmFragmentManager().beginTransaction();
					// CustomerHome is the root screen. The whole back stack is popped inclusively,
					// and this transaction is not added to it, so Back from home finds an empty
					// stack.
					if(fragment_name.equals("CustomerHome"))
						Common.getmFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					else{
						// Every other screen is pushed under its own name, so the pop by name
						// above brings a screen that is already stacked back to the top.
						ft.addToBackStack(fragment_name);
					}
					// Only enter and exit animations are set; the pop animations are 0, so going
					// back is not animated.
					ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right, 0, 0);
					ft.replace(R.id.flDrawer, fragment, fragment_name);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();	
				}
			}else{
				mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
			}
		}else{
			mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
		}
	}

	// Records a Localytics event, then builds the invite dialog and keeps it in the dialog field
	// so that the Message button and PostTweet can dismiss it later.
	private void inviteFriends() {
		Localytics.tagEvent("Invite Friends Screen");
		dialog = new Dialog(this);			
		// remove title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title bar is removed and the window background made transparent, so only the
		// inflated layout draws.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_invite_friends, null);

		Button btnFacebook=(Button)v.findViewById(R.id.btnFacebook);
		Button btnTwitter=(Button)v.findViewById(R.id.btnTwitter);
		Button btnEmail=(Button)v.findViewById(R.id.btnEmail);
		Button btnMessage=(Button)v.findViewById(R.id.btnMessage);
		// All four buttons share this activity's onClick, which tells them apart by view id.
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
		// Back always hides the sync label. An open drawer is closed first. With an empty back
		// stack the task goes to the background instead of the activity finishing; otherwise the
		// default pops the top screen.
		tvSyncCalendar.setVisibility(View.GONE);
		if(!mDrawerLayout.isDrawerOpen(linearLayoutDrawerMenu)){
			if(Common.getmFragmentManager().getBackStackEntryCount()==0){
				moveTaskToBack(true);
			}else{
				super.onBackPressed();
			}				
		}else{
			mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
		}
	}
	@Override
	public void onClick(View v) {
		try{
			switch (v.getId()) {
			case R.id.icDrawer:
				// Openness is tested by START gravity, while opening and closing act on the drawer
				// menu view.
				if(mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
				else
					mDrawerLayout.openDrawer(linearLayoutDrawerMenu);
				break;
			case R.id.ivProfile:
				displayFragment(31);
				break;
			case R.id.ivDrawerClose:
				mDrawerLayout.closeDrawer(linearLayoutDrawerMenu);
				break;
			case R.id.btnFacebook:
				// When the share dialog cannot show link content, the button does nothing.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle("Book me through Welvovo App")
					.setImageUrl(Uri.parse("https://lh3.googleusercontent.com/guyoXhTmydv775qNRAHI60zaGh1taoLpvfZH4pFIu2U4_iTA3xs_DzVA8LX0X4c2bg=w300-rw"))
					.setContentDescription(getResources().getString(R.string.send_mail_professional))
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.welvovo"))
					.build();
					shareDialog.show(linkContent);
				}
				break;
			case R.id.btnTwitter:
				// "NA" means no stored token, as written at logout; any other value is taken as a
				// stored token and the tweet is posted at once, skipping authorization.
				if(!Common.getSharedPreferences(getApplicationContext(), "twitter_access").equals("NA")){
					new PostTweet().execute();
				}else{
					new TokenGet().execute();
				}
				break;
			case R.id.btnEmail:
				Intent shareIntent = new Intent(Intent.ACTION_VIEW);
				// The subject and body travel inside the mailto URI, with no recipient, so the
				// user picks one in the mail app.
				Uri data = Uri.parse("mailto:?subject=Download Welvovo app&body=" + getResources().getString(R.string.send_mail_professional));
				shareIntent.setData(data);
				startActivity(shareIntent);
				break;
			case R.id.btnMessage:
				// Only the Message button dismisses the invite dialog before leaving; Email leaves
				// it open.
				dialog.dismiss();
				//do sms implementation
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body",  getResources().getString(R.string.send_sms_professional)); 
                startActivity(sendIntent);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "ProfessionalActivity > onClick";
			String requestData = "";
			String responseData = "";
			Common.sendException(this, e, requestUrl,
					requestMethod, requestData, responseData);
		}
	}


	// The URI list is static and synchronized, so it is shared by every instance and survives
	// activity recreation; a URI fades in for 500 ms only on its first successful load, and the
	// list gains one entry per distinct URI.
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();



	private class TokenGet extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Starts the progress dialog keyed "Twitter"; it is stopped when the WebView starts a
			// page, on a null URL, or at the end of the chain.
			Common.startProgressDialouge(ProfessionalActivity.this, "Twitter");
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... args) {
			try {
				if (requestToken == null)
					requestToken = twitter.getOAuthRequestToken();
				oauth_url = requestToken.getAuthorizationURL();
			}catch (Exception e) {
				e.printStackTrace();
				String requestUrl = "";
				String requestMethod = "ProfessionalActivity > TokenGet > doInBackground";
				String requestData = "";
				String responseData = "";
				Common.sendException(ProfessionalActivity.this, e, requestUrl,
						requestMethod, requestData, responseData);
			}
			// Returns the field, so if the call throws, the value from an earlier run is returned,
			// or null when none has succeeded.
			return oauth_url;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(String oauth_url) {
			try{
				if (oauth_url != null) {
					auth_dialog = new Dialog(ProfessionalActivity.this);
					auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					auth_dialog.setContentView(R.layout.dialog_twitter);
					web = (WebView) auth_dialog.findViewById(R.id.webv);
					// JavaScript is enabled so that the authorization page can run its scripts.
					web.getSettings().setJavaScriptEnabled(true);

					web.loadUrl(oauth_url);
					web.setWebViewClient(new WebViewClient() {	
						// authComplete makes the verifier handling run once even if a callback URL
						// finishes loading more than once.
						boolean authComplete=false;

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							// The progress dialog stops as soon as any page starts loading, the
							// first one included.
							Common.stopProgressDialouge("Twitter");
						}

						@Override	
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							// Any finished URL containing "oauth_verifier" is treated as the
							// callback: its query parameter is stored and AccessTokenGet starts. A
							// URL containing "denied" closes the dialog with a toast instead.
							if (url.contains("oauth_verifier") && authComplete == false){
								authComplete = true;

								Uri uri = Uri.parse(url);				    	
								oauth_verifier = uri.getQueryParameter("oauth_verifier");
								auth_dialog.dismiss();
								new AccessTokenGet().execute();
							}else 
								if(url.contains("denied")){
									auth_dialog.dismiss();
									Toast.makeText(getApplicationContext(),"Sorry !, Permission Denied", Toast.LENGTH_SHORT).show();
								}
						}
					});
					auth_dialog.show();
					auth_dialog.setCancelable(true);
				} else {
					Common.stopProgressDialouge("Twitter");
					Toast.makeText(getApplicationContext(),"Sorry !, Network Error or Invalid Credentials",Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				e.printStackTrace();
				String requestUrl = "";
				String requestMethod = "ProfessionalActivity > TokenGet > PostExicution";
				String requestData = "";
				String responseData = "";
				Common.sendException(ProfessionalActivity.this, e, requestUrl,
						requestMethod, requestData, responseData);
			}
		}
	}


	private class AccessTokenGet extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Common.startProgressDialouge(ProfessionalActivity.this, "Twitter");
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Exchanges requestToken and oauth_verifier for an access token, then stores the
				// user's name, token and secret in shared preferences, where PostTweet reads them.
				accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);
				User user = twitter.showUser(accessToken.getUserId());
				Common.setSharedPreferences(ProfessionalActivity.this, "twitter_username", user.getName());		
				Common.setSharedPreferences(ProfessionalActivity.this, "twitter_access", accessToken.getToken());
				Common.setSharedPreferences(ProfessionalActivity.this, "twitter_access_secret", accessToken.getTokenSecret());			
			} catch (Exception e) {
				e.printStackTrace();
				String requestUrl = "";
				String requestMethod = "ProfessionalActivity > AccessTokenGet > doInBackground";
				String requestData = "";
				String responseData = "";
				Common.sendException(ProfessionalActivity.this, e, requestUrl,
						requestMethod, requestData, responseData);
				// false on any failure leads to a toast and a stopped progress dialog; on success
				// the progress dialog keeps running until PostTweet finishes.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {

			if(response) {
				new PostTweet().execute();
			} else {
				Toast.makeText(getApplicationContext(), "In Login Problem", Toast.LENGTH_SHORT).show();
				Common.stopProgressDialouge("Twitter");
			}
		}
	}



	private class PostTweet extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			// A fresh client is built from the stored preferences rather than the field, so this
			// works both after AccessTokenGet and with a token saved in an earlier session.
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(getResources().getString(R.string.twitter_consumer_key),getResources().getString(R.string.twitter_consumer_secret_key));
			AccessToken accessToken = new AccessToken(Common.getSharedPreferences(ProfessionalActivity.this, "twitter_access"), Common.getSharedPreferences(ProfessionalActivity.this, "twitter_access_secret"));
			twitter.setOAuthAccessToken(accessToken);
			String s = null;
			try {
				twitter4j.Status response = twitter.updateStatus(getResources().getString(R.string.tweet_professional_message));
				// Any non-null string means the tweet was posted; errors other than 187 leave s
				// null.
				s = response.toString();
			} catch (TwitterException e) {
				e.printStackTrace();
				// 187: the same status was already posted
				if(e.getErrorCode()==187)
					s="187";
			}
			return s;
		}

		protected void onPostExecute(String res) {
			if(res!=null) {
				// "187" is the marker set in doInBackground for a duplicate status; any other
				// non-null result is a success.
				if(res.equals("187"))
					Toast.makeText(getApplicationContext(), "Status is duplicate.", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), "Tweet Sucessfully Posted", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "There is some technical problem", Toast.LENGTH_SHORT).show();
			}
            // Dismisses the invite dialog after every outcome, then stops the progress dialog.
            dialog.dismiss();
			Common.stopProgressDialouge("Twitter");
		}
	}

	@Override
	protected void onDestroy() {
		// The static views are released with this activity, unless a newer instance has already
		// replaced them.
		if (ivProfile == findViewById(R.id.ivProfile)) {
			// Clears every static view reference that onCreate set.
			ivProfile = null;
			mDrawerList = null;
			mDrawerLayout = null;
			tvTitle = null;
			tvSyncCalendar = null;
		}
		super.onDestroy();
	}

	// Left empty; this activity makes no HTTP requests that report back through it.
	@Override
	public void httpResponse(String response, String requestfor)
			throws Exception {
	}

}
