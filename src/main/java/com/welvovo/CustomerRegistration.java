/*
 * Runs customer sign-up, either from a name, email and password form or through Facebook login,
 * and ends by storing the returned account in shared preferences and opening the matching home
 * screen. Each request method builds an HttpConnection with a tag, a URL and a parameter list, and
 * keeps the list in mList and the URL in url for error reports. processrequest branches on those
 * same tag strings. A form sign-up chains into a login with the same credentials; a failed
 * Facebook login chains into a Graph email lookup, an optional email dialog and a Facebook
 * registration. Coordinates gathered by getLatLong and the location listener go with the form
 * sign-up.
 */
package com.welvovo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CustomerRegistration extends MyFragment implements OnClickListener {

    MyFragment myFragment = this;
    /**
     * Replaced by a new connection on each request, so only the most recent one is referenced.
     */
    HttpConnection http;
    EditText etFirstname, etLastname, etEmail, etPassword;
    TextView tvTerms;
    LocationManager lm;

    LoginButton fbButton;

    ImageView ivBack;
    Button btnRegister;
    CallbackManager callbackManager;

    /**
     * These stay 0.0 until a fix arrives, and userRegistration treats 0.0 in either one as no
     * location.
     */
    double longitude = 0.0, latitude = 0.0;
    Location location;
    /**
     * Filled by the Facebook callback and the Graph lookup. facebook_tokenid holds the profile id,
     * not the access token, and both Facebook requests send it as fb_tokan_id. url is the endpoint
     * of the latest request and is used in error reports.
     */
    String firstname = "", lastname = "", facebook_tokenid = "", email = "",
            mForgetPassEmail = "", url = "";
    AccessToken accessToken;
    Dialog dialog;

    /**
     * Parameters of the latest request, kept only so the error handler in processrequest can
     * attach them to a report.
     */
    ArrayList<NameValuePair> mList = new ArrayList<NameValuePair>();

    /**
     * The Facebook SDK is initialised and the callback manager created before the layout holding
     * the login button is inflated. A failure while wiring the views is reported, but the inflated
     * view is still returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
        View rootView = inflater.inflate(R.layout.frg_cust_registration,
                container, false);
        try {

            lm = (LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE);

            etFirstname = (EditText) rootView.findViewById(R.id.etFirstName);
            etLastname = (EditText) rootView.findViewById(R.id.etLastName);
            etEmail = (EditText) rootView.findViewById(R.id.etEmail);
            etPassword = (EditText) rootView.findViewById(R.id.etPassword);

            btnRegister = (Button) rootView.findViewById(R.id.btnRegister);
            tvTerms = (TextView) rootView.findViewById(R.id.tvTerms);
            fbButton = (LoginButton) rootView.findViewById(R.id.login_button);

            // Clears the button's drawables on all four sides, so only its text shows.
            fbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Facebook login results arrive through this fragment's onActivityResult, which passes
            // them to callbackManager and from there to mFacebookCallback.
            fbButton.setFragment(this);
            fbButton.registerCallback(callbackManager, mFacebookCallback);

            // Makes the links inside the terms text clickable.
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

            ivBack = (ImageView) rootView.findViewById(R.id.ivBack);
            ivBack.setOnClickListener(this);

            btnRegister.setOnClickListener(this);

            // Location updates start as soon as the screen opens, so a fix may be ready by the
            // time the user submits the form.
            getLatLong();

            Localytics.tagEvent("Customer Registration Screen");

        } catch (Exception e) {
            Common.sendException(getActivity(), e, "",
                    "CustomerRegistration > onCreate", "", "");
        }
        return rootView;

    }

    private boolean validateRegistration() {
        // non-short-circuit so every field shows its own message
        return Common.validationWithMessage(etFirstname, 2, "First name")
                & Common.validationWithMessage(etLastname, 2, "Last name")
                & Common.validationWithMessage(etPassword, 6, "Password")
                & Common.isValidInput(etEmail,
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    /**
     * Posts the form to auth/register under the tag customerRegistration, with user_type 0.
     * Coordinates are sent only when both are non-zero: latitude 12.5 with longitude 0.0 sends
     * both as empty strings. Every field is trimmed, the password included, and login() later
     * reads and trims the same fields again.
     */
    private void userRegistration() {
        url = "auth/register";
        String mLatitude = "", mLongitude = "";
        if ((latitude != 0.0) && (longitude != 0.0)) {
            mLatitude = latitude + "";
            mLongitude = longitude + "";
        }

        http = new HttpConnection(myFragment, getActivity());
        http.setRequestedfor("customerRegistration");
        http.setIsloading(true);
        http.setUrl(url);
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("first_name", etFirstname.getText()
                .toString().trim()));
        list.add(new BasicNameValuePair("last_name", etLastname.getText()
                .toString().trim()));
        list.add(new BasicNameValuePair("email", etEmail.getText().toString()
                .trim()));
        list.add(new BasicNameValuePair("password", etPassword.getText()
                .toString().trim()));
        list.add(new BasicNameValuePair("user_type", "0"));
        list.add(new BasicNameValuePair("longitude", mLongitude));
        list.add(new BasicNameValuePair("latitude", mLatitude));
        http.setParams(list);
        mList = list;
        http.execute("");
    }

    /**
     * Runs only after a successful registration and logs in with the email and password still in
     * the form, under the tag CustomerLogin. It does not call setIsloading. The CustomerLogin
     * branch closes the dialog under the customerRegistration tag instead.
     */
    private void login() {
        url = "auth/login";
        http = new HttpConnection(myFragment, getActivity());
        http.setRequestedfor("CustomerLogin");
        http.setUrl(url);

        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("email", etEmail.getText().toString().trim()));
        list.add(new BasicNameValuePair("password", etPassword.getText().toString().trim()));

        http.setParams(list);
        mList = list;
        http.execute("");
    }

    /**
     * Sends the Facebook profile id to auth/fb_login. An error reply leads on to callGraphAPI and
     * then to Facebook registration.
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
        mList = list;
        http.execute("");
    }

    /**
     * Registers a Facebook customer with the profile names, the profile id, and the email taken
     * from the Graph lookup or from the dialog. processrequest routes on the user_type the server
     * returns, not on the 0 sent here.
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
     * Overwrites both coordinates on every update from either provider, so the registration
     * request sends whatever values are current at that moment.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Receives the outcome of the Facebook login button. A cancel does nothing, and errors are
     * reported.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "",
                    "CustomerRegistration > FacebookCallBack > FacebookException", "", "");
        }

        // Held in a field so the anonymous tracker can reach and stop itself once the profile
        // arrives.
        private ProfileTracker mProfileTracker;

        // The access token is saved for the later Graph email lookup. The profile may not be
        // loaded yet, so the id and names come either from the current profile or from the first
        // profile change.
        @Override
        public void onSuccess(LoginResult loginResult) {
            try {
                accessToken = loginResult.getAccessToken();
                Profile profile = Profile.getCurrentProfile();
                if (profile == null) {
                    // profile not loaded yet: wait for it before logging in
                    mProfileTracker = new ProfileTracker() {

                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile,
                                                               Profile newProfile) {

                            facebook_tokenid = newProfile.getId();
                            firstname = newProfile.getFirstName();
                            lastname = newProfile.getLastName();
                            // Tracking stops before the login so that later profile changes do not
                            // send another fb_login request.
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
                Common.sendException(getActivity(), e, "",
                        "CustomerRegistration > FacebookCallBack > onSuccess", "", "");
            }
        }
    };

    /**
     * Asks the Graph API for the id and email of the logged-in user, using the token saved in
     * onSuccess. If the email field is missing, getString throws, and the catch treats the email
     * as empty. An empty email opens getEmailId; otherwise registration goes ahead. The callback
     * runs when the asynchronous request completes.
     */
    private void callGraphAPI() {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            email = object.getString("email");
                        } catch (Exception e) {
                            e.printStackTrace();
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
        parameters.putString("fields", "id,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows a dialog with no title that asks for an email, and touching outside it does not close
     * it. Only an address that passes the same pattern as the form closes the dialog and starts
     * registration; any other input leaves the dialog open.
     */
    private void getEmailId() {

        dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater factory = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = factory.inflate(R.layout.dialog_get_email, null);
        Button btnGetEmail = (Button) v.findViewById(R.id.btnNewPass);
        TextView tvLable = (TextView) v.findViewById(R.id.tvLable);
        // This local etEmail is the dialog's field, and inside this method it hides the form field
        // of the same name.
        final EditText etEmail = (EditText) v.findViewById(R.id.etEmail);

        tvLable.setText("");
        btnGetEmail.setText("Ok");

        btnGetEmail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Common.isValidInput(etEmail,
                        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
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
     * GPS is checked first, then the network provider. An enabled provider is asked for updates
     * only while no location has been found, and its last known location, if it has one, fills the
     * coordinates at once. So if GPS has a last known fix, the network provider is never asked. If
     * GPS has none, both providers end up sending updates to the listener.
     */
    private void getLatLong() {
        try {
            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled || isNetworkEnabled) {
                if (isGPSEnabled) {
                    if (location == null) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        if (lm != null) {
                            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }

                // fall back to the network provider if GPS gave no fix
                if (isNetworkEnabled) {
                    if (location == null) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        if (lm != null) {
                            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "", "Customer Registration > getLatLong", "", "");

        }
    }

    /**
     * Back hands off to the activity's back handling. Register sends the request only when every
     * field check passes.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.ivBack:
                    getActivity().onBackPressed();
                    break;

                case R.id.btnRegister:
                    if (validateRegistration()) {
                        userRegistration();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "", "CustomerRegistration > onClick", "", "");
        }
    }

    /**
     * Forwards activity results to the Facebook callback manager; without this, the login button's
     * result would never reach mFacebookCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each reply is JSON with a boolean error field. When error is false, it carries a data object
     * with user_id and, in the Facebook branches, user_type. A parse failure or a missing key
     * drops to the catch, which reports the URL, the request parameters and the raw response.
     */
    public void processrequest(String response, String requestfor)
            throws Exception {
        try {

            // On success this chains straight into login() without closing the progress dialog. On
            // failure it closes the dialog and shows the server message.
            if (requestfor.equals("customerRegistration")) {

                JSONObject jObj = new JSONObject(response);

                if (!jObj.getBoolean("error")) {
                    login();

                } else {
                    Common.stopProgressDialouge(requestfor);
                    Common.showalert(jObj.getString("message"), getActivity());
                }
            }

            if (requestfor.equals("CustomerLogin")) {
                // Closes the dialog under the registration tag, which is the dialog the success
                // path above left open.
                Common.stopProgressDialouge("customerRegistration");

                JSONObject jObj = new JSONObject(response);

                if (!jObj.getBoolean("error")) {

                    JSONObject jData = jObj.getJSONObject("data");

                    // Stores the user id, the whole data object as JSON text, and Customer as
                    // firstPage, then opens the customer screen. Unlike the Facebook branches, it
                    // neither finishes the activity nor sets existingCards.
                    Common.setSharedPreferences(getActivity(), "userId", jData.getString("user_id"));
                    Common.setSharedPreferences(getActivity(), "firstPage", "Customer");
                    Common.setSharedPreferences(getActivity(), "userDetail", jData.toString());
                    Intent i = new Intent(getActivity(), CustomerActivity.class);
                    startActivity(i);
                } else {
                    Common.showalert(jObj.getString("message"), getActivity());
                }
            }

            if (requestfor.equals("customerFBLogin")) {

                Common.stopProgressDialouge(requestfor);

                JSONObject jObj = new JSONObject(response);

                // On success, user_type decides the screen. 0 opens the customer screen and sets
                // existingCards to NA; any other value opens the professional screen. The activity
                // is then finished, so pressing back does not return to sign-up.
                if (!jObj.getBoolean("error")) {
                    JSONObject jData = jObj.getJSONObject("data");
                    Common.setSharedPreferences(getActivity(), "userId",
                            jData.getString("user_id"));
                    Common.setSharedPreferences(getActivity(), "userDetail",
                            jData.toString());

                    Intent i;
                    if (jData.getString("user_type").equals("0")) {
                        i = new Intent(getActivity(), CustomerActivity.class);
                        Common.setSharedPreferences(getActivity(), "firstPage",
                                "Customer");
                        Common.setSharedPreferences(getActivity(), "existingCards",
                                "NA");

                    } else {
                        i = new Intent(getActivity(), ProfessionalActivity.class);
                        Common.setSharedPreferences(getActivity(), "firstPage",
                                "Professional");
                    }

                    startActivity(i);
                    getActivity().finish();
                } else {
                    // no account yet for this Facebook id: register it
                    callGraphAPI();
                }

            }

            // Stores and routes the same way as the Facebook login branch. A failure shows the
            // server message and goes no further.
            if (requestfor.equals("userFBRegistration")) {
                Common.stopProgressDialouge(requestfor);
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean("error")) {

                    JSONObject jData = jObj.getJSONObject("data");
                    Common.setSharedPreferences(getActivity(), "userId",
                            jData.getString("user_id"));
                    Common.setSharedPreferences(getActivity(), "userDetail",
                            jData.toString());

                    Intent i;
                    if (jData.getString("user_type").equals("0")) {
                        i = new Intent(getActivity(), CustomerActivity.class);
                        Common.setSharedPreferences(getActivity(), "firstPage",
                                "Customer");
                        Common.setSharedPreferences(getActivity(), "existingCards",
                                "NA");

                    } else {
                        i = new Intent(getActivity(), ProfessionalActivity.class);
                        Common.setSharedPreferences(getActivity(), "firstPage",
                                "Professional");
                    }

                    startActivity(i);
                    getActivity().finish();
                } else {
                    Common.showalert(jObj.getString("message"), getActivity());
                }

            }

        } catch (Exception e) {
            String requestData = "";
            if (mList != null) {
                // keep the password out of the error report
                requestData = Common.reportedData(mList);
            }
            Common.sendException(getActivity(), e, url,
                    "CustomerRegistration > processRequest > " + requestfor, requestData, response);
        }
    }

    @Override
    public void onDestroy() {
        // stop the location updates that getLatLong requested
        lm.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void processFailure(int errorCode) {

    }
}
