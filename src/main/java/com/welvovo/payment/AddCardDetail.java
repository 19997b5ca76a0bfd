/*
 * Card entry screen that pays for a booking. After validation, the four fields become a card that
 * is sent to the payment gateway for a token. On success the token is put on the BillDetail
 * fragment tagged "Payment", and that fragment's addBooking is called. The progress dialog opens
 * under the key "CreateBooking" before the token request, and this class closes it only on
 * failure.
 */
package com.welvovo.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welvovo.R;
import com.welvovo.common.Common;
import com.welvovo.common.MyFragment;
import com.welvovo.customer.CustomerActivity;
import com.localytics.android.Localytics;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Card entry: the card is sent to the payment gateway for a token, then the booking that BillDetail
 * prepared is made and paid with that token.
 */
public class AddCardDetail extends MyFragment implements View.OnClickListener {

	EditText etNumber, etMonth, etYear, etCvc;
	Button btnSubmit;
	boolean isFromViewQuote = false;

	/**
	 * The framework needs a public no-argument constructor when it recreates a fragment.
	 */
	public AddCardDetail() {
	}

	public AddCardDetail(boolean isFromViewQuote) {
		this.isFromViewQuote = isFromViewQuote;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_add_card_detail, container, false);
		try {
			etNumber = (EditText) rootView.findViewById(R.id.etNumber);
			etMonth = (EditText) rootView.findViewById(R.id.etMonth);
			etYear = (EditText) rootView.findViewById(R.id.etYear);
			etCvc = (EditText) rootView.findViewById(R.id.etCvc);
			btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
			btnSubmit.setOnClickListener(this);
			Localytics.tagEvent("Card Details Screen");
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "AddCardDetail > onCreate", "", "");
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// Runs on every resume, so the title is set again when the user returns to this screen
		// from the back stack.
		CustomerActivity.changeTitle("Card Details");
		super.onResume();
	}

	private boolean isValid() {
		// Each check runs before the && with the earlier result, so every invalid field shows its
		// error at once. Minimum trimmed lengths are 12 for the number, 1 for the month, 2 for the
		// year and 3 for the CVC.
		boolean isValid = !Common.isInvalidEdittext(etNumber, 12);
		isValid = !Common.isInvalidEdittext(etMonth, 1) && isValid;
		isValid = !Common.isInvalidEdittext(etYear, 2) && isValid;
		return !Common.isInvalidEdittext(etCvc, 3) && isValid;
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.btnSubmit && isValid()) {
				// Integer.valueOf throws on a non-numeric month or year. The outer catch reports
				// it, and at that point no progress dialog has been opened yet.
				Card card = new Card(etNumber.getText().toString().trim(), Integer.valueOf(etMonth.getText().toString().trim()),
						Integer.valueOf(etYear.getText().toString().trim()), etCvc.getText().toString().trim());
				// Opened before the asynchronous token request; on the success path this class
				// never stops it.
				Common.startProgressDialouge(getActivity(), "CreateBooking");
				new Stripe(getActivity(), getString(R.string.payment_publishable_key)).createToken(card, new TokenCallback() {
					@Override
					public void onSuccess(Token token) {
						try {
							// BillDetail, kept on the back stack, makes the booking and sends the token.
							BillDetail billDetail = (BillDetail) Common.getmFragmentManager().findFragmentByTag("Payment");
							billDetail.token = token.getId();
							billDetail.addBooking();
						} catch (Exception e) {
							// A missing fragment, or one that is not a BillDetail, throws here.
							// The dialog is closed so it does not stay up.
							Common.stopProgressDialouge("CreateBooking");
							Common.sendException(getActivity(), e, "", "AddCardDetail > onSuccess", "", "");
						}
					}

					@Override
					public void onError(Exception error) {
						Common.stopProgressDialouge("CreateBooking");
						// The gateway's error message is shown in the app's alert dialog after the
						// progress dialog closes.
						Common.showalert(error.getMessage(), getActivity());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Common.sendException(getActivity(), e, "", "AddCardDetail > onClick", "", "");
		}
	}

	@Override
	public void processrequest(String response, String requestfor) throws Exception {
	}

	@Override
	public void processFailure(int errorCode) {
	}
}
