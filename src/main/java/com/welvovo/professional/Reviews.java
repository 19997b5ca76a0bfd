/*
 * Lists a professional's reviews from a JSON array passed as the "data" argument. The array goes
 * straight to the ProfessionalReviews adapter, which the list view uses to show the rows. The
 * title is set to "Reviews" on each resume, and an analytics event is tagged when the view is
 * built. Failures in parsing or in adapter setup are reported through Common.sendException, and
 * the list is then left without an adapter.
 */
package com.welvovo.professional;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvovo.R;
import com.welvovo.adapter.ProfessionalReviews;
import com.welvovo.common.Common;
import com.welvovo.common.HttpConnection;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.localytics.android.Localytics;

import org.json.JSONArray;

public class Reviews extends MyFragment {
    ListView lvReviews;
    Fragment fragment;
    static HttpConnection http;
    MyFragment myFragment = this;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_tab_reviews, container,
                false);
        try {
            lvReviews = (ListView) rootView.findViewById(R.id.lvReviews);
            // The argument must be a JSON array string; a missing argument or an object instead of
            // an array throws and is reported below.
            JSONArray jArrayReviews = new JSONArray(getArguments().getString("data"));
            fillReviews(jArrayReviews);

            Localytics.tagEvent("Professional Review Screen");

        } catch (Exception e) {
            e.printStackTrace();
            String requestUrl = "";
            String requestMethod = "Reviews > onCreate";
            String requestData = "";
            String responseData = "";

            Common.sendException(getActivity(), e, requestUrl, requestMethod,
                    requestData, responseData);
        }


        return rootView;

    }

    /**
     * Has its own catch, so a failure while building the adapter is reported with its own method
     * label, separate from parsing errors in onCreateView.
     */
    private void fillReviews(JSONArray jArrayReviews) {

        try {
            ProfessionalReviews adap = new ProfessionalReviews(getActivity(),
                    jArrayReviews);
            (Reviews.this).lvReviews.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
            String requestUrl = "";
            String requestMethod = "Reviews > fillReviews";
            String requestData = "";
            String responseData = "";

            Common.sendException(getActivity(), e, requestUrl, requestMethod,
                    requestData, responseData);
        }

    }

    @Override
    public void onResume() {
        // Set on each resume so the shared title is restored when the user returns from another
        // screen.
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
}
