/*
 * Shows the requests and bookings a professional has received as two tabs of a ViewFlipper,
 * switched by two buttons this fragment listens to. Each resume selects a tab and, except on the
 * first resume of a fragment built for the requests tab, fetches requests. The requests response
 * starts the bookings fetch, so the two loads run one after the other through processrequest.
 * Views and adapters live in static fields so the static setRequests and setBookings can fill
 * whichever view was inflated last. Those setters need onCreateView to have run first.
 * updateBookings reloads only the bookings list.
 */
package com.welvovo.professional;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welvovo.R;
import com.welvovo.adapter.BookingsAdapterPro;
import com.welvovo.adapter.RequestsAdapterPro;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.localytics.android.Localytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingAndRequestPro extends MyFragment implements View.OnClickListener {
    static View rootView;
    /**
     * When true, the first onResume shows the requests tab and skips the fetch, then clears this
     * flag so later resumes behave as for the bookings tab.
     */
    boolean isForRequestsTab = false;
    /**
     * Row counts of the lists last passed to setRequests and setBookings; 0 means the empty-state
     * layout is showing.
     */
    static int requestSize = 0;
    static int bookingSize = 0;
    Button btnRequest;
    Button btnBookings;
    Button btnBookProfessional, btnMakeRequest;
    private static LinearLayout llNoReq, llNoBooking;
    private static LinearLayout llOptions;
    TextView noBookingText, noRequestText;
    /**
     * Static so the static setters can reach the list of the most recently inflated view; null
     * until onCreateView has run once.
     */
    public static ListView lvRequest;
    public static ListView lvBookings;
    Dialog dialog;
    HttpConnection http;
    Context myContext;

    MyFragment myFragment = this;
    static ViewFlipper viewFlipper;
    /**
     * True from the start of getRequests until the bookings response is handled, so it spans both
     * chained loads.
     */
    boolean isPageLoading = false;
    /**
     * Path of the most recent request, reused in error reports.
     */
    String url = "";
    static RequestsAdapterPro adapRequest;
    static BookingsAdapterPro adapBooking;

    public BookingAndRequestPro(boolean isForRequestsTab) {
        this.isForRequestsTab = isForRequestsTab;
    }

    /**
     * Used when the framework recreates this fragment, e.g. after rotation. The flag stays false,
     * so the first resume opens the bookings tab and reloads both lists.
     */
    public BookingAndRequestPro() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is static, so each inflation replaces the view that the static setters and
        // onClick's tab lookup work on.
        rootView = inflater.inflate(R.layout.frg_booking_and_request, container, false);
        try {


            btnRequest = (Button) rootView.findViewById(R.id.btnRequest);
            btnBookings = (Button) rootView.findViewById(R.id.btnBookings);
            btnBookProfessional = (Button) rootView.findViewById(R.id.btnBookProfessional);
            btnMakeRequest = (Button) rootView.findViewById(R.id.btnMakeRequest);
            viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
            lvRequest = (ListView) rootView.findViewById(R.id.lvRequest);
            lvBookings = (ListView) rootView.findViewById(R.id.lvBookings);
            llNoReq = (LinearLayout) rootView.findViewById(R.id.llNoReq);
            llNoBooking = (LinearLayout) rootView.findViewById(R.id.llNoBooking);
            llOptions = (LinearLayout) rootView.findViewById(R.id.llOptions);

            noBookingText = (TextView) rootView.findViewById(R.id.noBookingText);
            noRequestText = (TextView) rootView.findViewById(R.id.noRequestText);
            noBookingText.setText("You haven't received any bookings yet.");
            noRequestText.setText("You haven't received any requests yet.");

            // Hidden in this screen, and the flipper's padding is dropped so the tabs fill the
            // space they leave.
            btnBookProfessional.setVisibility(View.GONE);
            btnMakeRequest.setVisibility(View.GONE);
            viewFlipper.setPadding(0, 0, 0, 0);

            llOptions.setVisibility(View.GONE);

            btnRequest.setOnClickListener(this);
            btnBookings.setOnClickListener(this);


            // Kept for the HTTP calls and adapters, which run after this method returns.
            myContext = getActivity();
            Localytics.tagEvent("Professional Bookings & Requests Screen");

        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, "", "BookingAndRequest > onCreate", "", "");
        }
        return rootView;
    }

    /**
     * Stores the adapter and count, then shows the list when size is positive and the empty-state
     * layout otherwise. For size 0 the adapter is stored but not attached, so the hidden list
     * keeps whatever adapter it had.
     */
    public static void setRequests(RequestsAdapterPro adap, int size) {
        adapRequest = adap;
        requestSize = size;
        if (size > 0) {
            lvRequest.setAdapter(adap);
            llNoReq.setVisibility(View.GONE);
            lvRequest.setVisibility(View.VISIBLE);
        } else {
            llNoReq.setVisibility(View.VISIBLE);
            lvRequest.setVisibility(View.GONE);
        }
    }


    /**
     * Same rule as setRequests: a positive size shows the bookings list with this adapter, and 0
     * shows the empty-state layout.
     */
    public static void setBookings(BookingsAdapterPro adap, int size) {
        adapBooking = adap;
        bookingSize = size;
        if (size > 0) {
            lvBookings.setAdapter(adap);
            llNoBooking.setVisibility(View.GONE);
            lvBookings.setVisibility(View.VISIBLE);
        } else {
            llNoBooking.setVisibility(View.VISIBLE);
            lvBookings.setVisibility(View.GONE);
        }
    }


    /**
     * Starts the chain and is marked as loading. That indicator is stopped under the name
     * getRequests only when the bookings response arrives, so one indicator covers both loads.
     */
    private void getRequests() {
        url = "members/getrequests/" + Common.getSharedPreferences(myContext, "userId");
        isPageLoading = true;
        http = new HttpConnection(myFragment, myContext);
        http.setRequestedfor("getRequests");
        http.setIsloading(true);
        http.setUrl(url);
        http.execute("");
    }

    /**
     * Not marked as loading: the indicator from getRequests stays up until this response is
     * handled.
     */
    private void getBookings() {
        url = "members/bookings/" + Common.getSharedPreferences(myContext, "userId");
        http = new HttpConnection(myFragment, myContext);
        http.setRequestedfor("getBookings");
        http.setUrl(url);
        http.execute("");
    }

    /**
     * Same endpoint as getBookings, but its tag makes processrequest close the progress dialog
     * named CancelBooking instead of the getRequests one.
     */
    public void updateBookings() {
        url = "members/bookings/" + Common.getSharedPreferences(myContext, "userId");
        http = new HttpConnection(myFragment, myContext);
        http.setRequestedfor("updateBookings");
        http.setUrl(url);
        http.execute("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("BookingAndRequest", "In Resume");
        // Simulating the click runs onClick, so the tab and button colours go through the same
        // code as a user tap.
        if (isForRequestsTab) {
            btnRequest.performClick();
        } else {
            btnBookings.performClick();
        }

        ProfessionalActivity.changeTitle("Bookings and Requests");


        // When the flag was set, this resume only switches to the requests tab. Clearing the flag
        // makes the next resume open bookings and fetch both lists.
        if (!isForRequestsTab)
            getRequests();
        else
            isForRequestsTab = false;
    }

    @Override
    public void processrequest(String response, String requestfor) {
        // Kept before getBookings changes the shared url, so a report names this response's URL.
        String requestUrl = url;
        try {

            // getBookings is sent before this response is parsed, so the bookings load still runs
            // if parsing below throws.
            if (requestfor.equals("getRequests")) {
                getBookings();
                JSONObject jObj = new JSONObject(response);
                // Expected shape: a boolean error, an array data on success, and a message on
                // failure that is shown as an alert.
                if (!jObj.getBoolean("error")) {
                    JSONArray jArray = jObj.getJSONArray("data");
                    RequestsAdapterPro adapter = new RequestsAdapterPro(myContext, jArray);
                    setRequests(adapter, jArray.length());
                } else
                    Common.showalert(jObj.getString("message"), myContext);
            }
            if (requestfor.equals("getBookings")) {
                // Closes the indicator opened by getRequests, since this response is the last step
                // of the chain.
                Common.stopProgressDialouge("getRequests");
                isPageLoading = false;
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean("error")) {
                    JSONArray jArray = jObj.getJSONArray("data");
                    BookingsAdapterPro adapter = new BookingsAdapterPro(myContext, jArray);
                    setBookings(adapter, jArray.length());
                } else
                    Common.showalert(jObj.getString("message"), myContext);
            }
            if (requestfor.equals("updateBookings")) {
                Common.stopProgressDialouge("CancelBooking");
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean("error")) {
                    JSONArray jArray = jObj.getJSONArray("data");
                    BookingsAdapterPro adapter = new BookingsAdapterPro(myContext, jArray);
                    setBookings(adapter, jArray.length());

                } else {
                    Common.showalert(jObj.getString("message"), myContext);
                }
            }


        } catch (Exception e) {
            // Sends the request tag and the raw response with the report, so a malformed reply can
            // be inspected.
            Common.sendException(getActivity(), e, requestUrl, "BookingAndRequest > processrequest > " + requestfor, "", response);
        }

    }

    @Override
    public void processFailure(int errorCode) {

    }

    /**
     * Shows the tab view matching the button by looking up its index in the flipper. The chosen
     * button gets a transparent background with white text, and the other a white background with
     * dark grey text.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnRequest:
                    viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(rootView
                            .findViewById(R.id.tab_request)));
                    btnRequest.setBackgroundColor(getResources().getColor(
                            android.R.color.transparent));
                    btnRequest.setTextColor(getResources().getColor(
                            android.R.color.white));
                    btnBookings.setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    btnBookings.setTextColor(getResources().getColor(
                            R.color.dark_grey));
                    break;
                case R.id.btnBookings:
                    viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(rootView
                            .findViewById(R.id.tab_bookings)));
                    btnBookings.setBackgroundColor(getResources().getColor(
                            android.R.color.transparent));
                    btnBookings.setTextColor(getResources().getColor(
                            android.R.color.white));
                    btnRequest.setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    btnRequest.setTextColor(getResources().getColor(
                            R.color.dark_grey));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Common.sendException(getActivity(), e, url, "BookingAndRequest > onClick", "", "");
        }
    }


}
