/*
 * Login screen fragment that signs a user in by email and password or through Facebook, and runs a
 * two-step forgotten-password reset. Each server call builds an HttpConnection tagged with a
 * request name, and processrequest branches on that same name when the response comes back. A
 * Facebook login first tries auth/fb_login with the profile id; if the server reports an error, a
 * Graph request gathers email and gender, asking the user for an email when none is returned, and
 * then calls auth/fb_register. Every successful login stores the user in shared preferences and
 * opens the customer or professional activity according to user_type. The fields url, mList and
 * dialog are shared by all flows and always describe the most recent request or dialog.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.welvovo.professional.ProfessionalActivity;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class LoginPage extends MyFragment implements OnClickListener {

	/**
	 * Reference to this fragment handed to each HttpConnection; the tags set with setRequestedfor
	 * are the same strings processrequest compares against.
	 */
	MyFragment myFragment = this;

	HttpConnection http;
	/**
	 * Overwritten by every request method, so the error report in processrequest carries the
	 * endpoint of the last request started.
	 */
	String url;

	EditText etEmail, etPassword, etForgetEmail;
	Button btnLogin;
	ImageView ivBack;
	TextView tvRegister, tvForgetPass;

	CallbackManager callbackManager;
	LoginButton fbButton;

	/**
	 * The Facebook fields are filled by the login callback and the Graph request before fb_login
	 * or fb_register is built; mForgetPassEmail is set only when the forgot-password response is
	 * handled and is later read by changePassword.
	 */
	String firstname = "", lastname = "", facebook_tokenid = "", email = "",mForgetPassEmail="", gender="";

	/**
	 * Parameters of the last request sent, kept so a failure in processrequest can include them in
	 * the error report.
	 */
	ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

	AccessToken accessToken;
	Fragment fragment;
	/**
	 * Holds whichever dialog was opened last; the close button and the response handlers dismiss
	 * through this field, so opening another dialog replaces the reference.
	 */
	Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The SDK is initialised and the callback manager created before the layout is inflated,
		// so that the LoginButton below can register against the manager.
		FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
		View rootView = inflater.inflate(R.layout.frg_login, container, false);
		try{
			etEmail = (EditText) rootView.findViewById(R.id.etEmail);
			etPassword = (EditText) rootView.findViewById(R.id.etPassword);
			btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
			tvRegister = (TextView) rootView.findViewById(R.id.tvRegister);
			tvForgetPass = (TextView) rootView.findViewById(R.id.tvForgetPass);
			ivBack = (ImageView) rootView.findViewById(R.id.ivBack);
			fbButton = (LoginButton) rootView.findViewById(R.id.login_button);
			fbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Binding the button to this fragment sends the Facebook login result to this
			// fragment's onActivityResult, which forwards it to callbackManager.
			fbButton.setFragment(this);
			fbButton.setReadPermissions(Arrays.asList("public_profile, email, user_birthday"));
			// Login outcomes arrive in mFacebookCallback through callbackManager.
			fbButton.registerCallback(callbackManager, mFacebookCallback);

			ivBack.setOnClickListener(this);
			tvRegister.setOnClickListener(this);
			btnLogin.setOnClickListener(this);
			tvForgetPass.setOnClickListener(this);


			// Records a screen event each time the view is created.
			Localytics.tagEvent("Login Screen");


		}catch(Exception e){
			// A failure while wiring views is reported and the partly wired view is still
			// returned; listeners after the failing line stay unset.
			e.printStackTrace();
			String requestUrl = "";
			String requestMethod = "LoginPage > onCreate";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and focused for the key listener below to receive the
		// back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new OnKeyListener() {

			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				// Acting only on ACTION_UP means one press of back triggers a single navigation,
				// although both down and up events reach this listener.
				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
					fragment = new FirstPage();
					FragmentTransaction ft = MainActivity.mFragmentManager.beginTransaction();
					// Clearing the whole back stack makes FirstPage the only screen, so a later
					// back press does not return here.
					MainActivity.mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ft.replace(R.id.flDrawer, fragment, "FirstPage");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					return true;
				}
				return false;
			}
		} );
	}

	/**
	 * Sends only the Facebook profile id (taken from Profile.getId, not the access token) under
	 * the key fb_tokan_id; an error answer makes processrequest fall back to callGraphAPI and
	 * registration.
	 */
	private void customerFBLogin() {
		url = "auth/fb_login";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("customerFBLogin");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("fb_tokan_id", facebook_tokenid));

		http.setParams(list);
		// Saved so the error report in processrequest can include these parameters.
		mList = list;
		http.execute("");
	}

	/**
	 * Registers the Facebook user with user_type always "0", which processrequest routes to the
	 * customer activity on success; email comes from the Graph response or from getEmailId.
	 */
	private void userFBRegistration() {
		url = "auth/fb_register";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("userFBRegistration");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("first_name", firstname));
		list.add(new BasicNameValuePair("last_name", lastname));
		list.add(new BasicNameValuePair("email", email));
		list.add(new BasicNameValuePair("fb_tokan_id", facebook_tokenid));
		list.add(new BasicNameValuePair("user_type", "0"));

		http.setParams(list);
		mList = list;
		http.execute("");
	}

	/**
	 * Asks for an email when Facebook returned none; the dialog can't be dismissed by touching
	 * outside, and registration proceeds only once the input matches the pattern.
	 */
	private void getEmailId() {
		dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_get_email, null);
		final Button btnGetEmail = (Button) v.findViewById(R.id.btnNewPass);

		TextView tvLable = (TextView) v.findViewById(R.id.tvLable);
		// This local shadows the etEmail field, so the click handler below reads the dialog's
		// input, not the login form.
		final EditText etEmail = (EditText) v.findViewById(R.id.etEmail);

		tvLable.setText("");
		btnGetEmail.setText("Ok");

		btnGetEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.isValidInput(etEmail, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
					// Writes the outer email field, which userFBRegistration reads next.
					email = etEmail.getText().toString();
					dialog.dismiss();
					userFBRegistration();
				}
			}
		});

		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Asynchronous /me request; its callback fills email and gender and then either registers
	 * directly or asks the user for an email first.
	 */
	private void callGraphAPI() throws Exception {

		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				Log.e("LoginPage", "Object:" + object);
				Log.e("LoginPage", "Response:" + response);
				try {
					// Each key is read only if present, so a missing email leaves the field at its
					// earlier value, usually the empty initial value.
					if (object.has("email")) {
						email = object.getString("email");
					}
					if (object.has("gender")) {
						gender = object.getString("gender");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure here, including a null object from a failed request, clears
					// email so the user is asked for it instead.
					email = "";
				}

				if (email.equals("") || email.equals(null)) {
					getEmailId();
				} else {
					userFBRegistration();
				}
			}
		});
		Bundle parameters = new Bundle();
		// Gender is requested because the registration branch of processrequest sends it as a
		// profile attribute.
		parameters.putString("fields", "id,name,email,gender,birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Resolves the Facebook profile after a successful login and starts customerFBLogin; both
	 * branches set the id and names before that call.
	 */
	private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
		private ProfileTracker mProfileTracker;

		@Override
		public void onSuccess(LoginResult loginResult) {
			try {
				Log.e("LoginPage", "LoginResult toString:" + loginResult.toString());
				Log.e("LoginPage", "LoginResult:" + loginResult);
				accessToken = loginResult.getAccessToken();
				Profile profile = Profile.getCurrentProfile();
				// When the SDK has not yet loaded the current profile, a tracker waits for the
				// first profile change instead.
				if (profile == null) {
					mProfileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
							facebook_tokenid = newProfile.getId();
							firstname = newProfile.getFirstName();
							lastname = newProfile.getLastName();
							// Stopping the tracker keeps later profile changes from starting
							// further logins.
							mProfileTracker.stopTracking();
							customerFBLogin();
						}
					};
					mProfileTracker.startTracking();
				} else {
					facebook_tokenid = profile.getId();
					firstname = profile.getFirstName();
					lastname = profile.getLastName();
					customerFBLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
				String requestUrl = "";
				String requestMethod = "LoginPage > FacebookCallBack";
				String requestData="";
				String responseData="";
				Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
			}
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onError(FacebookException exception) {
			// SDK errors are reported with the method name as the only context.
			exception.printStackTrace();
			String requestUrl = "";
			String requestMethod = "LoginPage > FacebookCallBack > FacebookException";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(), exception, requestUrl, requestMethod, requestData, responseData);
		}
	};


	/**
	 * Uses the email saved by the forgotpassword response, so this is only meaningful after that
	 * request has succeeded and opened the verification dialog.
	 */
	private void changePassword( String mVerificationCode, String mNewPassword) {
		url = "auth/resetforgotpassword";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("changePassword");
		http.setIsloading(true);
		http.setUrl(url);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("email",mForgetPassEmail));
		list.add(new BasicNameValuePair("password",mNewPassword));
		list.add(new BasicNameValuePair("verification_code",mVerificationCode));
		http.setParams(list);
		mList=list;
		http.execute("");
	}


	private void userLogin() {
		url = "auth/login";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("userLogin");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		// Both values are trimmed; onClick sends this request only after validCredentials passes.
		list.add(new BasicNameValuePair("email", etEmail.getText().toString().trim()));
		list.add(new BasicNameValuePair("password", etPassword.getText().toString().trim()));

		http.setParams(list);
		mList=list;
		http.execute("");
	}

	private void submitForgetPass(){
		url = "auth/forgotpassword";
		http = new HttpConnection(myFragment, getActivity());
		http.setRequestedfor("forgotpassword");
		http.setIsloading(true);
		http.setUrl(url);

		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		// Reads the forget-password dialog's field, which exists only after
		// openForgetPasswordDialog has run.
		list.add(new BasicNameValuePair("email",etForgetEmail.getText().toString().trim()));

		http.setParams(list);
		mList=list;
		http.execute("");
	}

	/**
	 * Send and close clicks go to this fragment's onClick by view id; the email view is kept in a
	 * field so submitForgetPass and the response handler can read it.
	 */
	private void openForgetPasswordDialog() {
		dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_forgetpass, null);

		etForgetEmail = (EditText) v.findViewById(R.id.etEmail);
		Button btnSend = (Button) v.findViewById(R.id.btnSend);
		Button btnClose = (Button) v.findViewById(R.id.btnClose);

		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Second reset step, shown after the server accepts the email; the verification code and new
	 * password are sent only if validation passes and the two password entries match after
	 * trimming.
	 */
	private void opnChangePasswordDialog() {
		dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_verifypass, null);

		final EditText etVerificationCode = (EditText) v.findViewById(R.id.etVerificationCode);
		final EditText etPass = (EditText) v.findViewById(R.id.etPass);
		final EditText etConfPass = (EditText) v.findViewById(R.id.etConfPass);
		Button btnSet = (Button) v.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Common.validationWithMessage(etVerificationCode, 6, "Verification Code") && Common.validationWithMessage(etPass, 0, "New Password")) {
					if(etPass.getText().toString().trim().equals(etConfPass.getText().toString().trim())){
						changePassword(etVerificationCode.getText().toString().trim(), etPass.getText().toString().trim());
					}else{
						// On mismatch the dialog stays open so the user can correct the entries.
						Toast.makeText(getActivity(), "New password and Confirm password mismatch.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Button btnClose = (Button) v.findViewById(R.id.btnClose);
		// The close button is handled by the shared btnClose case in onClick, which dismisses the
		// dialog field.
		btnClose.setOnClickListener(this);
		dialog.setContentView(v);
		dialog.show();

	}

	/**
	 * Both checks always run, rather than stopping at the first failure; the password is checked
	 * before the email.
	 */
	private boolean validCredentials() {
		boolean result = true;

		if (!Common.validationWithMessage(etPassword, 0, "Password")) {
			result = false;
		}
		if (!Common.isValidInput(etEmail, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
			result = false;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the Facebook login result never reaches mFacebookCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v) {
		try{
			// This transaction is used only by the register branch; the back branch begins its
			// own.
			FragmentTransaction ft = MainActivity.mFragmentManager.beginTransaction();
			switch (v.getId()) {
				case R.id.ivBack:
					// This local shadows the fragment field within the switch.
					Fragment fragment = new FirstPage();
					ft = MainActivity.mFragmentManager.beginTransaction();
					MainActivity.mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ft.replace(R.id.flDrawer, fragment, "FirstPage");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					break;

				case R.id.btnClose:
					// Shared by the forget-password and change-password dialogs; it dismisses
					// whichever one the dialog field currently holds.
					dialog.dismiss();
					break;

				case R.id.btnSend:
					if (Common.isValidInput(etForgetEmail, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
						submitForgetPass();
					}
					break;

				case R.id.btnLogin:
					if (validCredentials()) {
						userLogin();
					}
					break;


				case R.id.tvForgetPass:
					openForgetPasswordDialog();
					break;


				case R.id.tvRegister:
					fragment = new CustomerRegistration();
					// The static manager is refreshed from the activity before the back stack is
					// counted.
					MainActivity.mFragmentManager = getActivity().getSupportFragmentManager();
					int count = MainActivity.mFragmentManager.getBackStackEntryCount();
					// The entry is named after the current depth, e.g. "0" on an empty stack, and
					// back from registration returns to this page.
					ft.addToBackStack(String.valueOf(count));
					ft.replace(R.id.flDrawer, fragment, "CustomerRegistration");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					break;

				default:
					break;
			}
		}catch(Exception e){
			String requestUrl = "";
			String requestMethod = "LoginPAge > onClick";
			String requestData="";
			String responseData="";
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {
		try{
			if (requestfor.equals("userLogin")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				// An error value of false means success; a missing key throws and ends in the
				// catch below.
				if (!jObj.getBoolean("error")) {
					JSONObject jData = jObj.getJSONObject("data");
					Common.setSharedPreferences(getActivity(), "userId", jData.getString("user_id").trim());
					Common.setSharedPreferences(getActivity(), "userDetail", jData.toString());
					Localytics.setCustomerId(jData.getString("user_id").trim());
					Localytics.setCustomerFullName(jData.getString("user_name"));
					Localytics.setCustomerEmail(jData.getString("user_email"));
					// getString throws when any of these keys is absent, so such a response is
					// reported and no activity starts.
					Localytics.setProfileAttribute("Hometown",jData.getString("full_address").trim(), Localytics.ProfileScope.ORGANIZATION);

					Intent i;
					// user_type "0" opens the customer activity and also sets existingCards to
					// "NA"; any other value opens the professional activity.
					if (jData.getString("user_type").equals("0")) {
						i = new Intent(getActivity(), CustomerActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Customer");
						Common.setSharedPreferences(getActivity(), "existingCards", "NA");
					} else {
						i = new Intent(getActivity(), ProfessionalActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Professional");
					}
					startActivity(i);
					// Finishing the activity keeps back from returning to the login screen.
					getActivity().finish();

				} else {
					Common.showalert("The login details you provided were not recognised.", getActivity());
				}
			}

			if (requestfor.equals("userFBRegistration")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONObject jData = jObj.getJSONObject("data");
					Common.setSharedPreferences(getActivity(), "userId", jData.getString("user_id"));
					Common.setSharedPreferences(getActivity(), "userDetail", jData.toString());
					Localytics.setCustomerId(jData.getString("user_id").trim());
					Localytics.setCustomerFullName(jData.getString("user_name"));
					Localytics.setCustomerEmail(jData.getString("user_email"));
					// Gender comes from the Graph request, which always precedes registration in
					// this fragment.
					Localytics.setProfileAttribute("Gender",gender, Localytics.ProfileScope.ORGANIZATION);
					Localytics.setProfileAttribute("Hometown",jData.getString("full_address").trim(), Localytics.ProfileScope.ORGANIZATION);


					Intent i;
					if (jData.getString("user_type").equals("0")) {
						i = new Intent(getActivity(), CustomerActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Customer");
						Common.setSharedPreferences(getActivity(), "existingCards", "NA");
					} else {
						i = new Intent(getActivity(), ProfessionalActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Professional");
					}
					startActivity(i);
					getActivity().finish();
				} else {
					// Unlike password login, the server's own message is shown.
					Common.showalert(jObj.getString("message"), getActivity());
				}
			}

			// A server error here is not shown to the user but starts the registration path.
			if (requestfor.equals("customerFBLogin")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if (!jObj.getBoolean("error")) {
					JSONObject jData = jObj.getJSONObject("data");
					Common.setSharedPreferences(getActivity(), "userId", jData.getString("user_id"));
					Common.setSharedPreferences(getActivity(), "userDetail", jData.toString());
					Localytics.setCustomerId(jData.getString("user_id").trim());
					Localytics.setCustomerFullName(jData.getString("user_name"));
					Localytics.setCustomerEmail(jData.getString("user_email"));
					Localytics.setProfileAttribute("Hometown",jData.getString("full_address").trim(), Localytics.ProfileScope.ORGANIZATION);

					Intent i;
					if (jData.getString("user_type").equals("0")) {
						i = new Intent(getActivity(), CustomerActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Customer");
						Common.setSharedPreferences(getActivity(), "existingCards", "NA");
					} else {
						i = new Intent(getActivity(), ProfessionalActivity.class);
						Common.setSharedPreferences(getActivity(), "firstPage", "Professional");
					}
					startActivity(i);
					getActivity().finish();
				} else {
					// Unknown Facebook account: fetch profile data and register it
					callGraphAPI();
				}
			}

			if (requestfor.equals("forgotpassword")){
				// The email is captured before the dialog is dismissed, because changePassword
				// needs it later.
				mForgetPassEmail=etForgetEmail.getText().toString().trim();
				Common.stopProgressDialouge(requestfor);
				// The forget-password dialog closes whatever the outcome; only success opens the
				// verification dialog.
				dialog.dismiss();
				JSONObject jObj = new JSONObject(response);
				if(!jObj.getBoolean("error")){
					opnChangePasswordDialog();
				}else{
					Common.showalert("Email does not exist in our system.", getActivity());
				}
			}

			if (requestfor.equals("changePassword")) {
				Common.stopProgressDialouge(requestfor);
				JSONObject jObj = new JSONObject(response);
				if(!jObj.getBoolean("error")){
					// Closed only on success, so a failed reset leaves the dialog open for another
					// try; the server message is shown in both cases.
					dialog.dismiss();
				}

				Common.showalert(jObj.getString("message"), getActivity());
			}
		}catch(Exception e){
			e.printStackTrace();
			String requestUrl = url;
			String requestMethod = "LoginPage > processRequest";
			String requestData="";
			if(mList!=null){
				// keep the password out of the error report
				requestData=Common.reportedData(mList);
			}
			// The raw response is included so a parsing failure can be matched to what the server
			// sent.
			String responseData=response;
			Common.sendException(getActivity(), e, requestUrl, requestMethod, requestData, responseData);
		}
	}

	@Override
	public void processFailure(int errorCode) {

	}
}
